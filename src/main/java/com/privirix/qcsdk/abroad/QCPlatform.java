/*
 * Gives the game one entry point: init stores the game's main activity in the static
 * gameMainActivity, and every other call is forwarded to the QCPlatformEx singleton. Calls that
 * open screens or dialogs also pass that stored activity along. init must run before anything
 * else, because until then gameMainActivity is null and those calls receive null.
 */
package com.privirix.qcsdk.abroad;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

public class QCPlatform {
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final QCPlatform ourInstance = new QCPlatform();

    public static QCPlatform getInstance() {
        return ourInstance;
    }

    private QCPlatform() {

    }

    /**
     * Static and written only by init; QCPlatformEx reads the same field through
     * getGameMainActivity.
     */
    public static Activity gameMainActivity = null;

    public void init(Activity mainActivity, JSONObject extra, @NonNull QCSDKCallback callback) {

        // Stored before delegating, so the stored activity is already set while QCPlatformEx.init
        // runs.
        gameMainActivity = mainActivity;
        QCPlatformEx.getInstance().init(mainActivity, extra, callback);
    }

    /**
     * login
     */
    public void login(JSONObject extra) {
        QCPlatformEx.getInstance().login(gameMainActivity, extra);
    }

    /**
     * 弹出用户中心
     */
    public void showUserCenter() {
        QCPlatformEx.getInstance().showUserCenter(gameMainActivity);
    }

    /**
     * 绑定游客
     */
    public void bindAccount() {
        QCPlatformEx.getInstance().bindAccount(gameMainActivity);
    }

    /**
     * logout
     */
    public void logout() {
        QCPlatformEx.getInstance().logout();
    }

    public void onExit() {
        QCPlatformEx.getInstance().onExit();
    }

    /**
     * Purchases finished while the game was away are picked up.
     */
    public void onResume() {
        QCPlatformEx.getInstance().onResume();
    }

    /**
     * The name goes to AccountInfo.fromName; any name other than one that maps to Facebook or
     * Google is silently ignored.
     */
    public void legacyBindAccount(String accoutType) {
        QCPlatformEx.getInstance().legacyBindAccount(gameMainActivity, accoutType);
    }



    public AppEventsLogger getFbEventLogger() {
        return QCPlatformEx.getInstance().getFbEventLogger();
    }

    /**
     * Must be called from the hosting activity's own onActivityResult, so that Facebook and Google
     * sign-in results reach their handlers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        QCPlatformEx.getInstance().onActivityResult(gameMainActivity, requestCode, resultCode, data);
    }

    /* ******************* google play service ******************* */

    public boolean isGoogleGameAvailable() {
        return QCPlatformEx.getInstance().isGoogleGameAvailable();
    }

    public void showGoogleLeaderBoard(String lb_id) {
        QCPlatformEx.getInstance().showGoogleLeaderBoard(gameMainActivity, lb_id);
    }

    public void submitGoogleLeaderBoardScore(String lb_id, long score) {
        QCPlatformEx.getInstance().submitGoogleLeaderBoardScore(lb_id, score);
    }

    public void showGoogleAchievements() {
        QCPlatformEx.getInstance().showGoogleAchievements(gameMainActivity);
    }

    public void unlockGoogleAchievement(String ach_id) {
        QCPlatformEx.getInstance().unlockGoogleAchievement(ach_id);
    }

    /**
     * The nsteps overload increments a stepped achievement by nsteps instead of unlocking it
     * outright.
     */
    public void unlockGoogleAchievement(String ach_id, int nsteps) {
        QCPlatformEx.getInstance().unlockGoogleAchievement(ach_id, nsteps);
    }

    public void revealGoogleAchievement(String ach_id) {
        QCPlatformEx.getInstance().revealGoogleAchievement(ach_id);
    }

    /* ******************* google iab ******************* */

    public void iabQuerySkuDetailsAsync(JSONObject bundle) {
        QCPlatformEx.getInstance().iabQuerySkuDetailsAsync(bundle);
    }

    public void iabPurchase(JSONObject bundle) {
        QCPlatformEx.getInstance().iabPurchase(gameMainActivity, bundle);
    }

    public void iabConsume(JSONObject bundle) {
        QCPlatformEx.getInstance().iabConsume(bundle);
    }

    /**
     * Runs the same owned in-app purchase query as onResume, on demand.
     */
    public void iabPurchaseUpdate() {
        QCPlatformEx.getInstance().iabPurchaseUpdate();
    }

    public void fbShareLink(String link) {
        QCPlatformEx.getInstance().fbShareLink(gameMainActivity, link);
    }

}
