/*
 * Shows a prompt titled with the app's label. Once read permission for external storage is granted
 * under request code 23, it reads the text behind the launching intent's data Uri and shows it in
 * a long toast. A denial shows an error toast and closes the screen. Cancel and confirm both
 * finish the activity, and confirm first shows a "Feature not active" toast.
 */
package com.privirix.qcsdk.abroad.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.UiHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ImportAccountsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_import_accounts);

        UiHelper.activityStack.add(this);

        TextView title = findViewById(R.id.msg_title);
        // loadLabel gives the app's display name as declared for the application.
        title.setText(this.getApplicationInfo().loadLabel(this.getPackageManager()));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        UiHelper.activityStack.remove(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes fall through with no action.
        switch (requestCode) {
            case 23: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length; ++ i) {
                    String permission = permissions[i];
                    // Only the READ_EXTERNAL_STORAGE entry is acted on; any other permissions in
                    // the same result are skipped.
                    if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = this.getIntent();
                            Uri uri = intent.getData();
                            StringBuffer sb = new StringBuffer();
                            String content = null;
                            BufferedReader br = null;

                            try {
                                InputStream is = this.getApplicationContext().getContentResolver().openInputStream(uri);
                                // Bytes are decoded with the platform's default charset.
                                br = new BufferedReader(new InputStreamReader(is));

                                String line;

                                while (null != (line = br.readLine())) {
                                    // readLine drops line breaks and lines are appended with no
                                    // separator, so "a" and "b" on two lines become "ab". If
                                    // opening or reading fails, content stays null.
                                    sb.append(line);
                                }

                                content = sb.toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // br stays null when opening failed, so there is nothing to close.
                                // Closing it also closes the underlying stream.
                                if (br != null) {
                                    try {
                                        br.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Toast.makeText(ImportAccountsActivity.this, content,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, this.getString(
                                    R.string.qc_err_external_store_permission_not_granted),
                                    Toast.LENGTH_SHORT).show();
                            // The screen closes only on denial; after a grant it stays open behind
                            // the toast.
                            this.finish();
                        }
                    }
                }
            } break;
        }
    }


    public void onClickCancelBtn(View view) {
        this.finish();
    }


    public void onClickConfirmBtn(View view) {
        Toast.makeText(this, "Feature not active", Toast.LENGTH_SHORT).show();
        this.finish();
    }
}
