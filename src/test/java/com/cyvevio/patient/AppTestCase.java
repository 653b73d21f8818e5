/*
 * Gives Robolectric tests a shared harness around a backend server started in-process for each
 * test class. The server listens on a free port, and its URL is published through the
 * movingdoctor.server system property. Helpers start activities, click views and pump the main
 * looper until answers from background HTTP threads have been handled. call() is a plain
 * form-encoded client for arranging or checking server state outside the UI, and loggedIn() uses
 * it to put the app's Settings in a logged-in state. restartServer stops the current server, so it
 * needs startServer to have run first.
 */
package com.cyvevio.patient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvevio.patient.utils.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the backend replacement, started in-process for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String PATIENT = "13800000000";
    protected static final String PASSWORD = "123456";
    /**
     * Shared by every test in the class and replaced by restartServer, which is why the helpers
     * read server.url() on each use.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; the real address is only known afterwards
        // from url().
        server = BackendServer.start(0, "stubs/seed.json");
        System.setProperty("movingdoctor.server", server.url());
    }

    /** A fresh server from the seed file, for tests that change its state. */
    protected static void restartServer(String seed) throws Exception {
        // The old server is stopped before the new one starts, so none of its state carries over.
        server.stop();
        server = BackendServer.start(0, seed);
        System.setProperty("movingdoctor.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline: each round runs the tasks queued on the main looper, checks the
        // condition, then sleeps 20 ms so HTTP threads can post their answers; about 500 rounds at
        // most before fail throws.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views
        // exist and its start-up requests are sent before this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent nextStarted() {
        // Each call removes one recorded intent from the application's queue and returns null once
        // none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain request to the backend, as a second client would make it. */
    protected static JsonObject call(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params alternate name and value; for example ("token", "a b", "page", "1") gives the
        // body token=a+b&page=1, since URLEncoder turns a space into a plus.
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Enabling output makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // With the \A delimiter, next() returns the whole body as one token; for an error status,
        // getInputStream throws an IOException instead of returning the body.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }

    /** Logs the seeded patient in on the server and stores the session as LoginActivity does. */
    protected static JsonObject loggedIn() throws Exception {
        // Only the data object of the login answer is used; its uid, token and realname are copied
        // into Settings below.
        JsonObject user = call("/api/user/login", "mobile", PATIENT, "password", PASSWORD, "type", "1").getAsJsonObject("data");
        Settings.redSetting(app());
        Settings.put("uid", user.get("uid").getAsInt());
        Settings.put("token", user.get("token").getAsString());
        Settings.put("realname", user.get("realname").getAsString());
        Settings.setLogin(true);
        return user;
    }
}
