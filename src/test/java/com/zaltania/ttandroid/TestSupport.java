/*
 * Helpers for Robolectric tests that run the app against a local HTTP JSON server. setUp must run
 * first in each test. It clears the app's singletons and resets the server's settings, and it
 * starts the server only on its first call, keeping it in a static field. runUntil and waitFor
 * pump the main looper while background work such as network replies arrives. Peer logs in with a
 * token, keeps the session cookie and posts JSON to /api/ endpoints. signIn hands that cookie to
 * the app, so the app and the test act as the same server user.
 */
package com.zaltania.ttandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Shared set-up for the app's tests: the API server stand-in, permissions, and a main looper driven until a condition holds. */
public final class TestSupport {

    /**
     * Null until the first setUp, then reused by every later test loaded by the same class loader.
     */
    private static ApiServer server;

    private TestSupport() {
    }

    /** Starts the server once per test sandbox and resets its settings, grants the app's permissions and clears the process-wide singletons of the previous test. */
    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass under Robolectric without any
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Makes Robolectric refuse a bindService for this action instead of connecting.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every static field whose type is exactly the class itself is set to null, so the next
        // shared-instance lookup builds a fresh object. A misspelt or renamed class name makes
        // Class.forName throw and fails setUp.
        for (String name : new String[]{"global.SettingsManager", "global.SessionManager", "global.LogManager", "global.AudioHandler", "voip.VoipHandler"}) {
            Class<?> type = Class.forName("com.zaltania.ttandroid." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    // The target is null because the field is static. A static final field would
                    // still make set throw.
                    field.set(null, null);
                }
            }
        }
        // Ion's cookie store outlives a test.
        Ion.getDefault(app).getCookieMiddleware().clear();
        // As AppDelegate.onCreate does, for the fresh SettingsManager.
        SettingsManager.sharedInstance(app).getSettingsFromCache();
        // Only settings are reset below. Users, sessions, cookies, calls and stored ratings from
        // earlier tests stay on a reused server.
        if (server == null) {
            server = ApiServer.start(ApiServer.PORT);
        }
        // The server's settings as a test that changed them left them go back to their defaults.
        server.minVersion = "1.0";
        server.activeCallDuration = 180;
        server.callingTimeout = 30;
        server.exchangePicturesDuration = 30;
        server.startingCredits = 0;
        // These are the same values as the server's field initialisers, so a reused server answers
        // like a new one.
        server.setCallsWindow(6, 0, 5, 59);
        return app;
    }

    public static ApiServer server() {
        return server;
    }

    /** Runs the main looper, advancing its clock by step milliseconds a turn, until the condition holds; false after timeoutMs of real time. */
    public static boolean runUntil(BooleanSupplier condition, long step, long timeoutMs) throws InterruptedException {
        // The timeout is measured in wall-clock time, not looper time. For example, step 1000 and
        // timeoutMs 5000 give up to about 500 turns (10 ms sleep each), which can move the looper
        // clock by up to about 500 s.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The clock moves first and then the due tasks run, so the condition is checked only
            // after at least one turn, even if it already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives background threads, such as HTTP callbacks, time to post their results before
            // the next turn.
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs the main looper without moving its clock until the condition holds (network answers). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Step 0 runs only tasks that are already due, for at most 10 s of real time.
        return runUntil(condition, 0, 10000);
    }

    /** The message of the newest alert dialog, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Signs the app's user in as LoginActivity leaves it: the session cookie kept where the app reads it. Returns the same user over HTTP. */
    public static Peer signIn(Application app, String token) throws Exception {
        // The login creates the server user on first use of the token; later logins with the same
        // token reach the same user.
        Peer me = new Peer(token);
        HelperMethods.saveCookies(app, me.cookie);
        return me;
    }

    /** Fetches the user's settings from the server with the app's own SettingsManager and waits for them. */
    public static void loadSettings(Application app) throws InterruptedException {
        // The wait compares object identity, so it ends only if loading replaces Settings rather
        // than changing it in place. A failed request ends in the AssertionError after 10 s.
        Object before = SettingsManager.sharedInstance(app).Settings;
        SettingsManager.sharedInstance(app).getSettingsFromServer();
        if (!waitFor(() -> SettingsManager.sharedInstance(app).Settings != before)) {
            throw new AssertionError("settings not loaded");
        }
    }

    /** A user of the server acting over HTTP: the other party of a call, or the app's own user seen from outside. */
    public static final class Peer {
        /**
         * Only the name=value part of the session cookie, e.g. "session=ab12; Path=/" gives
         * "session=ab12".
         */
        private final String cookie;

        public Peer(String token) throws Exception {
            JsonObject json = new JsonObject();
            json.addProperty("token", token);
            HttpURLConnection connection = open("login", json);
            // cookie is still null when open runs here, so the login request carries no Cookie
            // header. A reply without Set-Cookie makes this throw NullPointerException.
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
            connection.getInputStream().close();
        }

        /** Fails the test on an error, so that it can also serve in a condition. */
        public JsonObject call(String endpoint, JsonObject body) {
            // The \A delimiter makes the whole body one token; an empty body gives "".
            try (InputStream in = open(endpoint, body).getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                String text = scanner.hasNext() ? scanner.next() : "";
                // Text replies such as "OK" become an empty object rather than a parse error.
                return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                // An HTTP error status makes getInputStream throw, so the test fails and the
                // message names the endpoint.
                throw new AssertionError(endpoint, e);
            }
        }

        /** The id the server gave this user, as its picture address names it. */
        public String userId() {
            // A null body sends a GET. The greedy regex keeps what follows the last "userId=",
            // e.g. ".../picture?userId=abc" gives "abc".
            return call("getSettings", null).getAsJsonObject("user").get("ProfilePictureUrl").getAsString().replaceAll(".*userId=", "");
        }

        /** Sets a birth date and goes online, so that the app's user can match this peer. */
        public Peer available(String birthDate) throws Exception {
            JsonObject details = new JsonObject();
            details.addProperty("BirthDate", birthDate);
            // The birth date goes first, so that the user already has an age when it goes online.
            call("setUserDetails", details);
            JsonObject status = new JsonObject();
            status.addProperty("AvailabilityStatus", ApiServer.STATUS_ONLINE);
            call("setUserAvailabilityStatus", status);
            return this;
        }

        private HttpURLConnection open(String endpoint, JsonObject body) throws Exception {
            // Always the /api/ prefix on the fixed ApiServer.PORT, not the port the server
            // reports.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ApiServer.PORT + "/api/" + endpoint).openConnection();
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                // Enabling output turns the request into a POST; without a body it stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection;
        }
    }
}
