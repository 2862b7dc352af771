// Stand-in for Play Billing (not served here).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  List<ProductDetailsParams> products;

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setObfuscatedAccountId(String accountId) { return this; }

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
      params.products = products;
      return this;
    }

    public BillingFlowParams build() { return params; }
  }

  public static final class ProductDetailsParams {
    ProductDetails productDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
      private final ProductDetailsParams params = new ProductDetailsParams();

      public Builder setProductDetails(ProductDetails productDetails) {
        params.productDetails = productDetails;
        return this;
      }

      /**
       * The offer token is ignored here; Play Billing buys the offer it names.
       */
      public Builder setOfferToken(String offerToken) { return this; }

      public ProductDetailsParams build() { return params; }
    }
  }
}
