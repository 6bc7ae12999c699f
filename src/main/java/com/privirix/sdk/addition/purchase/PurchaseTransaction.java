/*
 * Holds one purchase's identifiers, an optional catalogue item and free-form extra key/value data,
 * and flattens them into a string map used as request parameters. PurchaseUtil.PrePurchase reads
 * that map and, on a successful reply, overwrites preOrder and adds an "extra" entry to this
 * object.
 */
package com.privirix.sdk.addition.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * 标准的支付通知的原型
 * 可以拓展
 */
public class PurchaseTransaction {

    public String preOrder;
    public String order;
    public String account;
    public String role;
    public String server;

    public PurchaseItem item;

    private Map<String, String> dataMap = new HashMap<String, String>();

    public PurchaseTransaction(String account, String role, String server, String order, PurchaseItem item) {
        this.account = account;
        this.role = role;
        this.server = server;
        this.order = order;
        this.item = item;
        // preOrder starts equal to order, so it still has a value when no pre-purchase reply
        // replaces it.
        this.preOrder = order;
    }

    public Map<String, String> toMap() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("account", account);
        info.put("role", role);
        info.put("server", server);
        info.put("order", order);
        // Extra entries are copied after the fixed keys, so an AddData key such as "order"
        // replaces that field's value in the result; item fields written afterwards win in turn.
        for (String key : dataMap.keySet()) {
            info.put(key, dataMap.get(key));
        }
        if (item != null) {
            info.put("country", item.country);
            info.put("channel", item.channel);
            info.put("sku", item.sku);
            info.put("name", item.name);
            info.put("desc", item.desc);
            info.put("currency", item.currency);
            info.put("price", item.price);
            // type and amount are ints and are turned into text here; price is already a String.
            info.put("type", String.valueOf(item.type));
            info.put("amount", String.valueOf(item.amount));
        }

        return info;
    }

    public void AddData(String key, String value) {
        // Adding an existing key replaces its earlier value.
        dataMap.put(key, value);
    }

    public String GetData(String key) {
        if (dataMap.containsKey(key)) {
            return dataMap.get(key);
        }
        // A missing key yields an empty string, never null.
        return "";
    }

}
