// Stand-in for com.google.android.gms.analytics.ecommerce.Product (play-services-analytics, served
// only as an AAR). Holds the product fields under short keys ("id", "nm", ...).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> mMap = new HashMap<>();

    public Product setId(String id) {
        mMap.put("id", id);
        return this;
    }

    public Product setName(String name) {
        mMap.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        mMap.put("ca", category);
        return this;
    }

    public Product setBrand(String brand) {
        mMap.put("br", brand);
        return this;
    }

    public Product setQuantity(int quantity) {
        mMap.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The fields with prefix (e.g. "&pr1") prepended to each key, as HitBuilders adds them. */
    public Map<String, String> build(String prefix) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
        }
        return out;
    }
}
