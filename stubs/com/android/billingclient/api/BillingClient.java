// Stand-in for Play Billing (not served here): sells the catalogue named by wbl.play.catalog. Only
// test code gives it purchases or paid flows; else it owns none and its flows end cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
  static final List<Purchase> owned = new ArrayList<>();
  static boolean paid = false;
  private final Handler main = new Handler(Looper.getMainLooper());
  private PurchasesUpdatedListener listener;
  private JSONObject catalog;

  public @interface BillingResponseCode { int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3; }

  public @interface ProductType { String SUBS = "subs"; }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static final class Builder {
    private final BillingClient client = new BillingClient();

    public Builder setListener(PurchasesUpdatedListener listener) {
      client.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

    public Builder enableAutoServiceReconnection() { return this; }

    public BillingClient build() { return client; }
  }

  public boolean isReady() { return catalog != null; }

  public void endConnection() { catalog = null; }

  /**
   * A missing wbl.play.catalog property or an unreadable file leaves the client not ready and
   * reports BILLING_UNAVAILABLE; Play Billing instead binds to the Play service.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    try {
      catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("wbl.play.catalog")))));
    } catch (Exception exception) {
      catalog = null;
    }
    BillingResult result = new BillingResult(isReady() ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
    main.post(() -> stateListener.onBillingSetupFinished(result));
  }

  /**
   * The params are ignored here: every owned purchase is returned, whatever its type.
   */
  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
    List<Purchase> list = new ArrayList<>(owned);
    main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      JSONObject details = catalog.optJSONObject(product.productId);
      if (details != null) found.add(new ProductDetails(product.productId, details));
    }
    main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
  }

  /**
   * No purchase screen opens here; the result reaches the listener on the next main-looper turn.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    String productId = params.products.get(0).productDetails.getProductId();
    Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
    if (paid) owned.add(purchase);
    BillingResult result = new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
    List<Purchase> purchases = paid ? Collections.singletonList(purchase) : null;
    main.post(() -> listener.onPurchasesUpdated(result, purchases));
    return new BillingResult(BillingResponseCode.OK);
  }
}
