// Stand-in for Google Play Billing (com.android.billingclient.api): not Google's library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
