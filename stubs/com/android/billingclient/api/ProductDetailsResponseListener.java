// Stand-in for Play Billing (not served here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
  void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult);
}
