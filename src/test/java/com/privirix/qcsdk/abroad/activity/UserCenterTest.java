/*
 * Covers binding an email or a phone from the user centre and from the standalone bind screens,
 * the guest view of the user centre, and input errors that must stop before any request is made.
 * The static helpers are shared, and ForgotPasswordTest also calls bindEmailOnItsScreen.
 * openUserCentre asks ChannelDelegate for the screen and returns it. bindWithCode and confirmBound
 * run four steps in order: request a code, read it from the outbox, submit, and confirm the
 * dialog. confirmBound resets the dialog record so that a later wait only sees a new dialog.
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
import android.view.View;
import android.widget.Button;

import com.ChannelDelegate;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.Session;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    @Before
    public void setUp() {
        LuaHost.start();
    }

    /** The resend countdowns are shared by every screen: let them end. */
    @After
    public void runOutCountdowns() {
        // Skipping 130 simulated seconds ends any countdown started by a bind, so none carries
        // into the next test's screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
    }

    @Test
    public void userCentreBindsAnEmail() throws Exception {
        String name = "uc" + System.nanoTime(), email = name + "@mail.example";
        LuaHost.registerAndLogIn(name, "secret1");
        AccountInfoActivity centre = openUserCentre();
        assertEquals("Account: " + name, centre.labelAccount.getText().toString());
        // A newly registered account has no email, so the label ends after its prefix. The account
        // and phone buttons are hidden in this default locale but shown in the Chinese test.
        assertEquals("Email: ", centre.labelEmail.getText().toString());
        assertEquals(View.GONE, centre.bindAccountButton.getVisibility());
        assertEquals(View.GONE, centre.bindPhoneButton.getVisibility());

        centre.bindEmailButton.performClick();
        BindAccountInfoActivity bind = LuaHost.nextScreen(BindAccountInfoActivity.class);
        bind.inputBindInfo.setText(email);
        bindWithCode(bind, email);

        // A new user-centre screen is opened to read the labels again after the bind.
        AccountInfoActivity again = openUserCentre();
        assertEquals("Email: " + email, again.labelEmail.getText().toString());
        assertEquals(View.GONE, again.bindEmailButton.getVisibility());
    }

    @Test
    @Config(qualifiers = "zh")
    public void userCentreBindsAPhoneInChinese() throws Exception {
        // The remainder after division by 100000000 keeps at most eight digits, for example
        // 1234567890123 gives 67890123.
        String name = "ucp" + System.nanoTime(), number = String.valueOf(System.nanoTime() % 100000000);
        LuaHost.registerAndLogIn(name, "secret1");
        AccountInfoActivity centre = openUserCentre();
        assertEquals(View.VISIBLE, centre.bindPhoneButton.getVisibility());

        centre.bindPhoneButton.performClick();
        BindAccountInfoActivity bind = LuaHost.nextScreen(BindAccountInfoActivity.class);
        // Mode 4 is the phone form here, as in screen(4); mode 3 is the email form.
        assertEquals(4, bind.mode);
        bind.onClickPopupAreaCodeList(bind.inputAreaCode);
        // Clicking the area-code view in the fifth row fills the input, and the next assertion
        // shows that the value is 65.
        bind.adapter.getView(4, null, null).findViewById(R.id.itemAreaCode).performClick(); // Singapore
        assertEquals("65", bind.inputAreaCode.getText().toString());
        bind.inputBindInfo.setText("+" + number);
        // The number is typed with a leading plus, but the outbox is keyed by the area code
        // followed by the digits, without the plus.
        bindWithCode(bind, "65" + number);

        AccountInfoActivity again = openUserCentre();
        // The label shows the stored phone as the area code followed directly by the number.
        assertEquals("Phone: 65" + number, again.labelPhone.getText().toString());
        assertEquals(View.GONE, again.bindPhoneButton.getVisibility());
    }

    @Test
    public void guestUserCentreOffersOnlyAccountBinding() throws Exception {
        // Logging out and then pressing the guest button gives a Guest session before the user
        // centre opens.
        LuaHost.logOut();
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LoginActivity login = LuaHost.nextScreen(LoginActivity.class);
        // Clearing the recorded calls first means awaitLua only sees this login's callback.
        ShadowLuaVm.calls.clear();
        login.onClickGuestLogin(login.accountInput);
        assertTrue(LuaHost.awaitLua("onQCGPLoginSucc").contains("\"type\":\"Guest\""));

        AccountInfoActivity centre = openUserCentre();
        assertEquals(View.VISIBLE, centre.bindAccountButton.getVisibility());
        assertEquals(View.GONE, centre.bindEmailButton.getVisibility());
        assertEquals(View.GONE, centre.bindPhoneButton.getVisibility());
    }

    @Test
    public void badEmailNumberOrMissingCodeOnlyShowTheirError() throws Exception {
        // A malformed email blocks the code request, and submitting with an empty code field asks
        // for the code instead.
        BindAccountInfoActivity email = screen(3);
        email.inputBindInfo.setText("not-an-email");
        email.captchaButton.performClick();
        assertToast(R.string.qc_err_email_format_illegal);
        email.onClickBindAccountInfo(email.inputCaptcha);
        assertToast(R.string.qc_hint_input_validation_code);

        BindAccountInfoActivity phone = screen(4);
        phone.inputAreaCode.setText("65");
        // "12-34" fails the phone format check both on the code request and on submit, even with a
        // six-digit code filled in.
        phone.inputBindInfo.setText("12-34");
        phone.captchaButton.performClick();
        assertToast(R.string.qc_err_phone_format_illegal);
        phone.inputCaptcha.setText("123456");
        phone.onClickBindAccountInfo(phone.inputCaptcha);
        assertToast(R.string.qc_err_phone_format_illegal);

        // Nobody is logged in: a request sent anyway would come back as an alert
        Thread.sleep(500);
        LuaHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bindEmailAndBindPhoneScreensBindToo() throws Exception {
        String name = "ucs" + System.nanoTime(), email = name + "@mail.example";
        // The phone is "86" followed by up to eight digits; the form gets the area code separately
        // and the digits after a plus.
        String phone = "86" + System.nanoTime() % 100000000;
        LuaHost.registerAndLogIn(name, "secret1");

        bindEmailOnItsScreen(email);
        // Reading Session.instance.account shows that the bind reached the session, not only the
        // dialog.
        assertEquals(email, Session.instance.account.email);

        BindPhoneActivity byPhone = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        byPhone.areaCodeView.setText("86");
        byPhone.bindInfoInput.setText("+" + phone.substring(2));
        byPhone.captchaButton.performClick();
        LuaHost.await(() -> !byPhone.captchaButton.isEnabled());
        byPhone.securityCodeInput.setText(LuaHost.outbox(phone));
        byPhone.onClickSubmitButton(byPhone.bindInfoInput);
        confirmBound();
        assertEquals(phone, Session.instance.account.phone);
    }

    /**
     * Binds an email on BindEmailActivity for whichever account is logged in, so a caller must log
     * in first. It waits for the disabled button before reading the outbox, then submits and
     * confirms.
     */
    static void bindEmailOnItsScreen(String email) throws Exception {
        BindEmailActivity byEmail = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        byEmail.emailInput.setText(email);
        byEmail.captchaButton.performClick();
        LuaHost.await(() -> !byEmail.captchaButton.isEnabled());
        byEmail.securityCodeInput.setText(LuaHost.outbox(email));
        byEmail.onClickSubmitButton(byEmail.emailInput);
        confirmBound();
    }

    /**
     * ChannelDelegate.showUserCenter opens the screen, and nextScreen returns the
     * AccountInfoActivity it started.
     */
    static AccountInfoActivity openUserCentre() {
        ChannelDelegate.showUserCenter();
        return LuaHost.nextScreen(AccountInfoActivity.class);
    }

    /**
     * Builds the combined bind screen with the given mode extra, bypassing the user centre.
     */
    static BindAccountInfoActivity screen(int mode) {
        return Robolectric.buildActivity(BindAccountInfoActivity.class, new Intent().putExtra("mode", mode)).setup().get();
    }

    /** Asks for a code, checks the countdown, submits the code from the outbox and confirms. */
    static void bindWithCode(BindAccountInfoActivity bind, String address) throws Exception {
        Button button = bind.captchaButton;
        button.performClick();
        LuaHost.await(() -> !button.isEnabled());
        // While counting down, the label reads "Resend" with a number in brackets, such as
        // "Resend(7)", and the actual text is the failure message.
        assertTrue(button.getText().toString(), button.getText().toString().matches("Resend\\(\\d+\\)"));
        bind.inputCaptcha.setText(LuaHost.outbox(address));
        bind.onClickBindAccountInfo(bind.inputCaptcha);
        confirmBound();
        // Confirming the bound dialog must also have finished this bind screen.
        assertTrue(bind.isFinishing());
    }

    /** Waits for the bound dialog and presses its confirm, which closes the SDK's screens. */
    static void confirmBound() throws InterruptedException {
        // The reply arrives asynchronously, so the helper polls until a dialog exists.
        LuaHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bound successfully", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LuaHost.idle();
        // Clearing the shadow's dialog record stops a later wait from being satisfied by this
        // dialog.
        ShadowAlertDialog.reset();
    }

    /**
     * The helper idles first, so a toast posted to the main looper exists before the latest toast
     * text is compared with the resource string.
     */
    static void assertToast(int text) {
        LuaHost.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }
}
