/*
 * Fullscreen portrait screen for buying a fixed pack of credits and for inviting friends. A buy
 * tap checks connectivity, then asks BillingService for the store purchase, and posts the pack
 * size to the server only after payment is reported. The balance in the answer is written both to
 * the "settings" preferences and to SettingsManager's in-memory Settings, so the two agree. Every
 * outcome ends in a one-button alert, and each tap plays the shared click sound.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;

import billing.BillingService;

/**
 * Credits screen. Buying goes through the store's billing service first; only a paid purchase is
 * reported to the server (buyCredits), whose new balance is stored as HomeActivity stores it.
 * Inviting friends opens a share chooser.
 */
public class CreditsActivity extends Activity {

    /**
     * Store product to buy; CREDITS_PRODUCT_AMOUNT is the number of credits that product is
     * reported as to the server.
     */
    private static final String CREDITS_PRODUCT_ID = "credits_10";
    private static final Integer CREDITS_PRODUCT_AMOUNT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; the framework throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_credits);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, so coming back from the share chooser counts as a new screen view.
        Tracker t = ((AppDelegate) getApplicationContext()).getDefaultTracker();
        t.setScreenName("Credits");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void buyCreditsButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        // The connection is checked before paying, so a paid purchase can always be reported.
        if (!HelperMethods.hasInternetAccess(getApplicationContext())) {
            showAlert(R.string.no_internet_alert_body, R.string.no_internet_alert_negative);
        } else if (!BillingService.purchase(CREDITS_PRODUCT_ID)) {
            // Unpaid: the server is not told and the balance stays as it is.
            LogManager.sharedInstance(getApplicationContext()).logError("credits purchase was not paid");
            showAlert(R.string.credits_buy_failed_alert_body, R.string.credits_buy_failed_alert_negative);
        } else {
            LogManager.sharedInstance(getApplicationContext()).logInfo("started buying credits: " + CREDITS_PRODUCT_AMOUNT);

            JsonObject json = new JsonObject();
            json.addProperty("credits", CREDITS_PRODUCT_AMOUNT);

            // Body example: {"credits":10}. The reply is parsed as JSON, and a reply that is not
            // JSON arrives as the exception e.
            Ion.with(CreditsActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "buyCredits")
                    .setHeader("Cookie", HelperMethods.loadCookies(CreditsActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished buying credits: " + result.getResult().toString());
                                    // The server's "credits" is the full new balance, not an
                                    // increment, so it replaces the stored value; a reply of 25
                                    // stores 25 whatever was there before.
                                    Integer credits = result.getResult().get("credits").getAsInt();
                                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("CreditsBalance", credits);
                                    // commit writes synchronously, so the balance is on disk
                                    // before the success alert shows.
                                    editor.commit();
                                    // Updated as well, so screens reading Settings see the new
                                    // balance without reloading the cache.
                                    SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance = credits;
                                    showAlert(R.string.credits_buy_success_alert_body, R.string.credits_buy_success_alert_negative);
                                } else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished buying credits with bad code: " + result.getHeaders().code());
                                    // A non-200 reply after a paid purchase leaves both stored
                                    // balances unchanged.
                                    showAlert(R.string.server_error_alert_body, R.string.server_error_alert_negative);
                                }
                            } else {
                                HelperMethods.handleException(getApplicationContext(), e);
                                showAlert(R.string.server_error_alert_body, R.string.server_error_alert_negative);
                            }
                        }
                    });
        }
    }

    public void inviteFriendsButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        // Plain-text ACTION_SEND; the chooser lists whichever apps accept it, under the title
        // credits_invite_main.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.credits_invite_sub));
        startActivity(Intent.createChooser(share, getString(R.string.credits_invite_main)));
    }

    public void closeButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        // Finishing returns to the screen that started this one; no result is set.
        finish();
    }

    private void showAlert(int bodyId, int negativeId) {
        // The negative button has no listener, so tapping it only dismisses the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(CreditsActivity.this);
        builder.setMessage(getString(bodyId))
                .setNegativeButton(getString(negativeId), null)
                .show();
    }
}
