/*
 * Account deletion screen. start fetches the profile, takes its email or else its phone as the
 * identity, and shows a one-card list. The card's delete button is enabled only while the typed
 * confirmation matches the identity and the checkbox is ticked. Pressing it opens a confirmation
 * dialog, then posts the deletion request. Success navigates to the login route; failure restores
 * the button and shows the error message.
 */
package com.braletor.android.letstube.features.account;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.features.auth.PhoneNumberNormalizer;
import com.braletor.android.letstube.nativecore.NativeApiClient;

import org.json.JSONObject;

public final class AccountSecurityScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;

    /**
     * Email or phone from the profile. It stays empty until the profile request succeeds, and it
     * is read when the card is created.
     */
    private String identity = "";
    private SecurityAdapter adapter;

    public AccountSecurityScreen(NativeFeatureActivity activity) {
        this.activity = activity;
        activity.list().setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override public void start() {
        activity.showLoading();
        activity.api().getObject("/user/profile", new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject value) {
                // Email wins; the phone is used only when the email is missing or empty.
                identity = value.optString("email", "");
                if (identity.isEmpty()) identity = value.optString("phone", "");
                // A fresh adapter on each load rebuilds the card with the current identity, for
                // example when pull-to-refresh reruns start.
                adapter = new SecurityAdapter();
                activity.list().setAdapter(adapter);
                activity.showList();
            }

            @Override public void onError(Exception error) {
                activity.showMessage("账号信息加载失败\n请检查网络后重试");
            }
        });
    }

    @Override public void destroy() {
    }

    private final class SecurityAdapter extends RecyclerView.Adapter<SecurityAdapter.Holder> {
        /**
         * A single item: the whole screen is one card.
         */
        @Override public int getItemCount() { return 1; }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(24));
            card.setBackground(activity.cardBackground());
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0, 0, 0, activity.dp(12));
            card.setLayoutParams(cardParams);

            card.addView(label("当前账号", 16, activity.featureContext().primaryTextColor()));
            card.addView(label(identity, 16, Color.GRAY), margin(7));
            card.addView(label("注销后账号将无法登录，并会立即清理当前设备登录状态。工作人员恢复账号后，保留的数据仍可继续关联。", 15, activity.featureContext().secondaryTextColor()), margin(22));

            EditText confirmation = new EditText(activity);
            confirmation.setHint("输入当前邮箱或手机号确认");
            confirmation.setSingleLine(true);
            // An identity containing "@" is treated as an email and gets an email keyboard; any
            // other identity gets a phone keypad.
            confirmation.setInputType(identity.contains("@")
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);
            card.addView(confirmation, margin(18));

            CheckBox accepted = new CheckBox(activity);
            accepted.setText("我已了解注销后账号将无法登录");
            accepted.setTextSize(15);
            card.addView(accepted, margin(12));

            Button delete = new Button(activity);
            delete.setText("确认注销账号");
            delete.setAllCaps(false);
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundColor(Color.rgb(220, 48, 62));
            // Starts disabled; only the validate runnable can enable it.
            delete.setEnabled(false);
            card.addView(delete, margin(18));

            // Matching is delegated to PhoneNumberNormalizer.matchesAccountIdentity with the typed
            // text and the identity. It reruns on every text change and every checkbox toggle, so
            // the button tracks both conditions.
            Runnable validate = () -> delete.setEnabled(accepted.isChecked()
                && PhoneNumberNormalizer.matchesAccountIdentity(confirmation.getText().toString(), identity));
            confirmation.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { validate.run(); }

                @Override public void afterTextChanged(Editable value) {}
            });
            accepted.setOnCheckedChangeListener((button, checked) -> validate.run());
            delete.setOnClickListener(v -> confirmDeletion(delete));
            return new Holder(card);
        }

        /**
         * Nothing to bind, since onCreateViewHolder builds the card with its content and
         * listeners.
         */
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        }

        final class Holder extends RecyclerView.ViewHolder {
            Holder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    private void confirmDeletion(Button delete) {
        new AlertDialog.Builder(activity)
            .setTitle("确认注销账号？")
            .setMessage("注销完成后当前设备会立即退出登录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认注销", (dialog, which) -> deleteAccount(delete))
            .show();
    }

    private void deleteAccount(Button delete) {
        // Disabling first blocks a second request while this one is in flight.
        delete.setEnabled(false);
        delete.setText("注销中…");
        JSONObject body = new JSONObject();
        try {
            body.put("email", identity);
            // A fixed confirmation token is sent alongside the identity in the request body.
            body.put("confirmation", "CANCEL_MY_ACCOUNT");
        } catch (Exception ignored) {
        }
        activity.api().postObject("/user/account-deletion", body, new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject value) {
                // The user leaves the screen for the login route only once the server accepts the
                // deletion.
                activity.navigate("/login", true);
            }

            @Override public void onError(Exception error) {
                // Restoring the label and enabled state lets the user retry; the typed text and
                // the checkbox keep their values.
                delete.setText("确认注销账号");
                delete.setEnabled(true);
                new AlertDialog.Builder(activity).setTitle("注销失败").setMessage(error.getMessage()).setPositiveButton("知道了", null).show();
            }
        });
    }

    /**
     * Shared text style for the card's labels, with a 1.18 line-spacing multiplier.
     */
    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.18f);
        return view;
    }

    /**
     * Full-width, wrap-content params with only a top margin, used to space the card's rows
     * vertically.
     */
    private LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(top), 0, 0);
        return params;
    }
}
