/*
 * Base class for add-ons: every lifecycle hook does nothing and onInit reports success, and
 * callers reach any method by its name through reflection.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class QCAddition {
	public boolean onInit(Map<String, String> argument){return true;}
	public void onCreate(Bundle savedInstanceState) {}
	public void onPause() {}
	public void onResume(){}
	public void onDestroy(){}
	public void onWindowFocusChanged(boolean hasFocus) {}
	public void onStart(){}
	public void onStop(){}
	public void onNewIntent(Intent intent){}
	public void onConfigurationChanged(Configuration newConfig){}
	public void onRestart(){}
	public void onActivityResult(int requestCode, int resultCode, Intent data){}

	public int IsMethodSupport(String method) {
		try {
			Method[] methods = this.getClass().getMethods();
			for (Method m : methods) {
				// Matches any public method, inherited ones included, by case-insensitive name,
				// whatever its parameters.
				if (m.getName().equalsIgnoreCase(method)) {
					return 1;
				}
			}
		} catch (Exception e) {
			QCLogger.w(e);
		}
		return 0;
	}

	public Object evalMethod(String method, Object... argument) {
		Object rtn = null;
		try {
			Method[] methods = this.getClass().getMethods();
			for (Method m : methods) {
				if (m.getName().equalsIgnoreCase(method)) {
					// Each matching method is invoked with the given arguments. A call that throws
					// is logged and stops the loop, and the result is that of the last call that
					// succeeded, or null.
					rtn = m.invoke(this,argument);
				}
			}
		} catch (Exception e) {
			QCLogger.w(e);
		}
		return rtn;
	}
}
