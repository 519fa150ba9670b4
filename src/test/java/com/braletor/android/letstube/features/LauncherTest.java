/*
 * Launches the app with an empty deep link while signed out. It checks that the launcher shows the
 * sign-in feature, both by the screen id and by the code-request button's text.
 */
package com.braletor.android.letstube.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.braletor.android.letstube.stubs.AndroidHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public final AndroidHost host = new AndroidHost();
    @Test
    public void launcherSignedOutShowsSignIn() {
        Activity screen = host.launch("");
        assertEquals("login", ((NativeFeatureActivity) screen).featureContext().screen);
        assertTrue(AndroidHost.texts(screen).contains("获取验证码"));
    }
}
