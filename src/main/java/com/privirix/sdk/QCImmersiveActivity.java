/*
 * Keeps the screen on and hides the system bars for its subclasses. The keep-screen-on window flag
 * is set at creation. A dim wake lock is held from resume until pause or destroy. Immersive full
 * screen is reapplied on each resume and whenever the window regains focus.
 */
package com.privirix.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

public class QCImmersiveActivity extends Activity {
	/**
	 * Same value as View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, which exists only from API 19.
	 */
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;
	
	protected PowerManager.WakeLock wakelock;
	
	@Override
	@TargetApi(14)
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {
			QCLogger.w(e);
		}
	}
	
	@TargetApi(16)
	protected void setFullScreenAndKeepOn() {
		try {
			int flags = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				flags = SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			// Below KitKat the flags stay 0 and the system UI visibility is left as it is.
			if (flags != 0) {
				getWindow().getDecorView().setSystemUiVisibility(flags);
			}
		} catch (Exception e) {
			QCLogger.w(e);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}
	
	@Override
	protected void onResume() {
		acquireWakeLock();
		setFullScreenAndKeepOn();
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			setFullScreenAndKeepOn();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
	}
	
	private void acquireWakeLock() {
		// A lock is created and acquired only while the field is null, so repeated resumes do not
		// stack locks.
		if (wakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			this.wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			this.wakelock.acquire();
		}
	}
	
	private void releaseWakeLock() {
		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
			// The field is cleared only after a held lock is released, so the next resume creates
			// a new one.
			wakelock = null;
		}
	}
	
}
