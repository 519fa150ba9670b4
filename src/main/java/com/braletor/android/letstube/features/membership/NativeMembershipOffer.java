/*
 * Parses the payments storefront response into one CNY membership offer and provides helpers for
 * amounts in whole cents. The Loader from loader() fetches the products endpoint and hands the
 * parsed offer, or null, to the caller's callback, passing errors through unchanged. The
 * constructor runs payableAmount, so a stored payable price never exceeds the original.
 */
package com.braletor.android.letstube.features.membership;

import com.braletor.android.letstube.nativecore.NativeApiClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMembershipOffer {
    interface Loader {
        void load(NativeApiClient.Callback<NativeMembershipOffer> callback);
    }

    final String id;
    final long originalAmount;
    final long payableAmount;
    final boolean available;

    private NativeMembershipOffer(String id, long originalAmount,
                                  Long explicitPayable, boolean available) {
        this.id = id;
        this.originalAmount = originalAmount;
        this.payableAmount = payableAmount(originalAmount, explicitPayable);
        this.available = available;
    }

    static Loader loader(NativeApiClient api) {
        return callback -> api.getObject("/payments/app/products",
                new NativeApiClient.Callback<>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        callback.onSuccess(fromStorefront(value));
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onError(exception);
                    }
                });
    }

    static NativeMembershipOffer fromStorefront(JSONObject response) {
        // A missing or hidden storefront gives null, which still reaches the Loader's onSuccess
        // rather than onError.
        if (response == null || !response.optBoolean("visible")) return null;
        JSONArray offers = response.optJSONArray("offers");
        if (offers == null) return null;
        for (int index = 0; index < offers.length(); index++) {
            JSONObject item = offers.optJSONObject(index);
            // An absent status or currency counts as accepted, so only an explicit other value or
            // an empty id skips the item.
            if (item == null || item.optString("id").isEmpty()
                    || !"ACTIVE".equals(item.optString("status", "ACTIVE"))
                    || !"CNY".equals(item.optString("currency", "CNY"))) continue;
            JSONObject product = item.optJSONObject("product");
            // A missing product object is accepted, while a present one must be ACTIVE and
            // LIFETIME, with the same defaults when absent.
            if (product != null && (!"ACTIVE".equals(product.optString("status", "ACTIVE"))
                    || !"LIFETIME".equals(product.optString("benefitType", "LIFETIME")))) continue;
            Long original = wholeCents(item.opt("priceAmount"));
            if (original == null || original <= 0) continue;
            Long payable = wholeCents(item.opt("discountPriceAmount"));
            // The first offer that passes wins and later ones are never examined. Availability is
            // read from the response, not from the item.
            return new NativeMembershipOffer(item.optString("id"), original, payable,
                    response.optBoolean("available"));
        }
        return null;
    }

    static Long wholeCents(Object raw) {
        // Only finite, integral JSON numbers from 0 to Integer.MAX_VALUE pass: 1990 gives 1990,
        // while 19.9, -1 or the string "1990" give null.
        if (!(raw instanceof Number number)) return null;
        double value = number.doubleValue();
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < 0 || value > Integer.MAX_VALUE) return null;
        return number.longValue();
    }

    static long payableAmount(long original, Long discounted) {
        // A null, zero or not-lower discount falls back to the original: (1990, 1490) gives 1490,
        // while (1990, 2000) gives 1990.
        return discounted != null && discounted > 0 && discounted < original ? discounted : original;
    }

    static String formatCny(long cents) {
        // Splits cents into units and two-digit remainder: 1490 formats as ¥14.90 and 5 as ¥0.05.
        return String.format(Locale.US, "¥%d.%02d", cents / 100, cents % 100);
    }

    boolean hasDiscount() {
        return payableAmount < originalAmount;
    }
}
