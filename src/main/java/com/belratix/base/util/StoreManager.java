package com.belratix.base.util;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.StormApi;

/**
 * Buys products from the platform store. A paid product is handed to the game server, whose
 * reply (the grant and its dialog) reaches the delegate; when the store does not take the payment
 * the delegate gets a failure with a dialog dictionary, and nothing is granted. Both on the UI
 * thread.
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

    /**
     * Created on first use; every caller shares the one instance.
     */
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
        // The store is asked on the calling thread; only the outcome is handed to the UI thread.
        final boolean paid = MarketBillingService.requestPurchase(productId, quantity) == MarketBillingService.RESULT_OK;
        RootAppBase.runOnUiThread(() -> {
            if (paid) {
                // The delegate hears of the payment before the server is asked to grant the
                // product.
                delegate.processTransaction();
                StormApi.instance().buyProduct(productId, quantity, delegate::processTransactionResponse);
                return;
            }
            // Shaped like a server reply, so the delegate handles both outcomes in
            // processTransactionResponse.
            StormHashMap dialog = new StormHashMap();
            dialog.put("dialogType", "MessageDialogView");
            dialog.put("headerImage", "header_failure.png");
            dialog.put("description", RootAppBase.instance().getString(R.string.store_unavailable));
            StormHashMap reply = new StormHashMap();
            reply.put("success", false);
            reply.put("dialogMessageDictionary", dialog);
            delegate.processTransactionResponse(reply);
        });
    }
}
