// Stand-in for the Android host: starts the app the way a phone does, under Robolectric, with the
// cloud and device stand-ins running. Run it with
//   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package com.renledex.xiangshui.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(Launcher.Runner.class)
public class Launcher {

    /** Native graphics draw a real picture where the machine has their library (x86_64). */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch");
            if (System.getProperty("robolectric.graphicsMode") == null
                    && ("amd64".equals(arch) || "x86_64".equals(arch))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        Hosts.start();
        BleDevices.start();
        PhoneSensors.start();
        try {
            Activity screen = launch();
            System.out.println("First screen: " + screen.getClass().getName());
            for (String text : visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                File png = new File("target/launcher/first-screen.png");
                writePng(screen, png);
                System.out.println("Picture: " + png.getAbsolutePath());
            }
        } finally {
            PhoneSensors.stop();
            BleDevices.stop();
            Hosts.stop();
        }
    }

    /** Launches the manifest's launcher activity and follows the screens it starts; returns the last one. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As {@link #launch()}, from the given intent (one that a notification started, say). */
    public static Activity launch(Intent intent) throws Exception {
        serveBinds(RuntimeEnvironment.getApplication());
        Activity current = null;
        // At most ten screens are followed: if the chain goes on, the tenth screen is returned and
        // the intent it started is dropped, where a phone follows every screen the app starts.
        for (int hop = 0; intent != null && hop < 10; hop++) {
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = settle(current);
        }
        return current;
    }

    /**
     * Android creates an app's own service when the app binds it; Robolectric needs each binder handed
     * over. The manifest's first service also answers binds that carry an action (AppManager's).
     */
    private static void serveBinds(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (int i = 0; services != null && i < services.length; i++) {
            ComponentName name = new ComponentName(app, services[i].name);
            Service service = Robolectric.buildService(Class.forName(services[i].name)
                    .asSubclass(Service.class)).create().get();
            // onBind gets an intent that carries only the component, so the service never sees the
            // action or extras of the app's own bindService call, as it would on Android.
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder == null) {
                continue;
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, binder);
            if (i == 0) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    /** Runs the app until it starts another screen or goes quiet; taps Allow on each permission prompt. */
    private static Intent settle(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 100; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Each prompt is answered by granting all of its permissions at once, while on a
                // phone Android shows a dialog and the user may deny some or all of them.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // as Activity.dispatchRequestPermissionsResult does before it hands the answer on
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // After 100 rounds, each idling the main looper for 500 ms, waiting stops after 50 s of
        // looper time and null ends the launch chain; Android itself has no such limit.
        return null;
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
