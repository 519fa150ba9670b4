package com.braletor.android.letstube.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braletor.android.letstube.player.NativePlaybackService;
import com.braletor.android.letstube.player.NativePlayerActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that Robolectric does not play: the activity manager that
 * starts the activities the app asks for, and the user who waits for the screen to settle. The app
 * runs on Robolectric, the host here. As a test rule it closes the app after each test, so that
 * answers still on their way find their screens destroyed instead of reaching the next test.
 */
public final class AndroidHost extends ExternalResource {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private NativePlaybackService playbackService;
    private static ServiceController<NativePlaybackService> lastService;

    @Override
    protected void after() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isDestroyed()) stack.get(i).pause().stop().destroy();
        }
        if (lastService != null) lastService.destroy();
        lastService = null;
        idle();
    }

    /** Starts the app from its launcher, or from a deep link when a path is given. */
    public Activity launch(String path) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (path != null && !path.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("letstube://app" + path));
        }
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = start(resolve(intent));
        return follow(launcher);
    }

    /** Starts every activity the app asked for, as the system would, and returns the top one. */
    public Activity follow(Activity from) {
        Activity top = from;
        idle();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            top = start(next);
            idle();
        }
        return top;
    }

    /** The activity in front, after starting whatever was asked for. */
    public Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : stack) {
            if (!controller.get().isFinishing()) top = controller.get();
        }
        return follow(top);
    }

    /** The user leaves the app for another: the activity in front is paused and stopped. */
    public void leave() {
        stack.get(stack.size() - 1).pause().stop();
        idle();
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The player is the one activity that binds a service.
            if (type == NativePlayerActivity.class) hostPlaybackService();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The system's part in binding the app's playback service, which Robolectric does not play:
     * the service is created once per application, and a bind with the player's action gets the
     * binder the service itself returns for it.
     */
    private void hostPlaybackService() {
        android.app.Application application = RuntimeEnvironment.getApplication();
        if (playbackService != null) return;
        // The service of an earlier run of the app is ended, as the system ends a process.
        if (lastService != null) lastService.destroy();
        Intent bind = new Intent(application, NativePlaybackService.class).setAction(NativePlaybackService.ACTION_LOCAL_BIND);
        lastService = Robolectric.buildService(NativePlaybackService.class, bind).create();
        playbackService = lastService.get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(application, NativePlaybackService.class), playbackService.onBind(bind));
    }

    /** The playback service the host runs for the app, once a player was started. */
    public NativePlaybackService playbackService() {
        return playbackService;
    }

    private static Intent resolve(Intent intent) {
        var info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalStateException("No activity answers " + intent);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's HTTP answers come in. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(15);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /**
     * Like waitFor, with the main looper's clock keeping up with real time, as on a device, so the
     * app's timers run while media plays.
     */
    public static void waitInRealTime(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        for (long last = System.currentTimeMillis();;) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) return;
            if (now > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Every text shown under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first shown view under root whose text is the given one. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No view shows \"" + text + "\" in " + texts(activity));
        return found;
    }

    /** The newest dialog still showing, or null. */
    public static AlertDialog dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
