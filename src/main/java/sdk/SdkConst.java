/*
 * Maps plugin names, as read from the app manifest by SdkMgr, to the fully qualified delegate
 * class that SdkMgr then loads by reflection. A name with no entry yields null, and SdkMgr then
 * skips that plugin.
 */
package sdk;

import java.util.HashMap;
import java.util.Map;

public class SdkConst {
    /**
     * The map is filled once by an instance initializer in an anonymous subclass and only read
     * afterwards. Several names share one class. For example, "location" and "amaplocation" give
     * the same LocationDelegate, so listing both in the manifest runs that class's init twice.
     */
    private static final Map<String, String> pluginClassNameMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 1;

        {
            put("jpush", "com.obsalor.JPushDelegate");
            put("jpush_new", "com.privirix.jpush.JPushDelegate");
            put("bugly", "com.jaltavio.BuglyDelegate");
            put("helpshift", "com.helpshift.HelpshiftDelegate");
            put("appsflyer", "com.appsflyer.AppsflyerDelegate");
            put("mycard", "com.mycard.MyCardDelegate");
            put("talkingdata", "com.talkingdata.TalkingDataDelegate");
            put("bluepay", "com.bluepay.BluePayDelegate");
            put("mol", "com.mol.MOLDelegate");
            put("facebook", "com.privirix.facebook.FacebookDelegate");
            put("wechat", "com.WechatDelegate");
            put("wechatshare", "com.WechatDelegate");
            put("weibo", "com.privirix.WeiboDelegate");
            put("location", "com.privirix.location.LocationDelegate");
            put("amaplocation", "com.privirix.location.LocationDelegate");
            put("yvvoice", "com.privirix.yvvoice.YVVoiceDelegate");
            put("friday", "com.privirix.friday.FriDayDelegate");
            put("getui", "com.privirix.getui.GetuiDelegate");
            put("googleservice", "com.privirix.google.GoogleDelegate");
            put("googlehw", "com.privirix.google.GoogleDelegate");
            put("huawei", "com.privirix.sdk.huawei.HuaWeiDelegate");
            put("zendesk", "com.privirix.zendesk.ZendeskDelegate");
            put("topon", "com.privirix.topon.ToponDelegate");
            put("topongp", "com.privirix.topon.ToponDelegate");
            put("topondh", "com.privirix.topon.ToponDelegate");
            put("alipay", "com.privirix.alipay.AlipayDelegate");
        }
    };

    /**
     * 获取插件代理类的路径
     *
     * @param pluginName 插件名
     * @return 代理类路径
     */
    public static String getPluginClassName(String pluginName) {
        // The lookup is exact and case-sensitive. "Location", or " location" with a leading space
        // left over from splitting the manifest value, returns null.
        return pluginClassNameMap.get(pluginName);
    }
}
