// Google Play billing の代用品 (stand-in): 課金サービスはここにはない。TBilling が呼ぶメンバーだけ。
// 未購入として答える。購入済みにできるのはテスト自身の markBought() だけ。
// 応答はすべて非同期 (メインスレッドへ post): コンストラクタや呼び出しが戻った後に届く。
package ext.billing.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BillingManager {
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, BillingResult result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onCancelled();
        void onError();
    }

    private static final Set<String> bought = new TreeSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingUpdatesListener listener;

    public BillingManager(Activity activity, String base64PublicKey, boolean debug, BillingUpdatesListener listener) {
        this.listener = listener;
        handler.post(() -> {
            listener.onBillingClientSetupFinished();
            listener.onPurchasesUpdated(purchases());
        });
    }

    /** テスト専用: その商品を購入済みにする (null で未購入に戻す) */
    public static void markBought(String productId) {
        if (productId == null) {
            bought.clear();
        } else {
            bought.add(productId);
        }
    }

    private static List<Purchase> purchases() {
        List<Purchase> list = new ArrayList<>();
        for (String id : bought) {
            list.add(new Purchase(id));
        }
        return list;
    }

    public void queryProductDetailsAsync(String productType, List<String> productIds, ProductDetailsResponseListener l) {
        List<ProductDetails> details = new ArrayList<>();
        for (String id : productIds) {
            details.add(new ProductDetails(id));
        }
        handler.post(() -> l.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK), details));
    }

    public String getSku(ProductDetails details) {
        return details.getProductId();
    }

    public void initiatePurchaseFlow(String productId) {
        handler.post(() -> {
            if (bought.contains(productId)) {
                listener.onPurchasesUpdated(purchases());
            } else {
                listener.onCancelled();
            }
        });
    }
}
