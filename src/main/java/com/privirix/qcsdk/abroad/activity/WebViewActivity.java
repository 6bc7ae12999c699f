/*
 * Displays one web page with a title bar. onCreate puts the title extra in the header and loads
 * the url extra into the WebView, and the back button closes the screen.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;

/**
 * Shows the page at the "url" extra under the "title" extra (UiHelper.openWebView).
 */
public final class WebViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_webview);

        Intent intent = this.getIntent();
        TextView title = findViewById(R.id.title);
        title.setText(intent.getStringExtra("title"));
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(intent.getStringExtra("url"));
    }

    public void onClickBackBtn(View v) {
        finish();
        // Passing zero for both animations removes the closing transition, so the screen
        // disappears at once instead of animating out.
        overridePendingTransition(0, 0);
    }
}
