/*
 * Forwards each lifecycle callback to the loaded additions by method name, passing the callback's
 * own arguments, on top of the immersive base activity's behavior.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.privirix.sdk.Toolkit.ToolUtil;

public class PriviRixActivity extends QCImmersiveActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before regAddition, which reads the manifest through ToolUtil.currentActivity;
		// onCreate is then forwarded to the additions that were just loaded.
		ToolUtil.currentActivity = PriviRixActivity.this;
		AdditionManager.regAddition();

		AdditionManager.evalAdditions("onCreate", savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdditionManager.evalAdditions("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdditionManager.evalAdditions("onResume");
	}

	@Override
	protected void onDestroy() {
		// Destroy, stop, restart, new intent, focus change and activity result reach the additions
		// before the base class. Create, start, resume, pause and configuration change reach them
		// after it.
		AdditionManager.evalAdditions("onDestroy");
		super.onDestroy();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AdditionManager.evalAdditions("onWindowFocusChanged", hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdditionManager.evalAdditions("onStart");
	}

	@Override
	protected void onStop() {
		AdditionManager.evalAdditions("onStop");
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AdditionManager.evalAdditions("onNewIntent", intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AdditionManager.evalAdditions("onConfigurationChanged", newConfig);
	}

	@Override
	protected void onRestart() {
		AdditionManager.evalAdditions("onRestart");
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		QCLogger.d("OnActivityResult:reqCode=" + requestCode + ", retCode=" + resultCode);
		AdditionManager.evalAdditions("onActivityResult", requestCode,resultCode,data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
