/*
 * Checks screens outside the login flows, each built directly with Robolectric. The
 * customer-service and user-agreement buttons must open a web page with the right title and URL
 * prefix. Destroyed screens must drop out of UiHelper.activityStack. A message box with action 1
 * must log the session out once it is destroyed. The account-import screen must show its file only
 * when the permission is granted. The progress screen's close button must finish it. assertPage is
 * the shared check for both web pages.
 */
package com.privirix.qcsdk.abroad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.lua.LuaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Before
    public void setUp() {
        LuaHost.start();
    }

    @Test
    public void customerServiceAndProtocolOpenTheirWebPage() {
        CAPTCHAActivity captcha = Robolectric.buildActivity(CAPTCHAActivity.class).setup().get();
        captcha.onClickCustomerServiceBtn(captcha.accountInput);
        WebViewActivity page = LuaHost.nextScreen(WebViewActivity.class);
        // The URL ends in a number after "r="; assertPage matches that part by pattern, not by
        // exact value.
        assertPage(page, "https://service.example/customer?language=en-us&r=", "Customer service");

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.onClickProtocol(register.accountInput);
        assertPage(LuaHost.nextScreen(WebViewActivity.class), "https://service.example/protocol?r=", "User Agreement");
    }

    @Test
    public void closedScreensLeaveTheScreenStack() {
        // Each screen class runs its whole lifecycle through destroy, and the assertion message is
        // the class name, so a failure shows which screen stayed in the stack.
        for (Class<? extends Activity> screen : Arrays.asList(BindPhoneActivity.class, BindEmailActivity.class,
                BindAccountActivity.class, RegisterActivity.class, LoginActivity.class, SlimeLegacyLogin.class)) {
            Activity closed = Robolectric.buildActivity(screen).setup().pause().stop().destroy().get();
            assertFalse(screen.getSimpleName(), UiHelper.activityStack.contains(closed));
        }
    }

    @Test
    public void msgBoxShowsItsMessageAndAction1LogsOutWhenClosed() throws Exception {
        // A session is logged in first, so that the logout callback and the None login type can be
        // observed after the box closes.
        LuaHost.registerAndLogIn("mb" + System.nanoTime(), "secret1");
        Intent intent = new Intent().putExtra("msg", "Server maintenance").putExtra("action", 1);
        ActivityController<MsgBoxActivity> box = Robolectric.buildActivity(MsgBoxActivity.class, intent).setup();
        TextView label = box.get().findViewById(R.id.msg_detail);
        assertEquals("Server maintenance", label.getText().toString());

        // Confirming only finishes the box; the logout is checked after the controller has paused,
        // stopped and destroyed it.
        box.get().onClickConfirmBtn(label);
        assertTrue(box.get().isFinishing());
        box.pause().stop().destroy();
        // The payload handed to the logout callback is expected to be an empty JSON object.
        assertEquals("{}", LuaHost.awaitLua("onQCGPLogoutSucc"));
        assertEquals(AccountInfo.AccountType.None, Session.instance.getLoginType());
    }

    @Test
    public void importAccountsShowsTheGrantedFileAndClosesOnDenial() throws Exception {
        File file = File.createTempFile("accounts", ".txt");
        // The file holds two lines; the expected toast "alice1bob22" shows them joined without the
        // newline.
        Files.write(file.toPath(), "alice1\nbob22".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent().setData(Uri.fromFile(file));
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};

        ImportAccountsActivity granted = Robolectric.buildActivity(ImportAccountsActivity.class, intent).setup().get();
        // This uses request code 23 with one result per requested permission; when granted, the
        // screen shows the file content as a toast and stays open.
        granted.onRequestPermissionsResult(23, read, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("alice1bob22", ShadowToast.getTextOfLatestToast());
        assertFalse(granted.isFinishing());

        ImportAccountsActivity denied = Robolectric.buildActivity(ImportAccountsActivity.class, intent).setup().get();
        // When denied, the screen shows the permission error text and finishes itself.
        denied.onRequestPermissionsResult(23, read, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qc_err_external_store_permission_not_granted),
                ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        file.delete();
    }

    @Test
    public void progressCloseHidesIt() {
        QcProgressActivity progress = Robolectric.buildActivity(QcProgressActivity.class).setup().get();
        progress.onClickCloseBtn(progress.progressBar);
        assertTrue(progress.isFinishing());
    }

    /**
     * Checks the title view's text and that the web view's last loaded URL is the prefix followed
     * only by an optional minus sign and digits. For example, a suffix of "-42" passes and "abc"
     * fails. The URL itself is the failure message.
     */
    static void assertPage(WebViewActivity page, String urlStart, String title) {
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(urlStart) && url.substring(urlStart.length()).matches("-?\\d+"));
    }
}
