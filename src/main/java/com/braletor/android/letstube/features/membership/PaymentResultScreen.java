/*
 * Shows the state of one payment order and keeps re-querying it while payment is pending. start
 * shows loading and calls refresh, which posts to the order's refresh endpoint using the resource
 * id from the feature context. Each answer replaces order and installs a one-item adapter whose
 * card shows paid, closed or pending text. Polling runs on a main-thread Handler through the poll
 * Runnable, and destroy sets a flag and drops queued polls so late answers change nothing.
 */
package com.braletor.android.letstube.features.membership;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.util.Locale;

import org.json.JSONObject;

public final class PaymentResultScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can match and cancel exactly what was posted.
     */
    private final Runnable poll = this::refresh;
    private JSONObject order;
    /**
     * Counts automatic re-queries against the limit applied in refresh.
     */
    private int polls;
    private boolean destroyed;

    public PaymentResultScreen(NativeFeatureActivity activity) {
        this.activity = activity;
        activity.list().setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void start() {
        activity.showLoading();
        refresh();
    }

    private void refresh() {
        String id = activity.featureContext().resourceId;
        // Without an order id, nothing is requested and no poll is scheduled.
        if (id.isEmpty()) {
            activity.showMessage("未找到需要确认的支付订单");
            return;
        }
        activity.api().postObject("/payments/orders/" + id + "/refresh", new JSONObject(),
                new NativeApiClient.Callback<>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                        // An answer that arrives after destroy neither renders nor polls again.
                        if (destroyed) return;
                        order = value;
                        render();
                        // Only NOTPAY schedules another query, at 2-second intervals. The polls
                        // counter is never reset, not even by the manual button, so at most 30
                        // automatic re-queries happen per screen. A query already pending is
                        // replaced, so answers to overlapping requests keep one polling chain.
                        if ("NOTPAY".equals(value.optString("status")) && polls++ < 30) {
                            handler.removeCallbacks(poll);
                            handler.postDelayed(poll, 2000);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        // An error ends polling, since only a successful NOTPAY answer schedules
                        // the next query.
                        activity.showMessage("支付结果查询失败\n" + exception.getMessage());
                    }
                });
    }

    private void render() {
        // A fresh adapter on each answer makes the list rebind its single card from the latest
        // order.
        activity.list().setAdapter(new Adapter());
        activity.showList();
    }

    private TextView text(int sp) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setTextColor(activity.featureContext().primaryTextColor());
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private LinearLayout.LayoutParams top(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(dp), 0, 0);
        return params;
    }

    @Override
    public void destroy() {
        destroyed = true;
        // Cancels a queued poll; a request already in flight is ignored by the destroyed check in
        // its callback.
        handler.removeCallbacks(poll);
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(activity.dp(24), activity.dp(45), activity.dp(24), activity.dp(34));
            root.setBackground(activity.cardBackground());
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView icon = text(52);
            TextView title = text(25);
            TextView hint = text(15);
            TextView detail = text(14);
            Button refresh = new Button(activity);
            refresh.setText("我已支付，重新查询");
            // Removes any scheduled poll before querying, so the manual query does not leave a
            // pending automatic one alongside it.
            refresh.setOnClickListener(view -> {
                handler.removeCallbacks(poll);
                PaymentResultScreen.this.refresh();
            });
            Button back = new Button(activity);
            back.setText("返回我的");
            back.setOnClickListener(view -> activity.navigate("/profile"));
            root.addView(icon);
            root.addView(title, top(16));
            root.addView(hint, top(8));
            root.addView(detail, top(24));
            root.addView(refresh, top(24));
            root.addView(back, top(8));
            return new Holder(root, icon, title, hint, detail, refresh);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Binding happens only after render, which runs after order is assigned, so order is
            // set here.
            String status = order.optString("status");
            boolean paid = "SUCCESS".equals(status);
            // SUCCESS counts as paid, CLOSED or REFUNDED as closed, and any other status, NOTPAY
            // included, as still pending.
            boolean closed = "CLOSED".equals(status) || "REFUNDED".equals(status);
            holder.icon.setText(NativeSymbols.text(activity,
                    paid ? R.drawable.ic_check : closed ? R.drawable.ic_close : R.drawable.ic_clock,
                    "", 48, false));
            holder.icon.setTextColor(paid ? 0xFF16A66A : closed ? 0xFFDC4C4C
                    : activity.featureContext().accentColor());
            holder.title.setText(paid ? "支付成功" : closed ? "订单未完成" : "支付结果确认中");
            holder.hint.setText(paid ? "会员权益已经生效" : closed
                    ? "订单已关闭且不会扣款" : "支付通知可能稍有延迟，请不要重复付款");
            // amountTotal is read as cents: 1990 shows as ¥19.90, followed by the currency code
            // and the trade number.
            holder.detail.setText(order.optString("productName") + "\n¥"
                    + String.format(Locale.US, "%.2f", order.optInt("amountTotal") / 100.0)
                    + " " + order.optString("currency") + "\n订单号："
                    + order.optString("outTradeNo"));
            // The manual re-query button appears only while the order is pending.
            holder.refresh.setVisibility(paid || closed ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Holds the views that onCreateViewHolder builds once and onBindViewHolder fills from the
     * current order.
     */
    private static final class Holder extends RecyclerView.ViewHolder {
        final TextView icon;
        final TextView title;
        final TextView hint;
        final TextView detail;
        final Button refresh;

        Holder(View view, TextView icon, TextView title, TextView hint,
               TextView detail, Button refresh) {
            super(view);
            this.icon = icon;
            this.title = title;
            this.hint = hint;
            this.detail = detail;
            this.refresh = refresh;
        }
    }
}
