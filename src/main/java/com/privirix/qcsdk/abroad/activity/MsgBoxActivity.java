/*
 * Shows a message box with the text from the "msg" extra, then runs a follow-up chosen by the
 * "action" extra when the box is destroyed. Action 1 logs out of Session and then finishes all
 * activities through UiHelper, and 2 only finishes them. Any other value does nothing more.
 * Confirm finishes the box without animation, which leads to that onDestroy.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

final public class MsgBoxActivity extends Activity {
    public int action = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_messagebox);

        UiHelper.activityStack.add(this);

        TextView label = findViewById(R.id.msg_detail);
        Intent i = this.getIntent();
        if (null != i) {
            this.action = i.getIntExtra("action", 0);
            String msg = i.getStringExtra("msg");
            label.setText(msg);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        UiHelper.activityStack.remove(this);

        // The action runs on any destruction of the box, not only after a confirm tap.
        if (1 == action) {
            Session.instance.logout();
        } else if (2 == action) {
            // Nothing extra; only complete the flow below.
        } else {
            return;
        }

        UiHelper.finishAllActivities();
    }


    @Override
    public void onResume() {
        super.onResume();

        UiHelper.setImmersiveMode(this);
    }


    public void onClickConfirmBtn(View v) {
        this.finish();
        this.overridePendingTransition(0, 0);
    }
}
