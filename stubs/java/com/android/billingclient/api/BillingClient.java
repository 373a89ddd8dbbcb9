// Stand-in for Google Play Billing (com.android.billingclient.api): not Google's library.
// A billing service that answers unpaid. It connects at once and gives details and a price for
// every SKU asked (0.99 GBP for an in-app product, 4.99 GBP for a subscription). The store holds
// this device's purchases in memory and starts with none. A purchase flow ends unpaid: when the
// main looper runs next, the listener hears USER_CANCELED (ITEM_ALREADY_OWNED for a SKU already
// owned). Only a test's own call to completeLastFlow, made before that, turns the flow into a
// purchase. Callbacks arrive on the main looper, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** The purchases this device's account owns, shared by every client. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static Flow lastFlow;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            post(() -> detailsListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        boolean inApp = SkuType.INAPP.equals(params.getSkuType());
        long micros = inApp ? 990_000 : 4_990_000;
        String price = NumberFormat.getCurrencyInstance(Locale.UK).format(micros / 1e6);
        try {
            for (String sku : params.getSkusList()) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("price", price).put("price_amount_micros", micros).put("price_currency_code", "GBP")
                        .toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) if (p.skuType.equals(skuType)) list.add(p);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        if (params.skuDetails == null) return result(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set");
        Flow flow = new Flow(this, params.skuDetails);
        synchronized (owned) {
            flow.alreadyOwned = find(params.skuDetails.getSku(), null) >= 0;
            lastFlow = flow;
        }
        post(flow::finish);
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned") : disconnected();
        synchronized (owned) {
            int i = find(null, params.getPurchaseToken());
            if (i >= 0 && ready) {
                owned.set(i, owned.get(i).acknowledged());
                result = result(BillingResponseCode.OK, "");
            }
        }
        BillingResult answer = result;
        post(() -> ackListener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned") : disconnected();
        synchronized (owned) {
            int i = find(null, params.getPurchaseToken());
            if (i >= 0 && ready) {
                owned.remove(i);
                result = result(BillingResponseCode.OK, "");
            }
        }
        BillingResult answer = result;
        post(() -> consumeListener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    /**
     * Test hook, never called by the app: the user pays in the last launched flow, before it is
     * answered. The purchase joins the owned ones (unacknowledged, with the account ID given, or
     * none if null) and is reported to the flow's listener when the main looper runs next.
     */
    public static Purchase completeLastFlow(String obfuscatedAccountId) {
        synchronized (owned) {
            Flow flow = lastFlow;
            if (flow == null || flow.done || flow.alreadyOwned || flow.purchase != null)
                throw new IllegalStateException("no purchase flow is waiting for payment");
            String orderId = String.format(Locale.ROOT, "GPA.0000-0000-0000-%05d", ++orders);
            flow.purchase = new Purchase(flow.details.getType(), flow.details.getSku(), orderId,
                    UUID.randomUUID().toString(), false, obfuscatedAccountId);
            owned.add(flow.purchase);
            return flow.purchase;
        }
    }

    /** Index of the owned purchase with this SKU or token; call holding the lock. */
    private static int find(String sku, String token) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase p = owned.get(i);
            if (p.getSku().equals(sku) || p.getPurchaseToken().equals(token)) return i;
        }
        return -1;
    }

    private static class Flow {
        final BillingClient client;
        final SkuDetails details;
        boolean alreadyOwned;
        boolean done;
        Purchase purchase;

        Flow(BillingClient client, SkuDetails details) {
            this.client = client;
            this.details = details;
        }

        void finish() {
            BillingResult result;
            List<Purchase> purchases = null;
            synchronized (owned) {
                done = true;
                if (alreadyOwned) {
                    result = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
                } else if (purchase != null) {
                    result = result(BillingResponseCode.OK, "");
                    purchases = Collections.singletonList(purchase);
                } else {
                    result = result(BillingResponseCode.USER_CANCELED, "User canceled");
                }
            }
            if (client.listener != null) client.listener.onPurchasesUpdated(result, purchases);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
