/*
 * Loads add-on classes named in the app manifest and relays calls to them. regAddition must run
 * first, with ToolUtil.currentActivity already set, because it reads the manifest meta-data
 * through that activity. It fills the addition map that every eval, init and support check walks.
 * Event handlers registered separately receive the handleEvent broadcasts, and a second map keeps
 * byte arrays by key until they are removed. All of this state is static and shared by every
 * caller.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdditionManager {
	public static final String TAG = "AdditionManager";
	public static final String META_PREFIX = "Addition_";

	private static HashMap<String, QCAddition> additionMap = new HashMap<>();
	/**
	 * Because this is a set, registering the same handler twice keeps only one entry.
	 */
	private static HashSet<IAdditionEventHandle> eventHandles = new HashSet<>();
	private static HashMap<String, byte[]> dataMap = new HashMap<>();

	public static void regAddition() {
		try {
			String debugValue = ToolUtil.FindManifestData("debug");
			if ("true".equalsIgnoreCase(debugValue)) {
				QCLogger.showDebugInfo();
			}
			QCLogger.d("AdditionManager.regAddition start");
			Activity currentActivity = ToolUtil.currentActivity;
			PackageManager pm = currentActivity.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(
					currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			// Clearing first means a second call replaces the additions instead of adding to them.
			// A missing meta-data bundle then throws, the outer catch only logs it, and the map is
			// left empty.
			additionMap.clear();
			for (String key : appInfo.metaData.keySet()) {
				if (!key.startsWith(META_PREFIX)) continue;
				String value = appInfo.metaData.getString(key);
				QCLogger.d("AdditionManager.LoadAddition" + value);
				try {
					QCLogger.d("AdditionManager.regAddition add " + key + ":" + value);
					QCAddition qc = (QCAddition) Class.forName(value).newInstance();
					// The value must name a class with a public no-argument constructor, and the
					// map key is the meta-data key without its prefix, so Addition_Push becomes
					// Push. A class that fails to load or cast is logged and skipped.
					additionMap.put(key.substring(META_PREFIX.length()), qc);
				} catch (Exception e) {
					QCLogger.d("AdditionManager.LoadAddition [" + value + "] error");
					QCLogger.i(e);
				}
			}
		} catch (Exception e) {
			QCLogger.i(e);
		}
	}

	public static void RegEventHandle(IAdditionEventHandle handle) {
		QCLogger.d("AdditionManager.RegEventHandle add " + handle.toString());
		eventHandles.add(handle);
	}

	public static void UnregEventHandle(IAdditionEventHandle handle) {
		QCLogger.d("AdditionManager.UnregEventHandle add " + handle.toString());
		eventHandles.remove(handle);
	}

	public static void handleEvent(String type, int res, Map<String, String> data) {
		QCLogger.d("AdditionManager.handleEvent type=" + type + ", errCode" + res);
		// A throwing handler is logged and does not stop the later handlers. The loop walks a copy,
		// so a handler may register or unregister handlers from its own callback.
		for (IAdditionEventHandle ah : new HashSet<>(eventHandles)) {
			try {
				ah.handleEvent(type, res, data);
			} catch (Exception e) {
				Log.e(TAG, "Call handleEvent method:" + ah.toString() + " error", e);
			}
		}
	}
	public static void handleEvent(final String type, final int res, final String... data) {
		Map<String,String> vdata = new HashMap<>();
		// Arguments are read as key, value pairs. A pair with a null part is skipped and an
		// unpaired last key is dropped, so (a, 1, b) gives {a=1}.
		for (int i = 0; i < data.length; i += 2) {
			if (data.length <= i + 1 || data[i] == null || data[i + 1] == null) continue;
			vdata.put(data[i], data[i + 1]);
		}
		handleEvent(type, res, vdata);
	}

	public static void RegPrepareData(String key, byte[] data) {
		dataMap.put(key, data);
	}

	public static byte[] GetPrepareData(String key) {
		return dataMap.get(key);
	}

	public static void RemovePrepareData(String key) {
		dataMap.remove(key);
	}

	public static boolean initAdditions(Map<String, String> argument) {
		QCLogger.d("AdditionManager.initAdditions start");
		boolean ret = true;
		for (QCAddition qc : additionMap.values()) {
			try {
				// Every addition runs even after one returns false. One that throws is logged and
				// leaves the result as it was. With no additions the result is true.
				ret &= qc.onInit(argument);
			} catch (Exception e) {
				Log.e(TAG, "Call Extend initAdditions method:" + qc.toString() + " error", e);
			}
		}
		return ret;
	}

	public static void evalAuth(Map<String, String> argument){
		evalAdditions("auth",argument);
	}

	public static void evalCancelAuth(Map<String, String> argument){
		evalAdditions("cancelAuth",argument);
	}

	public static void evalPurchase(Map<String, String> argument){
		evalAdditions("purchase",argument);
	}

	public static void evalRecordEvent(Map<String, String> argument){
		evalAdditions("recordEvent",argument);
	}

	public static void evalPush(Map<String, String> argument){
		evalAdditions("push",argument);
	}

	public static void evalShare(Map<String, String> argument){
		evalAdditions("share",argument);
	}

	public static void evalAdditions(String method, Object... args) {
		QCLogger.d("AdditionManager.evalAdditions method="+method);
		for (QCAddition qc : additionMap.values()) {
			qc.evalMethod(method, args);
		}
	}


	public static int evalReturnIntAdditions(String method, Object... args) {
		QCLogger.d("AdditionManager.evalReturnIntAdditions method="+method);
		Object rtn = null;
		// The result is whatever the last addition returned in HashMap order, even null. Null
		// gives 0, and a result that is not an Integer fails the cast.
		for (QCAddition qc : additionMap.values()) {
			rtn = qc.evalMethod(method, args);
		}
		if (rtn == null) return 0;
		return (int) rtn;
	}

	public static int IsMethodSupport(String method) {
		QCLogger.d("AdditionManager.evalAdditions check method="+method);
		int rtn = 0;
		for (QCAddition qc : additionMap.values()) {
			rtn = qc.IsMethodSupport(method);
			// Returns the first nonzero answer, or 0 if no addition supports the method.
			if (rtn != 0) return rtn;
		}
		return rtn;
	}
}
