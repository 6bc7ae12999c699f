/*
 * Shows the password-change success dialog. If the session's login type is None, it uses the plain
 * success text with dialog type 2; otherwise it uses text asking the user to log in again, with
 * type 1.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

public class PasswordChangeNotifier implements TaskCallback {

    public final Session sessionManager;

    public PasswordChangeNotifier(Session manager) {
        this.sessionManager = manager;
    }

    @Override
    public void onComplete() {
        String tipText;
        int alertType;

        if (sessionManager.getLoginType() == AccountInfo.AccountType.None) {
            tipText = UiHelper.getString(R.string.qc_msg_change_password_success);
            alertType = 2;
        } else {
            tipText = UiHelper.getString(R.string.qc_msg_change_password_success_and_relogin);
            alertType = 1;
        }

        UiHelper.showDialog(tipText, alertType, UiHelper.getTopActivity());
    }

}
