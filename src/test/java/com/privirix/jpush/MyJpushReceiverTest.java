/*
 * Checks that a JPush notification-opened broadcast, addressed to the app's own package with the
 * package name as its category, makes the receiver start the Lua game activity and copy the
 * broadcast's extras onto that start intent.
 */
package com.privirix.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyJpushReceiverTest {

    @Test
    public void openedNotificationStartsTheGameWithItsExtras() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, "101").putExtra("stage", "3"));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.cocos2dx.lua.AppActivity", started.getComponent().getClassName());
        // Both the message id and an arbitrary extra such as stage are carried over unchanged.
        assertEquals("101", started.getStringExtra(JPushInterface.EXTRA_MSG_ID));
        assertEquals("3", started.getStringExtra("stage"));
    }
}
