/*
 * Checks that initialising the bugly plug-in starts CrashReport with the app id and channel
 * configured in the manifest.
 */
package com.jaltavio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuglyDelegateTest {

    @Test
    public void initStartsBuglyWithTheManifestAppIdAndChannel() {
        // A plain started activity is enough to supply init with its Activity argument.
        Activity activity = Robolectric.setupActivity(Activity.class);

        // As SdkMgr drives a plug-in: init(Activity, Boolean).
        new BuglyDelegate().init(activity, Boolean.FALSE);

        // BuglyAppId and PublishPlatform in src/main/AndroidManifest.xml.
        assertEquals("placeholder-bugly-id", CrashReport.getAppID());
        // The channel is checked as well as the app id, so both values must reach CrashReport.
        assertEquals("google", CrashReport.getAppChannel());
    }
}
