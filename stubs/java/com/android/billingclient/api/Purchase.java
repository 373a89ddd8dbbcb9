// Stand-in for Google Play Billing (com.android.billingclient.api): not Google's library.
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike the library's Purchase, which parses the store's JSON and signature, this one holds its
 * fields directly, so its only constructor takes them one by one.
 */
public class Purchase {
    final String skuType;
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final String obfuscatedAccountId;

    Purchase(String skuType, String sku, String orderId, String purchaseToken, boolean acknowledged, String obfuscatedAccountId) {
        this.skuType = skuType;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    Purchase acknowledged() {
        return new Purchase(skuType, sku, orderId, purchaseToken, true, obfuscatedAccountId);
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Null when the purchase was made without an account ID. */
    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
