/*
 * Drives the account management and account security screens against the in-process ApiServer. It
 * checks both the screen texts and the accounts and sessions the server stores. Before each test a
 * fresh TRIAL account signs in as the Android app and its token becomes the app session. Tests add
 * more sessions by signing the same account in with other client strings, then open a screen by
 * deep link and wait for a known text before acting.
 */
package com.braletor.android.letstube.features.account;

import static com.braletor.android.letstube.TestAccounts.all;
import static com.braletor.android.letstube.TestAccounts.confirm;
import static com.braletor.android.letstube.TestAccounts.open;
import static com.braletor.android.letstube.TestAccounts.tap;
import static com.braletor.android.letstube.TestAccounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braletor.android.letstube.TestAccounts;
import com.braletor.android.letstube.nativecore.NativeAppSession;
import com.braletor.android.letstube.stubs.AndroidHost;
import com.braletor.android.letstube.stubs.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule public final AndroidHost host = new AndroidHost();
    private ApiServer server;
    private ApiServer.Account account;

    @Before
    public void signIn() throws Exception {
        server = ApiServer.start();
        account = TestAccounts.signIn();
    }

    /**
     * Masks the middle four digits of the 11-digit phone, as the screen shows it; e.g. 13912345678
     * becomes 139 + **** + 5678.
     */
    private String maskedPhone() {
        return account.phone.substring(0, 3) + "****" + account.phone.substring(7);
    }

    @Test
    public void showsTheIdentitiesAndDevices() {
        // A second session from an iOS client makes the device count 2 / 3 and adds the iPhone /
        // iPad row beside the current Android one.
        server.signIn(account, "IOS_APP 2.0.1");
        List<String> texts = AndroidHost.texts(open(host, "/account-management", maskedPhone()));
        assertTrue(texts.toString(), texts.containsAll(List.of("未绑定", "待绑定", "已绑定", "绑定邮箱", "设置密码",
                "2 / 3", "Android App", "当前设备", "iPhone / iPad App")));
    }

    @Test
    public void bindsAnEmailTakingItOverFromAnotherTrialAccount() {
        // The other account gets a unique email by using a random phone number as its local part;
        // binding that email here must take it over and remove the old account.
        ApiServer.Account old = server.createAccount();
        String email = old.email = TestAccounts.phone() + "@mail.test";
        Activity page = open(host, "/account-management", "绑定邮箱");
        type(page, "请输入邮箱", email);
        tap(page, "获取验证码");
        TestAccounts.dialog("验证码已发送").dismiss();
        tap(page, "∞  确认绑定邮箱");
        // Because another account owns the email, the screen first asks to transfer it; after that
        // the old account is gone from the server's map.
        confirm("确认转移绑定？");
        confirm("绑定成功");
        assertEquals(email, account.email);
        assertFalse(server.accounts.containsKey(old.id));
        assertEquals("profile-root", TestAccounts.screen(host.top()));
    }

    @Test
    public void unbindsTheEmail() {
        // The email is set on the server's account record, so the screen loads it already bound.
        account.email = TestAccounts.phone() + "@mail.test";
        Activity page = open(host, "/account-management", maskedPhone());
        tap(page, "邮箱");
        confirm("解绑邮箱？");
        TestAccounts.dialog("解绑成功");
        assertEquals("", account.email);
    }

    @Test
    public void setsAPasswordThenSignsInWithIt() {
        ApiServer.Session tablet = server.signIn(account, "IOS_APP 2.0.1");
        Activity page = open(host, "/account-management", "设置密码");
        // Index 1 picks the second 获取验证码 button in visit order, not the first.
        tap(all(page, TextView.class, "获取验证码").get(1));
        TestAccounts.dialog("验证码已发送").dismiss();
        type(page, "请输入新密码", "abcd1234");
        type(page, "再次输入新密码", "abcd1234");
        tap(page, "保存密码");
        TestAccounts.dialog("密码保存成功，其他设备已退出登录");
        // Saving the password ends the other sessions, so the tablet's token no longer exists on
        // the server.
        assertFalse(server.sessions.containsKey(tablet.token));
        // Clears the local session so the sign-in screen can take the new password.
        new NativeAppSession(page).clearAuth();
        TestAccounts.signInWithPassword(host, account.phone, "abcd1234");
    }

    @Test
    public void signsOutOtherDevices() {
        ApiServer.Session tablet = server.signIn(account, "IOS_APP 2.0.1");
        // With the tablet and browser sessions plus the app's own, the screen reads 3 / 3.
        ApiServer.Session browser = server.signIn(account, "H5 ");
        Activity page = open(host, "/account-management", "3 / 3");
        // The first 退出 button signs out a single device; the later check shows it was the tablet.
        tap(all(page, TextView.class, "退出").get(0));
        confirm("退出该设备？");
        AndroidHost.waitFor("two devices", () -> AndroidHost.texts(page).contains("2 / 3"));
        assertFalse(server.sessions.containsKey(tablet.token));
        // Signing out the other devices leaves only the current one, so the count drops to 1 / 3.
        tap(page, "退出其他设备");
        confirm("退出其他设备？");
        AndroidHost.waitFor("one device", () -> AndroidHost.texts(page).contains("1 / 3"));
        assertFalse(server.sessions.containsKey(browser.token));
    }

    @Test
    public void deletesTheAccountOnlyWithTheRightIdentityTyped() {
        Activity page = open(host, "/account-security", account.phone);
        all(page, CheckBox.class, "我已了解注销后账号将无法登录").get(0).setChecked(true);
        // Keeps the first ten digits and changes the last one, e.g. 13912345671 becomes
        // 13912345672. The typed identity then differs from the phone by one digit and must leave
        // the button disabled.
        type(page, "输入当前邮箱或手机号确认", account.phone.substring(0, 10) + (account.phone.endsWith("1") ? "2" : "1"));
        TextView delete = all(page, TextView.class, "确认注销账号").get(0);
        assertFalse(delete.isEnabled());
        // The same phone with a +86 prefix and a space is accepted, so the check tolerates the
        // country code.
        type(page, "输入当前邮箱或手机号确认", "+86 " + account.phone);
        assertTrue(delete.isEnabled());
        tap(delete);
        confirm("确认注销账号？");
        // Deletion signs the app out and returns to the sign-in screen; the server no longer holds
        // the account.
        AndroidHost.waitFor("the sign-in screen", () -> "login".equals(TestAccounts.screen(host.top())));
        assertFalse(new NativeAppSession(page).isAuthenticated());
        assertFalse(server.accounts.containsKey(account.id));
    }
}
