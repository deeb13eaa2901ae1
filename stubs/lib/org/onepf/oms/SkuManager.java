package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OpenIAB: maps the game's SKUs to each store's.
 */
public class SkuManager {

    private static final SkuManager s_instance = new SkuManager();

    private final Map<String, String> m_storeSkus = new HashMap<String, String>();

    public static SkuManager getInstance() {
        return s_instance;
    }

    public SkuManager mapSku(String aSku, String aStoreName, String aStoreSku) {
        m_storeSkus.put(aStoreName + "/" + aSku, aStoreSku);
        return this;
    }

    /**
     * The store's SKU, or the game's own where none is mapped.
     */
    public String getStoreSku(String aStoreName, String aSku) {
        return m_storeSkus.getOrDefault(aStoreName + "/" + aSku, aSku);
    }
}
