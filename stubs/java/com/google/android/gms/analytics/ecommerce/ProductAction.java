// Stand-in for com.google.android.gms.analytics.ecommerce.ProductAction (play-services-analytics,
// served only as an AAR). Holds the action fields under short keys ("&pa", "&ti", ...).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> mMap = new HashMap<>();

    public ProductAction(String action) {
        mMap.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        mMap.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        mMap.put("&ta", affiliation);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mMap);
    }
}
