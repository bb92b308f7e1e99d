// Stand-in for the Play Store behind Play Billing: a catalogue of products and the purchases owned.
// It starts empty and answers unpaid: a billing flow ends USER_CANCELED and nothing becomes owned.
// Only a test's own call fills the catalogue, lets the next billing flow end paid or pending, or
// makes billing unavailable.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static boolean billingAvailable = true;

    private PlayStore() {
    }

    public static synchronized void addProduct(ProductDetails product) {
        catalogue.put(product.getProductId(), product);
    }

    /** The next billing flow ends with a purchase in this state: PURCHASED or PENDING. */
    public static synchronized void endNextFlow(int purchaseState) {
        nextFlowPurchaseState = purchaseState;
    }

    public static synchronized void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        billingAvailable = true;
    }

    static synchronized int connect() {
        return billingAvailable ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    }

    static synchronized int findProducts(List<QueryProductDetailsParams.Product> products, List<ProductDetails> found) {
        if (!billingAvailable) {
            return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        }
        for (QueryProductDetailsParams.Product product : products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int findOwned(String productType, List<Purchase> found) {
        if (!billingAvailable) {
            return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        }
        for (Purchase purchase : owned.values()) {
            if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(productType)) {
                found.add(purchase);
            }
        }
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int buy(BillingFlowParams params, List<Purchase> purchases) {
        if (!billingAvailable) {
            return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        String productId = item.productDetails.getProductId();
        if (item.productDetails.getSubscriptionOfferDetails() != null && !hasOffer(item.productDetails, item.offerToken)) {
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
        if (owned.containsKey(productId)) {
            return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        int purchaseState = nextFlowPurchaseState;
        nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            return BillingClient.BillingResponseCode.USER_CANCELED;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("productId", productId);
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", purchaseState);
        json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        Purchase purchase = new Purchase(new JSONObject(json));
        // A pending purchase is handed back but not kept, so findOwned never lists it, unlike Play
        // Billing, whose purchase queries also return pending purchases.
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            owned.put(productId, purchase);
        }
        purchases.add(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    private static boolean hasOffer(ProductDetails product, String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }
}
