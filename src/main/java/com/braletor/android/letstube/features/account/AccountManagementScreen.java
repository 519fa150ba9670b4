/*
 * Shows an account management page that loads the account, then its login sessions, then renders
 * everything as one scrolling item. start() fetches the account, loadSessions() fetches the
 * sessions, and rebuild() installs a fresh PageAdapter; each step runs only after the previous
 * response, so the views are never built without account data. Building the views assigns the form
 * fields and the binding channel, which the click handlers read later. Requests that change the
 * account end in mutationCallback, which stores any new token and user and then leads to the
 * profile page. Device revocations reload the sessions instead, which rebuilds the whole page.
 */
package com.braletor.android.letstube.features.account;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braletor.android.letstube.R;
import com.braletor.android.letstube.features.NativeFeatureActivity;
import com.braletor.android.letstube.features.NativeFeatureScreen;
import com.braletor.android.letstube.features.auth.PhoneNumberNormalizer;
import com.braletor.android.letstube.nativecore.NativeApiClient;
import com.braletor.android.letstube.nativecore.NativeSymbols;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields hold the two server payloads and the form widgets created by the most recent page build.
 */
public final class AccountManagementScreen implements NativeFeatureScreen {
    private final NativeFeatureActivity activity;
    /**
     * Set only when the account request succeeds and null before that; PageAdapter reports zero
     * items while it is null.
     */
    private JSONObject account;
    /**
     * Becomes an empty object when the sessions request fails, so the devices section falls back
     * to a limit of 3, a count of 0 and no rows.
     */
    private JSONObject sessionInfo;
    /**
     * These widgets are replaced on every page build, so handlers always read the instances
     * currently on screen.
     */
    private EditText bindingTarget;
    private EditText bindingCode;
    private EditText passwordCode;
    private EditText newPassword;
    private EditText confirmPassword;
    private Spinner passwordChannel;
    /**
     * Either "PHONE" or "EMAIL", chosen in buildBindingSection; it decides how the target is
     * normalized and whether a countryCode is sent.
     */
    private String bindingChannel;

    public AccountManagementScreen(NativeFeatureActivity activity) {
        this.activity = activity;
        // The layout manager is set once here, while the adapter is replaced on each rebuild.
        activity.list().setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void start() {
        // If the account request fails, only the error message is shown and sessions are never
        // requested.
        activity.showLoading();
        activity.api().getObject("/user/account", new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) {
                account = data;
                // Sessions are chained after the account response so rebuild() always runs with a
                // non-null account.
                loadSessions();
            }

            @Override public void onError(Exception e) {
                activity.showMessage("账号信息加载失败\n请检查网络后重试");
            }
        });
    }

    private void loadSessions() {
        activity.api().getObject("/user/account/sessions", new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) {
                sessionInfo = data;
                rebuild();
            }

            @Override public void onError(Exception e) {
                // A failed sessions request still rebuilds, so the rest of the page stays usable
                // without device data.
                sessionInfo = new JSONObject();
                rebuild();
            }
        });
    }

    private void rebuild() {
        // A new adapter makes the single item view get created again from the current account and
        // sessionInfo, so any text typed into the forms is discarded.
        activity.list().setAdapter(new PageAdapter());
        activity.showList();
    }

    /**
     * Both identity rows read their masked value and bound flag from the account payload.
     */
    private View buildLoginSection() {
        LinearLayout section = section(
            NativeSymbols.text(activity, R.drawable.ic_shield_check, ""),
            "登录账号", "手机号和邮箱绑定后均登录同一个账号");
        section.addView(identityRow(NativeSymbols.text(activity, R.drawable.ic_envelope, ""), "邮箱",
            account.optString("maskedEmail"), account.optBoolean("hasEmail"), "EMAIL"), top(20));
        section.addView(identityRow(NativeSymbols.text(activity, R.drawable.ic_phone, ""), "手机号",
            account.optString("maskedPhone"), account.optBoolean("hasPhone"), "PHONE"), top(10));
        return section;
    }

    /**
     * The channel is passed unchanged to confirmUnbind, where it becomes the last path segment of
     * the unbind request.
     */
    private View identityRow(CharSequence glyph, String label, String value,
            boolean bound, String channel) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(15), activity.dp(12), activity.dp(15), activity.dp(12));
        row.setBackground(outline(activity.featureContext().cardColor(), 8, 0x19000000));

        TextView icon = text(glyph, 24, true, activity.featureContext().primaryTextColor());
        icon.setGravity(Gravity.CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(52)));
        LinearLayout stack = vertical();
        stack.addView(text(label, 17, true, activity.featureContext().primaryTextColor()));
        // An unbound identity shows the placeholder text instead of the masked value, which may be
        // empty.
        TextView detail = text(bound ? value : "未绑定", 14, false,
            activity.featureContext().secondaryTextColor());
        stack.addView(detail, top(3));
        row.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Bound rows get a green-on-pale-green pill; unbound rows get amber on pale yellow.
        row.addView(pill(bound ? "已绑定" : "待绑定",
            bound ? 0xFF15966F : 0xFFB27318,
            bound ? 0xFFE8F8F2 : 0xFFFFF4DF));
        // Unbinding is only offered while both identities are bound.
        if (bound && account.optBoolean("hasEmail") && account.optBoolean("hasPhone")) {
            row.setOnClickListener(v -> confirmUnbind(channel));
        }
        return row;
    }

    /**
     * Phone takes priority: when canBindPhone is true the phone form is built even if canBindEmail
     * is also true, and the email form appears only when canBindPhone is false.
     */
    private View buildBindingSection() {
        boolean addPhone = account.optBoolean("canBindPhone");
        bindingChannel = addPhone ? "PHONE" : "EMAIL";
        String label = addPhone ? "手机号" : "邮箱";
        LinearLayout section = section(NativeSymbols.text(activity, R.drawable.ic_link, ""),
            "绑定" + label, "验证待绑定" + label + "后即可完成绑定");
        section.addView(formLabel("待绑定" + label), top(20));
        // The phone form has a fixed +86 label beside the input, and the input is rewritten to a
        // mainland local number on every edit.
        if (addPhone) {
            LinearLayout row = horizontal();
            TextView prefix = text("+86", 17, true, activity.featureContext().primaryTextColor());
            prefix.setGravity(Gravity.CENTER);
            prefix.setBackground(fieldBackground());
            row.addView(prefix, new LinearLayout.LayoutParams(activity.dp(78), activity.dp(52)));
            bindingTarget = field("请输入手机号", InputType.TYPE_CLASS_PHONE);
            bindingTarget.setAutofillHints("phone");
            normalizePhoneInput(bindingTarget);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, activity.dp(52), 1);
            params.leftMargin = activity.dp(8);
            row.addView(bindingTarget, params);
            section.addView(row, top(8));
            TextView hint = text("仅支持中国大陆手机号", 12, false,
                activity.featureContext().secondaryTextColor());
            section.addView(hint, top(7));
        } else {
            bindingTarget = field("请输入邮箱", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            section.addView(bindingTarget, full(52, 8));
        }

        section.addView(formLabel(label + "验证码"), top(16));
        bindingCode = field("请输入 6 位验证码", InputType.TYPE_CLASS_NUMBER);
        section.addView(bindingCode, full(52, 8));
        TextView sendCode = secondaryButton("获取验证码");
        sendCode.setOnClickListener(v -> sendBindingCode());
        section.addView(sendCode, full(52, 10));

        // Only the phone form warns that the number may be moved from another account; this
        // matches the takeover flow in bindIdentity.
        section.addView(text(addPhone
                ? "如果该手机号属于其他体验账号或已删除账号，验证后可转移绑定，账号数据不会合并。"
                : "验证成功后，该邮箱可用于登录当前账号。",
            12, false, activity.featureContext().secondaryTextColor()), top(14));
        TextView submit = primaryButton("∞  确认绑定" + label);
        submit.setOnClickListener(v -> submitBinding());
        section.addView(submit, leading(200, 50, 14));
        return section;
    }

    private View buildDevicesSection() {
        // The limit defaults to 3 when the payload has no maxDevices, so the count pill reads for
        // example "2 / 3".
        int limit = sessionInfo.optInt("maxDevices", 3);
        LinearLayout section = section(NativeSymbols.text(activity, R.drawable.ic_devices, ""),
            "登录设备", "最多同时登录 " + limit + " 台设备，超出后自动退出最早登录的设备");
        TextView count = pill(sessionInfo.optInt("activeDeviceCount") + " / " + limit,
            activity.featureContext().accentColor(),
            alpha(activity.featureContext().accentColor(), 22));
        section.addView(count, leading(72, 42, 16));

        // The sessions array is optional, and entries that are not objects are skipped.
        JSONArray sessions = sessionInfo.optJSONArray("sessions");
        if (sessions != null) {
            for (int index = 0; index < sessions.length(); index++) {
                JSONObject session = sessions.optJSONObject(index);
                if (session != null) section.addView(deviceRow(session), top(10));
            }
        }
        // The revoke-others button appears only when more than one device is active, since
        // otherwise nothing is left to revoke.
        if (sessionInfo.optInt("activeDeviceCount") > 1) {
            TextView revokeOthers = dangerButton(NativeSymbols.text(activity, R.drawable.ic_sign_out, "退出其他设备"));
            revokeOthers.setOnClickListener(v -> confirmRevokeOthers());
            section.addView(revokeOthers, leading(166, 46, 14));
        }
        return section;
    }

    /**
     * Builds one device card; the label falls back to platform() only when deviceLabel is absent.
     */
    private View deviceRow(JSONObject session) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        row.setBackground(outline(activity.featureContext().cardColor(), 8, 0x19000000));
        TextView icon = text(NativeSymbols.text(activity, R.drawable.ic_devices, ""), 23, true,
            activity.featureContext().primaryTextColor());
        icon.setGravity(Gravity.CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(60)));
        LinearLayout stack = vertical();
        stack.addView(text(session.optString("deviceLabel", platform(session.optString("platform"))),
            17, true, activity.featureContext().primaryTextColor()));
        String version = session.optString("appVersion");
        // Empty parts are dropped by join, so osName "Android", an empty browser and appVersion
        // "1.2" give "Android · v1.2 · 最近活跃 …".
        TextView details = text(join(session.optString("osName"), session.optString("browserName"),
                version.isEmpty() ? "" : "v" + version,
                "最近活跃 " + session.optString("lastSeenAt")),
            12, false, activity.featureContext().secondaryTextColor());
        details.setMaxLines(2);
        stack.addView(details, top(4));
        // The current session shows a label instead of a revoke button, so this list can only sign
        // out other devices.
        if (session.optBoolean("current")) {
            stack.addView(text("当前设备", 13, true, 0xFF15966F), top(8));
        } else {
            TextView revoke = dangerButton(NativeSymbols.text(activity, R.drawable.ic_sign_out, "退出"));
            revoke.setOnClickListener(v -> confirmRevoke(session));
            stack.addView(revoke, leading(92, 40, 9));
        }
        row.addView(stack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * The title switches between reset and set depending on passwordConfigured.
     */
    private View buildPasswordSection() {
        LinearLayout section = section(NativeSymbols.text(activity, R.drawable.ic_key, ""),
            account.optBoolean("passwordConfigured") ? "重置密码" : "设置密码",
            "验证已绑定账号后设置手机号和邮箱共用的登录密码");
        // Each spinner entry begins with "邮箱" or "手机号"; selectedPasswordChannel maps the chosen
        // entry back to a channel by that prefix. With neither identity bound the list is empty.
        List<String> channels = new ArrayList<>();
        if (account.optBoolean("hasEmail")) channels.add("邮箱 " + account.optString("maskedEmail"));
        if (account.optBoolean("hasPhone")) channels.add("手机号 " + account.optString("maskedPhone"));
        section.addView(formLabel("验证方式"), top(20));
        passwordChannel = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_spinner_dropdown_item, channels);
        passwordChannel.setAdapter(adapter);
        passwordChannel.setBackground(fieldBackground());
        passwordChannel.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        section.addView(passwordChannel, full(52, 8));

        section.addView(formLabel("验证码"), top(16));
        passwordCode = field("请输入 6 位验证码", InputType.TYPE_CLASS_NUMBER);
        section.addView(passwordCode, full(52, 8));
        TextView sendCode = secondaryButton("获取验证码");
        sendCode.setOnClickListener(v -> sendPasswordCode());
        section.addView(sendCode, full(52, 10));

        section.addView(formLabel("新密码"), top(16));
        newPassword = field("请输入新密码", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        section.addView(newPassword, full(52, 8));
        section.addView(text("至少 8 位，并包含字母和数字", 12, true,
            activity.featureContext().secondaryTextColor()), top(7));
        section.addView(formLabel("确认新密码"), top(16));
        confirmPassword = field("再次输入新密码", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        section.addView(confirmPassword, full(52, 8));
        TextView save = primaryButton(NativeSymbols.text(activity, R.drawable.ic_key, "保存密码"));
        save.setOnClickListener(v -> savePassword());
        section.addView(save, leading(164, 50, 14));
        return section;
    }

    /**
     * Deletion is not done here; tapping only navigates to the account security route.
     */
    private View buildDeleteAccount() {
        TextView deletion = text("注销账号", 15, true, 0xFFD44343);
        deletion.setGravity(Gravity.CENTER);
        deletion.setBackground(outline(activity.featureContext().cardColor(), 8, 0x28D44343));
        deletion.setOnClickListener(v -> activity.navigate("/account-security"));
        return deletion;
    }

    private void sendBindingCode() {
        // Phone targets go through the same normalizer as the live input filter, and email targets
        // are only trimmed.
        String target = "PHONE".equals(bindingChannel)
            ? PhoneNumberNormalizer.mainlandLocal(bindingTarget.getText().toString())
            : bindingTarget.getText().toString().trim();
        if (target.isEmpty()) {
            alert("请输入待绑定账号");
            return;
        }
        JSONObject body = json("channel", bindingChannel, "target", target,
            "purpose", "IDENTITY_BIND_NEW");
        // The country code is added only for phone targets, matching the fixed +86 prefix in the
        // form.
        if ("PHONE".equals(bindingChannel)) put(body, "countryCode", "+86");
        activity.api().postObject("/auth/verification-codes", body,
            new NativeApiClient.Callback<JSONObject>() {
                @Override public void onSuccess(JSONObject data) {
                    // When the response carries a debugCode, it is filled into the code field so
                    // the user does not have to type it.
                    String code = data.optString("debugCode");
                    if (!code.isEmpty()) bindingCode.setText(code);
                    message("验证码已发送", "请填写收到的 6 位验证码。");
                }

                @Override public void onError(Exception e) {
                    alert(e.getMessage());
                }
            });
    }

    private void submitBinding() {
        // The target is normalized the same way as in sendBindingCode, so the bind request names
        // the same target the code was sent to.
        String target = "PHONE".equals(bindingChannel)
            ? PhoneNumberNormalizer.mainlandLocal(bindingTarget.getText().toString())
            : bindingTarget.getText().toString().trim();
        String code = bindingCode.getText().toString().trim();
        if (target.isEmpty() || code.isEmpty()) {
            alert("请填写待绑定账号和验证码");
            return;
        }
        JSONObject body = json("newChannel", bindingChannel, "newTarget", target,
            "newCode", code);
        if ("PHONE".equals(bindingChannel)) put(body, "countryCode", "+86");
        // The first attempt is always made without takeover confirmation.
        bindIdentity(body, bindingChannel, target, code, false);
    }

    /**
     * The same body object is reused on retry; put overwrites takeoverConfirmed, so the second
     * request differs only in that flag.
     */
    private void bindIdentity(JSONObject body, String channel, String target,
            String code, boolean takeover) {
        put(body, "takeoverConfirmed", takeover);
        activity.api().putObject("/user/account/identities", body,
            new NativeApiClient.Callback<JSONObject>() {
                @Override public void onSuccess(JSONObject data) {
                    mutationCallback("绑定成功").onSuccess(data);
                }

                @Override public void onError(Exception e) {
                    String value = e.getMessage() == null ? "绑定失败" : e.getMessage();
                    // The confirmation dialog is offered only on the first attempt and only when
                    // the error text contains one of these words. A failure after confirming
                    // (takeover true) just shows the alert.
                    boolean needsTakeover = !takeover
                        && (value.contains("体验") || value.contains("删除")
                        || value.contains("转移"));
                    if (needsTakeover) {
                        new AlertDialog.Builder(activity)
                            .setTitle("确认转移绑定？")
                            .setMessage(value + "\n\n账号数据不会合并，涉及旧体验账号的数据可能被清理。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确认转移",
                                (dialog, which) -> bindIdentity(
                                    body, channel, target, code, true))
                            .show();
                    } else {
                        alert(value);
                    }
                }
            });
    }

    /**
     * The request body carries only the channel and purpose, with no target; the code goes to
     * whichever bound identity the spinner selects.
     */
    private void sendPasswordCode() {
        activity.api().postObject("/auth/verification-codes",
            json("channel", selectedPasswordChannel(), "purpose", "PASSWORD_SETUP"),
            new NativeApiClient.Callback<JSONObject>() {
                @Override public void onSuccess(JSONObject data) {
                    String code = data.optString("debugCode");
                    if (!code.isEmpty()) passwordCode.setText(code);
                    message("验证码已发送", "请填写已绑定账号收到的验证码。");
                }

                @Override public void onError(Exception e) {
                    alert(e.getMessage());
                }
            });
    }

    private void savePassword() {
        String code = passwordCode.getText().toString().trim();
        String password = newPassword.getText().toString();
        String repeat = confirmPassword.getText().toString();
        // The code is trimmed but the password is not. For example "abcdefg1" passes, "abcdefgh"
        // fails for having no digit, and "abc1234" fails for being shorter than 8.
        if (code.isEmpty() || !password.equals(repeat) || password.length() < 8
                || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            alert("请确认验证码已填写，两次密码一致，且至少 8 位并包含字母和数字。");
            return;
        }
        activity.api().putObject("/user/password", json("channel", selectedPasswordChannel(),
            "code", code, "newPassword", password), mutationCallback("密码保存成功，其他设备已退出登录"));
    }

    /**
     * A missing spinner or an empty selection gives an empty string, which falls through to
     * "EMAIL"; only entries beginning with "手机号" give "PHONE".
     */
    private String selectedPasswordChannel() {
        String selected = passwordChannel == null || passwordChannel.getSelectedItem() == null
            ? "" : passwordChannel.getSelectedItem().toString();
        return selected.startsWith("手机号") ? "PHONE" : "EMAIL";
    }

    /**
     * The raw channel value is appended to the path, for example "/user/account/identities/PHONE".
     */
    private void confirmUnbind(String channel) {
        String label = "EMAIL".equals(channel) ? "邮箱" : "手机号";
        new AlertDialog.Builder(activity)
            .setTitle("解绑" + label + "？")
            .setMessage("解绑后将不能使用该" + label + "登录当前账号。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认解绑", (dialog, which) -> activity.api().deleteObject(
                "/user/account/identities/" + channel, mutationCallback("解绑成功")))
            .show();
    }

    /**
     * Shared by binding, unbinding and password saving. A non-empty token is pushed to the API
     * client and into the activity result, and a user object is stored as well. Only after that
     * does the success dialog appear, and its button leads to the profile route.
     */
    private NativeApiClient.Callback<JSONObject> mutationCallback(String message) {
        return new NativeApiClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) {
                String token = data.optString("token");
                if (!token.isEmpty()) {
                    activity.api().updateToken(token);
                    activity.putResult("token", token);
                }
                JSONObject user = data.optJSONObject("user");
                if (user != null) activity.putResult("user", user);
                new AlertDialog.Builder(activity)
                    .setTitle("操作成功")
                    .setMessage(message)
                    .setPositiveButton("完成", (dialog, which) -> activity.navigate("/profile"))
                    .show();
            }

            @Override public void onError(Exception e) {
                alert(e.getMessage());
            }
        };
    }

    /**
     * The dialog names the device with the same label fallback that deviceRow uses.
     */
    private void confirmRevoke(JSONObject session) {
        new AlertDialog.Builder(activity)
            .setTitle("退出该设备？")
            .setMessage(session.optString("deviceLabel", platform(session.optString("platform"))))
            .setNegativeButton("取消", null)
            .setPositiveButton("确认退出", (dialog, which) -> revoke(session))
            .show();
    }

    private void revoke(JSONObject session) {
        try {
            // The session id is URL-encoded so that reserved characters cannot change the path.
            // encode declares a checked encoding exception, which the catch below turns into an
            // alert.
            String id = URLEncoder.encode(session.optString("id"), "UTF-8");
            activity.api().delete("/user/account/sessions/" + id,
                new NativeApiClient.Callback<Boolean>() {
                    @Override public void onSuccess(Boolean data) {
                        // On success the sessions are fetched again, which rebuilds the whole page
                        // with the updated list.
                        loadSessions();
                    }

                    @Override public void onError(Exception e) {
                        alert(e.getMessage());
                    }
                });
        } catch (Exception e) {
            alert(e.getMessage());
        }
    }

    /**
     * Revokes every session except this one through the fixed "others" path, then reloads the
     * sessions the same way a single revoke does.
     */
    private void confirmRevokeOthers() {
        new AlertDialog.Builder(activity)
            .setTitle("退出其他设备？")
            .setMessage("其他设备下次使用时需要重新登录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认退出", (dialog, which) -> activity.api().delete(
                "/user/account/sessions/others", new NativeApiClient.Callback<Boolean>() {
                    @Override public void onSuccess(Boolean data) {
                        loadSessions();
                    }

                    @Override public void onError(Exception e) {
                        alert(e.getMessage());
                    }
                }))
            .show();
    }

    /**
     * Returns a card with an icon-and-title header; callers add their own rows below it.
     */
    private LinearLayout section(CharSequence glyph, String titleText, String detail) {
        LinearLayout section = vertical();
        section.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(22));
        section.setBackground(activity.cardBackground());
        LinearLayout header = horizontal();
        header.setGravity(Gravity.TOP);
        TextView icon = text(glyph, 22, true, activity.featureContext().accentColor());
        icon.setGravity(Gravity.CENTER);
        header.addView(icon, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(44)));
        LinearLayout texts = vertical();
        texts.addView(text(titleText, 21, false, activity.featureContext().primaryTextColor()));
        TextView subtitle = text(detail, 13, false, activity.featureContext().secondaryTextColor());
        subtitle.setLineSpacing(0, 1.15f);
        texts.addView(subtitle, top(5));
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        section.addView(header);
        return section;
    }

    private TextView formLabel(String value) {
        return text(value, 14, true, activity.featureContext().secondaryTextColor());
    }

    /**
     * All form inputs are single-line, and their hint color is the secondary text color at alpha
     * 150.
     */
    private EditText field(String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextSize(16);
        field.setTextColor(activity.featureContext().primaryTextColor());
        field.setHintTextColor(alpha(activity.featureContext().secondaryTextColor(), 150));
        field.setPadding(activity.dp(14), 0, activity.dp(14), 0);
        field.setBackground(fieldBackground());
        return field;
    }

    /**
     * Rewrites the field's text to the normalizer's output after each edit and moves the cursor to
     * the end.
     */
    private void normalizePhoneInput(EditText field) {
        // Guards against re-entry while the watcher rewrites the text itself.
        final boolean[] updating = {false};
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                if (updating[0]) return;
                String clean = PhoneNumberNormalizer.mainlandLocal(s.toString());
                // If the text is already in normalized form, it is left alone, so ordinary typing
                // does not reset the cursor.
                if (clean.contentEquals(s)) return;
                updating[0] = true;
                // replace() fires afterTextChanged again, which the updating flag turns into an
                // immediate return.
                s.replace(0, s.length(), clean);
                field.setSelection(clean.length());
                updating[0] = false;
            }
        });
    }

    /**
     * Filled accent background with white text.
     */
    private TextView primaryButton(CharSequence label) {
        TextView button = text(label, 15, true, Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackground(rounded(activity.featureContext().accentColor(), 8));
        return button;
    }

    /**
     * Accent text on a faint accent fill, with a stronger accent outline.
     */
    private TextView secondaryButton(String label) {
        TextView button = text(label, 15, true, activity.featureContext().accentColor());
        button.setGravity(Gravity.CENTER);
        button.setBackground(outline(alpha(activity.featureContext().accentColor(), 15), 8,
            alpha(activity.featureContext().accentColor(), 80)));
        return button;
    }

    /**
     * Red text on a pale red fill with a 20dp radius, used for sign-out actions.
     */
    private TextView dangerButton(CharSequence label) {
        TextView button = text(label, 14, true, 0xFFD44343);
        button.setGravity(Gravity.CENTER);
        button.setBackground(outline(0xFFFFF6F6, 20, 0x44D44343));
        return button;
    }

    /**
     * The minimum height of 36dp keeps short pills like the device count the same height as the
     * others.
     */
    private TextView pill(String value, int color, int background) {
        TextView pill = text(value, 13, true, color);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(activity.dp(13), 0, activity.dp(13), 0);
        pill.setBackground(rounded(background, 8));
        pill.setMinHeight(activity.dp(36));
        return pill;
    }

    private GradientDrawable fieldBackground() {
        return outline(activity.featureContext().cardColor(), 8, 0x24000000);
    }

    /**
     * The corner radius is given in dp and converted through the activity.
     */
    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(activity.dp(radiusDp));
        return drawable;
    }

    /**
     * Adds a 1dp stroke to a rounded fill.
     */
    private GradientDrawable outline(int fill, int radiusDp, int strokeColor) {
        GradientDrawable drawable = rounded(fill, radiusDp);
        drawable.setStroke(activity.dp(1), strokeColor);
        return drawable;
    }

    /**
     * setTextSize with a plain float uses sp units, so sizes here follow the user's font scale.
     */
    private TextView text(CharSequence value, int size, boolean bold, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout horizontal() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        return view;
    }

    /**
     * Full width and wrapping height, with only a top margin in dp.
     */
    private LinearLayout.LayoutParams top(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dp(dp);
        return params;
    }

    /**
     * Full width with a fixed height; both the height and the top margin are in dp.
     */
    private LinearLayout.LayoutParams full(int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(height));
        params.topMargin = activity.dp(topDp);
        return params;
    }

    /**
     * Fixed width and height in dp, so the view stays at the leading edge instead of stretching.
     */
    private LinearLayout.LayoutParams leading(int width, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            activity.dp(width), activity.dp(height));
        params.topMargin = activity.dp(topDp);
        return params;
    }

    /**
     * Reads the arguments as key, value pairs; a trailing unpaired value is ignored, so json("a",
     * 1, "b") gives {"a":1}.
     */
    private JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2) put(object, String.valueOf(values[i]), values[i + 1]);
        return object;
    }

    /**
     * Any exception from put is swallowed, so the key is simply left out of the object.
     */
    private void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Any value other than the three listed, including an empty string, is labeled as a desktop
     * browser.
     */
    private String platform(String value) {
        if ("IOS_APP".equals(value)) return "iPhone / iPad App";
        if ("ANDROID_APP".equals(value)) return "Android App";
        if ("H5".equals(value)) return "手机浏览器";
        return "电脑浏览器";
    }

    /**
     * Null and empty parts are dropped before joining, so no stray separators appear.
     */
    private String join(String... values) {
        List<String> present = new ArrayList<>();
        for (String value : values) if (value != null && !value.isEmpty()) present.add(value);
        return TextUtils.join(" · ", present);
    }

    private void message(String title, String body) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
            .setPositiveButton("知道了", null).show();
    }

    /**
     * A null message, such as an exception without one, is replaced by a generic retry prompt.
     */
    private void alert(String value) {
        new AlertDialog.Builder(activity).setTitle("操作失败")
            .setMessage(value == null ? "请稍后重试" : value)
            .setPositiveButton("知道了", null).show();
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits; alpha(0xFF2266AA, 22) gives 0x162266AA. The
     * amount is masked to 0–255, so 300 becomes 44.
     */
    private int alpha(int color, int amount) {
        return ((amount & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override public void destroy() {}

    /**
     * A single-item adapter; all sections are built in onCreateViewHolder, so onBindViewHolder has
     * nothing to do.
     */
    private final class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout content = vertical();
            content.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(24));
            content.addView(buildLoginSection());
            // The binding section is added only when the account can take another identity.
            if (account.optBoolean("canBindPhone") || account.optBoolean("canBindEmail")) {
                content.addView(buildBindingSection(), top(14));
            }
            content.addView(buildPasswordSection(), top(14));
            content.addView(buildDevicesSection(), top(14));
            content.addView(buildDeleteAccount(), full(52, 14));
            content.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(content);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {}

        @Override public int getItemCount() {
            // Zero items while the account is unloaded prevents the builders from reading a null
            // account.
            return account == null ? 0 : 1;
        }

        final class Holder extends RecyclerView.ViewHolder {
            Holder(View itemView) {
                super(itemView);
            }
        }
    }
}
