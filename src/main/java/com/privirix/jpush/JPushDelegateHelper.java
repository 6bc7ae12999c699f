/*
 * Static entry points that forward each call to the shared JPushDelegate instance, creating it on
 * first use. init is not forwarded, so JPushDelegate.init must already have run to set the context
 * these calls rely on.
 */
package com.privirix.jpush;

public class JPushDelegateHelper {
    /**
     * Reruns SDK start-up on the Activity given to the last init call.
     */
    public static void delayInit() {
        JPushDelegate.getInstance().delayInit();
    }

    public static void setLocalNotification(String paramsJson) {
        JPushDelegate.getInstance().setLocalNotification(paramsJson);
    }

    public static void clearLocalNotifications() {
        JPushDelegate.getInstance().clearLocalNotifications();
    }

    public static String getDeviceId() {
        return JPushDelegate.getInstance().getDeviceId();
    }

    public static String getRegistrationID() {
        return JPushDelegate.getInstance().getRegistrationID();
    }

    public static void setAlias(String alias) {
        JPushDelegate.getInstance().setAlias(alias);
    }

    public static void deleteAlias() {
        JPushDelegate.getInstance().deleteAlias();
    }

    public static void getAlias() {
        JPushDelegate.getInstance().getAlias();
    }

    public static void setTags(String tag) {
        JPushDelegate.getInstance().setTags(tag);
    }

    public static void addTags(String tag) {
        JPushDelegate.getInstance().addTags(tag);
    }

    public static void deleteTags(String tag) {
        JPushDelegate.getInstance().deleteTags(tag);
    }

    public static void cleanTags() {
        JPushDelegate.getInstance().cleanTags();
    }

    public static void getAllTags() {
    }
}
