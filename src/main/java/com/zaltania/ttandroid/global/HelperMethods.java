/*
 * Stateless static utilities that most screens call. Stored values live in the "settings"
 * SharedPreferences, which API_BASE, the cookie methods and isShowRate read or write. Network
 * helpers build Ion requests from API_BASE plus an endpoint name, attach the saved session cookie
 * and use NETWORK_TIMEOUT. blurImage does a separable box blur in two passes of boxBlur.
 * registerForRemoteNotifications reports its result only through local broadcasts.
 */
package com.zaltania.ttandroid.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.zaltania.ttandroid.R;

/**
 * Static helpers shared by every screen: server address and session cookie, connectivity, error
 * logging, version and rate checks, audit events, image blur and push registration.
 */
public class HelperMethods {

    /**
     * "prod" (also when unset) or "dev", as LoginActivity's hidden switch writes TOW_ENVIRONMENT.
     */
    public static String API_BASE(Context context) {
        String environment = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("TOW_ENVIRONMENT", "prod");
        // Any other stored value, including a misspelt one, selects the dev base.
        if (environment.equals("prod")) {
            return Constants.API_BASE_PROD;
        }
        return Constants.API_BASE_DEV;
    }

    /**
     * Keeps the name=value part of the login's Set-Cookie header; loadCookies sends it back.
     */
    public static void saveCookies(Context context, String setCookieHeader) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        // Only the first name=value pair is kept; "sid=abc; Path=/; HttpOnly" stores "sid=abc".
        editor.putString("Cookies", setCookieHeader.split(";")[0].trim());
        // commit is synchronous, so a request started right after login already sends the new
        // cookie.
        editor.commit();
    }

    // The Cookie header value, "" when there is none.
    public static String loadCookies(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Cookies", "");
    }

    /**
     * Ion's cookie middleware also keeps every Set-Cookie and adds it to later requests, so its
     * store is cleared too; otherwise the old session would still be sent after a new login.
     */
    public static void deleteCookies(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.remove("Cookies");
        editor.commit();
        // Ion.with(context) uses this default instance, so every request made here shares that
        // cookie store.
        Ion.getDefault(context).getCookieMiddleware().clear();
    }

    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network at all; isConnected is false while
        // a network is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void handleException(Context context, Exception e) {
        // Errors are only logged here; callers show their own alerts.
        LogManager.sharedInstance(context).logError("exception: " + e.toString());
    }

    /**
     * Versions are compared as decimal numbers ("1.0" against MinVersion such as "0.00"). If either
     * can't be read, the version counts as valid.
     */
    public static boolean isAppVersionValid(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String minVersion = SettingsManager.sharedInstance(context.getApplicationContext()).Settings.MinVersion;
            // A versionName of "1.0" against a MinVersion of "0.95" gives 1.0 >= 0.95, so the
            // version is valid; a null MinVersion makes parseDouble throw and lands in the catch.
            return Double.parseDouble(versionName) >= Double.parseDouble(minVersion);
        } catch (Exception e) {
            handleException(context, e);
            return true;
        }
    }

    /**
     * Good ratings count RateCallsCount down (CallEndActivity) and "later" sets it back to 5
     * (RateActivity), so the prompt shows once the count is below zero. After "sure" or "no" it
     * never shows again.
     */
    public static boolean isShowRate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int rateStatus = preferences.getInt("RateStatus", 0);
        if (rateStatus == Constants.RateStatus.RateStatusDone.getValue() || rateStatus == Constants.RateStatus.RateStatusSnoozeVersion.getValue()) {
            return false;
        }
        // With no ratings yet the count reads 0 and the prompt is not shown; one good rating makes
        // it -1 and the prompt appears.
        return preferences.getInt("RateCallsCount", 0) < 0;
    }

    // Fire and forget: the answer is not read.
    public static void audit(Context context, String event, String data) {
        JsonObject json = new JsonObject();
        json.addProperty("event", event);
        json.addProperty("data", data);

        // The returned future is dropped, so failures and timeouts pass silently.
        Ion.with(context)
                .load(API_BASE(context) + "audit")
                .setHeader("Cookie", loadCookies(context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(json)
                .asString();
    }

    /**
     * A blurred copy: a box blur of the given radius over rows, then over columns. A null image
     * (no picture loaded yet) gives null.
     */
    public static Bitmap blurImage(Bitmap image, int radius) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // One int per pixel in ARGB order, as Bitmap.getPixels packs them, indexed row by row.
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass runs along rows (step 1, next row width later) and the second along
        // columns (step width, next column 1 later); together they approximate a square blur at
        // far less cost than one two-dimensional pass.
        pixels = boxBlur(pixels, width, height, 1, width, radius);
        pixels = boxBlur(pixels, height, width, width, 1, radius);
        // The result is always ARGB_8888, whatever config the source had.
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // Averages each pixel with the pixels within radius along its line (lines of length pixels,
    // step apart, each line starting stride after the last), channel by channel.
    private static int[] boxBlur(int[] pixels, int length, int lines, int step, int stride, int radius) {
        // Written into a fresh array so every average reads only input that has not been blurred
        // yet.
        int[] result = new int[pixels.length];
        for (int line = 0; line < lines; line++) {
            int start = line * stride;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // Near the edges the window is clipped, so fewer pixels are averaged: with radius
                // 1 and values 0, 90, 30 the outputs are 45, 40 and 60.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = pixels[start + k * step];
                    // The unsigned shift keeps alpha in 0..255; a signed shift would make opaque
                    // pixels negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Integer division truncates, and every average stays within 0..255, so the
                // channels cannot spill into each other.
                result[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
        return result;
    }

    /**
     * Asks the push service for a registration token and announces the outcome with the local
     * broadcast "pushDidRegisterForRemoteNotifications" or
     * "pushDidFailToRegisterForRemoteNotifications". getToken blocks, so it runs on its own thread.
     * The broadcast is posted back to the main thread: LocalBroadcastManager drops a broadcast no
     * receiver is registered for, and HomeActivity asks in onCreate but registers its receivers in
     * onResume, which runs before anything posted during its launch.
     */
    public static void registerForRemoteNotifications(final Context context) {
        // The token is only logged here; the broadcasts carry no data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action;
                try {
                    String token = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    LogManager.sharedInstance(context).logInfo("registered for push notifications: " + token);
                    action = "pushDidRegisterForRemoteNotifications";
                } catch (Exception e) {
                    handleException(context, e);
                    action = "pushDidFailToRegisterForRemoteNotifications";
                }
                final Intent intent = new Intent(action);
                // A Handler built here on the main looper, since the worker thread itself has no
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }
}
