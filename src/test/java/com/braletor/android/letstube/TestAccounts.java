package com.braletor.android.letstube;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Fresh accounts for tests, and the taps and typing a user does on the screens. */
public final class TestAccounts {
    private static final Random random = new Random();

    /** A mainland phone number no other test uses. */
    public static String phone() {
        return "13" + String.format("%09d", random.nextInt(1_000_000_000));
    }

    /** A fresh TRIAL account with a new phone, signed in on the stand-in and stored as the app's session. */
    public static ApiServer.Account signIn() throws Exception {
        ApiServer server = ApiServer.start();
        ApiServer.Account account = server.createAccount();
        account.phone = phone();
        ApiServer.Session session = server.signIn(account, "ANDROID_APP 1.0.4");
        new NativeAppSession(RuntimeEnvironment.getApplication()).updateAuth(session.token, account.user());
        return account;
    }

    /** A fresh account that bought membership: its order, then WeChat's paid notice, as only tests may send it. */
    public static ApiServer.Account member() throws Exception {
        ApiServer.Account account = signIn();
        JSONObject order = call("POST", "/api/payments/app/orders",
            new JSONObject().put("offerId", "lifetime-cny").put("agreementsAccepted", true)).getJSONObject("data");
        ApiServer.start().payments.notifyPaid(order.getString("outTradeNo"));
        return account;
    }

    /** Calls the stand-in as the signed-in app does; gives the whole envelope. */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiServer.start().origin + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + new NativeAppSession(RuntimeEnvironment.getApplication()).token());
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream input = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The shown views of the type whose text, hint or description is the given one (icons ignored). */
    public static <T extends TextView> List<T> all(Activity activity, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, text, found);
        if (found.isEmpty()) throw new AssertionError("Nothing shows \"" + text + "\"");
        return found;
    }

    private static <T extends TextView> void collect(View view, Class<T> type, String text, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) {
            TextView shown = (TextView) view;
            if (text.equals(String.valueOf(shown.getText()).replace("\uFFFC", "").trim())
                    || text.equals(String.valueOf(shown.getHint()))
                    || text.equals(String.valueOf(shown.getContentDescription()))) found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, text, found);
        }
    }

    /** Types into the field with the hint. */
    public static void type(Activity activity, String hint, String text) {
        all(activity, android.widget.EditText.class, hint).get(0).setText(text);
    }

    /** Taps the view showing the text, or the nearest parent that takes the tap. */
    public static void tap(Activity activity, String text) {
        tap(all(activity, TextView.class, text).get(0));
    }

    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Signs in on the sign-in screen with a phone or e-mail and its password; returns the home screen. */
    public static Activity signInWithPassword(AndroidHost host, String target, String password) {
        Activity login = host.launch("/login");
        if (target.contains("@")) tap(login, "邮箱");
        tap(login, "密码登录");
        type(login, target.contains("@") ? "请输入邮箱地址" : "请输入手机号", target);
        type(login, "请输入登录密码", password);
        all(login, CheckBox.class, "同意隐私政策和用户协议").get(0).setChecked(true);
        tap(login, "登录");
        AndroidHost.waitFor("the home screen", () -> "home-root".equals(screen(host.top())));
        return host.top();
    }

    public static String screen(Activity activity) {
        return NativeFeatureContext.from(activity.getIntent()).screen;
    }

    /** Waits for a dialog showing the text. */
    public static AlertDialog dialog(String text) {
        AndroidHost.waitFor(text, () -> AndroidHost.dialog() != null
                && AndroidHost.texts(AndroidHost.dialog().getWindow().getDecorView()).contains(text));
        return AndroidHost.dialog();
    }

    /** Taps the positive button of the dialog showing the text. */
    public static void confirm(String text) {
        dialog(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
