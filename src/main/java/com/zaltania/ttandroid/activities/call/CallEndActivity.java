/*
 * Shows the outcome of a finished call and collects a one-to-five star rating for the matched
 * user. onCreate reads an integer reason from the launching intent and turns it into a
 * CallEndReason. setEndLabel then uses that reason to pick the message, the sound and any one-time
 * tip. Tapping a star stores its count in rating. The send button posts that rating with the
 * session id to the rateCall endpoint; on an HTTP 200 reply it opens the feedback screen for
 * ratings of three or less, or the home screen otherwise. Close and report leave for the home or
 * report screen without sending anything.
 */
package com.zaltania.ttandroid.activities.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.BaseActivity;
import com.zaltania.ttandroid.activities.general.FeedbackActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SessionManager;

public class CallEndActivity extends BaseActivity {

    public TextView ratingTitleTextView;
    public LinearLayout starsLinearLayout;
    public TextView reasonTextView;

    /**
     * Parsed once in onCreate, then read by setEndLabel and by reportButtonClicked, which passes
     * its integer value on to the report screen.
     */
    public CallEndReason callEndReason;

    private final int STAR_TAG_1 = 10;
    private final int STAR_TAG_2 = 11;
    private final int STAR_TAG_3 = 12;
    private final int STAR_TAG_4 = 13;
    private final int STAR_TAG_5 = 14;

    /**
     * Star count from 1 to 5, or -1 until a star is tapped; sendButtonClicked will not send while
     * it is -1.
     */
    public Integer rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_call_end);

        Bundle extras = getIntent().getExtras();
        // A missing extra falls back to 0, which fromInteger maps to CallEndReasonSelfHangup;
        // values outside 0 to 6 give null.
        callEndReason = CallEndReason.fromInteger(extras.getInt("callEndReason", 0));

        ratingTitleTextView = (TextView)findViewById(R.id.ratingTitleTextView);
        reasonTextView = (TextView)findViewById(R.id.reasonTextView);
        starsLinearLayout = (LinearLayout)findViewById(R.id.starsLinearLayout);

        // Keeps the display on while this screen waits for the user to rate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String matchName = SessionManager.sharedInstance(getApplicationContext()).Match.Name;

        rating = -1;
        // The title ends with the match's name from the shared session, e.g. "<rating title>
        // <name>?".
        ratingTitleTextView.setText(getString(R.string.call_end_rating_title) + " " + matchName + "?");

        setEndLabel();
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker tracker = ((AppDelegate)getApplicationContext()).getDefaultTracker();
        tracker.setScreenName("CallEnd");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty so the back key does nothing; the user leaves through the send, close or report
     * buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sets the label for each reason and plays a sound for four of them: a trumpet for a completed
     * call, and a bell for a disconnect, a remote hangup or a self hangup. The two in-exchange
     * reasons reuse the hangup labels, and they and Ended play no sound.
     */
    public void setEndLabel() {
        switch (callEndReason) {
            case CallEndReasonCompleted:
                reasonTextView.setText(getString(R.string.call_end_reason_completed));
                AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.trumpet);
                break;
            case CallEndReasonDisconnected:
                reasonTextView.setText(getString(R.string.call_end_reason_disconnected));
                AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.bell);
                break;
            case CallEndReasonRemoteHangup:
                reasonTextView.setText(getString(R.string.call_end_reason_remote_hangup));
                AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.bell);
                break;
            case CallEndReasonSelfHangup:
                reasonTextView.setText(getString(R.string.call_end_reason_self_hangup));
                AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.bell);
                break;
            case CallEndReasonSelfHangupInExchange:
                reasonTextView.setText(getString(R.string.call_end_reason_self_hangup));
                break;
            case CallEndReasonRemoteHangupInExchange:
                reasonTextView.setText(getString(R.string.call_end_reason_remote_hangup));

                // Tip: Reject Call Exchange
                SharedPreferences preferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                boolean isTipShown = preferences.getBoolean("TutorialTipCallExchangeRejectShown", false);

                if (!isTipShown) {
                    showTipView(getString(R.string.tutorial_tip_call_exchange_reject));

                    // save changes
                    editor.putBoolean("TutorialTipCallExchangeRejectShown", true);
                    editor.commit();
                }

                break;
            case CallEndReasonEnded:
                reasonTextView.setText(getString(R.string.call_end_reason_ended));
                break;
            default:
                break;
        }
    }

    /**
     * Validates the rating, adjusts the stored rate-calls counter, then sends the rating
     * asynchronously; moving on to another screen happens only inside the response callback.
     */
    public void sendButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        if (rating == -1) {
            // show alert
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(this.getString(R.string.call_end_rating_alert_body))
                    .setNegativeButton(this.getString(R.string.call_end_rating_alert_negative), null)
                    .show();
        } else {
            // if >= 4, decrease call count
            if (rating >= 4) {
                // A stored 2 becomes 1, and a missing key reads as 0 and becomes -1. This runs
                // before the network check, so it also applies when the send does not happen or
                // fails.
                SharedPreferences preferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                int rateCallsCount = preferences.getInt("RateCallsCount", 0);
                rateCallsCount -= 1;

                editor.putInt("RateCallsCount", rateCallsCount);
                editor.commit();
            }

            // With no access the rating field is left unchanged, so the user can tap send again
            // later.
            if (HelperMethods.hasInternetAccess(getApplicationContext())) {
                LogManager.sharedInstance(getApplicationContext()).logInfo("started sending rating: " + rating.toString());

                JsonObject json = new JsonObject();
                // The body looks like {"sessionId": <current session id>, "rating": 4}.
                json.addProperty("sessionId", SessionManager.sharedInstance(this.getApplicationContext()).Session.SessionId);
                json.addProperty("rating", rating);

                // Ion runs the request asynchronously with the stored cookies and the shared
                // timeout, then calls onCompleted with either an exception or the response.
                Ion.with(this)
                        .load(HelperMethods.API_BASE(this.getApplicationContext()) + "rateCall")
                        .setHeader("Cookie", HelperMethods.loadCookies(this))
                        .setTimeout(Constants.NETWORK_TIMEOUT)
                        .setJsonObjectBody(json)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (e == null) {
                                    // Only status 200 moves on; any other code is logged and the
                                    // user stays on this screen and can send again.
                                    if (result.getHeaders().code() == 200) {
                                        LogManager.sharedInstance(getApplicationContext()).logInfo("finished sending rating: " + result.getResult().toString());

                                        // Ratings 1 to 3 open FeedbackActivity with the session id
                                        // and isDismiss false, and 4 or 5 open HomeActivity.
                                        // Either way this screen finishes so it is not left under
                                        // the next one.
                                        if (rating <= 3) {
                                            Intent intent = new Intent(CallEndActivity.this, FeedbackActivity.class);
                                            intent.putExtra("titleString", CallEndActivity.this.getString(R.string.feedback_title_low_rating));
                                            intent.putExtra("sessionId", SessionManager.sharedInstance(CallEndActivity.this.getApplicationContext()).Session.SessionId);
                                            intent.putExtra("isDismiss", false);
                                            startActivity(intent);

                                            CallEndActivity.this.finish();
                                        } else {
                                            // go to home
                                            Intent intent = new Intent(CallEndActivity.this, HomeActivity.class);
                                            startActivity(intent);

                                            CallEndActivity.this.finish();
                                        }
                                    } else {
                                        // handle not 200 responses
                                        LogManager.sharedInstance(getApplicationContext()).logError("finished sending rating with bad code: " + result.getHeaders().code());
                                    }
                                } else {
                                    // Network or timeout errors go to the shared handler and this
                                    // screen stays open.
                                    HelperMethods.handleException(getApplicationContext(), e);
                                }
                            }
                        });
            } else {
                // show network error alert
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(this.getString(R.string.no_internet_alert_body))
                        .setNegativeButton(this.getString(R.string.no_internet_alert_negative), null)
                        .show();
            }
        }
    }

    /**
     * Leaves for home without sending, so any chosen rating is dropped.
     */
    public void closeButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Passes the same integer reason on under the "callEndReason" key before finishing.
     */
    public void reportButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        Intent intent = new Intent(this, CallReportActivity.class);
        intent.putExtra("callEndReason", callEndReason.getValue());
        startActivity(intent);
        finish();
    }

    /**
     * Clears every star in the row, then lights the first N children, where N comes from the
     * tapped star's tag. For example, tapping the star tagged 12 lights children 0 to 2 and sets
     * rating to 3. Each child is cast to ImageButton and lit by index, so the row must hold only
     * the star buttons, in tag order.
     */
    public void starButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        ImageButton star = (ImageButton) view;

        int childCount = starsLinearLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            ImageButton currStar = (ImageButton)starsLinearLayout.getChildAt(i);

            currStar.setSelected(false);
            currStar.setImageResource(R.drawable.global_staroff);
        }

        // star tags start at 10, so tag - 9 is the star count
        for (int i = 0; i < Integer.parseInt(star.getTag().toString()) - 9; i++) {
            ImageButton currStar = (ImageButton)starsLinearLayout.getChildAt(i);

            currStar.setSelected(true);
            currStar.setImageResource(R.drawable.global_staron);
        }

        rating = Integer.parseInt(star.getTag().toString()) - 9;
    }

    /**
     * Reasons travel between screens as integer intent extras. getValue and fromInteger convert in
     * each direction, so both must be updated together when a reason is added.
     */
    public enum CallEndReason {
        CallEndReasonSelfHangup(0),
        CallEndReasonRemoteHangup(1),
        CallEndReasonDisconnected(2),
        CallEndReasonCompleted(3),
        CallEndReasonSelfHangupInExchange(4),
        CallEndReasonRemoteHangupInExchange(5),
        CallEndReasonEnded(6);

        private final int value;
        private CallEndReason(int value) { this.value = value; }
        public int getValue() {return value;}

        public static CallEndReason fromInteger(int value) {
            switch(value) {
                case 0: return CallEndReasonSelfHangup;
                case 1: return CallEndReasonRemoteHangup;
                case 2: return CallEndReasonDisconnected;
                case 3: return CallEndReasonCompleted;
                case 4: return CallEndReasonSelfHangupInExchange;
                case 5: return CallEndReasonRemoteHangupInExchange;
                case 6: return CallEndReasonEnded;
            }
            // Codes with no matching case give null rather than an exception.
            return null;
        }
    }
}
