/*
 * Application object shared by every screen. At process start it loads the cached settings and
 * begins counting started activities; when that count falls to zero it sends the local broadcast
 * "applicationWillResignActive" to any registered receiver. Screens fetch the single analytics
 * tracker through getDefaultTracker. updateLocation reads the last known position and posts it to
 * the server's updateLocation endpoint in the background, logging the outcome through LogManager.
 */
package com.zaltania.ttandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;

/**
 * The application. It loads the cached settings at start, holds the analytics tracker, sends the
 * device location to the server, and announces "applicationWillResignActive" when the app goes to
 * the background.
 */
public class AppDelegate extends Application {
    /**
     * Created lazily by getDefaultTracker and then reused for the life of the process.
     */
    private Tracker tracker;
    /**
     * Activities between onStart and onStop; only the lifecycle callbacks change it, and the
     * framework calls those on the main thread.
     */
    private int startedActivitiesCount;

    @Override
    public void onCreate() {
        super.onCreate();

        // Screens read SettingsManager's Settings as soon as they start, also when the process is
        // restarted on a later screen than login, so the cached copy is loaded now.
        SettingsManager.sharedInstance(getApplicationContext()).getSettingsFromCache();

        // The app is in the background once none of its activities is started.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // When one screen opens another, the new one starts before the old one stops, so
                // the count goes 1, 2, 1 and never passes through zero.
                startedActivitiesCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivitiesCount--;
                // Reaches zero only when the last visible screen stops, for instance when the user
                // switches to another app.
                if (startedActivitiesCount == 0) {
                    LocalBroadcastManager.getInstance(AppDelegate.this).sendBroadcast(new Intent("applicationWillResignActive"));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * One tracker for the whole app, configured by res/xml/global_tracker.xml and created on first
     * use.
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized on the application, so two threads asking for the first time
        // still get one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Sends the last known location (network provider first, then GPS) to the server, which uses
     * it for match distances. Nothing is sent when no location is known or location access is not
     * granted.
     */
    public void updateLocation() {
        Location location;
        try {
            // getLastKnownLocation only returns a cached fix and starts no new lookup, so the
            // result may be old or null.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws; the error is logged and no request is
            // made.
            HelperMethods.handleException(getApplicationContext(), e);
            return;
        }
        if (location == null) {
            return;
        }

        // Body example: {"latitude":1.5,"longitude":2.25}.
        JsonObject json = new JsonObject();
        json.addProperty("latitude", location.getLatitude());
        json.addProperty("longitude", location.getLongitude());

        LogManager.sharedInstance(getApplicationContext()).logInfo("started updating location: " + json.toString());
        // Runs asynchronously: the method returns at once and the callback reports later. The
        // session cookie saved at login goes with the request.
        Ion.with(getApplicationContext())
                .load(HelperMethods.API_BASE(getApplicationContext()) + "updateLocation")
                .setHeader("Cookie", HelperMethods.loadCookies(getApplicationContext()))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(json)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // Any HTTP status, including an error code, is only logged here, and
                            // nothing is retried.
                            LogManager.sharedInstance(getApplicationContext()).logInfo("finished updating location: " + result.getHeaders().code());
                        } else {
                            HelperMethods.handleException(getApplicationContext(), e);
                        }
                    }
                });
    }
}
