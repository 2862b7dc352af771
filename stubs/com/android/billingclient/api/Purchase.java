// Stand-in for Play Billing (not served here).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
  private final String productId;
  private final String purchaseToken;
  private final int purchaseState;

  Purchase(String productId, String purchaseToken, int purchaseState) {
    this.productId = productId;
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
  }

  /**
   * Play Billing also defines UNSPECIFIED_STATE as 0, which this stub lacks.
   */
  public @interface PurchaseState { int PURCHASED = 1, PENDING = 2; }

  public List<String> getProducts() { return Collections.singletonList(productId); }

  public String getPurchaseToken() { return purchaseToken; }

  public int getPurchaseState() { return purchaseState; }
}
