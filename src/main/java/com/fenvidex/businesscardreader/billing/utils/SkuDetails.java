/*
 * Parses one SKU details JSON in the constructor into read-only fields and keeps the raw text for
 * toString. Missing text fields become empty strings, and a missing price_amount_micros becomes 0.
 */
package com.fenvidex.businesscardreader.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, built from an entry of the DETAILS_LIST of the billing service.
 */
public class SkuDetails {
    private final String json;
    private final String sku;
    private final String title;
    private final String description;
    /**
     * Price in millionths of the currency unit, e.g. 1990000 with currency code EUR means 1.99
     * EUR.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        title = o.optString("title");
        description = o.optString("description");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
