// Google Play billing の代用品 (stand-in): 本物のライブラリはここでは入手できない。TBilling が呼ぶメンバーだけ。
package com.android.billingclient.api;

public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }
}
