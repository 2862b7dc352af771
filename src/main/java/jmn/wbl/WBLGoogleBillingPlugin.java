/*
 * Sells and restores the two subscription products listed in products through Google Play Billing
 * for a web layer. products, restore and purchase all go through ready, which queues work until
 * the single BillingClient is connected. Offer lists come from details, filtered by supported and
 * the BillingOfferPolicy rules, and ownership checks come from query. purchase refuses if a
 * subscription already exists, re-validates the chosen offer and launches the billing flow. The
 * outcome arrives later in onPurchasesUpdated, which answers the call stored in purchaseCall and
 * also broadcasts each matching purchase as a transaction event.
 */
package jmn.wbl;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

@CapacitorPlugin(name = "WBLGoogleBilling")
public class WBLGoogleBillingPlugin extends Plugin implements PurchasesUpdatedListener {
  private BillingClient client;
  /**
   * Parallel queues filled together in ready: the actions run after a successful connection, and
   * the calls are kept only so each can be rejected if the connection fails.
   */
  private final List<Runnable> waitingActions = new ArrayList<>();
  private final List<PluginCall> waitingCalls = new ArrayList<>();
  private final Set<String> products = new HashSet<>(Arrays.asList(
    "jmn.wbl.video.monthly",
    "jmn.wbl.coach.monthly"
  ));
  private PluginCall purchaseCall;
  /**
   * True while a startConnection is outstanding, so later requests only join the queue instead of
   * starting another connection.
   */
  private boolean connecting = false;

  @Override
  public void load() {
    // Pending purchases are enabled for one-time products and the client reconnects on its own
    // after a drop; the plugin itself receives purchase results as the listener.
    client = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  private void ready(PluginCall call, Runnable action) {
    // The queues and the connecting flag are touched only inside UI-thread runnables, here and in
    // the setup callback, so they are not changed concurrently.
    getActivity().runOnUiThread(() -> {
      if (client.isReady()) {
        action.run();
        return;
      }
      waitingActions.add(action);
      waitingCalls.add(call);
      if (connecting) return;
      connecting = true;

      client.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          getActivity().runOnUiThread(() -> {
            connecting = false;
            // Copies are taken and the queues cleared before anything runs, so an action that
            // re-enters ready cannot change the lists being iterated.
            List<Runnable> actions = new ArrayList<>(waitingActions);
            List<PluginCall> calls = new ArrayList<>(waitingCalls);
            waitingActions.clear();
            waitingCalls.clear();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              for (Runnable item : actions) item.run();
            } else {
              for (PluginCall pending : calls) {
                pending.reject("Google Play is unavailable. Check your Play account and try again.");
              }
            }
          });
        }

        @Override
        public void onBillingServiceDisconnected() {}
      });
    });
  }

  private JSObject transaction(Purchase purchase) {
    JSObject result = new JSObject();
    result.put("purchaseToken", purchase.getPurchaseToken());
    // Any state other than PURCHASED, including an unspecified one, is reported as pending.
    result.put("status", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased" : "pending");
    return result;
  }

  /**
   * A purchase counts as ours when any of its product ids is in products.
   */
  private boolean ours(Purchase purchase) {
    for (String id : purchase.getProducts()) {
      if (products.contains(id)) return true;
    }
    return false;
  }

  private void query(PluginCall call, Consumer<List<Purchase>> success) {
    // Only subscription purchases are queried; on failure the call is rejected and success is not
    // invoked.
    client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
      (result, list) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject("Could not check existing Google Play subscriptions. Try again.");
          return;
        }
        success.accept(list);
      }
    );
  }

  private void details(PluginCall call, Consumer<List<ProductDetails>> success) {
    List<QueryProductDetailsParams.Product> list = new ArrayList<>();
    // Both ids in products are requested in one query, as subscriptions.
    for (String id : products) {
      list.add(QueryProductDetailsParams.Product.newBuilder()
        .setProductId(id)
        .setProductType(BillingClient.ProductType.SUBS)
        .build());
    }
    client.queryProductDetailsAsync(
      QueryProductDetailsParams.newBuilder().setProductList(list).build(),
      (result, detailsResult) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject("Could not load Google Play prices. Try again.");
          return;
        }
        success.accept(detailsResult.getProductDetailsList());
      }
    );
  }

  private boolean supported(ProductDetails.SubscriptionOfferDetails offer) {
    // The last pricing phase is taken as the regular price and the first as a possible
    // introductory phase; with a single phase both refer to the same phase. An offer with no
    // phases is refused before the policy is consulted.
    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
    if (phases.isEmpty()) return false;
    ProductDetails.PricingPhase regular = phases.get(phases.size() - 1);
    ProductDetails.PricingPhase firstPhase = phases.get(0);
    return BillingOfferPolicy.supports(
      offer.getBasePlanId(),
      offer.getOfferId(),
      regular.getBillingPeriod(),
      regular.getPriceAmountMicros(),
      regular.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING,
      phases.size(),
      firstPhase.getBillingPeriod(),
      firstPhase.getPriceAmountMicros(),
      BillingOfferPolicy.trialCycles(
        firstPhase.getRecurrenceMode(),
        firstPhase.getBillingCycleCount()
      )
    );
  }

  @PluginMethod
  public void products(PluginCall call) {
    ready(call, () -> details(call, list -> {
      JSArray output = new JSArray();
      for (ProductDetails product : list) {
        if (product.getSubscriptionOfferDetails() == null) continue;
        // For each product, at most one entry per base plan is output. Among the supported offers
        // of that plan, any offer carrying an offer id replaces the current pick, so a plain base
        // plan with a null offer id is kept only when no offer-id variant qualifies. Example: base
        // plan then trial offer yields the trial offer, and two offers with ids yield the later
        // one.
        for (String plan : Arrays.asList("monthly", "annual")) {
          ProductDetails.SubscriptionOfferDetails selected = null;
          for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            if (!offer.getBasePlanId().equals(plan)) continue;
            if (!supported(offer)) continue;
            if (selected == null || offer.getOfferId() != null) selected = offer;
          }
          if (selected == null) continue;
          List<ProductDetails.PricingPhase> phases = selected.getPricingPhases().getPricingPhaseList();
          ProductDetails.PricingPhase regular = phases.get(phases.size() - 1);
          JSObject item = new JSObject();
          item.put("id", product.getProductId());
          item.put("name", product.getName());
          item.put("basePlanId", plan);
          item.put("offerToken", selected.getOfferToken());
          item.put("displayPrice", regular.getFormattedPrice());
          item.put("period", plan.equals("annual") ? "year" : "month");
          // trialDays is 7 for any selected offer with an offer id and 0 for a plain base plan;
          // the pricing phases are not read for this.
          item.put("trialDays", selected.getOfferId() == null ? 0 : 7);
          output.put(item);
        }
      }
      JSObject result = new JSObject();
      result.put("products", output);
      call.resolve(result);
    }));
  }

  @PluginMethod
  public void restore(PluginCall call) {
    ready(call, () -> query(call, list -> {
      JSArray output = new JSArray();
      for (Purchase purchase : list) {
        // Pending subscriptions are left out of a restore.
        if (ours(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          output.put(transaction(purchase));
        }
      }
      JSObject result = new JSObject();
      result.put("transactions", output);
      call.resolve(result);
    }));
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("productId");
    String accountId = call.getString("accountId");
    String offerPlan = call.getString("basePlanId");
    String token = call.getString("offerToken");
    // accountId must be 36 characters of lowercase hex digits and hyphens, the shape of a UUID. A
    // missing productId, or one outside products, fails the same check.
    if (!products.contains(productId) || accountId == null ||
      !accountId.matches("[a-f0-9-]{36}")) {
      call.reject("Sign in before purchasing.");
      return;
    }
    // Only one billing flow is tracked at a time, because onPurchasesUpdated answers the single
    // stored call.
    if (purchaseCall != null) {
      call.reject("A purchase is already in progress.");
      return;
    }
    ready(call, () -> query(call, list -> {
      for (Purchase purchase : list) {
        // Any existing purchase of ours, pending included, blocks a new one.
        if (ours(purchase)) {
          call.reject("You already have a WBL subscription or pending purchase with Google Play. Restore purchases or manage your existing subscription first.");
          return;
        }
      }
      details(call, detailList -> {
        for (ProductDetails product : detailList) {
          if (!product.getProductId().equals(productId)) continue;
          ProductDetails.SubscriptionOfferDetails selected = null;
          if (product.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
              if (!supported(offer)) continue;
              // The offer must still exist, still pass supported, and match both the base plan and
              // the token the client got from products. A null basePlanId cannot match.
              if (offer.getBasePlanId().equals(offerPlan) && offer.getOfferToken().equals(token)) {
                selected = offer;
                break;
              }
            }
          }
          if (selected == null) {
            call.reject("This offer has changed. Reload plans to see the current price and trial eligibility.");
            return;
          }
          BillingFlowParams params = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(accountId)
            .setProductDetailsParamsList(Collections.singletonList(
              BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .setOfferToken(selected.getOfferToken())
                .build()
            ))
            .build();
          getActivity().runOnUiThread(() -> {
            // purchaseCall is set before launch so onPurchasesUpdated can find it, and it is
            // cleared again if Play refuses to start the flow.
            purchaseCall = call;
            if (client.launchBillingFlow(getActivity(), params).getResponseCode() != BillingClient.BillingResponseCode.OK) {
              purchaseCall = null;
              call.reject("Google Play could not start this purchase. Try again.");
            }
          });
          // The first product with the requested id ends the search; falling past the loop means
          // Play returned no such product.
          return;
        }
        call.reject("This plan is not available from Google Play yet.");
      });
    }));
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
    // The stored call is taken and cleared at once, so each flow's call is answered at most once
    // here.
    PluginCall call = purchaseCall;
    purchaseCall = null;
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
      boolean completed = false;
      // Every purchase of ours is broadcast as a transaction event, even when no call is waiting,
      // but only the first one resolves the call.
      for (Purchase purchase : list) {
        if (!ours(purchase)) continue;
        JSObject payload = transaction(purchase);
        notifyListeners("transaction", payload);
        if (call != null && !completed) {
          call.resolve(payload);
          completed = true;
        }
      }
      if (call != null && !completed) {
        call.reject("No WBL purchase was returned. Try Restore Purchases.");
      }
    } else if (call != null && result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      JSObject cancelled = new JSObject();
      cancelled.put("status", "cancelled");
      call.resolve(cancelled);
    } else if (call != null) {
      call.reject("Google Play could not complete this purchase. Try Restore Purchases before buying again.");
    }
  }

  @PluginMethod
  public void manage(PluginCall call) {
    // Opens the Play subscriptions page for this package and resolves immediately, without waiting
    // for the user to return.
    getActivity().startActivity(new Intent(
      Intent.ACTION_VIEW,
      Uri.parse("https://play.google.com/store/account/subscriptions?package=jmn.wbl")
    ));
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Ends the billing connection when the plugin is destroyed; the null check covers the case
    // where load never ran.
    if (client != null) client.endConnection();
  }
}
