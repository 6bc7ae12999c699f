/*
 * Starts Bugly crash reporting, reading the app id and the release channel from the application's
 * manifest meta-data. init stores the activity that findManifestData relies on, so init must run
 * before findManifestData is used on its own. The lifecycle methods do nothing.
 */
package com.jaltavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class BuglyDelegate
{
    private final String TAG = "BuglyDelegate";

    private static Activity sActivity;
    public void init(Activity activity, Boolean debug)
    {
        sActivity = activity;
        String appIdKey = "BuglyAppId";
        String channelKey = "PublishPlatform";
        // If a key is absent, null is passed on to the strategy or to the crash report init as is.
        String appId = this.findManifestData(appIdKey);
        String channel = this.findManifestData(channelKey);
        Context ctx = sActivity.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(ctx);
        strategy.setAppChannel(channel);
        CrashReport.initCrashReport(ctx, appId, debug, strategy);
        Log.d(TAG, "Bugly sdk init over.");
    }


    /**
     * Returns the meta-data value as a string, or null if the key is missing. It also returns null
     * when any exception occurs during the lookup, such as a missing package or absent meta-data,
     * after logging the exception.
     */
    public String findManifestData(String key)
    {
        try{
            PackageManager pm = sActivity.getPackageManager();
            ApplicationInfo appInfo =  pm.getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData.containsKey(key))
            {
                return appInfo.metaData.get(key).toString();
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
            Log.i(TAG, e.toString());
        }
        return null;
    }

    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data)
    {
    }

    public void onStart()
    {
    }


    public void onStop(){
    }


    public void onDestroy()
    {
    }


    public void onPause(){
    }


    public void onResume(){
    }
}
