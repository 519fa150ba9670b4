/*
 * Text view that shows a membership price, with a status line until an offer is loaded, then the
 * payable amount plus a struck-through original when discounted. bind formats both amounts with
 * NativeMembershipOffer.formatCny and uses hasDiscount to decide whether the second run appears.
 * showStatus shrinks and greys the text for messages.
 */
package com.braletor.android.letstube.features.membership;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.braletor.android.letstube.nativecore.NativeFeatureContext;

final class NativeMembershipPriceView extends TextView {
    private final NativeFeatureContext feature;
    private final int priceSize;
    private final String prefix;

    NativeMembershipPriceView(Context context, NativeFeatureContext feature,
                              int priceSize, String prefix) {
        super(context);
        this.feature = feature;
        this.priceSize = priceSize;
        this.prefix = prefix;
        setTypeface(null, Typeface.BOLD);
        setTag("membership.price");
        showStatus("价格加载中…");
    }

    void bind(NativeMembershipOffer offer) {
        setTextSize(priceSize);
        setTextColor(feature.accentColor());
        SpannableStringBuilder value = new SpannableStringBuilder(prefix);
        // The prefix colour covers only the prefix, because the span is set before the price is
        // appended.
        if (!prefix.isEmpty()) value.setSpan(new ForegroundColorSpan(
                        feature.secondaryTextColor()), 0, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.append(NativeMembershipOffer.formatCny(offer.payableAmount));
        if (offer.hasDiscount()) {
            value.append("  ");
            // Marks where the original price begins, so the three spans below style only that run
            // and leave the payable price in the accent colour.
            int start = value.length();
            value.append(NativeMembershipOffer.formatCny(offer.originalAmount));
            value.setSpan(new StrikethroughSpan(), start, value.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setSpan(new ForegroundColorSpan(feature.secondaryTextColor()), start,
                    value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The original price is drawn at 68% of the payable price's size.
            value.setSpan(new RelativeSizeSpan(0.68f), start, value.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(value);
        // The description repeats the amounts as plain text and names the original price only when
        // there is a discount.
        setContentDescription(prefix + "现价 "
                + NativeMembershipOffer.formatCny(offer.payableAmount)
                + (offer.hasDiscount() ? "，原价 "
                + NativeMembershipOffer.formatCny(offer.originalAmount) : ""));
    }

    void showStatus(String text) {
        // Status text is capped at 14 sp and never exceeds priceSize, so a short price size keeps
        // messages small too.
        setTextSize(Math.min(priceSize, 14));
        setTextColor(feature.secondaryTextColor());
        setText(text);
        setContentDescription(text);
    }
}
