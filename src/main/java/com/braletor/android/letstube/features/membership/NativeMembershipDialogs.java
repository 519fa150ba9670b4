/*
 * Builds the membership bottom-sheet dialogs in code. One is a prompt that either leads to
 * purchase or takes a redemption code; the other is a purchase sheet that loads an offer and
 * starts a payment order. Each dialog assembles a vertical panel of views and presents it in a
 * ScrollView pinned to the bottom of the screen. It then loads the offer through a
 * NativeMembershipOffer.Loader, whose callbacks update the price view and button state. Per-dialog
 * state lives in one-element arrays captured by lambdas, so loader callbacks and click listeners
 * share the current quote and the loading and failure flags. Successful activation or payment
 * calls the caller's Completion.
 */
package com.braletor.android.letstube.features.membership;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.nativecore.NativeSymbols;
import com.braletor.android.letstube.payment.NativeWechatPayClient;

import java.util.UUID;

import org.json.JSONObject;

/** Shared membership purchase and activation dialogs. */
public final class NativeMembershipDialogs {
    /**
     * No instances; every member is a static helper or the nested callback interface.
     */
    private NativeMembershipDialogs() {
    }

    /**
     * Public entry that builds the default loader from the client and delegates to the overload
     * that accepts any loader.
     */
    public static Dialog showPrompt(
            Activity activity,
            NativeFeatureContext context,
            NativeApiClient client,
            boolean purchaseAvailable,
            Completion completion) {
        return showPrompt(
                activity,
                context,
                client,
                purchaseAvailable,
                completion,
                NativeMembershipOffer.loader(client));
    }

    /**
     * Returns null without showing anything when the activity is finishing or destroyed, so
     * callers must allow for null. purchaseAvailable chooses between a single purchase button and
     * the redemption-code form; the purchase entry card appears in both modes.
     */
    static Dialog showPrompt(
            Activity activity,
            NativeFeatureContext context,
            NativeApiClient client,
            boolean purchaseAvailable,
            Completion completion,
            NativeMembershipOffer.Loader offerLoader) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        Dialog dialog = sheet(activity);
        LinearLayout content = panel(activity, context);
        // The grabber bar is 42x5 dp, centred, with 2 dp below it.
        content.addView(grabber(activity, context), centered(activity, 42, 5, 0, 2));
        content.addView(
                titleRow(
                        activity,
                        context,
                        purchaseAvailable ? "升级终身会员" : "兑换会员权益",
                        dialog),
                full(activity, 60, 8));

        LinearLayout purchaseEntry = new LinearLayout(activity);
        purchaseEntry.setOrientation(LinearLayout.HORIZONTAL);
        purchaseEntry.setGravity(Gravity.CENTER_VERTICAL);
        purchaseEntry.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 10), dp(activity, 16));
        purchaseEntry.setMinimumHeight(dp(activity, 84));
        // The tag lets findViewWithTag locate this card.
        purchaseEntry.setTag("membership.purchaseEntry");
        // Fill and stroke reuse the accent colour with a new alpha: 0.10 gives alpha round(25.5) =
        // 26, and 0.45 gives round(114.75) = 115.
        purchaseEntry.setBackground(round(
                activity,
                tint(context.accentColor(), 0.10f),
                12,
                tint(context.accentColor(), 0.45f),
                1));
        LinearLayout entryText = new LinearLayout(activity);
        entryText.setOrientation(LinearLayout.VERTICAL);
        TextView entryTitle = text(
                activity,
                purchaseAvailable ? "购买终身会员" : "没有兑换码？购买终身会员",
                15,
                true,
                context.primaryTextColor());
        entryTitle.setLineSpacing(0, 1.14f);
        entryText.addView(entryTitle);
        NativeMembershipPriceView promptPrice =
                new NativeMembershipPriceView(activity, context, 15, "微信支付 · ");
        entryText.addView(promptPrice, wrap(activity, 4));
        // Zero width with weight 1 lets the text column take whatever width the 44 dp arrow
        // leaves.
        purchaseEntry.addView(entryText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = text(
                activity,
                NativeSymbols.text(activity, R.drawable.ic_arrow_right, ""),
                24,
                true,
                Color.WHITE);
        arrow.setGravity(Gravity.CENTER);
        arrow.setBackground(round(activity, context.accentColor(), 22, 0, 0));
        purchaseEntry.addView(arrow, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        content.addView(purchaseEntry, wrap(activity, 8));

        // One-element arrays let the lambdas read and reassign shared state, since captured locals
        // must be effectively final.
        Runnable[] loadOffer = new Runnable[1];
        NativeMembershipOffer[] currentQuote =
                new NativeMembershipOffer[1];
        boolean[] loadFailed = new boolean[1];
        // This button exists only in purchase mode; in redemption mode it is null, which is why
        // the loader checks it before each use.
        Button purchasePromptAction = purchaseAvailable
                ? button(activity, "价格加载中…", context.accentColor(), Color.WHITE, true)
                : null;
        // Each run, including a retry, clears the quote and failure flag, shows the loading
        // status, disables the entry and dims the arrow to 0.4 before the request goes out.
        loadOffer[0] = () -> {
            currentQuote[0] = null;
            loadFailed[0] = false;
            promptPrice.showStatus("价格加载中…");
            purchaseEntry.setEnabled(false);
            arrow.setAlpha(0.4f);
            if (purchasePromptAction != null) {
                purchasePromptAction.setText("价格加载中…");
                purchasePromptAction.setEnabled(false);
            }
            offerLoader.load(new NativeApiClient.Callback<NativeMembershipOffer>() {
                @Override
                public void onSuccess(NativeMembershipOffer quote) {
                    // Results that arrive after the dialog closed or the activity began finishing
                    // are dropped, so views of a closed sheet are never touched.
                    if (!isActive(activity, dialog)) return;
                    currentQuote[0] = quote;
                    // A null quote means there is no plan to sell; the status text says so and the
                    // entry stays disabled.
                    if (quote == null) {
                        promptPrice.showStatus("当前暂无可购买方案");
                    } else {
                        promptPrice.bind(quote);
                    }
                    // Purchase is enabled only for a non-null quote with available set. For
                    // example, a quote with available false still shows its price, but the button
                    // shows the unavailable label and stays disabled.
                    boolean enabled = quote != null && quote.available;
                    purchaseEntry.setEnabled(enabled);
                    arrow.setAlpha(enabled ? 1f : 0.4f);
                    if (purchasePromptAction != null) {
                        purchasePromptAction.setText(enabled ? "立即购买" : "暂不可购买");
                        purchasePromptAction.setEnabled(enabled);
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (!isActive(activity, dialog)) return;
                    loadFailed[0] = true;
                    promptPrice.showStatus("价格加载失败，点击重试");
                    // After a failure the entry is re-enabled so that a tap reaches promptAction,
                    // which reloads instead of purchasing.
                    purchaseEntry.setEnabled(true);
                    arrow.setAlpha(1f);
                    if (purchasePromptAction != null) {
                        purchasePromptAction.setText("重新加载价格");
                        purchasePromptAction.setEnabled(true);
                    }
                }
            });
        };
        // The card and the purchase button share this handler. After a failure a tap reloads; with
        // an available quote it opens the purchase sheet; otherwise, while loading or with no
        // usable quote, the tap does nothing.
        View.OnClickListener promptAction = view -> {
            if (loadFailed[0]) {
                loadOffer[0].run();
                return;
            }
            NativeMembershipOffer quote = currentQuote[0];
            if (quote != null && quote.available) {
                // The prompt closes before the purchase sheet opens, and the purchase sheet reuses
                // the same loader and client.
                dialog.dismiss();
                showPurchase(
                        activity,
                        context,
                        client,
                        completion,
                        offerLoader);
            }
        };
        purchaseEntry.setOnClickListener(promptAction);

        // Redemption mode adds a title, a hint, the code field, and cancel and confirm buttons
        // below the purchase card.
        if (!purchaseAvailable) {
            TextView activationTitle =
                    text(activity, "体验功能受限", 21, true, context.primaryTextColor());
            content.addView(activationTitle, wrap(activity, 22));
            TextView activationHint =
                    text(activity, "请输入活动兑换码完成账号激活。", 14, true, context.secondaryTextColor());
            content.addView(activationHint, wrap(activity, 9));
            TextView label = text(activity, "兑换码", 13, true, context.secondaryTextColor());
            content.addView(label, wrap(activity, 22));
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("请输入兑换码");
            input.setTextColor(context.primaryTextColor());
            input.setHintTextColor(context.secondaryTextColor());
            input.setBackground(round(
                    activity,
                    context.cardColor(),
                    12,
                    tint(context.secondaryTextColor(), 0.20f),
                    1));
            // Vertical padding is zero because the field's height is fixed at 56 dp through full.
            input.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
            content.addView(input, full(activity, 56, 8));

            Button cancel = button(
                    activity,
                    "取消",
                    context.cardColor(),
                    context.secondaryTextColor(),
                    false);
            cancel.setOnClickListener(view -> dialog.dismiss());
            content.addView(cancel, full(activity, 50, 18));
            Button apply = button(activity, "确定", context.accentColor(), Color.WHITE, true);
            // activate reads the field's text when tapped, not when the form is built.
            apply.setOnClickListener(view -> activate(activity, context, client, input, apply, dialog, completion));
            content.addView(apply, full(activity, 54, 8));
        } else {
            // purchaseAvailable is true on this branch, so the button was created above.
            purchasePromptAction.setOnClickListener(promptAction);
            content.addView(purchasePromptAction, full(activity, 54, 22));
        }
        // The dialog is shown before the first load, so isActive sees it as showing when a
        // callback arrives; the sheet takes 0.78 of the screen height.
        present(dialog, content, activity, 0.78f);
        loadOffer[0].run();
        return dialog;
    }

    /**
     * Public purchase entry with the default loader; the created dialog is not returned to the
     * caller.
     */
    public static void showPurchase(
            Activity activity,
            NativeFeatureContext context,
            NativeApiClient client,
            Completion completion) {
        showPurchase(
                activity,
                context,
                client,
                completion,
                NativeMembershipOffer.loader(client));
    }

    /**
     * Returns null for a finishing or destroyed activity; otherwise returns the shown sheet after
     * starting the offer load.
     */
    static Dialog showPurchase(
            Activity activity,
            NativeFeatureContext context,
            NativeApiClient client,
            Completion completion,
            NativeMembershipOffer.Loader offerLoader) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        Dialog dialog = sheet(activity);
        LinearLayout content = panel(activity, context);
        content.addView(grabber(activity, context), centered(activity, 42, 5, 0, 2));
        content.addView(titleRow(activity, context, "一起Tube", dialog), full(activity, 60, 8));

        TextView productLabel = text(activity, "购买商品", 13, false, context.secondaryTextColor());
        content.addView(productLabel, wrap(activity, 14));
        TextView name = text(activity, "终身会员", 28, true, context.primaryTextColor());
        content.addView(name, wrap(activity, 4));
        TextView desc = text(
                activity,
                "一次购买，终身解锁完整学习功能与持续更新内容，让每一次观看都真正沉淀为长期能力。",
                14, false, context.secondaryTextColor());
        desc.setLineSpacing(0, 1.25f);
        content.addView(desc, wrap(activity, 8));

        NativeMembershipPriceView purchasePrice =
                new NativeMembershipPriceView(activity, context, 30, "");
        content.addView(purchasePrice, wrap(activity, 14));

        LinearLayout payMethod = new LinearLayout(activity);
        payMethod.setGravity(Gravity.CENTER_VERTICAL);
        payMethod.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        payMethod.setBackground(round(
                activity,
                context.cardColor(),
                12,
                context.primaryTextColor(),
                1));
        TextView wechat = text(
                activity,
                "微信支付\n使用微信安全完成购买",
                16, true, context.primaryTextColor());
        wechat.setLineSpacing(0, 1.18f);
        payMethod.addView(wechat, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView check = text(
                activity,
                NativeSymbols.text(activity, R.drawable.ic_check, ""),
                24, true, context.primaryTextColor());
        payMethod.addView(check);
        content.addView(payMethod, full(activity, 80, 24));

        CheckBox agreement = new CheckBox(activity);
        agreement.setText("我已阅读并同意《会员服务协议》和《隐私政策》");
        agreement.setTextSize(12);
        agreement.setTextColor(context.secondaryTextColor());
        agreement.setButtonTintList(ColorStateList.valueOf(context.accentColor()));
        content.addView(agreement, full(activity, 48, 10));

        // Starts with a half-alpha accent fill; updatePayment recomputes the colour, text and
        // enabled state.
        Button payment =
                button(activity, "价格加载中…", tint(context.accentColor(), 0.50f), Color.WHITE, true);
        payment.setTag("membership.purchase");
        content.addView(payment, full(activity, 54, 4));
        TextView notice = text(
                activity,
                "一次性购买，不自动续费；支付与退款由微信处理。",
                12, false, context.secondaryTextColor());
        notice.setGravity(Gravity.CENTER);
        content.addView(notice, wrap(activity, 18));

        NativeMembershipOffer[] currentQuote =
                new NativeMembershipOffer[1];
        // loadingOffer starts true so the button stays disabled until the first load answers;
        // processing marks an order in flight.
        boolean[] loadingOffer = {true};
        boolean[] loadFailed = new boolean[1];
        boolean[] processing = {false};
        Runnable[] updatePayment = new Runnable[1];
        // While an order is in progress the button state is owned by startWechatPurchase.
        updatePayment[0] = () -> {
            if (processing[0]) return;
            // The button is enabled when nothing is loading and either a retry is possible or an
            // available quote meets a checked agreement. The label follows the same order:
            // loading, failed, unavailable, then agreement. For example, an available quote with
            // the box unchecked gives a disabled button asking the user to agree first.
            boolean offerReady = currentQuote[0] != null && currentQuote[0].available;
            boolean enabled = !loadingOffer[0]
                    && (loadFailed[0] || (offerReady && agreement.isChecked()));
            payment.setEnabled(enabled);
            payment.setText(loadingOffer[0]
                    ? "价格加载中…"
                    : loadFailed[0]
                    ? "重新加载价格"
                    : !offerReady
                    ? "暂不可购买"
                    : agreement.isChecked() ? "立即购买" : "请先同意协议");
            int accent = context.accentColor();
            // The background is rebuilt on each update: full accent when enabled, accent at alpha
            // 128 (0.50 x 255 rounded) otherwise.
            payment.setBackground(round(
                    activity,
                    enabled ? accent : tint(accent, 0.50f),
                    12,
                    0,
                    0));
        };
        Runnable[] loadOffer = new Runnable[1];
        // Works like the prompt's loader, but it also marks loading and refreshes the button so it
        // is disabled during the request.
        loadOffer[0] = () -> {
            currentQuote[0] = null;
            loadingOffer[0] = true;
            loadFailed[0] = false;
            purchasePrice.showStatus("价格加载中…");
            updatePayment[0].run();
            offerLoader.load(new NativeApiClient.Callback<NativeMembershipOffer>() {
                @Override
                public void onSuccess(NativeMembershipOffer quote) {
                    if (!isActive(activity, dialog)) return;
                    currentQuote[0] = quote;
                    loadingOffer[0] = false;
                    if (quote == null) {
                        purchasePrice.showStatus("当前暂无可购买方案");
                    } else {
                        purchasePrice.bind(quote);
                    }
                    updatePayment[0].run();
                }

                @Override
                public void onError(Exception error) {
                    if (!isActive(activity, dialog)) return;
                    loadingOffer[0] = false;
                    loadFailed[0] = true;
                    purchasePrice.showStatus("价格加载失败，请重试");
                    updatePayment[0].run();
                }
            });
        };

        // Toggling the agreement recomputes the button, which can enable or disable the purchase.
        agreement.setOnCheckedChangeListener((button, checked) -> updatePayment[0].run());
        payment.setOnClickListener(view -> {
            // A failed load turns the button into a retry, ahead of every other check.
            if (loadFailed[0]) {
                loadOffer[0].run();
                return;
            }
            // Taps during loading or while an order is in flight are ignored, so a second order
            // cannot start from this button meanwhile.
            if (loadingOffer[0] || processing[0]) return;
            NativeMembershipOffer quote = currentQuote[0];
            if (quote == null || !quote.available) return;
            if (!agreement.isChecked()) {
                new AlertDialog.Builder(activity)
                        .setMessage("请先阅读并同意会员服务协议与隐私政策")
                        .setPositiveButton("知道了", null)
                        .show();
                return;
            }
            // processing is set before the order starts so updatePayment leaves the button alone;
            // the reset callback clears the flag and recomputes the state.
            processing[0] = true;
            startWechatPurchase(
                    activity,
                    client,
                    currentQuote[0],
                    payment,
                    dialog,
                    completion,
                    () -> {
                        processing[0] = false;
                        updatePayment[0].run();
                    });
        });

        // The purchase sheet takes 0.82 of the screen height.
        present(dialog, content, activity, 0.82f);
        loadOffer[0].run();
        return dialog;
    }

    /**
     * Trims the typed code and rejects an empty one with a toast and no request. Otherwise it
     * disables the confirm button and posts the code as inviteCode. On success it updates the
     * stored session auth from the response with the current token, closes the dialog, shows a
     * toast and calls completion. On error it restores the button and shows the error message.
     */
    private static void activate(
            Activity activity,
            NativeFeatureContext context,
            NativeApiClient client,
            EditText input,
            Button apply,
            Dialog dialog,
            Completion completion) {
        String code = input.getText().toString().trim();
        if (code.isEmpty()) {
            toast(activity, "请输入兑换码");
            return;
        }
        apply.setEnabled(false);
        apply.setText("正在兑换…");
        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked JSONException; with a literal key and a non-null
        // string value it is not thrown here.
        try {
            body.put("inviteCode", code);
        } catch (Exception ignored) {
        }
        client.postObject("/user/activation", body, new NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                new NativeAppSession(activity).updateAuth(context.token, response);
                // A destroyed activity has already torn the dialog's window down.
                if (isActive(activity, dialog)) dialog.dismiss();
                toast(activity, "会员权益已激活");
                if (completion != null) completion.complete();
            }

            @Override
            public void onError(Exception error) {
                apply.setEnabled(true);
                apply.setText("确定");
                // A null message falls back to the generic text in toast.
                toast(activity, error.getMessage());
            }
        });
    }

    /**
     * Disables the button and posts an order for the offer id with agreementsAccepted set. The
     * response must carry a paymentInvocation object, which goes to NativeWechatPayClient.pay.
     * Result code 0 closes the dialog, shows a toast and calls completion. Any other code runs
     * resetAction and shows a toast: -2 gets a fixed message, and others get the callback's
     * message.
     */
    private static void startWechatPurchase(
            Activity activity,
            NativeApiClient client,
            NativeMembershipOffer offer,
            Button payment,
            Dialog dialog,
            Completion completion,
            Runnable resetAction) {
        payment.setEnabled(false);
        payment.setText("正在创建订单…");
        JSONObject body = new JSONObject();
        try {
            body.put("offerId", offer.id);
            // A fresh random key is generated on every call, so an order retried after a reset
            // carries a different key.
            body.put("idempotencyKey", UUID.randomUUID().toString());
            body.put("agreementsAccepted", true);
        } catch (Exception ignored) {
        }
        client.postObject("/payments/app/orders", body, new NativeApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject order) {
                // If the dialog has closed, the order response is dropped and resetAction is not
                // run.
                if (!isActive(activity, dialog)) return;
                JSONObject invocation = order.optJSONObject("paymentInvocation");
                if (invocation == null) {
                    resetAction.run();
                    toast(activity, "支付渠道暂不可用");
                    return;
                }
                new NativeWechatPayClient().pay(
                        activity,
                        invocation,
                        (resultCode, message) -> activity.runOnUiThread(() -> {
                            if (!isActive(activity, dialog)) return;
                            if (resultCode == 0) {
                                dialog.dismiss();
                                toast(activity, "支付已提交，会员状态即将更新");
                                if (completion != null) completion.complete();
                            } else {
                                resetAction.run();
                                toast(
                                        activity,
                                        resultCode == -2 ? "已取消支付" : message);
                            }
                        }));
            }

            @Override
            public void onError(Exception error) {
                if (!isActive(activity, dialog)) return;
                resetAction.run();
                toast(activity, error.getMessage());
            }
        });
    }

    /**
     * True only while the activity is neither finishing nor destroyed and the dialog is still
     * showing; callbacks check it before updating views.
     */
    private static boolean isActive(Activity activity, Dialog dialog) {
        return !activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing();
    }

    /**
     * A plain Dialog without a title bar; content, size and position are set later in present.
     */
    private static Dialog sheet(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Vertical container with 24 dp side and bottom padding and 10 dp top padding, drawn on a 24
     * dp rounded background in the theme's background colour.
     */
    private static LinearLayout panel(Activity activity, NativeFeatureContext context) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), dp(activity, 24));
        layout.setBackground(round(activity, context.backgroundColor(), 24, 0, 0));
        return layout;
    }

    /**
     * The title takes the width left by a 48x48 dp close button that dismisses the given dialog.
     */
    private static View titleRow(
            Activity activity,
            NativeFeatureContext context,
            String title,
            Dialog dialog) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView =
                text(activity, title, 23, true, context.primaryTextColor());
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        Button close = button(
                activity,
                NativeSymbols.text(activity, R.drawable.ic_close, ""),
                context.cardColor(),
                context.secondaryTextColor(),
                false);
        // The close button's text is a symbol glyph, so the content description gives it a spoken
        // label.
        close.setTextSize(25);
        close.setContentDescription("关闭");
        close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        return header;
    }

    private static View grabber(Activity activity, NativeFeatureContext context) {
        View grabber = new View(activity);
        grabber.setBackground(round(
                activity,
                tint(context.secondaryTextColor(), 0.38f),
                3,
                0,
                0));
        return grabber;
    }

    /**
     * The rounded 12 dp background replaces the default button look, and zeroing the minimum sizes
     * lets the layout params alone set the size.
     */
    private static Button button(
            Activity activity,
            CharSequence label,
            int background,
            int textColor,
            boolean strong) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(textColor);
        button.setTypeface(null, strong ? Typeface.BOLD : Typeface.NORMAL);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setBackground(round(activity, background, 12, 0, 0));
        return button;
    }

    private static TextView text(
            Activity activity,
            CharSequence content,
            int sizeSp,
            boolean strong,
            int color) {
        TextView output = new TextView(activity);
        output.setText(content);
        output.setTextSize(sizeSp);
        output.setTextColor(color);
        if (strong) output.setTypeface(null, Typeface.BOLD);
        return output;
    }

    /**
     * Callers pass strokeDp 0 with color 0 for no border, since dp(0) gives a zero-width stroke.
     */
    private static GradientDrawable round(
            Activity activity,
            int fillColor,
            int radiusDp,
            int strokeColor,
            int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(activity, radiusDp));
        drawable.setStroke(dp(activity, strokeDp), strokeColor);
        return drawable;
    }

    /**
     * Used for buttons, inputs and rows that need a fixed height, with a top margin in dp.
     */
    private static LinearLayout.LayoutParams full(
            Activity activity,
            int heightDp,
            int topDp) {
        // Full width; the height is fixed in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, heightDp));
        params.setMargins(0, dp(activity, topDp), 0, 0);
        return params;
    }

    /**
     * Full width, height fitted to content, with only a top margin.
     */
    private static LinearLayout.LayoutParams wrap(Activity activity, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(activity, topDp), 0, 0);
        return params;
    }

    /**
     * A fixed dp size centred horizontally, used for the grabber bar.
     */
    private static LinearLayout.LayoutParams centered(
            Activity activity,
            int widthDp,
            int heightDp,
            int topDp,
            int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(activity, widthDp),
                dp(activity, heightDp));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, dp(activity, topDp), 0, dp(activity, bottomDp));
        return params;
    }

    /**
     * Wraps the panel in a ScrollView with fillViewport so a short panel still fills the sheet and
     * a tall one scrolls. The window is adjusted after show: a transparent background lets the
     * panel's rounded corners show, the content behind is dimmed by 0.58, and the sheet sits at
     * the bottom. Its height is the ratio times the screen height; for example, 0.82 x 2400 px
     * gives 1968 px.
     */
    private static void present(
            Dialog dialog,
            LinearLayout content,
            Activity activity,
            float heightRatio) {
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(content);
        dialog.setContentView(scrollView);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.58f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * heightRatio));
        }
    }

    /**
     * Keeps the red, green and blue channels and replaces the alpha with round(alpha x 255); for
     * example, 0.38 gives 97. Any alpha in the input colour is discarded.
     */
    private static int tint(int color, float alpha) {
        return Color.argb(
                Math.round(alpha * 255f),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Rounds value x density; for example, 24 dp at density 2.625 gives 63 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Substitutes generic failure text when the message is null, as error.getMessage() can be.
     */
    private static void toast(Activity activity, String message) {
        Toast.makeText(activity, message == null ? "操作失败" : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called after a successful activation or a payment result of 0; every call site skips it when
     * the caller passed null.
     */
    public interface Completion {
        void complete();
    }
}
