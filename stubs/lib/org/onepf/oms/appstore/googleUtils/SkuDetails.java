package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OpenIAB: a product's details as the store's JSON.
 */
public class SkuDetails {

    private final String m_json;
    private final String m_title;
    private final String m_description;
    private final String m_price;

    public SkuDetails(String aJsonSkuDetails) throws JSONException {
        // No SKU or item type is read here, unlike the library, which parses them from "productId"
        // and "type".
        JSONObject json = new JSONObject(aJsonSkuDetails);
        m_json = aJsonSkuDetails;
        m_title = json.optString("title");
        m_description = json.optString("description");
        m_price = json.optString("price");
    }

    public String getJson() {
        return m_json;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    public String getPrice() {
        return m_price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + m_json;
    }
}
