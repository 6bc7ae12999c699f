package com.privirix.sdk.Toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Static helpers shared by the game activity, the channel delegate and the plug-ins. Everything
 * here works on currentActivity, which PriviRixActivity.onCreate sets.
 */
public class ToolUtil {
    private static final String TAG = "ToolUtil";

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;

    /**
     * Most helpers use this without a null check and throw NullPointerException before it is set;
     * exitSystem is the exception.
     */
    public static Activity currentActivity;

    /**
     * When true, SdkMgr does not set up its plug-ins itself but leaves delayInitRunnable for
     * whoever runs it later.
     */
    public static boolean delayInitPlugins = false;
    public static Runnable delayInitRunnable;

    /**
     * Calls a global Lua function with one string. SdkMgr sets the implementation, which runs the
     * call on the GL thread.
     */
    public interface CallLuaInterface {
        void callLuaGlobalFunctionWithString(String luaFunctionName, String string);
    }

    public static CallLuaInterface sCallLuaInterface;

    public static void setCallLuaInterface(CallLuaInterface callLuaInterface) {
        sCallLuaInterface = callLuaInterface;
    }

    /**
     * Hands an SDK result to Lua from any thread: it goes to the UI thread first, then through
     * sCallLuaInterface. Dropped, with a warning, until the interface is set.
     */
    public static void callLuaCallBack(final String luaFunctionName, final String value) {
        // Needs currentActivity to be set. From the UI thread the call runs at once; from other
        // threads it is posted.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callGlobalLuaCallBack(luaFunctionName, value);
            }
        });
    }

    /**
     * Hands a result to Lua through sCallLuaInterface on the calling thread.
     */
    public static void callGlobalLuaCallBack(String luaFunctionName, String value) {
        if (sCallLuaInterface == null) {
            Log.w(TAG, "No Lua interface yet, dropped " + luaFunctionName);
            // Nothing is queued; a result dropped here is lost.
            return;
        }
        sCallLuaInterface.callLuaGlobalFunctionWithString(luaFunctionName, value);
    }

    /**
     * The application meta-data value under key as a string, or null when it is absent.
     */
    public static String FindManifestData(String key) {
        try {
            ApplicationInfo appInfo = currentActivity.getPackageManager().getApplicationInfo(
                    currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
                // Values are turned into text: an integer 1 comes back as "1" and a boolean true
                // as "true".
                return appInfo.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package failed; the method logs it and returns null.
            Log.w(TAG, e.toString());
        }
        return null;
    }

    public static void runOnUIThread(Runnable runnable) {
        currentActivity.runOnUiThread(runnable);
    }

    /**
     * Closes the activity and ends the process.
     */
    public static void exitSystem() {
        Log.d(TAG, "exitSystem");
        if (currentActivity != null) {
            // finish only asks the activity to close. killProcess then ends the process at once,
            // so the activity's later lifecycle callbacks may not run.
            currentActivity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public static String GetBundleIdentifier() {
        return currentActivity.getPackageName();
    }

    public static String GetBundleName() {
        return currentActivity.getApplicationInfo().loadLabel(currentActivity.getPackageManager()).toString();
    }

    public static String GetBundleVersion() {
        try {
            return currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the version cannot be read.
            return "";
        }
    }

    /**
     * The device id, or "" when the app may not read it (READ_PHONE_STATE, or Android 10 and later).
     */
    public static String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // A null device id also becomes "".
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is none.
     */
    public static String getIPAddress() {
        try {
            // getNetworkInterfaces may return null; Collections.list then throws, and the catch
            // turns that into "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return "";
    }

    public static String getMacAddress() {
        WifiManager wm = (WifiManager) currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // From Android 6 on, this returns a fixed address that is the same on every device, not
        // the device's own.
        String mac = wm.getConnectionInfo().getMacAddress();
        return mac != null ? mac : "";
    }

    /**
     * NETWORK_NONE when not connected, NETWORK_WIFI, or the mobile generation (NETWORK_2G to 5G);
     * other connections and unknown mobile types count as NETWORK_NONE.
     */
    public static int getNetworkClass() {
        ConnectivityManager cm = (ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Ethernet, Bluetooth or VPN connections count as NETWORK_NONE even while connected.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_NONE;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile service carried over Wi-Fi, counts as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                // A connected mobile network of unknown type also reports NETWORK_NONE.
                return NETWORK_NONE;
        }
    }

    /**
     * The screen size in pixels: x is the width, y the height.
     */
    public static Point getScreenMetrics() {
        DisplayMetrics dm = currentActivity.getResources().getDisplayMetrics();
        // These metrics follow the current orientation, so x and y swap when the screen rotates.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static String getSimOperatorName() {
        TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives "" when the operator is unknown, for example with no SIM.
        return tm.getSimOperatorName();
    }

    /**
     * Settings.Secure.ANDROID_ID: the same for this app on this device until a factory reset.
     */
    public static String getUniqueID() {
        return Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String stringToMD5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            // Two hex digits per byte: MD5's 16 bytes give 32 characters.
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The & 0xff mask gives 0 to 255, so byte -1 writes "ff" and byte 5 writes "05".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null string, comes out as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
