// Stand-in for Play Billing (not served here).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  List<Product> products;

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private final QueryProductDetailsParams params = new QueryProductDetailsParams();

    public Builder setProductList(List<Product> products) {
      params.products = products;
      return this;
    }

    public QueryProductDetailsParams build() { return params; }
  }

  public static final class Product {
    String productId;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
      private final Product product = new Product();

      public Builder setProductId(String productId) {
        product.productId = productId;
        return this;
      }

      /**
       * The type is ignored here; the catalogue is looked up by product id alone.
       */
      public Builder setProductType(String productType) { return this; }

      public Product build() { return product; }
    }
  }
}
