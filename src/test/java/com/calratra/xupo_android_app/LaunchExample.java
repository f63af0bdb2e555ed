/*
 * Walks the app screen by screen the way a user launching it would, under Robolectric with native
 * graphics. launch() prepares the host and may seed an account and a tag from system properties.
 * It then loops: build the activity the pending intent names, advance the main looper, start any
 * services asked for so far, print visible texts, render a PNG, and take the next started intent
 * as the following screen. The static services map shares one instance per service class across
 * startServices calls.
 */
package com.calratra.xupo_android_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.calroren.sdk.service.LupoService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start: launches the manifest's launcher activity in Robolectric, follows the
 * activities it starts, prints each screen's activity and texts, and saves a PNG of each under
 * target/screens/. It does the host's part where Robolectric does not: the SDK's service bound,
 * the permissions the app asks for granted, and services the app starts created and started.
 * -Dxupo.user=e-mail:password signs that account up first (a returning, signed-in user);
 * -Dxupo.tag=1 puts a Xupo tag in range, -Dxupo.tag=saved also saves it as "Keys"; -Dxupo.screens=DIR saves the PNGs there instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
    /**
     * One instance per service class, created on the first start of that class; the map's size is
     * also used as the start id.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkHost.prepare(app);
        // Granted before any activity is built, so the permission checks the screens make already
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String user = System.getProperty("xupo.user", "");
        if (!user.isEmpty()) {
            // The split limit of 2 keeps any colon inside the password: "a:b:c" gives the account
            // "a" and the password "b:c".
            String[] account = user.split(":", 2);
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(account[0], account[1]);
            FirebaseAuth.getInstance().signInWithEmailAndPassword(account[0], account[1]);
            LocalSettings.setFirstRun(false);
        }
        String tag = System.getProperty("xupo.tag", "");
        // Any non-empty value puts the tag in range, and only "saved" also stores it under the
        // name "Keys".
        if (!tag.isEmpty()) {
            new FakeXupoTag("00:11:22:33:44:55", "0A0B0C0D0E01", 0x14).inRange();
        }
        if (tag.equals("saved")) {
            saveTag("Keys", "blue");
        }

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File(System.getProperty("xupo.screens", "target/screens"));
        dir.mkdirs();
        // At most ten screens are visited, so activities that keep starting each other still end
        // the walk; the walk also stops when a screen starts nothing.
        for (int step = 1; next != null && step <= 10; step++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Advances the main looper three seconds so that messages delayed during setup run
            // before the screen is read.
            idle(3000);
            startServices(app);
            System.out.println("== Screen " + step + ": " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
            save(root, png);
            System.out.println("   saved " + png);
            // When the activity's shadow reports no started intent, the application's shadow is
            // asked as well.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** Saves the tag in range as an earlier run's add wizard would: found, connected, stored. */
    static void saveTag(String name, String colour) {
        // The SDK is initialised and the looper idled before the scan, so the manager is ready
        // when startScan runs.
        SplashActivity.initSdk();
        idle(0);
        final LupoDevice[] found = new LupoDevice[1];
        // The listener writes into a one-element array because an anonymous class can only capture
        // effectively final locals.
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { found[0] = device; }
            @Override public void onScanStopped() { }
        });
        idle(0);
        LupoManager.getInstance().stopScan();
        found[0].connect();
        // Gives the connection 1.2 seconds of looper time to complete before the settings and the
        // device are stored.
        idle(1200);
        LocalSettings.saveSettings(found[0].getDeviceId(), name, colour, 0, true, true, true);
        LupoManager.getInstance().addDevice(found[0]);
    }

    static void idle(long millis) {
        // Only the main looper is advanced; idle(0) runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts each service the app asked to start, as Android would: created once, then each start
     * reaches the running one. LupoService already runs, bound by SdkHost.
     */
    static void startServices(Application app) throws Exception {
        Intent intent;
        // Drains every pending start request, including any queued while an earlier service was
        // handling its start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == LupoService.class) {
                continue;
            }
            Service service = services.get(type);
            if (service == null) {
                // setupService creates the service and runs onCreate, so this happens once per
                // class and later starts reuse the stored instance.
                service = Robolectric.setupService(type);
                services.put(type, service);
                System.out.println("   started service " + type.getSimpleName());
            }
            // The start id is the count of services created so far, for example 1 after the first
            // class and 2 after a second; the flags are 0.
            service.onStartCommand(intent, 0, services.size());
            idle(1000);
        }
    }

    static void printTexts(View view) {
        // Returning on a non-visible view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void save(View root, File png) throws Exception {
        // A view that was never laid out has zero size, and createBitmap rejects a zero dimension,
        // so each side is at least 1 pixel.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
