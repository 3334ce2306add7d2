/*
 * Keeps the user's Settings in memory, mirrored to a private SharedPreferences file named
 * "settings" and to the server. loadSettings fills Settings from the cache first, then asks the
 * server asynchronously and replaces both the in-memory copy and the cache when a 200 arrives.
 * Each save method sends part of the current Settings to the server. On a 200 the in-memory values
 * are written to the cache; on a bad code or an exception they are reloaded from the cache,
 * discarding the unsaved local changes. Every network method returns silently when there is no
 * internet access.
 */
package com.zaltania.ttandroid.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.classes.Settings;

import java.text.SimpleDateFormat;

public class SettingsManager {
    private static SettingsManager settingsManager;
    public Context Context;
    public Settings Settings;

    /**
     * Creates the singleton with a fresh Settings on first use, and replaces Context on every
     * call, so callbacks use whichever Context was passed most recently.
     */
    public static synchronized SettingsManager sharedInstance(Context context) {
        if (settingsManager == null) {

            settingsManager = new SettingsManager();
            settingsManager.Settings = new Settings();
        }

        settingsManager.Context = context;

        return settingsManager;
    }

    /**
     * The cache is read first so Settings holds values at once. The server reply arrives later
     * through a callback and overwrites them.
     */
    public void loadSettings() {
        this.getSettingsFromCache();
        this.getSettingsFromServer();
    }

    /**
     * Fields are assigned in order inside one try block, so if a date fails to parse, the fields
     * after it keep their previous values. Each key falls back to its own default when absent.
     */
    public void getSettingsFromCache() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            SharedPreferences preferences = this.Context.getSharedPreferences("settings", this.Context.MODE_PRIVATE);

            this.Settings.MinVersion = preferences.getString("MinVersion", "0.00");
            // Without a time zone in the pattern, SimpleDateFormat parses in the device's default
            // zone. The same pattern must be used in setSettingsToCache, or cached dates will not
            // parse back.
            this.Settings.CallsStartTime = format.parse(preferences.getString("CallsStartTime", "2000-01-01T06:00:00"));
            this.Settings.CallsEndTime = format.parse(preferences.getString("CallsEndTime", "2000-01-01T05:00:00"));
            this.Settings.IsEULAAgreed = preferences.getBoolean("IsEulaAgreed", true);
            // Enums are stored as their integer getValue() and turned back with fromInteger,
            // matching what setSettingsToCache writes.
            this.Settings.AvailabilityStatus = Constants.AvailabilityStatusType.fromInteger(preferences.getInt("AvailabilityStatus", Constants.AvailabilityStatusType.AvailabilityStatusTypeOnline.getValue()));
            this.Settings.FirstName = preferences.getString("FirstName", "");
            this.Settings.LastName = preferences.getString("LastName", "");
            this.Settings.BirthDate = format.parse(preferences.getString("BirthDate", "1800-01-01T00:00:00"));
            this.Settings.IsExcludeFBFriends = preferences.getBoolean("IsExcludeFBFriends", false);
            // The key is spelled "PreferredGender" while the field is PrefferedGender. The keys,
            // not the field names, must match those in setSettingsToCache.
            this.Settings.PrefferedGender = Constants.GenderType.fromInteger(preferences.getInt("PreferredGender", Constants.GenderType.GenderTypeMale.getValue()));
            this.Settings.PrefferedMinimumAge = preferences.getInt("PreferredMinimumAge", 20);
            this.Settings.PrefferedMaximumAge = preferences.getInt("PreferredMaximumAge", 30);
            this.Settings.PrefferedMaximumDistance = preferences.getInt("PreferredMaximumDistance", 10000);
            this.Settings.CreditsBalance = preferences.getInt("CreditsBalance", 0);
            this.Settings.ImageUrl = preferences.getString("ProfilePictureUrl", "http://graph.facebook.com/2/picture?type=large");

        }catch(Exception e){
            HelperMethods.handleException(this.Context.getApplicationContext(), e);
        }
    }

    /**
     * Being offline needs no fallback here, because loadSettings has already filled Settings from
     * the cache.
     */
    public void getSettingsFromServer() {

        if(HelperMethods.hasInternetAccess(this.Context) == false){
            return;
        }

        LogManager.sharedInstance(this.Context).logInfo("started gettings settings");

        Ion.with(this.Context)
                .load(HelperMethods.API_BASE(Context) + "getSettings")
                .setHeader("Cookie", HelperMethods.loadCookies(this.Context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if (e == null) {
                            if (result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(Context).logInfo("finished getting settings: " + result.getResult().toString());
                                // Replaces the whole Settings object, so any reference to the old
                                // object held elsewhere keeps stale values. The new values are
                                // then written to the cache.
                                SettingsManager.sharedInstance(Context).Settings = new Settings(result.getResult());
                                SettingsManager.sharedInstance(Context).setSettingsToCache();
                            }else {
                                LogManager.sharedInstance(Context).logError("finished gettings settings bad code: " + result.getHeaders().code());
                            }
                        }else{
                            HelperMethods.handleException(Context.getApplicationContext(), e);
                        }
                    }
                });

    }

    /**
     * If any field throws, for example when formatting a null date, the exception is handled
     * before commit is reached, so none of the edits are written.
     */
    public void setSettingsToCache() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            SharedPreferences preferences = this.Context.getSharedPreferences("settings", this.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("MinVersion", this.Settings.MinVersion);
            editor.putString("CallsStartTime", format.format(this.Settings.CallsStartTime));
            editor.putString("CallsEndTime", format.format(this.Settings.CallsEndTime));
            editor.putBoolean("IsEulaAgreed", this.Settings.IsEULAAgreed);
            editor.putInt("AvailabilityStatus", this.Settings.AvailabilityStatus.getValue());
            editor.putString("FirstName", this.Settings.FirstName);
            editor.putString("LastName", this.Settings.LastName);
            editor.putString("BirthDate", format.format(this.Settings.BirthDate));
            editor.putBoolean("IsExcludeFBFriends", this.Settings.IsExcludeFBFriends);
            editor.putInt("PreferredGender", this.Settings.PrefferedGender.getValue());
            editor.putInt("PreferredMinimumAge", this.Settings.PrefferedMinimumAge);
            editor.putInt("PreferredMaximumAge", this.Settings.PrefferedMaximumAge);
            editor.putInt("PreferredMaximumDistance", this.Settings.PrefferedMaximumDistance);
            editor.putInt("CreditsBalance", this.Settings.CreditsBalance);
            editor.putString("ProfilePictureUrl", this.Settings.ImageUrl);

            // commit writes synchronously, and its boolean result is ignored.
            editor.commit();
        }catch(Exception e){
            HelperMethods.handleException(this.Context.getApplicationContext(), e);
        }
    }

    /**
     * Only the seven preference fields are sent. When offline it returns without reloading the
     * cache, so local edits stay in memory but are neither saved nor cached.
     */
    public void saveSettings(){

        if(HelperMethods.hasInternetAccess(this.Context) == false){
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("IsExcludeFBFriends", this.Settings.IsExcludeFBFriends);
        params.addProperty("IsEulaAgreed", this.Settings.IsEULAAgreed);
        params.addProperty("AvailabilityStatus", this.Settings.AvailabilityStatus.getValue());
        params.addProperty("PreferredMinimumAge", this.Settings.PrefferedMinimumAge);
        params.addProperty("PreferredMaximumAge", this.Settings.PrefferedMaximumAge);
        params.addProperty("PreferredMaximumDistance", this.Settings.PrefferedMaximumDistance);
        params.addProperty("PreferredGender", this.Settings.PrefferedGender.getValue());

        LogManager.sharedInstance(this.Context).logInfo("started saving settings: " + params.toString());

        Ion.with(this.Context)
                .load(HelperMethods.API_BASE(Context) + "setUserSettings")
                .setHeader("Cookie", HelperMethods.loadCookies(this.Context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(params)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            if (result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(Context).logInfo("finished saving settings: " + result.getResult().toString());
                                // On success the whole in-memory Settings is cached, including
                                // fields that were not sent.
                                SettingsManager.sharedInstance(Context).setSettingsToCache();
                            }else{
                                LogManager.sharedInstance(Context).logError("finished saving settings with bad code: " + result.getHeaders().code());
                                // Rolls the in-memory values back to the last cached state,
                                // undoing the edits the server refused.
                                SettingsManager.sharedInstance(Context).getSettingsFromCache();
                            }
                        }else{
                            HelperMethods.handleException(Context.getApplicationContext(), e);
                            SettingsManager.sharedInstance(Context).getSettingsFromCache();
                        }
                    }
                });

    }

    /**
     * Sends only the birth date, as a date without a time; a BirthDate of 1990-05-17T00:00:00 is
     * sent as "1990-05-17".
     */
    public void saveDetails(){

        if(HelperMethods.hasInternetAccess(this.Context) == false){
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        JsonObject params = new JsonObject();
        params.addProperty("BirthDate", format.format(this.Settings.BirthDate));

        LogManager.sharedInstance(this.Context).logInfo("started saving details: " + params.toString());

        Ion.with(this.Context)
                .load(HelperMethods.API_BASE(Context) + "setUserDetails")
                .setHeader("Cookie",HelperMethods.loadCookies(this.Context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(params)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if (e == null) {
                            if (result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(Context).logInfo("finished saving details: " + result.getResult().toString());
                                // The server replies with age bounds that replace the local ones
                                // before caching, so the sent birth date can change the preferred
                                // age range.
                                Settings.PrefferedMinimumAge = result.getResult().get("PreferredMinimumAge").getAsInt();
                                Settings.PrefferedMaximumAge = result.getResult().get("PreferredMaximumAge").getAsInt();
                                SettingsManager.sharedInstance(Context).setSettingsToCache();
                            }else{
                                LogManager.sharedInstance(Context).logError("finished saving details with bad code: " + result.getHeaders().code());
                                SettingsManager.sharedInstance(Context).getSettingsFromCache();
                            }
                        }else{
                            HelperMethods.handleException(Context.getApplicationContext(), e);
                            SettingsManager.sharedInstance(Context).getSettingsFromCache();
                        }
                    }
                });
    }

    /**
     * Sends only the availability status, using the same success-caches and failure-reloads
     * handling as saveSettings.
     */
    public void saveAvailabilityStatus(){

        if(HelperMethods.hasInternetAccess(this.Context) == false){
            return;
        }

        JsonObject params = new JsonObject();
        params.addProperty("AvailabilityStatus", this.Settings.AvailabilityStatus.getValue());

        LogManager.sharedInstance(this.Context).logInfo("started saving availability status: " + params.toString());

        Ion.with(this.Context)
                .load(HelperMethods.API_BASE(Context) + "setUserAvailabilityStatus")
                .setHeader("Cookie", HelperMethods.loadCookies(this.Context))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(params)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            if(result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(Context).logInfo("finished saving availability status: " + result.getResult().toString());
                                SettingsManager.sharedInstance(Context).setSettingsToCache();
                            }else{
                                LogManager.sharedInstance(Context).logError("finished saving availability status with bad code: " + result.getHeaders().code());
                                SettingsManager.sharedInstance(Context).getSettingsFromCache();
                            }
                        } else{
                            HelperMethods.handleException(Context.getApplicationContext(), e);
                            SettingsManager.sharedInstance(Context).getSettingsFromCache();
                        }
                    }
                });
    }

    /**
     * Writes the fresh Settings to the cache, so every key is then present and the read defaults
     * in getSettingsFromCache no longer apply. The values come from the Settings constructor
     * instead.
     */
    public void clearSettings(){
        this.Settings = new Settings();
        this.setSettingsToCache();
    }

}
