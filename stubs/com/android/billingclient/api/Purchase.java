// Google Play billing の代用品 (stand-in): 本物のライブラリはここでは入手できない。TBilling が呼ぶメンバーだけ。
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    /**
     * This stub always returns one product, unlike the library.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
