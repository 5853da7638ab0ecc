/*
 * Sets up a Robolectric device and a local MapPickStandIn server, launches MainActivity against
 * that server and drives time by hand. Call setUpDevice and startStandIn before launch. Each wait
 * alternates 50 ms of main-looper clock with a pass of computeScroll over the shown window. The
 * HTTP helpers talk to the same server the app uses.
 */
package com.galnoto.mappick;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galnoto.net.NetworkVariables;
import com.galnoto.standin.MapPickStandIn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs MainActivity as a device would: the server stand-in on a local port with the app's
 * settings pointing at it, a realistic memory class, external storage mounted and an
 * accelerometer. Waits run the main looper until a condition holds.
 */
public class AppHarness {
    public static final String USER_ID = "tester0001";
    public static final int DEVICE_MEMORY_CLASS = 192;

    public MapPickStandIn standIn;
    /**
     * Static so the static wait helpers can reach the most recently launched activity without a
     * harness instance.
     */
    private static MainActivity sShownActivity;

    public void startStandIn() throws IOException {
        // Reads its data from MapPickStandIn.DATA_FILE; the app is pointed at baseUrl only after
        // start, so the URL is that of the running server.
        standIn = new MapPickStandIn(new File(MapPickStandIn.DATA_FILE));
        standIn.start(0);
        pointAppAt(standIn.baseUrl());
    }

    public void stopStandIn() {
        if (standIn != null)
            standIn.stop();
    }

    /**
     * Both properties get the same base, so map, message, store-page and icon requests all reach
     * one server and show up in its requests().
     */
    public static void pointAppAt(String base_url) {
        System.setProperty(NetworkVariables.SERVER_URL_PROPERTY, base_url);
        System.setProperty(NetworkVariables.STORE_URL_PROPERTY, base_url);
    }

    public static void setUpDevice(int memory_class) {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivityStartTest uses a memory class of 16 to reach the memory error;
        // DEVICE_MEMORY_CLASS is enough for a normal load.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(memory_class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // This fixed ANDROID_ID is the user id the tests expect to find in requests and messages.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, USER_ID);
    }

    /**
     * On a device the first layout runs before anything the load posts back; here the stand-in
     * holds its answers until the activity is up and laid out.
     */
    public ActivityController<MainActivity> launch() {
        if (standIn != null)
            standIn.hold();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            sShownActivity = controller.get();
            return controller;
        } finally {
            if (standIn != null)
                standIn.release();
        }
    }

    /**
     * Robolectric draws no frames; a device draws the window each frame, and drawing a view runs
     * its computeScroll, which moves scroll animations on.
     */
    private static void drawFrame() {
        if (sShownActivity != null)
            computeScrolls(sShownActivity.getWindow().getDecorView());
    }

    private static void computeScrolls(View view) {
        // Hidden subtrees are skipped, as a device would not draw them.
        if (view.getVisibility() != View.VISIBLE)
            return;
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                computeScrolls(((ViewGroup) view).getChildAt(i));
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drawFrame();
    }

    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    /** Runs the main looper (and its clock) until the condition holds or the time passes. */
    public static boolean waitFor(BooleanSupplier condition, long timeout_ms) {
        // The deadline is wall-clock time, while each step moves the looper clock 50 ms and each
        // pass sleeps 20 ms. A 20000 ms wait therefore allows at most about 1000 steps, and
        // background network threads get real time between steps.
        long end = System.currentTimeMillis() + timeout_ms;
        while (System.currentTimeMillis() < end) {
            step();
            // The condition is checked only after a step, so even a condition that already holds
            // runs the looper once.
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for a while, for things that should not happen. */
    public static void settle(long ms) {
        // The condition never holds, so this always runs for the full time.
        waitFor(() -> false, ms);
    }

    /** One touch event at a point of the view, as the screen delivers it. */
    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and dispatchTouchEvent lets the view's own
        // interception and its children take part as they would on screen.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static boolean isShown(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        // A view missing from the layout counts as not shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Waits until the splash has gone or shows an error. */
    public static boolean waitForLoad(MainActivity activity) {
        return waitFor(() -> !isShown(activity, R.id.splash_screen) || isShown(activity, R.id.splashscreen_error)
                || isShown(activity, R.id.splashscreen_memory_error));
    }

    /** Plays another user: a form POST to the stand-in's /msg, as the app sends one. */
    public String postToStandIn(String act, String key, String json) throws IOException {
        // The version comes from the server itself, so the request matches what it serves; the
        // JSON is URL-encoded as one form value.
        String form = "plat=aph&type=DGA&ver=" + standIn.version() + "&act=" + act + "&" + key + "="
                + URLEncoder.encode(json, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.baseUrl() + "/msg").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Returns the HTTP status code as text, not the body.
        return connection.getResponseCode() + "";
    }

    /** The unread messages the stand-in keeps for a user, as the app fetches them ("" for none). */
    public String messagesFor(String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.baseUrl()
                + "/msg?plat=aph&type=DGA&ver=" + standIn.version() + "&ui=" + user + "&act=gm").openConnection();
        byte[] body = connection.getInputStream().readAllBytes();
        // An empty body means no messages; any other body is zlib-compressed and is inflated to
        // UTF-8 text.
        if (body.length == 0)
            return "";
        return new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    public long countRequests(String part) {
        // A plain substring match over every logged request, so a short part counts every request
        // that contains it.
        return standIn.requests().stream().filter(r -> r.contains(part)).count();
    }
}
