/*
 * Fullscreen portrait screen that posts a free-text feedback message, with the session id, to the
 * server's sendFeedback endpoint. The title and session id come from the launching intent. On a
 * 200 reply a thanks alert appears, and its dismissal leaves the screen. A failed send shows an
 * error alert and keeps the typed text so it can be sent again. Back, close and the thanks alert
 * all go through leave, which reopens HomeActivity first when isDismiss is false.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * Feedback screen, opened by HomeActivity and, after a low rating, by CallEndActivity. It reads the
 * extras "titleString", "sessionId" and "isDismiss". When it is left, isDismiss true just finishes;
 * false opens HomeActivity first, since CallEndActivity has already finished it.
 */
public class FeedbackActivity extends Activity {

    public TextView titleTextView;
    public EditText feedbackEditText;

    /**
     * May be null when the launcher passed no session id; Gson then writes it as JSON null in the
     * request body.
     */
    public String sessionId;
    /**
     * Read once in onCreate and consulted only by leave.
     */
    public Boolean isDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_feedback);

        titleTextView = (TextView)findViewById(R.id.titleTextView);
        feedbackEditText = (EditText)findViewById(R.id.feedbackEditText);

        // A missing titleString leaves the title empty.
        titleTextView.setText(getIntent().getStringExtra("titleString"));
        sessionId = getIntent().getStringExtra("sessionId");
        // A missing extra defaults to true, so a caller that sets nothing gets a plain finish.
        isDismiss = getIntent().getBooleanExtra("isDismiss", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker t = ((AppDelegate) getApplicationContext()).getDefaultTracker();
        t.setScreenName("Feedback");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as close, so isDismiss false still returns home.
        leave();
    }

    public void sendButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            // Body example: {"sessionId":"s1","feedback":"Great call"}; empty text is sent as an
            // empty string.
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", sessionId);
            json.addProperty("feedback", feedbackEditText.getText().toString());

            LogManager.sharedInstance(getApplicationContext()).logInfo("started sending feedback: " + json.toString());

            Ion.with(FeedbackActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "sendFeedback")
                    .setHeader("Cookie", HelperMethods.loadCookies(FeedbackActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .setJsonObjectBody(json)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                // Only status 200 counts as sent; any other code is logged with
                                // its number.
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished sending feedback: " + result.getResult());
                                    // The screen is left once the thanks alert goes away.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                                    builder.setMessage(getString(R.string.feedback_thanks_alert_body))
                                            .setNegativeButton(getString(R.string.feedback_thanks_alert_negative), null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    leave();
                                                }
                                            })
                                            .show();
                                } else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished sending feedback with bad code: " + result.getHeaders().code());
                                    // The screen stays open with the text intact, so the user can
                                    // send again.
                                    showServerErrorAlert();
                                }
                            } else {
                                HelperMethods.handleException(getApplicationContext(), e);
                                showServerErrorAlert();
                            }
                        }
                    });
        } else {
            // Nothing is sent without a connection, and the text stays in the field.
            AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                    .show();
        }
    }

    public void closeButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        leave();
    }

    /**
     * Shared by the bad-status and exception branches; dismissing it leaves the user on this
     * screen.
     */
    private void showServerErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
        builder.setMessage(getString(R.string.server_error_alert_body))
                .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                .show();
    }

    /**
     * With isDismiss true the caller is still underneath, so finish alone returns to it; otherwise
     * a fresh HomeActivity is started first so the user does not drop out of the app.
     */
    private void leave() {
        if (!isDismiss) {
            Intent intent = new Intent(FeedbackActivity.this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
