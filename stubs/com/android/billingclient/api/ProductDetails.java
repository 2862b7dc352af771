// Stand-in for Play Billing (not served here).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ProductDetails {
  private final String productId;
  private final JSONObject json;

  ProductDetails(String productId, JSONObject json) {
    this.productId = productId;
    this.json = json;
  }

  public @interface RecurrenceMode { int INFINITE_RECURRING = 1, FINITE_RECURRING = 2, NON_RECURRING = 3; }

  public String getProductId() { return productId; }

  public String getName() { return json.optString("name"); }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return json.has("offers") ? list(json.optJSONArray("offers"), SubscriptionOfferDetails::new) : null;
  }

  private static <T> List<T> list(JSONArray array, Function<JSONObject, T> item) {
    List<T> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(item.apply(array.optJSONObject(i)));
    return list;
  }

  public static final class SubscriptionOfferDetails {
    private final JSONObject json;

    SubscriptionOfferDetails(JSONObject json) { this.json = json; }

    public String getBasePlanId() { return json.optString("basePlanId"); }

    public String getOfferId() { return json.isNull("offerId") ? null : json.optString("offerId"); }

    public String getOfferToken() { return json.optString("offerToken"); }

    public PricingPhases getPricingPhases() { return new PricingPhases(list(json.optJSONArray("phases"), PricingPhase::new)); }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> list;

    PricingPhases(List<PricingPhase> list) { this.list = list; }

    public List<PricingPhase> getPricingPhaseList() { return list; }
  }

  public static final class PricingPhase {
    private final JSONObject json;

    PricingPhase(JSONObject json) { this.json = json; }

    public String getBillingPeriod() { return json.optString("period"); }

    public long getPriceAmountMicros() { return json.optLong("micros"); }

    public String getFormattedPrice() { return json.optString("price"); }

    /**
     * A phase without recurrence reads 0 here, which matches none of the modes Play Billing
     * reports.
     */
    public int getRecurrenceMode() { return json.optInt("recurrence"); }

    public int getBillingCycleCount() { return json.optInt("cycles"); }
  }
}
