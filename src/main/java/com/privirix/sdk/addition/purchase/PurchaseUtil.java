/*
 * Loads a catalogue of purchasable items on a background thread, from a URL or an asset path read
 * from manifest data, and keeps it in one static list that the lookup methods search. init clears
 * and refills the list inside a lock on that list, and the lookups take the same lock. PrePurchase
 * flattens a PurchaseTransaction into POST parameters, sends them to a pre-purchase URL, and
 * reports the outcome through a PrePurchaseHandler. Until the first load succeeds, the lookups
 * find nothing.
 */
package com.privirix.sdk.addition.purchase;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购买帮助类
 */
public class PurchaseUtil {

    /**
     * Shared catalogue; every read and write in this class synchronizes on this list object.
     */
    private static List<PurchaseItem> allPurchaseItem = new ArrayList<PurchaseItem>();

    /**
     * 初始化游戏商品
     */
    public static void init() {
        // Loading runs on a new thread and init returns at once, so lookups made straight
        // afterwards may still see the old or empty list.
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                QCLogger.d("Begin Load Purchase Info");
                String fetchURL = ToolUtil.FindManifestData("PurchaseInfoFile");
                // A value equal to the braced placeholder text is handled like a missing entry:
                // nothing is loaded and no retry is scheduled.
                if (fetchURL == null || fetchURL.equalsIgnoreCase("{PurchaseInfoFile}")) {
                    QCLogger.d("Not found Purchase Info File");
                    return;
                } else {
                    QCLogger.d("PurchaseInfoFile is " + fetchURL);
                }

                try {
                    String jsonText = "";
                    if (fetchURL.contains("http://") || fetchURL.contains("https://")) {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new KeyValuePair("bundle_id", ToolUtil.GetBundleIdentifier()));
                        params.add(new KeyValuePair("ver", ToolUtil.GetBundleVersion()));
                        params.add(new KeyValuePair("build", String.valueOf(ToolUtil.GetBundleVersionCode())));
                        jsonText = ToolUtil.ToWebService(fetchURL, "POST", params);
                    } else {
                        Resources resources = ToolUtil.currentActivity.getResources();
                        // try-with-resources closes the asset stream; the content is read into one
                        // buffer sized by available() and decoded as UTF-8.
                        try (InputStream in = resources.getAssets().open(fetchURL)) {
                            int length = in.available();
                            byte[] buffer = new byte[length];
                            in.read(buffer);
                            jsonText = EncodingUtils.getString(buffer, "UTF-8");
                        }
                    }

                    QCLogger.d("PurchaseInfo: \r\n " + jsonText);

                    // The top-level object must hold a "purchases" array, and each entry must have
                    // country through amount, or getString/getInt throws and control goes to the
                    // retry below.
                    JSONObject jsonObj = new JSONObject(jsonText);
                    JSONArray jsonArray = jsonObj.getJSONArray("purchases");
                    // Clearing and refilling happen under one lock, so a reader sees either the
                    // old list or the full new one. If an entry fails to parse partway, the list
                    // keeps the entries added so far until a retry reloads it.
                    synchronized (allPurchaseItem) {
                        allPurchaseItem.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject arrayObject = jsonArray.getJSONObject(i);
                            PurchaseItem purchaseItem = new PurchaseItem();
                            purchaseItem.country = arrayObject.getString("country");
                            purchaseItem.channel = arrayObject.getString("channel");
                            purchaseItem.sku = arrayObject.getString("sku");
                            purchaseItem.name = arrayObject.getString("name");
                            purchaseItem.desc = arrayObject.getString("desc");
                            purchaseItem.currency = arrayObject.getString("currency");
                            purchaseItem.price = arrayObject.getString("price");
                            purchaseItem.type = arrayObject.getInt("type");
                            purchaseItem.amount = arrayObject.getInt("amount");
                            // icon, unitName, isMonth and gem are optional; when absent, those
                            // fields keep whatever PurchaseItem sets by default.
                            if (arrayObject.has("icon")) {
                                purchaseItem.icon = arrayObject.getString("icon");
                            }
                            if (arrayObject.has("unitName")) {
                                purchaseItem.unitName = arrayObject.getString("unitName");
                            }
                            if (arrayObject.has("isMonth")) {
                                purchaseItem.isMonth = arrayObject.getInt("isMonth");
                            }
                            if (arrayObject.has("gem")) {
                                purchaseItem.gem = arrayObject.getInt("gem");
                            }

                            allPurchaseItem.add(purchaseItem);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here (network, asset or JSON) posts init again after 2000 ms on
                    // the main looper, which starts a new thread, so loading repeats until it
                    // succeeds.
                    QCLogger.i("读取内购配置文件失败, 2秒后重新获取");
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseUtil.init();
                        }
                    }, 2000);
                }
            }
        });

        downloadThread.start();
    }

    /**
     * With no URL configured, the handler gets the SUCCESS ordinal straight away on the caller's
     * thread with trans unchanged. Otherwise the request runs on a new thread and the handler is
     * called from that thread.
     */
    public static void PrePurchase(final String platfrom, final String payChannel, final PurchaseTransaction trans, final PrePurchaseHandler handler) {
        String preURL = ToolUtil.FindManifestData("PurchasePreURL");
        if (preURL == null || preURL.equalsIgnoreCase("{PurchasePreURL}")) {
            QCLogger.d("Not found Purchase Pre URL Define");
            handler.handle(QCErrorCode.SUCCESS.ordinal(), trans);
            return;
        }

        final String finalPreURL = preURL;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                Map<String, String> m = trans.toMap();

                // A null platform is sent as "qc", and a null payChannel as an empty string.
                params.add(new KeyValuePair("platform", platfrom == null ? "qc" : platfrom));
                params.add(new KeyValuePair("payChannel", payChannel == null ? "" : payChannel));

                // Transaction entries go after platform and payChannel. Because params is a list,
                // a transaction key with the same name is sent as a second parameter rather than
                // replacing the first.
                for (String key : m.keySet()) {
                    NameValuePair pair = new KeyValuePair(key, m.get(key));
                    params.add(pair);
                }

                String value = ToolUtil.ToWebService(finalPreURL, "POST", params);
                try {
                    JSONObject jsonValue = new JSONObject(value);
                    // The reply must carry an integer "error" that is compared with the SUCCESS
                    // ordinal. Only on success are preOrder and "extra" copied, through optString,
                    // so absent keys become empty strings. Other codes are passed on with trans
                    // untouched, and parse failures report the SYSTEM_ERROR ordinal.
                    int code = jsonValue.getInt("error");
                    if (code == QCErrorCode.SUCCESS.ordinal()) {
                        trans.preOrder = jsonValue.optString("preOrder");
                        trans.AddData("extra", jsonValue.optString("extra"));
                    }
                    handler.handle(code, trans);
                } catch (Exception e) {
                    QCLogger.i(e);
                    handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * A non-empty defaultUrl is used instead of the manifest entry, and an empty one falls back to
     * it; defaultUrl must not be null because isEmpty is called on it. A defaultUrl equal to the
     * placeholder text is also treated as missing.
     */
    public static void PrePurchase(final String platfrom, final String payChannel, final PurchaseTransaction trans, final PrePurchaseHandler handler, String defaultUrl) {
        String preURL = defaultUrl;
        if (defaultUrl.isEmpty()){
            preURL = ToolUtil.FindManifestData("PurchasePreURL");
        }
        if (preURL == null || preURL.equalsIgnoreCase("{PurchasePreURL}")) {
            QCLogger.d("Not found Purchase Pre URL Define");
            handler.handle(QCErrorCode.SUCCESS.ordinal(), trans);
            return;
        }

        final String finalPreURL = preURL;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                Map<String, String> m = trans.toMap();

                params.add(new KeyValuePair("platform", platfrom == null ? "qc" : platfrom));
                params.add(new KeyValuePair("payChannel", payChannel == null ? "" : payChannel));

                for (String key : m.keySet()) {
                    NameValuePair pair = new KeyValuePair(key, m.get(key));
                    params.add(pair);
                }

                String value = ToolUtil.ToWebService(finalPreURL, "POST", params);
                try {
                    JSONObject jsonValue = new JSONObject(value);
                    int code = jsonValue.getInt("error");
                    if (code == QCErrorCode.SUCCESS.ordinal()) {
                        trans.preOrder = jsonValue.optString("preOrder");
                        trans.AddData("extra", jsonValue.optString("extra"));
                    }
                    handler.handle(code, trans);
                } catch (Exception e) {
                    QCLogger.i(e);
                    handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    /**
     * PurchaseItem 迭代器
     */
    public static Iterator<PurchaseItem> iterator() {
        // The iterator walks a copy taken under the lock, so a reload during iteration does not
        // affect it.
        synchronized (allPurchaseItem) {
            return new ArrayList<PurchaseItem>(allPurchaseItem).iterator();
        }
    }

    /**
     * 查找拥有的第一个PurchaseItem
     */
    public static PurchaseItem findPurchase(int type, int amount) {
        // Returns the first match in catalogue order, or null when nothing matches or nothing has
        // loaded.
        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                if (item.type == type && item.amount == amount) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 查找拥有的所有PurchaseItem
     */
    public static PurchaseItem[] findPurchases(int type, int amount) {
        // Matches are collected under the lock and the array is built after the lock is released;
        // with no match the result is an empty array.
        List<PurchaseItem> items = new ArrayList<>();
        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                if (item.type == type && item.amount == amount) {
                    items.add(item);
                }
            }
        }
        return  items.toArray(new PurchaseItem[items.size()]);
    }

    /**
     * 通过sku查找PurchaseItem
     */
    public static PurchaseItem findPurchase(String sku) {
        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                // The comparison ignores case, and a null sku argument matches nothing, so the
                // result is null.
                if (item.sku.equalsIgnoreCase(sku)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 批量查找SKU对应的价格
     */
    public static String batchQueryPrice(ArrayList<String> skus) {
        //价格列表
        List<String> prices = new ArrayList<>();
        //构建查询
        while (!skus.isEmpty()) {
            String sku = skus.get(0);
            // Each sku is removed from the caller's list as it is handled, so the list passed in
            // is empty when this returns.
            skus.remove(0);
            //查询
            PurchaseItem item = findPurchase(sku);
            if (item == null) {
                QCLogger.w(String.format("Query sku(%s) detail failed!", sku));
                // An unknown sku gets a warning and is left out of the result.
                continue;
            }
            // For example, skus [a, b] priced 0.99 and 1.99 give "a&0.99|b&1.99"; if no sku
            // matches, the result is an empty string.
            prices.add(String.format("%s&%s", sku, item.price));
        }
        //返回
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < prices.size(); ++index) {
            sb.append(prices.get(index));
            // The separator goes only between entries, never after the last one.
            if (index != prices.size() - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

}
