/*
 * Checks that the guest account follows the device's ANDROID_ID. The same id gives the same name
 * on repeated calls, and a different id gives a different name.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelDelegateTest {

    @Test
    public void guestAccountIsOnePerDevice() {
        // Building and setting up the game activity provides a content resolver in which the test
        // can overwrite ANDROID_ID.
        ContentResolver resolver = Robolectric.buildActivity(AppActivity.class).setup().get().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String guest = ChannelDelegate.getGuestAccount();
        assertEquals(guest, ChannelDelegate.getGuestAccount());

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "3f1c2a7be05d4d18");
        // After the id changes, the earlier name must no longer be returned, so the name is not
        // cached across ids.
        assertNotEquals(guest, ChannelDelegate.getGuestAccount());
    }
}
