package com.privirix.qcsdk.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps billing state per SKU: product details, the owned purchase, and a consumable flag.
 */
public final class PurchaseStore {

    public class Entry {
        public boolean consumable = true;
        public SkuDetails skuDetails = null;
        public Purchase purchase = null;
    }

    public static PurchaseStore instance = new PurchaseStore();

    public Hashtable<String, Entry> entries = new Hashtable<>();

    public final void putPurchase(String sku, Purchase purchase) {
        // An existing key with a null value is replaced with a new entry. Otherwise the purchase
        // is set in place, keeping the details and consumable flag.
        if (entries.containsKey(sku)) {
            Entry entry = entries.get(sku);
            if (entry == null) {
                entry = new Entry();
                entry.purchase = purchase;
                entries.put(sku, entry);
            } else {
                entry.purchase = purchase;
            }
        } else {
            Entry entry = new Entry();
            entry.purchase = purchase;
            entries.put(sku, entry);
        }
    }

    /**
     * A null SKU is ignored, while a null details value is stored and clears the existing details.
     */
    public void putSkuDetails(String sku, SkuDetails details) {
        if (sku == null) return;
        if (entries.containsKey(sku)) {
            Entry entry = entries.get(sku);
            if (entry == null) {
                entry = new Entry();
                entry.skuDetails = details;
                entries.put(sku, entry);
            } else {
                entry.skuDetails = details;
            }
        } else {
            Entry entry = new Entry();
            entry.skuDetails = details;
            entries.put(sku, entry);
        }
    }

    public void setConsumable(String sku, boolean consumable) {
        if (sku == null) return;
        Entry entry;
        // Creates the entry if it is missing, so a SKU can be marked before its details arrive.
        if (entries.containsKey(sku)) {
            entry = entries.get(sku);
            if (entry != null) {
                entry.consumable = consumable;
                return;
            } else {
                entry = new Entry();
            }
        } else {
            entry = new Entry();
        }
        entry.consumable = consumable;
        entries.put(sku, entry);
    }

    public void refreshPurchases(List<Purchase> purchases) {
        synchronized (this) {
            // A null list clears every known purchase but keeps the details and consumable flags.
            if (purchases == null) {
                for (Entry entry : entries.values()) {
                    entry.purchase = null;
                }
            } else {
                HashMap<String, Purchase> map = new HashMap<>();
                // A purchase covering several SKUs is recorded under each of them. If two
                // purchases share a SKU, the later one wins.
                for (Purchase purchase : purchases) {
                    for (String sku : purchase.getSkus()) {
                        map.put(sku, purchase);
                    }
                }
                // Only SKUs already in the store are updated. Purchases for unknown SKUs are
                // dropped.
                for (String sku : entries.keySet()) {
                    if (map.containsKey(sku)) {
                        this.putPurchase(sku, map.get(sku));
                    } else {
                        this.putPurchase(sku, null);
                    }
                }
            }
        }
    }
}
