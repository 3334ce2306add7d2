/*
 * Runs a full-screen, portrait screen where the user picks one of four reasons to report a call
 * and then submits it. optionButtonClicked stores the clicked button's numeric tag in reportCode
 * and the text of the paired reason label in reportString, then marks only that button as checked.
 * submitButtonClicked refuses while reportCode is still -1. Otherwise it posts the session id and
 * the reason text as JSON to the reportCall endpoint. On a 200 reply it shows a confirmation whose
 * button opens HomeActivity. The back key is ignored, so the user leaves through that confirmation
 * or through closeButtonClicked.
 */
package com.zaltania.ttandroid.activities.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SessionManager;

public class CallReportActivity extends Activity {

    public ImageButton option1ImageButton;
    public ImageButton option2ImageButton;
    public ImageButton option3ImageButton;
    public ImageButton option4ImageButton;
    public TextView reason1TextView;
    public TextView reason2TextView;
    public TextView reason3TextView;
    public TextView reason4TextView;

    /**
     * Holds -1 until an option is picked, then the clicked button's tag as an integer; it is only
     * compared with -1 and is never sent to the server.
     */
    public Integer reportCode;
    /**
     * Label text of the picked reason, sent as the "reason" property; stays empty until
     * optionButtonClicked matches a button.
     */
    public String reportString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws,
        // so this call must stay ahead of the layout call below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_call_report);

        option1ImageButton = (ImageButton)findViewById(R.id.option1ImageButton);
        option2ImageButton = (ImageButton)findViewById(R.id.option2ImageButton);
        option3ImageButton = (ImageButton)findViewById(R.id.option3ImageButton);
        option4ImageButton = (ImageButton)findViewById(R.id.option4ImageButton);

        reason1TextView = (TextView) findViewById(R.id.reason1TextView);
        reason2TextView = (TextView) findViewById(R.id.reason2TextView);
        reason3TextView = (TextView) findViewById(R.id.reason3TextView);
        reason4TextView = (TextView) findViewById(R.id.reason4TextView);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resets the selection to the "nothing picked" value that submitButtonClicked checks
        // before sending.
        reportCode = -1;
        reportString = "";
    }

    @Override
    public void onResume(){
        super.onResume();

        // The cast needs the application object to be an AppDelegate, otherwise it throws
        // ClassCastException on each resume.
        Tracker resumeTracker = ((AppDelegate)getApplicationContext()).getDefaultTracker();
        resumeTracker.setScreenName("CallReport");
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
        // Returning without calling super swallows the back key, so the activity cannot be
        // dismissed before reporting or closing.
        return;
    }

    /**
     * v must be an ImageButton whose tag's string form parses as an integer; otherwise the cast or
     * parseInt throws.
     */
    public void optionButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        ImageButton imageButton = (ImageButton)v;

        // For example, a button tagged "3" sets reportCode to 3, which then passes the -1 check in
        // submitButtonClicked.
        reportCode = Integer.parseInt(imageButton.getTag().toString());

        // All four buttons are reset to unchecked and clickable before the clicked one is
        // re-marked, so picking a new option clears the previous choice.
        option1ImageButton.setSelected(false);
        option1ImageButton.setImageResource(R.drawable.global_optionbutton);
        option1ImageButton.setClickable(true);
        // The tags are compared with ==, which tests object identity; when it holds, reportString
        // takes the text of the label paired with that button.
        if (option1ImageButton.getTag() == imageButton.getTag()) {
            reportString = reason1TextView.getText().toString();
        }

        option2ImageButton.setSelected(false);
        option2ImageButton.setImageResource(R.drawable.global_optionbutton);
        option2ImageButton.setClickable(true);
        if (option2ImageButton.getTag() == imageButton.getTag()) {
            reportString = reason2TextView.getText().toString();
        }

        option3ImageButton.setSelected(false);
        option3ImageButton.setImageResource(R.drawable.global_optionbutton);
        option3ImageButton.setClickable(true);
        if (option3ImageButton.getTag() == imageButton.getTag()) {
            reportString = reason3TextView.getText().toString();
        }

        option4ImageButton.setSelected(false);
        option4ImageButton.setImageResource(R.drawable.global_optionbutton);
        option4ImageButton.setClickable(true);
        if (option4ImageButton.getTag() == imageButton.getTag()) {
            reportString = reason4TextView.getText().toString();
        }

        // This runs after the resets so that the clicked button ends up checked; making it
        // unclickable ignores repeat taps on the current choice.
        imageButton.setSelected(true);
        imageButton.setImageResource(R.drawable.global_optionbuttonchecked);
        imageButton.setClickable(false);
    }

    public void submitButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        // reportCode is an Integer, so this comparison unboxes it; -1 means no option has been
        // picked yet, and the user only sees an alert.
        if (reportCode == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.call_report_reason_alert_body))
                    .setNegativeButton(getString(R.string.call_report_reason_alert_negative), null)
                    .show();
        } else {

            // With no connectivity, no request is made and the no-internet alert below is shown
            // instead.
            if (HelperMethods.hasInternetAccess(getApplicationContext()) == true) {
                JsonObject json = new JsonObject();
                json.addProperty("sessionId", SessionManager.sharedInstance(getApplicationContext()).Session.SessionId);
                json.addProperty("reason", reportString);

                LogManager.sharedInstance(getApplicationContext()).logInfo("started sending report: " + json.toString());

                // The request runs asynchronously, so this method returns at once and the callback
                // decides the next step.
                Ion.with(this)
                        .load(HelperMethods.API_BASE(this.getApplicationContext()) + "reportCall")
                        .setHeader("Cookie", HelperMethods.loadCookies(this))
                        .setTimeout(Constants.NETWORK_TIMEOUT)
                        .setJsonObjectBody(json)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (e == null) {
                                    // Only status 200 counts as success; any other code is only
                                    // logged, so the user stays on this screen with no message and
                                    // can submit again.
                                    if (result.getHeaders().code() == 200) {
                                        LogManager.sharedInstance(getApplicationContext()).logInfo("finished sending report: " + result.getResult().toString());
                                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog has only a negative button, so that is
                                                // the only case handled; it opens HomeActivity and
                                                // finishes this screen so it leaves the back stack.
                                                switch (which) {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        Intent i = new Intent(CallReportActivity.this, HomeActivity.class);
                                                        startActivity(i);
                                                        finish();
                                                        break;
                                                }
                                            }
                                        };

                                        AlertDialog.Builder builder = new AlertDialog.Builder(CallReportActivity.this);

                                        builder.setMessage(getString(R.string.call_report_confirm_alert_body))
                                                .setNegativeButton(getString(R.string.call_report_confirm_alert_negative), dialogClickListener)
                                                .show();
                                    } else {
                                        LogManager.sharedInstance(getApplicationContext()).logError("finished sending report with bad code: " + result.getHeaders().code());
                                    }
                                } else {
                                    // Transport failures, including the NETWORK_TIMEOUT limit, are
                                    // passed to handleException, and the user stays on this
                                    // screen.
                                    HelperMethods.handleException(getApplicationContext(), e);
                                }
                            }
                        });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.no_internet_alert_body))
                        .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                        .show();
            }
        }
    }

    /**
     * Leaves for HomeActivity without sending any report, whatever option is picked.
     */
    public void closeButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        Intent i = new Intent(CallReportActivity.this,HomeActivity.class);
        startActivity(i);
        finish();
    }
}
