/*
 * Defines the key names for the JSON bundles that purchase and SKU queries take, plus integer
 * in-app billing result codes. QCPlatformEx reads these keys as string literals rather than
 * through these constants, so renaming a value here does not change what it reads.
 */
package com.privirix.qcsdk.abroad;

public final class QCPubConst {

    public static final String KeyName_ServerID = "server_id";
    public static final String KeyName_OrderId = "order_id";
    public static final String KeyName_Extra = "extra";
    public static final String KeyName_NotifyURL = "notify_url";
    public static final String KeyName_PRICE = "price";
    public static final String KeyName_RMB = "cny_cent";
    public static final String KeyName_CurrencyCode = "currency_code";
    public static final String KeyName_SKUs = "sku_list";
    public static final String KeyName_SKU = "sku";
    public static final String KeyName_SKUType = "sku_type";

    /**
     * The result codes are distinct integers running from -1 for unspecified through 9 for not
     * owned.
     */
    public static final int Iab_Unspecified = -1;
    public static final int Iab_OK = 0;
    public static final int Iab_Purchased = 1;
    public static final int Iab_Pending = 2;
    public static final int Iab_Cancelled = 3;
    public static final int Iab_VerificationFailed = 4;
    public static final int Iab_ServiceBroken = 5;
    public static final int Iab_ServiceUnavailable = 6;
    public static final int Iab_NeedConsumption = 7;
    public static final int Iab_CannotConsume = 8;
    public static final int Iab_NotOwned = 9;
}
