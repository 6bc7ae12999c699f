/*
 * Connects the engine's game activity to SdkMgr. Each lifecycle callback, activity result,
 * permission result and new intent is passed to SdkMgr after the engine's own handling, so the SDK
 * code sees the same events the engine does.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.SdkMgr;

/**
 * The game's activity: the engine's activity, with its lifecycle, results, permissions and new
 * intents handed to SdkMgr. The SDKs themselves start when Lua calls notifySdkInitOk.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is passed on as well, so SdkMgr receives restored state; on a fresh
        // start it is null.
        SdkMgr.init(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkMgr.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkMgr.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkMgr.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkMgr.onStop();
    }

    @Override
    protected void onDestroy() {
        // SdkMgr is told before the engine's teardown, the reverse of the order used in the other
        // callbacks.
        SdkMgr.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        SdkMgr.onNewIntent(intent);
    }
}
