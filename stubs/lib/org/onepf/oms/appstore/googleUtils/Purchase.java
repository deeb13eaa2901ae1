package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OpenIAB: a purchase as the store's JSON receipt and its signature. Its SKU is the
 * game's, which the helper sets from the store's.
 */
public class Purchase {

    private final String m_originalJson;
    private final String m_signature;
    private final String m_packageName;
    private final String m_token;
    private String m_sku;

    public Purchase(String aJsonPurchaseInfo, String aSignature) throws JSONException {
        JSONObject json = new JSONObject(aJsonPurchaseInfo);
        m_originalJson = aJsonPurchaseInfo;
        m_signature = aSignature;
        m_sku = json.getString("productId");
        m_packageName = json.optString("packageName");
        m_token = json.optString("purchaseToken");
    }

    public String getSku() {
        return m_sku;
    }

    public void setSku(String aSku) {
        m_sku = aSku;
    }

    public String getPackageName() {
        return m_packageName;
    }

    public String getToken() {
        return m_token;
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSignature() {
        return m_signature;
    }
}
