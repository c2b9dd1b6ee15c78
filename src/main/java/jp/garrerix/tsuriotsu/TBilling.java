/*
 * Wraps BillingManager for one product whose id, along with the manager's setup string, is read
 * from gpdata.dat. create() opens a session and the purchase update callback sets result; every
 * callback then posts this Runnable to the UI thread, which hands mode and result to
 * TAuthentication. details() and purchase() are the later buy steps, and isBusy() reports pending
 * create or lookup work. clean() resets all session state so the next create() starts over.
 */
package jp.garrerix.tsuriotsu;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import ext.billing.library.BillingManager;

import java.util.ArrayList;
import java.util.List;

// 課金処理
public class TBilling implements Runnable {
	public static final int MODE_BUYCHECK = 0;
	public static final int MODE_PURCHASE = 1;

	/**
	 * RESULTE_NONE stays as the result when purchases are reported but none match the product id.
	 */
	public static final int RESULTE_NONE = 0;
	public static final int RESULTE_UPDATE = 1;
	public static final int RESULTE_CANCEL = 2;
	public static final int RESULTE_ERROR = 3;

	private Avg avg;
	private BillingManager mBilling;
	private boolean productDetailsFlag;
	private List<String> lines;
	private boolean isCreate;
	private boolean isDetails;
    private int mode;
	private int result;
    private int responseCode;
	static final int StatusError = 2;
	static final int StatusNotPurchase = 1;
	static final int StatusOK = 0;
	static final int StatusNone = -1;

	TBilling(Avg a) {
		avg = a;
		clean();
	}

	/**
	 * A manager is built only when mBilling is null, which clean() guarantees; mode and result are
	 * reset on every call.
	 */
	public void create(int m) {
		mode = m;
		result = RESULTE_NONE;
		if ( mBilling==null ) {
			isCreate = true;
			lines = avg.tStorageBeta.loadTextADat("gpdata.dat");
            final String sku = lines.get(1);

            mBilling = new BillingManager(avg, lines.get(0), false, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onCancelled() {
                    result = RESULTE_CANCEL;
                    avg.runOnUiThread(TBilling.this);
                }

                @Override
                public void onError() {
                    result = RESULTE_ERROR;
                    avg.runOnUiThread(TBilling.this);
                }

                @Override
                public void onBillingClientSetupFinished() {
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    // Only the first product of each purchase is compared; one match is enough to
                    // report RESULTE_UPDATE.
                    for (Purchase purchase : purchases) {
                        List<String> obj = purchase.getProducts();
                        String id = obj.get(0);
                        if (id.equals(sku)) {
                            result = RESULTE_UPDATE;
                            break;
                        }
                    }

                    // Cleared only on purchase updates; after onCancelled or onError isCreate
                    // stays set until TAuthentication calls clean().
                    isCreate = false;
                    avg.runOnUiThread(TBilling.this);
                }

                @Override
                public void onConsumeFinished(String token, BillingResult result) {}
            });
		}
	}

	@Override
	public void run() {
		avg.tAuthentication.onBillingResult(mode, result);
	}

	/**
	 * Needs a session from create(); with mBilling null nothing happens and isBusy does not
	 * change.
	 */
	public void details() {
		if ( mBilling!=null ) {
			isDetails = true;
            List<String> skuList = new ArrayList<> ();
            skuList.add(lines.get(1));
            mBilling.queryProductDetailsAsync(BillingClient.ProductType.INAPP, skuList, (productDetailsResult, details) -> {
                responseCode = productDetailsResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // An OK answer with no products is stored as ERROR, so isResponseOk reports
                    // false.
                    if (details == null || details.size() <= 0) {
                        responseCode = BillingClient.BillingResponseCode.ERROR;
                    } else {
                        for (ProductDetails detail : details) {
                            String sku = mBilling.getSku(detail);
                            if (sku.equals(lines.get(1))) {
                                productDetailsFlag = true;
                                break;
                            }
                        }
                    }
                }
                isDetails = false;
			});
		}
	}

	/**
	 * Returns false unless details() found the configured product; the outcome then arrives
	 * through onPurchasesUpdated.
	 */
	public boolean purchase() {
		if (!productDetailsFlag) {
			return false;
		} else {
			mBilling.initiatePurchaseFlow(lines.get(1));
			return true;
		}
	}

	/**
	 * Also called on construction; responseCode is kept, so it still reflects the last lookup.
	 */
	public void clean() {
		mBilling = null;
		productDetailsFlag = false;
		lines = null;
		isCreate = false;
		isDetails = false;
        mode = 0;
		result = RESULTE_NONE;
	}

	public void destroy() {
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * True from create() until purchases are reported and during a details() lookup.
	 */
	public boolean isBusy() {
		return isCreate || isDetails;
	}

	public boolean isResponseOk() {
		return responseCode == BillingClient.BillingResponseCode.OK;
	}
}
