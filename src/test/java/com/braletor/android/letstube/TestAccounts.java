package com.braletor.android.letstube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.nativecore.NativeFeatureContext;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;
import com.braletor.android.letstube.stubs.PaymentApi;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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

    /** A fresh account that bought membership: its order, then WeChat's paid notice. */
    public static ApiServer.Account member() throws Exception {
        ApiServer.Account account = signIn();
        paid(order());
        return account;
    }

    /** WeChat's notice that the order was paid, as only tests may send it: the order is SUCCESS and its account a member. */
    public static void paid(JSONObject order) throws Exception {
        ApiServer server = ApiServer.start();
        synchronized (server) {
            PaymentApi.Order paid = server.payments.orders.get(order.getString("orderId"));
            paid.status = "SUCCESS";
            paid.account.accountType = "MEMBER";
        }
    }

    /** The signed-in account's new, unpaid order of lifetime membership. */
    public static JSONObject order() throws Exception {
        return call("POST", "/api/payments/app/orders",
            new JSONObject().put("offerId", "lifetime-cny").put("agreementsAccepted", true)).getJSONObject("data");
    }

    /** The file of the system's download request, fetched as the system does, with the request's headers. */
    public static byte[] download(DownloadManager.Request request) throws Exception {
        URLConnection connection = new URL(shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        return connection.getInputStream().readAllBytes();
    }

    /** Opens the deep link and waits until the screen shows the text. */
    public static Activity open(AndroidHost host, String path, String shown) {
        Activity screen = host.launch(path);
        AndroidHost.waitFor(shown, () -> AndroidHost.texts(screen).contains(shown));
        return screen;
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

    /** The window's views of an activity or a dialog (a view is its own root). */
    public static View root(Object where) {
        if (where instanceof Activity) return ((Activity) where).getWindow().getDecorView();
        return where instanceof Dialog ? ((Dialog) where).getWindow().getDecorView() : (View) where;
    }

    /** The shown views of the type in an activity, dialog or view whose text (icons left out), hint or description is the label. */
    public static <T extends View> List<T> all(Object where, Class<T> type, String label) {
        List<T> found = new ArrayList<>();
        collect(root(where), type, label, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, String label, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view) && (label.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getText()).replace("\uFFFC", "").trim())
                    || label.equals(String.valueOf(((TextView) view).getHint()))))) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, label, found);
        }
    }

    /** The first shown view with the label (text, hint or description). */
    public static View find(Object where, String label) {
        List<View> found = all(where, View.class, label);
        if (found.isEmpty()) throw new AssertionError("Nothing shows \"" + label + "\" in " + AndroidHost.texts(root(where)));
        return found.get(0);
    }

    /** The first view of the type in an activity, dialog or view, shown or not. */
    public static <T extends View> T first(Object where, Class<T> type) {
        View view = root(where);
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the field with the hint. */
    public static void type(Object where, String hint, String text) {
        all(where, EditText.class, hint).get(0).setText(text);
    }

    /** Taps what shows the label, or its nearest parent with a click listener (a check box takes its own); gives the tapped view. */
    public static View tap(Object where, String label) {
        return tap(find(where, label));
    }

    public static View tap(View view) {
        while (!view.hasOnClickListeners() && !(view instanceof Checkable) && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AndroidHost.idle();
        return view;
    }

    /** The system's back, as the user presses it. */
    public static void back(Activity activity) {
        ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        AndroidHost.idle();
    }

    /** Waits for the toast. */
    public static void toast(String text) {
        AndroidHost.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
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
