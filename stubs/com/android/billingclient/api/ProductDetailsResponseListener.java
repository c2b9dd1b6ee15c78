// Google Play billing の代用品 (stand-in): 本物のライブラリはここでは入手できない。TBilling が呼ぶメンバーだけ。
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
