/*
 * Checks that the jpush plug-in builds its local notification from resources it finds by name.
 * After init through reflection, a notification scheduled 60 seconds ahead must appear once the
 * main looper has idled that long, with the expected icon and custom layout. The title and text
 * must appear in that layout's two views.
 */
package com.obsalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jpush plug-in, driven as SdkMgr drives it: a new instance, init(Activity, Boolean). */
@RunWith(RobolectricTestRunner.class)
public class JPushDelegateTest {

    @Test
    public void initFindsItsLayoutByNameAndSchedules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JPushDelegate delegate = JPushDelegate.class.newInstance();
        // getDeclaredMethod finds init only if JPushDelegate itself declares it with exactly
        // (Activity, Boolean) parameters; an inherited init would not be found.
        JPushDelegate.class.getDeclaredMethod("init", Activity.class, Boolean.class).invoke(delegate, activity, false);

        // The delay is given as a string of seconds; "60" matches the 60 seconds idled below.
        delegate.setLocalNotification("Energy full", "Come back", "60");
        // Advancing the paused main looper by the full delay fires the scheduled post. Idling for
        // less would leave the list empty, and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(R.raw.jpush_icon, shown.getSmallIcon().getResId());
        // Comparing against R ids checks that the names looked up at run time resolve to the
        // resources the build generated.
        assertEquals(R.layout.customer_notitfication_layout2, shown.contentView.getLayoutId());
        // Inflating the RemoteViews shows whether the title and text really landed in the layout's
        // views.
        View view = shown.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Energy full", ((TextView) view.findViewById(R.id.jpush_layout_title2)).getText().toString());
        assertEquals("Come back", ((TextView) view.findViewById(R.id.jpush_layout_text2)).getText().toString());
    }
}
