/*
 * Tests the WBLGoogleBilling plugin through Example.run. Play's products come from the catalogue
 * file named by wbl.play.catalog, and its account is set through PlayAccount. Each test starts
 * with that property set and no purchases, then adds owned purchases or a paid flow and compares
 * the exact answer and event lines. offerPolicyChecksPricesAndTrials calls BillingOfferPolicy
 * directly.
 */
package jmn.wbl;

import static org.junit.Assert.*;

import com.android.billingclient.api.PlayAccount;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WBLGoogleBillingPluginTest {
  /**
   * Purchase options for the monthly video trial offer; the tests build bad requests by editing
   * one part of this string.
   */
  private static final String TRIAL = "{\"productId\":\"jmn.wbl.video.monthly\",\"basePlanId\":\"monthly\","
      + "\"offerToken\":\"video-monthly-trial\",\"accountId\":\"0f8fad5b-d9cb-469f-a165-70867728950e\"}";

  @Before
  public void catalogue() {
    System.setProperty("wbl.play.catalog", "stubs/play-catalog.json");
    // PlayAccount's state is static, so without this a previous test's purchases would remain.
    PlayAccount.reset();
  }

  private static List<String> call(String method, String options) throws Exception {
    return Example.run("WBLGoogleBilling", method, options);
  }

  @Test
  public void productsListTheSupportedOffers() throws Exception {
    // substring(8) drops the leading "resolve " before the answer is parsed.
    JSONArray products = new JSONObject(call("products", "{}").get(0).substring(8)).getJSONArray("products");
    List<String> offers = new ArrayList<>();
    for (int i = 0; i < products.length(); i++) {
      JSONObject product = products.getJSONObject(i);
      offers.add(product.getString("offerToken") + " " + product.getString("displayPrice") + " " + product.getInt("trialDays"));
    }
    assertEquals(List.of("video-monthly-trial $4.99 7", "video-annual $39.99 0", "coach-monthly $9.99 0", "coach-annual $79.99 0"), offers);
  }

  @Test
  public void restoreListsPurchasedSubscriptionsOfOurs() throws Exception {
    PlayAccount.own("jmn.wbl.video.monthly", "video", Purchase.PurchaseState.PURCHASED);
    PlayAccount.own("jmn.wbl.coach.monthly", "coach", Purchase.PurchaseState.PENDING);
    PlayAccount.own("other.app.monthly", "other", Purchase.PurchaseState.PURCHASED);
    // Only the purchased subscription of a jmn.wbl product comes back; the pending one and the
    // other app's are left out.
    assertEquals(List.of("resolve {\"transactions\":[{\"purchaseToken\":\"video\",\"status\":\"purchased\"}]}"), call("restore", "{}"));
  }

  @Test
  public void purchasePaidResolvesAndTellsListeners() throws Exception {
    PlayAccount.pay();
    List<String> output = call("purchase", TRIAL);
    assertTrue(output.get(1), output.get(1).matches("resolve \\{\"purchaseToken\":\".+\",\"status\":\"purchased\"}"));
    // The paid purchase is first sent as a transaction event and then resolves the call with the
    // same JSON.
    assertEquals(List.of(output.get(1).replace("resolve", "event transaction"), output.get(1)), output);
  }

  @Test
  public void manageOpensPlaySubscriptions() throws Exception {
    assertEquals(List.of("resolve {}", "intent android.intent.action.VIEW https://play.google.com/store/account/subscriptions?package=jmn.wbl"),
        call("manage", "{}"));
  }

  @Test
  public void purchaseRejectsWhatPlayWouldNotSell() throws Exception {
    // A changed account id and an unknown product id both reject as not signed in; an offer token
    // the catalogue lacks asks for a reload.
    assertEquals(List.of("reject Sign in before purchasing."), call("purchase", TRIAL.replace("0f8f", "0F8F")));
    assertEquals(List.of("reject Sign in before purchasing."), call("purchase", TRIAL.replace("video.", "photo.")));
    assertEquals(List.of("reject This offer has changed. Reload plans to see the current price and trial eligibility."),
        call("purchase", TRIAL.replace("-trial", "-old")));
    // Without PlayAccount.pay the flow ends cancelled, which resolves with status cancelled rather
    // than rejecting.
    assertEquals(List.of("resolve {\"status\":\"cancelled\"}"), call("purchase", TRIAL));
    PlayAccount.own("jmn.wbl.coach.monthly", "coach", Purchase.PurchaseState.PENDING);
    // Owning any subscription of ours, even a pending one, blocks another purchase.
    assertTrue(call("purchase", TRIAL).get(0).startsWith("reject You already have a WBL subscription"));
    System.clearProperty("wbl.play.catalog");
    // With no catalogue the connection fails, and the plugin rejects with Play unavailable.
    assertEquals(List.of("reject Google Play is unavailable. Check your Play account and try again."), call("products", "{}"));
  }

  @Test
  public void offerPolicyChecksPricesAndTrials() {
    assertFalse(BillingOfferPolicy.supports("monthly", null, "P1M", 1, false, 1, "P1M", 1, 0));
    assertFalse(BillingOfferPolicy.supports("monthly", null, "P1M", 1, true, 2, "P1W", 0, 1));
    // The accepted case pairs offer id trial-7-days with trial period P7D; a P1W period, a 3-day
    // offer or a missing offer id fails.
    assertTrue(BillingOfferPolicy.supports("monthly", "trial-7-days", "P1M", 1, true, 2, "P7D", 0, 1));
    assertFalse(BillingOfferPolicy.supports("monthly", "trial-7-days", "P1M", 1, true, 2, "P1W", 1, 1));
    assertFalse(BillingOfferPolicy.supports("monthly", "trial-3-days", "P1M", 1, true, 2, "P3D", 0, 1));
    assertEquals(1, BillingOfferPolicy.trialCycles(3, 0));
    assertEquals(0, BillingOfferPolicy.trialCycles(1, 4));
  }
}
