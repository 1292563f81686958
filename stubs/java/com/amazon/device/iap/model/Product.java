// Stand-in for com.amazon.device.iap.model.Product (Amazon In-App Purchasing SDK 2.0; see PurchasingService).
package com.amazon.device.iap.model;

public final class Product {
    private final String mSku;
    private final ProductType mProductType;
    private final String mDescription;
    private final String mPrice;
    private final String mSmallIconUrl;
    private final String mTitle;

    public Product(String sku, ProductType productType, String description, String price, String smallIconUrl, String title) {
        mSku = sku;
        mProductType = productType;
        mDescription = description;
        mPrice = price;
        mSmallIconUrl = smallIconUrl;
        mTitle = title;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The localized price text, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    public String getSmallIconUrl() {
        return mSmallIconUrl;
    }

    public String getTitle() {
        return mTitle;
    }
}
