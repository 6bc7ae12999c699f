/*
 * Tests additions and their events. A QCAddition subclass named in the application's meta-data
 * under an "Addition_" key is expected to be created by Cocos2dxActivity and to receive each
 * lifecycle call in order. AdditionManager's handlers must get the type, result and data map, and
 * one must still receive events when another throws. After unregistering, a handler must receive
 * nothing more, and a handler may unregister itself during its own call. RecordingAddition reports
 * through the static calls list.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.privirix.sdk.addition.IAdditionEventHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdditionManagerTest {
    /**
     * The list is static because the addition is created by class name, not by the test, so shared
     * state is its only way to report.
     */
    static final List<String> calls = new ArrayList<>();

    /** An addition named in the manifest's meta-data; it records the lifecycle it is handed. */
    public static class RecordingAddition extends QCAddition {
        @Override public void onCreate(Bundle savedInstanceState) { calls.add("onCreate"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
    }

    @Test
    public void activityLoadsAdditionFromMetaDataAndHandsItTheLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the package info that Robolectric keeps for the app, so the activity finds this
        // meta-data entry; getName gives the binary name, with a dollar sign for the nested class.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Addition_Recorder", RecordingAddition.class.getName());

        // Running the controller through destroy produces all six callbacks.
        Robolectric.buildActivity(Cocos2dxActivity.class).setup().pause().stop().destroy();

        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), calls);
    }

    @Test
    public void handleEventReachesEveryHandlerWithThePairedData() {
        final List<String> events = new ArrayList<>();
        IAdditionEventHandle failing = new IAdditionEventHandle() {
            @Override public void handleEvent(String type, int res, Map<String, String> data) {
                throw new IllegalStateException("handler failure");
            }
        };
        IAdditionEventHandle recording = new IAdditionEventHandle() {
            @Override public void handleEvent(String type, int res, Map<String, String> data) {
                events.add(type + " " + res + " " + data);
            }
        };
        // The throwing handler is registered next to the recorder; the expected list shows that
        // the recorder still got the "purchase" event.
        AdditionManager.RegEventHandle(failing);
        AdditionManager.RegEventHandle(recording);

        // The odd trailing key has no value and is left out.
        AdditionManager.handleEvent("purchase", 2, "sku", "gem_1", "orphan");
        AdditionManager.UnregEventHandle(failing);
        // With the throwing handler unregistered, only the recorder remains to receive this map.
        AdditionManager.handleEvent("share", 0, new HashMap<>(Collections.singletonMap("k", "v")));
        AdditionManager.UnregEventHandle(recording);
        // No handler is left, so this event appears nowhere in the list.
        AdditionManager.handleEvent("ignored", 0);

        assertEquals(Arrays.asList("purchase 2 {sku=gem_1}", "share 0 {k=v}"), events);
    }

    @Test
    public void handlersThatUnregisterThemselvesDoNotStopTheOthers() {
        final List<String> events = new ArrayList<>();
        // Each handler removes itself during its own call.
        for (final String name : Arrays.asList("first", "second")) {
            AdditionManager.RegEventHandle(new IAdditionEventHandle() {
                @Override public void handleEvent(String type, int res, Map<String, String> data) {
                    events.add(name);
                    AdditionManager.UnregEventHandle(this);
                }
            });
        }

        AdditionManager.handleEvent("login", 0);
        // The second dispatch finds no handler, so each name appears once; the sort removes any
        // dependence on dispatch order.
        AdditionManager.handleEvent("login", 0);

        Collections.sort(events);
        assertEquals(Arrays.asList("first", "second"), events);
    }
}
