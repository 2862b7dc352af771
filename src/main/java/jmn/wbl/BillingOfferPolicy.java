/*
 * Checks whether a subscription plan's base and introductory pricing match one of two accepted
 * shapes, and turns a payment state plus an introductory cycle count into a trial cycle count.
 */
package jmn.wbl;

final class BillingOfferPolicy {
    static boolean supports(String plan, String offerId, String basePeriod, long basePriceMicros,
            boolean hasIntroductoryPrice, int introCycles, String introPeriod,
            long introPriceMicros, int introIntroCycles) {
        String expectedBasePeriod = "monthly".equals(plan) ? "P1M"
                : "annual".equals(plan) ? "P1Y" : "";
        if (expectedBasePeriod.isEmpty() || !expectedBasePeriod.equals(basePeriod)
                || basePriceMicros <= 0 || !hasIntroductoryPrice) return false;
        // With no offer id, only exactly one introductory cycle is accepted.
        if (offerId == null) return introCycles == 1;
        // A named offer must be this trial with a free introductory price and a seven-day period,
        // written either as P7D or P1W.
        return "trial-7-days".equals(offerId)
                && introCycles == 2
                && introPriceMicros == 0
                && introIntroCycles == 1
                && ("P7D".equals(introPeriod) || "P1W".equals(introPeriod));
    }

    /** Returns the number of trial cycles for the given state, or 0 when there is none. */
    static int trialCycles(int paymentState, int introductoryCyclesDefinedByGoogle) {
        // State 3 with zero cycles counts as one trial cycle; state 2 passes the count through, so
        // state 2 with 3 cycles returns 3.
        if (paymentState == 3 && introductoryCyclesDefinedByGoogle == 0) return 1;
        if (paymentState == 2) return introductoryCyclesDefinedByGoogle;
        return 0;
    }
}
