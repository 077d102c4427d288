/*
 * Holds one product entry parsed from a JSON string, keeping the raw JSON for toString and a few
 * extracted fields.
 */
package com.mivovan.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    String sku, json, productId, type, price, title, description;
    
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        // Throws JSONException if the text is not a JSON object; optString yields an empty string
        // for any missing key.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }
    
    public String getProductId() {
        return productId; 
    }
    
    public String getPrice() {
        return price;
    }
    
    public String toString() {
        return "SkuDetails:" + json;
    }    
}
