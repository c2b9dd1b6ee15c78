// Google Play billing の代用品 (stand-in): 本物のライブラリはここでは入手できない。TBilling が呼ぶメンバーだけ。
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    public ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
