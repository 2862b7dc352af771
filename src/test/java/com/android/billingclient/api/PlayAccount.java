/*
 * Sets BillingClient's static owned list and paid flag from within its package; reset clears both,
 * since they outlive each test.
 */
package com.android.billingclient.api;

/** The tests' hold on the Play stand-in: the purchases that it owns, and flows that end paid. */
public final class PlayAccount {
  public static void reset() {
    BillingClient.owned.clear();
    BillingClient.paid = false;
  }

  public static void own(String productId, String token, int state) { BillingClient.owned.add(new Purchase(productId, token, state)); }

  public static void pay() { BillingClient.paid = true; }
}
