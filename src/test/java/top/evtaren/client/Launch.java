package top.evtaren.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import profile.ProfileServer;

/**
 * Starts the app as Android would and prints each text its screen shows. With -Ddevice=CODE it
 * also connects through the profile server stand-in and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(page, intent).create().start().resume().get();
        show(screen);
        String device = System.getProperty("device");
        if (device == null) return;
        ProfileServer server = new ProfileServer();
        try {
            connect(screen, device, Activity.RESULT_OK);
        } finally {
            server.stop();
        }
        show(screen);
    }

    private static ViewGroup box(Activity screen) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    static TextView view(Activity screen, int index) {
        return (TextView) box(screen).getChildAt(index);
    }

    static void show(Activity screen) {
        ViewGroup box = box(screen);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView view = (TextView) box.getChildAt(i);
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            System.out.println(text + (view.isEnabled() ? "" : "  (disabled)") + (view.getError() == null ? "" : "  ! " + view.getError()));
        }
        System.out.println();
    }

    /** Types the code, taps 连接节点, answers the VPN permission request and waits for Main's work. */
    static void connect(Activity screen, String device, int permission) throws Exception {
        view(screen, 4).setText(device);
        view(screen, 5).performClick();
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, permission, null);
        settle();
    }

    /** Waits for the request on Main's own thread, then runs what it posted to the main looper. */
    static void settle() throws Exception {
        Field work = Main.class.getDeclaredField("work");
        work.setAccessible(true);
        ((ExecutorService) work.get(null)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
