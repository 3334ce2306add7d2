/*
 * Shows the matched user's name, gender icon, photo, age and location, all read from the Match
 * held by SessionManager. On its first display ever it also shows a one-time tutorial tip, tracked
 * by a boolean flag in the "settings" preferences. sendButtonClicked posts the session id to the
 * sendMyContact endpoint and at once opens CallEndActivity with the completed reason, without
 * waiting for the reply. endButtonClicked opens the same screen without sending anything, and the
 * back key is ignored.
 */
package com.zaltania.ttandroid.activities.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SessionManager;

public class CallSendContactActivity extends BaseActivity {

    public ImageView bgImageView;
    public TextView nameTextView;
    public TextView locationTextView;
    public TextView ageTextView;
    public ImageView genderImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_call_send_contact);

        bgImageView = (ImageView)findViewById(R.id.bgImageView);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        locationTextView = (TextView)findViewById(R.id.locationTextView);
        ageTextView = (TextView)findViewById(R.id.ageTextView);
        genderImageView = (ImageView)findViewById(R.id.genderImageView);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This must run after the findViewById calls above, because it writes into those fields.
        showUserDetails();

        SharedPreferences sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The default false makes the tip appear on the first visit; storing true afterwards keeps
        // it from showing again, and commit writes the change synchronously.
        boolean used = sharedPref.getBoolean("TutorialTipCallSendShown", false);

        if (used == false) {
            showTipView(getString(R.string.tutorial_tip_call_send_details));
            editor.putBoolean("TutorialTipCallSendShown", true);
            editor.commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        Tracker resumeTracker = ((AppDelegate)getApplicationContext()).getDefaultTracker();
        resumeTracker.setScreenName("CallSendContact");
        resumeTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Not calling super swallows the back key, so the user must send or end.
        return;
    }

    /**
     * Gender maps to the male icon only for GenderTypeMale, and every other value gets the female
     * icon; Age must be non-null, or toString throws.
     */
    public void showUserDetails() {
        nameTextView.setText(SessionManager.sharedInstance(this.getApplicationContext()).Match.Name);

        // Each element is set to full opacity as its value is filled in.
        nameTextView.setAlpha(1);

        if (SessionManager.sharedInstance(this.getApplicationContext()).Match.Gender == Constants.GenderType.GenderTypeMale) {
            genderImageView.setImageResource(R.drawable.global_gendermale);
        } else {
            genderImageView.setImageResource(R.drawable.global_genderfemale);
        }

        bgImageView.setImageBitmap(SessionManager.sharedInstance(getApplicationContext()).Match.Image);

        genderImageView.setAlpha(1.0f);

        ageTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Age.toString());
        ageTextView.setAlpha(1);

        locationTextView.setText(SessionManager.sharedInstance(this.getApplicationContext()).Match.Location);
        locationTextView.setAlpha(1);
    }

    public void sendButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        if (HelperMethods.hasInternetAccess(getApplicationContext()) == true) {
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", SessionManager.sharedInstance(getApplicationContext()).Session.SessionId);

            LogManager.sharedInstance(getApplicationContext()).logInfo("started sending contact: " + json.toString());

            // The POST starts asynchronously and the screen change below does not wait for it, so
            // its result never affects navigation and the callback may run after this activity has
            // finished.
            Ion.with(this)
                    .load(HelperMethods.API_BASE(this.getApplicationContext()) +"sendMyContact")
                    .setHeader("Cookie", HelperMethods.loadCookies(this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .setJsonObjectBody(json)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null) {
                                // Success and non-200 codes are both only logged; the user has
                                // already moved on and sees neither outcome.
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished sending contact: " + result.getResult().toString());
                                }
                                else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished sending contact with bad code: " + result.getHeaders().code());
                                }
                            }
                            else {
                                HelperMethods.handleException(getApplicationContext(), e);
                            }
                        }
                    });

            Intent i = new Intent(CallSendContactActivity.this,CallEndActivity.class);
            // The reason travels as its integer value from getValue, so CallEndActivity receives
            // the same extra whether or not the contact was sent.
            i.putExtra("callEndReason", CallEndActivity.CallEndReason.CallEndReasonCompleted.getValue());
            startActivity(i);
            finish();
        }
        else {
            // The listener only breaks, so closing the alert leaves the user here, able to retry
            // once connectivity returns.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), dialogClickListener)
                    .show();
        }
    }

    /**
     * Ends with the same completed reason as sending, but makes no network request.
     */
    public void endButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        Intent i = new Intent(CallSendContactActivity.this,CallEndActivity.class);
        i.putExtra("callEndReason", CallEndActivity.CallEndReason.CallEndReasonCompleted.getValue());
        startActivity(i);
        finish();
    }
}
