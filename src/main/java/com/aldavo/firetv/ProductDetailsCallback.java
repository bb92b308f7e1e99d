/*
 * Callback contract that reports a Play Billing result along with the product details list it
 * produced.
 */
package com.aldavo.firetv;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductDetailsCallback {
    /**
     * Both arguments arrive together, so check the result before reading the list.
     */
    void onProductDetailsResponse(BillingResult productDetailsResult, List<ProductDetails> productDetailsList);
}
