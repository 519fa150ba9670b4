/*
 * Exercises sign-in: by phone and code, with a rejected code, by password after an email reset,
 * and through the legal links beside the consent box. ApiServer is started once for the class. The
 * code field fills itself with the six-digit code the server hands back, so tests wait for its
 * length instead of typing a code. Success means reaching the home-root screen with the expected
 * user JSON stored in NativeAppSession.
 */
package com.braletor.android.letstube.features.auth;

import static com.braletor.android.letstube.TestAccounts.all;
import static com.braletor.android.letstube.TestAccounts.tap;
import static com.braletor.android.letstube.TestAccounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;
import com.braletor.android.letstube.web.StaticLegalWebViewActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    @Rule public final AndroidHost host = new AndroidHost();

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }

    /** Types the phone on the sign-in screen, asks for a code (handed back by the stand-in) and agrees. */
    private Activity requestCode(String phone) {
        Activity login = host.launch("/login");
        type(login, "请输入手机号", phone);
        tap(login, "获取验证码");
        EditText code = all(login, EditText.class, "请输入 6 位验证码").get(0);
        // Waits until the code field holds six characters, which happens after the server answers
        // the code request.
        AndroidHost.waitFor("the code", () -> code.length() == 6);
        all(login, CheckBox.class, "同意隐私政策和用户协议").get(0).setChecked(true);
        return login;
    }

    /**
     * Waits for the home screen, then checks one field of the stored user and that the account is
     * TRIAL.
     */
    private void signedInAs(String key, String value) {
        AndroidHost.waitFor("the home screen", () -> "home-root".equals(TestAccounts.screen(host.top())));
        JSONObject user = new NativeAppSession(host.top()).user();
        assertEquals(value, user.optString(key));
        assertEquals("TRIAL", user.optString("accountType"));
    }

    @Test
    public void signsInWithPhoneAndCode() {
        String phone = TestAccounts.phone();
        // The phone is typed with +86 and a space, yet the stored user must hold the bare number.
        tap(requestCode("+86 " + phone), "登录");
        signedInAs("phone", phone);
    }

    @Test
    public void refusesAWrongCodeWithTheServersMessage() {
        Activity login = requestCode(TestAccounts.phone());
        EditText code = all(login, EditText.class, "请输入 6 位验证码").get(0);
        // Picks a code that surely differs from the filled-in one: 111111 if the field shows
        // 000000, otherwise 000000.
        code.setText("000000".contentEquals(code.getText()) ? "111111" : "000000");
        tap(login, "登录");
        TestAccounts.dialog("验证码错误或已过期");
        assertFalse(new NativeAppSession(login).isAuthenticated());
    }

    @Test
    public void resetsThePasswordThenSignsInWithIt() throws Exception {
        // The account exists only on the server and was never signed in here. Its email is unique
        // because a random phone number is its local part.
        ApiServer.Account account = ApiServer.start().createAccount();
        account.email = TestAccounts.phone() + "@mail.test";
        Activity login = host.launch("/login");
        tap(login, "密码登录");
        tap(login, "忘记密码？");
        Activity reset = host.top();
        type(reset, "邮箱地址", account.email);
        tap(reset, "获取验证码");
        EditText code = all(reset, EditText.class, "6 位验证码").get(0);
        AndroidHost.waitFor("the code", () -> code.length() == 6);
        type(reset, "新密码", "abcd1234");
        // The new-password field must mask its input.
        assertTrue("the new password is masked", all(reset, EditText.class, "新密码").get(0)
                .getTransformationMethod() instanceof PasswordTransformationMethod);
        type(reset, "再次输入新密码", "abcd1234");
        tap(reset, "重置密码");
        TestAccounts.confirm("重置成功");
        // Confirming the reset returns the app to the sign-in screen.
        assertEquals("login", TestAccounts.screen(host.top()));
        TestAccounts.signInWithPassword(host, account.email, "abcd1234");
        signedInAs("email", account.email);
    }

    @Test
    public void opensThePrivacyPolicyAndUserAgreementFromSignIn() throws Exception {
        Activity login = host.launch("/login");
        TextView agreement = all(login, TextView.class, "我已阅读并同意《隐私政策》和《用户协议》").get(0);
        Spanned text = (Spanned) agreement.getText();
        for (String title : new String[] {"隐私政策", "用户协议"}) {
            // Finds the title within its 《》 brackets; the clickable span covering the opening
            // bracket is that title's link.
            int at = text.toString().indexOf("《" + title + "》");
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(agreement);
            Activity legal = host.top();
            assertTrue(legal instanceof StaticLegalWebViewActivity);
            // The content view's first child is the activity's column, and its child at index 1 is
            // the WebView after the back button.
            ViewGroup page = (ViewGroup) ((ViewGroup) legal.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl();
            // Fetches the loaded URL and checks that the served page has the title as its h1.
            String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(url, html.contains("<h1>" + title + "</h1>"));
            // Closes the legal page before the next link is opened.
            legal.finish();
        }
    }
}
