/*
 * Drives the forgot-password flow end to end under Robolectric. A fresh account gets an email
 * bound, logs out, requests an email code on the verification screen, enters that code with a new
 * password on the change-password screen, and then logs in again with the new password. A second
 * test builds the change-password screen directly and checks that a mismatched confirmation stops
 * at its toast, with no alert afterwards. Each test starts LuaHost first, and after each one the
 * main looper is moved forward so that no resend countdown carries into the next test.
 */
package com.privirix.qcsdk.abroad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ChannelDelegate;
import com.privirix.qcsdk.abroad.R;

import java.time.Duration;

import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.LuaHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Before
    public void setUp() {
        LuaHost.start();
    }

    /** The resend countdowns are shared by every screen: let them end. */
    @After
    public void runOutCountdowns() {
        // Idling the main looper for 130 simulated seconds runs every delayed task due in that
        // span, so the countdown ticks finish here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
    }

    @Test
    public void forgottenPasswordIsChangedByEmailCode() throws Exception {
        // System.nanoTime makes the account name differ on each run, so registration does not
        // collide with an account from an earlier test; the email address is built from the name.
        String name = "fp" + System.nanoTime(), email = name + "@mail.example";
        LuaHost.registerAndLogIn(name, "oldpass1");
        UserCenterTest.bindEmailOnItsScreen(email);
        LuaHost.logOut();
        // The method is also called directly here, so the countdown started by binding the email
        // ends before the verification screen asks for another code.
        runOutCountdowns();

        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LoginActivity login = LuaHost.nextScreen(LoginActivity.class);
        login.onClickForgetPassword(login.accountInput);
        CAPTCHAActivity captcha = LuaHost.nextScreen(CAPTCHAActivity.class);
        captcha.accountInput.setText(name);
        captcha.emailCaptchaButton.performClick();
        // The disabled button is the sign that the request went out and its countdown began; only
        // then is the code read from the outbox for that address.
        LuaHost.await(() -> !captcha.emailCaptchaButton.isEnabled());
        String code = LuaHost.outbox(email);
        // Paused under the next screen, its button no longer counts down.
        captcha.onPause();
        // The label is captured before two simulated seconds pass; equal text afterwards shows
        // that no tick reached the paused screen.
        String shown = captcha.emailCaptchaButton.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, captcha.emailCaptchaButton.getText().toString());
        ChangePwdActivity change = LuaHost.nextScreen(ChangePwdActivity.class);
        change.securityCodeInput.setText(code);
        change.passwordInput.setText("newpass2");
        change.passwordVerifyInput.setText("newpass2");
        change.onClickSubmitButton(change.passwordInput);
        LuaHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password has been changed", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LuaHost.idle();
        // Confirming the dialog must finish all three screens of the flow, not just the topmost
        // one.
        assertTrue(change.isFinishing() && captcha.isFinishing() && login.isFinishing());

        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LoginActivity again = LuaHost.nextScreen(LoginActivity.class);
        again.accountInput.setText(name);
        again.passwordInput.setText("newpass2");
        // Clearing the recorded Lua calls means awaitLua can only match the login callback from
        // this attempt.
        ShadowLuaVm.calls.clear();
        again.onClickNormalLogin(again.accountInput);
        assertTrue(LuaHost.awaitLua("onQCGPLoginSucc").contains("\"name\":\"" + name + "\""));
    }

    @Test
    public void mismatchedPasswordsOnlyShowTheirToast() throws Exception {
        // The screen gets its account and mode extras directly, so the mismatch check needs no
        // earlier flow.
        Intent intent = new Intent().putExtra("account", "somebody1").putExtra("mode", "email");
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class, intent).setup().get();
        change.securityCodeInput.setText("123456");
        change.passwordInput.setText("newpass2");
        change.passwordVerifyInput.setText("newpass3");
        change.onClickSubmitButton(change.passwordInput);
        LuaHost.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qc_err_password_not_consistent),
                ShadowToast.getTextOfLatestToast());
        // A request sent anyway would come back as an alert (no such account)
        Thread.sleep(500);
        LuaHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
