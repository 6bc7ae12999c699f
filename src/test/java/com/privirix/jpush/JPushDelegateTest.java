/*
 * Drives JPushDelegate by reflection, the way its loader reaches it: before each test it takes the
 * singleton from the static getInstance and calls init(Activity, Boolean) with false on a freshly
 * set-up Robolectric activity, then keeps the shadow of that activity's NotificationManager. Tests
 * schedule local notifications through JPushDelegateHelper with a JSON payload, move the main
 * looper's clock forward with wait, and count what was posted. Because init runs first in every
 * test, the delegate is always initialised before any notification is scheduled.
 */
package com.privirix.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The jpush_new plug-in, driven as SdkMgr drives it: getInstance, init(Activity, Boolean), lifecycle by name. */
@RunWith(RobolectricTestRunner.class)
public class JPushDelegateTest {
    /**
     * Held as Object because every call on it in this class goes through reflection.
     */
    private Object delegate;
    private ShadowNotificationManager notifications;

    @Before
    public void init() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance is static, so invoke is given null as its target.
        delegate = JPushDelegate.class.getMethod("getInstance").invoke(null);
        // init is declared with a boxed Boolean, so the lookup must name Boolean.class;
        // boolean.class would not match it.
        JPushDelegate.class.getDeclaredMethod("init", Activity.class, Boolean.class).invoke(delegate, activity, false);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Moves the main looper's clock forward by that many seconds and runs each task due by then,
     * so delayed posts fire without real waiting.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void localNotificationShowsAtItsTimeAndIsWithdrawn() throws Exception {
        JPushDelegateHelper.setLocalNotification("{\"title\":\"Energy full\",\"content\":\"Come back\",\"leftTime\":\"60\"}");
        // After 59 of the 60 seconds in leftTime nothing is posted; the next second reaches the
        // due time and the notification shows.
        wait(59);
        assertEquals(0, notifications.size());
        wait(1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Energy full", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clearing removes notifications that are already showing, not only pending ones.
        JPushDelegateHelper.clearLocalNotifications();
        assertEquals(0, notifications.size());

        // Back in the game before its time: onResume withdraws the pending one.
        JPushDelegateHelper.setLocalNotification("{\"title\":\"Energy full\",\"content\":\"Come back\",\"leftTime\":\"60\"}");
        JPushDelegate.class.getDeclaredMethod("onResume").invoke(delegate);
        // 120 seconds is twice the delay, so a notification still pending would have fired by now.
        wait(120);
        assertEquals(0, notifications.size());
    }

    @Test
    public void nonNumericLeftTimeThrowsAndSchedulesNothing() {
        // leftTime is parsed as a number, and a non-numeric value throws out of
        // setLocalNotification itself.
        assertThrows(NumberFormatException.class, () ->
                JPushDelegateHelper.setLocalNotification("{\"title\":\"t\",\"content\":\"c\",\"leftTime\":\"soon\"}"));
        // A full day of looper time passes with nothing shown, so the failed call left nothing
        // scheduled.
        wait(86400);
        assertEquals(0, notifications.size());
    }
}
