// Google Play billing の代用品 (stand-in): 本物のライブラリはここでは入手できない。TBilling が呼ぶメンバーだけ。
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
