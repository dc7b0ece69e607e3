package com.belratix.base.util;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

/**
 * Buys products from the platform store. The store's answer reaches the delegate on the UI
 * thread as a reply with a dialog dictionary: a failure, with nothing granted, when the store
 * does not take the payment.
 */
public class StoreManager {
    public interface Delegate {
        void processTransaction();
        void transactionCanceled(boolean isUserCanceled);
        void processTransactionResponse(StormHashMap callResult);
    }

    private static StoreManager instance;

    /** True when a product in the store is on sale. */
    public boolean hasProductsOnSale;

    public static StoreManager instance() {
        if (instance == null) {
            instance = new StoreManager();
        }
        return instance;
    }

    public boolean readyForTransaction() {
        return MarketBillingService.isBillingSupported();
    }

    public void setHasProductsOnSale(boolean onSale) {
        hasProductsOnSale = onSale;
    }

    public void buyItem(String productId, int quantity, final Delegate delegate) {
        final boolean paid = MarketBillingService.requestPurchase(productId, quantity) == MarketBillingService.RESULT_OK;
        RootAppBase.runOnUiThread(() -> {
            if (paid) {
                delegate.processTransaction();
            }
            StormHashMap dialog = new StormHashMap();
            dialog.put("dialogType", "MessageDialogView");
            dialog.put("headerImage", paid ? "header_success.png" : "header_failure.png");
            dialog.put("description", RootAppBase.instance().getString(paid ? R.string.store_purchase_done : R.string.store_unavailable));
            StormHashMap reply = new StormHashMap();
            reply.put("success", paid);
            reply.put("dialogMessageDictionary", dialog);
            delegate.processTransactionResponse(reply);
        });
    }
}
