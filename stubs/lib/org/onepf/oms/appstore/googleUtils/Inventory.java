package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OpenIAB: product details and owned purchases, by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    public Map<String, SkuDetails> getSkuMap() {
        return m_skuMap;
    }

    public Map<String, Purchase> getPurchaseMap() {
        return m_purchaseMap;
    }
}
