/*
 * Places the caller's side of a call. It either searches for matches or starts with a match passed
 * in the intent, asks the server to deliver the call, then waits for the VoIP session to become
 * ready and connected before handing off to CallActiveActivity. A self-reposting one-second
 * Handler tick (handleTimer) advances a four-state machine held in deliverStatus and timeElapsed,
 * polling flags on the shared SessionManager session. Replies to the matches and deliver-call
 * requests change state only while isCanceled is false. Each deliberate exit sets isFinishExecuted
 * before finish so onPause does not hang up as if backgrounded, and returning after backgrounding
 * always sends the user home.
 */
package com.zaltania.ttandroid.activities.call;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.BaseActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.classes.Session;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SessionManager;
import com.zaltania.ttandroid.global.SettingsManager;
import com.zaltania.ttandroid.voip.VoipHandler;

import java.io.InputStream;
import java.text.DateFormat;

public class CallDeliverActivity extends BaseActivity implements CallMatchesFragment.OnFragmentInteractionListener {

    /**
     * Delay in milliseconds between timer ticks; the TIMEOUT_ values below count these ticks, so
     * TIMEOUT_CALLING of 240 is about four minutes.
     */
    private final Integer CALL_TIMER_INTERVAL = 1000;
    private final Integer TIMEOUT_SEARCHING = 4;
    /**
     * Default number of ticks to wait in the calling state before going busy; deliverCall replaces
     * it for each call from the server reply.
     */
    private final Integer TIMEOUT_CALLING = 240;
    /**
     * Tick count within the calling state at which the button switches to its calling image and
     * the looping ringback tone starts.
     */
    private final Integer TIMEOUT_CONNECTING = 10;
    private final Integer TIMEOUT_BUSY = 3;
    /**
     * Milliseconds per full turn of the search spinner.
     */
    private final Integer ANIMATION_SEARCH_ROTATION_DURATION = 1800;

    public Constants.CallType callType;

    public Handler sonarTimer;
    public Handler callTimer;

    public ImageView bgImageView;
    public ImageView searchAnimImageView;
    public ImageButton confirmImageButton;
    public ImageButton rejectImageButton;
    public TextView nameTextView;
    public TextView locationTextView;
    public TextView ageTextView;
    public ImageView genderImageView;
    public RelativeLayout iceBreakerRelativeLayout;
    public TextView iceBreakerTextView;

    public Fragment matchesFragment;

    public FrameLayout matchesContainerFrameLayout;

    /**
     * Ticks since the last state change; goToSearching, goToCalling, goToConnecting and goToBusy
     * each reset it to 0, so the timeouts in handleTimer are measured from entering the current
     * state.
     */
    public Integer timeElapsed;
    /**
     * Calling-state limit in ticks; starts at TIMEOUT_CALLING and is set again from each
     * deliverCall reply.
     */
    public Integer callingTimeout;
    /**
     * Current state; onCreate always reaches either goToSearching or goToCalling, so it is
     * non-null before the first tick.
     */
    public CallDeliverStatus deliverStatus;
    /**
     * Set just before every deliberate finish so the onPause that follows skips resignActive.
     */
    public Boolean isFinishExecuted;
    /**
     * Set by resignActive when the screen is paused without finishing; onResume then calls
     * regainActive, which leaves for the home screen.
     */
    public Boolean isResignedActive;
    /**
     * Position sent to the server with getMatches and deliverCall; deliverCall increments it
     * before each request, so starting from 0 the first delivered call sends 1 and a later search
     * also asks with 1.
     */
    public Integer currMatchIndex;

    /**
     * Once true, replies from getMatches and deliverCall no longer change state or show dialogs;
     * endButtonClicked, endView and resignActive all set it.
     */
    public Boolean isCanceled;

    // Ticks once per interval and advances the delivery state machine.
    Runnable handleTimer = new Runnable() {
        // Branches are checked in order and at most one runs per tick. In Searching, matches are
        // fetched only when timeElapsed equals 4, so the equality prevents repeated fetches while
        // the matches list or an alert stays open. In Calling, the timeout test comes before the
        // tick-10 ringback test, so a server callingTimeout of 10 or less ends in busy without
        // ringing.
        public void run() {

            // Incremented before the checks, so the first tick after a reset sees 1.
            timeElapsed++;

            if (deliverStatus == CallDeliverStatus.CallDeliverStatusSearching && timeElapsed == TIMEOUT_SEARCHING) {

                findMathces();
            }
            else if (deliverStatus == CallDeliverStatus.CallDeliverStatusCalling &&  timeElapsed >= callingTimeout){

                goToBusy();
            }
            else if (deliverStatus == CallDeliverStatus.CallDeliverStatusCalling &&  timeElapsed == TIMEOUT_CONNECTING){

                confirmImageButton.setImageResource(R.drawable.call_btn_calling);
                AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.classic_calling_tone, true, 1.0f);
            }
            else if (deliverStatus == CallDeliverStatus.CallDeliverStatusBusy && timeElapsed >= TIMEOUT_BUSY) {

                // After three busy ticks a blind call goes back to searching for another match,
                // while a regular call returns home.
                if (callType == Constants.CallType.CallTypeBlindCall) {

                    goToSearching();
                }
                else if (callType == Constants.CallType.CallTypeRegularCall) {

                    endView();
                }
            }

            // While a call is being placed, polls the shared session each tick: hangup wins over
            // connected, and connected wins over ready. In Connecting, a session that stays ready
            // without connecting re-enters goToConnecting every tick, which repeats the same
            // settings.
            if (deliverStatus == CallDeliverStatus.CallDeliverStatusCalling || deliverStatus == CallDeliverStatus.CallDeliverStatusConnecting) {

                if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionHangup) {

                    goToBusy();
                }
                else if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionConnected) {

                    goToActiveCall();
                }
                else if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionReady) {

                    goToConnecting();
                }
            }

            // Reposts itself after every tick, including ones that changed state or finished the
            // screen; the chain is broken only by removeCallbacks in onPause.
            callTimer.postDelayed(this, CALL_TIMER_INTERVAL);
        }
    };

    /**
     * States of the calling screen; the state machine compares the constants directly and does not
     * use the integer values.
     */
    public enum CallDeliverStatus {
        CallDeliverStatusSearching(0),
        CallDeliverStatusCalling(1),
        CallDeliverStatusConnecting(2),
        CallDeliverStatusBusy(3);

        private final int value;

        private CallDeliverStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builds a full-screen portrait layout that keeps the screen awake, then either searches for
     * matches or, when the intent carries a match with a non-empty UserId, calls that match
     * straight away. A missing callType extra defaults to blind call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_call_deliver);

        // Created before any state method runs because handleTimer and onResume post on it.
        callTimer = new Handler();

        bgImageView = (ImageView) findViewById(R.id.bgImageView);
        searchAnimImageView = (ImageView) findViewById(R.id.searchAnimImageView);
        confirmImageButton = (ImageButton) findViewById(R.id.confirmImageButton);
        rejectImageButton = (ImageButton) findViewById(R.id.rejectImageButton);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        ageTextView = (TextView) findViewById(R.id.ageTextView);
        genderImageView = (ImageView) findViewById(R.id.genderImageView);
        matchesContainerFrameLayout = (FrameLayout) findViewById(R.id.matchesContainerFrameLayout);
        iceBreakerRelativeLayout = (RelativeLayout) findViewById(R.id.iceBreakerRelativeLayout);
        iceBreakerTextView = (TextView) findViewById(R.id.iceBreakerTextView);

        callingTimeout = TIMEOUT_CALLING;

        isFinishExecuted = false;
        isResignedActive = false;
        currMatchIndex = 0;
        isCanceled = false;

        // Hardware volume keys adjust the music stream while this screen is shown; onDestroy
        // restores the default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getIntent().hasExtra("callType")) {

            callType = Constants.CallType.fromInteger(getIntent().getIntExtra("callType", Constants.CallType.CallTypeBlindCall.getValue()));
        }
        else {

            callType = Constants.CallType.CallTypeBlindCall;
        }

        Match match = getIntent().getParcelableExtra("match");

        // An empty UserId is treated the same as no match; match.UserId must be non-null when a
        // match is present.
        if (match == null || match.UserId.length() == 0) {

            goToSearching();
        }
        else {

            callMatchChosenWithMatch(match);
        }
    }

    /**
     * Registers the three local broadcast receivers and starts the tick chain on every resume,
     * pairing with onPause, which removes both. A resume after a pause that did not finish ends
     * the screen through regainActive.
     */
    @Override
    public void onResume() {

        super.onResume();

        Tracker t = ((AppDelegate) getApplicationContext()).getDefaultTracker();
        t.setScreenName("CallDeliver");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        LocalBroadcastManager.getInstance(this).registerReceiver(voipDidStartListening, new IntentFilter("voipDidStartListening"));
        LocalBroadcastManager.getInstance(this).registerReceiver(voipDidConnect, new IntentFilter("voipDidConnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(applicationWillResignActive, new IntentFilter("applicationWillResignActive"));

        callTimer.postDelayed(handleTimer, CALL_TIMER_INTERVAL);

        if (isResignedActive) {

            regainActive();
        }
    }

    /**
     * Stops the receivers and ticks whenever the screen leaves the foreground. Unless a deliberate
     * exit already set isFinishExecuted, the pause is treated as backgrounding and resignActive
     * hangs up.
     */
    @Override
    public void onPause() {

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(voipDidStartListening);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voipDidConnect);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(applicationWillResignActive);

        callTimer.removeCallbacks(handleTimer);

        if (!isFinishExecuted) {

            resignActive();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, returning the volume keys to
        // the default stream.
        setVolumeControlStream(Integer.MIN_VALUE);
    }

    /**
     * Back presses are swallowed, so the screen is left only through the end button, an alert
     * button, a state transition or the app going to the background.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Marks the current shared session ready when the VoIP layer broadcasts that it is listening.
     */
    private BroadcastReceiver voipDidStartListening = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SessionManager.sharedInstance(getApplicationContext()).Session.IsReady = true;
        }
    };

    /**
     * Marks the current shared session connected on the VoIP connect broadcast.
     */
    private BroadcastReceiver voipDidConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SessionManager.sharedInstance(getApplicationContext()).Session.IsConnected = true;
        }
    };

    /**
     * Ends the screen outright when the app broadcasts that it is about to lose focus.
     */
    private BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            endView();
        }
    };

    /**
     * Fills the labels from the match stored in SessionManager and shows them by restoring full
     * alpha; hideUserDetails hides them with alpha 0, so the layout keeps its space. Any gender
     * other than male shows the female icon, and Match.Age must be non-null.
     */
    public void showUserDetails() {

        nameTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Name);
        if (SessionManager.sharedInstance(getApplicationContext()).Match.Gender == Constants.GenderType.GenderTypeMale) {

            genderImageView.setImageResource(R.drawable.global_gendermale);
        }
        else {

            genderImageView.setImageResource(R.drawable.global_genderfemale);
        }
        ageTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Age.toString());
        locationTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Location);

        genderImageView.setAlpha(1.0f);
        ageTextView.setAlpha(1.0f);
        nameTextView.setAlpha(1.0f);
        locationTextView.setAlpha(1.0f);
    }

    /**
     * Downloads the match picture from Match.ImageUrl with the saved cookies, stores the decoded
     * bitmap on the match, and shows it as the background, blurred with radius 30 for blind calls
     * and unblurred for regular calls. Non-200 replies are only logged, leaving the current
     * background in place.
     */
    public void showUserImage() {

        Ion.with(this).load(SessionManager.sharedInstance(getApplicationContext()).Match.ImageUrl).setHeader("Cookie", HelperMethods.loadCookies(this)).setTimeout(Constants.NETWORK_TIMEOUT).asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
            @Override
            public void onCompleted(Exception e, Response<InputStream> result) {

                if (e == null) {

                    if (result.getHeaders().code() == 200) {

                        SessionManager.sharedInstance(getApplicationContext()).Match.Image = BitmapFactory.decodeStream(result.getResult());

                        if (callType == Constants.CallType.CallTypeBlindCall) {

                            bgImageView.setImageBitmap(HelperMethods.blurImage(SessionManager.sharedInstance(getApplicationContext()).Match.Image, 30));
                        }
                        else if (callType == Constants.CallType.CallTypeRegularCall) {

                            bgImageView.setImageBitmap(SessionManager.sharedInstance(getApplicationContext()).Match.Image);
                        }
                    }
                    else {

                        LogManager.sharedInstance(getApplicationContext()).logError("failed to get image with code: " + result.getHeaders().code());
                    }
                }
                else {

                    HelperMethods.handleException(getApplicationContext(), e);
                }
            }
        });
    }

    /**
     * Resets the background to the default drawable and fades the match labels out; goToSearching
     * calls it before each search.
     */
    public void hideUserDetails() {

        bgImageView.setImageResource(R.drawable.stripe_bg_facespink);
        genderImageView.setAlpha(0.0f);
        ageTextView.setAlpha(0.0f);
        nameTextView.setAlpha(0.0f);
        locationTextView.setAlpha(0.0f);
    }

    /**
     * Shows the prompt text from the deliverCall reply; hideIceBreaker uses INVISIBLE, so the
     * layout does not shift.
     */
    public void showIceBreaker(String iceBreaker) {

        iceBreakerTextView.setText(iceBreaker);
        iceBreakerRelativeLayout.setVisibility(View.VISIBLE);
    }

    public void hideIceBreaker() {

        iceBreakerRelativeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs the same hangup and exit steps as endView, reached from the end button, with
     * isFinishExecuted set before finish so the coming onPause does not run resignActive.
     */
    public void endButtonClicked(View view) {

        AudioHandler.sharedInstance(getApplicationContext()).stop();
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        stopSearchAnimation();

        isCanceled = true;

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Enters the searching state and resets the tick count, so findMathces runs on the fourth
     * tick. It clears match details and the prompt, then starts the spinner and sonar 300 ms later
     * on a separate Handler that onPause does not cancel.
     */
    public void goToSearching() {

        deliverStatus = CallDeliverStatus.CallDeliverStatusSearching;
        timeElapsed = 0;

        hideUserDetails();
        hideIceBreaker();

        confirmImageButton.setImageResource(R.drawable.call_btn_searching);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                startSearchAnimation();
            }
        }, 300);
    }

    /**
     * Asks the server for candidate matches from currMatchIndex. Only a 200 reply with both
     * isCallsTime and hasCredits true reaches showBestMatches. Without credits, or on a bad
     * status, an exception or no connectivity, an alert appears whose button returns home via
     * endView.
     */
    public void findMathces() {

        if (HelperMethods.hasInternetAccess(getApplicationContext())) {

            LogManager.sharedInstance(getApplicationContext()).logInfo("started getting matches");

            Ion.with(this).load(HelperMethods.API_BASE(getApplicationContext()) + "getMatches?matchIndex=" + currMatchIndex).setHeader("Cookie", HelperMethods.loadCookies(this)).setTimeout(Constants.NETWORK_TIMEOUT).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {

                    if (e == null) {

                        if (result.getHeaders().code() == 200) {

                            LogManager.sharedInstance(getApplicationContext()).logInfo("finished getting matches: " + result.getResult().toString());

                            if (!isCanceled) {

                                // Both keys must be present in a 200 reply; get returns null for a
                                // missing key, and getAsBoolean then fails.
                                Boolean isCallsTime = result.getResult().get("isCallsTime").getAsBoolean();
                                Boolean isUserHasCredits = result.getResult().get("hasCredits").getAsBoolean();

                                // Calls-closed takes precedence over no credits. The alert shows
                                // the configured start and end times in place of @1 and @2, and
                                // its button has no listener. Because timeElapsed is already past
                                // TIMEOUT_SEARCHING, no later tick searches again, so the user
                                // leaves through the end button.
                                if (!isCallsTime) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);

                                    String msg = getString(R.string.calls_time_alert_body);
                                    msg = msg.replace("@1", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsStartTime));
                                    msg = msg.replace("@2", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsEndTime));
                                    builder.setMessage(msg)
                                            .setNegativeButton(getString(R.string.calls_time_alert_negative), null)
                                            .show();

                                    stopSearchAnimation();
                                    AudioHandler.sharedInstance(getApplicationContext()).fadeOut();
                                }
                                else if (!isUserHasCredits) {

                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_NEGATIVE:

                                                    endView();
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);
                                    builder.setMessage(getString(R.string.no_credits_alert_body))
                                            .setNegativeButton(getString(R.string.no_credits_alert_negative), dialogClickListener)
                                            .show();

                                    stopSearchAnimation();
                                    AudioHandler.sharedInstance(getApplicationContext()).fadeOut();
                                }
                                else {

                                    showBestMatches(result.getResult().get("matches").getAsJsonArray());
                                }
                            }
                        }
                        else {

                            // The alert appears only if the user has not already left, but the bad
                            // status code is logged either way.
                            if (!isCanceled) {

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:

                                                endView();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);
                                builder.setMessage(getString(R.string.server_error_alert_body))
                                        .setNegativeButton(getString(R.string.server_error_alert_negative), dialogClickListener)
                                        .show();
                            }

                            LogManager.sharedInstance(getApplicationContext()).logError("finished getting matches with bad code: " + result.getHeaders().code());
                        }

                    }
                    else {

                        if (!isCanceled) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:

                                            endView();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);
                            builder.setMessage(getString(R.string.server_error_alert_body))
                                    .setNegativeButton(getString(R.string.server_error_alert_negative), dialogClickListener)
                                    .show();
                        }

                        HelperMethods.handleException(getApplicationContext(), e);
                    }
                }
            });
        }
        else {

            // Without connectivity no request is made, and the alert's button returns home.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            endView();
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
     * Stops the spinner and sound. For a non-empty array it shows a CallMatchesFragment, passing
     * the array as a JSON string under the "json" argument; for an empty array it shows an alert
     * whose button returns home. The state stays Searching while the list is shown.
     */
    public void showBestMatches(JsonArray json) {

        stopSearchAnimation();
        AudioHandler.sharedInstance(getApplicationContext()).stop();

        if (json.size() > 0) {

            matchesFragment = new CallMatchesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("json", json.toString());
            matchesFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.matchesContainerFrameLayout, matchesFragment).commit();

            matchesContainerFrameLayout.setVisibility(View.VISIBLE);
        }
        else {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            endView();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.call_no_matches_alert_body))
                    .setNegativeButton(getString(R.string.call_no_matches_alert_negative), dialogClickListener)
                    .show();
        }
    }

    /**
     * Required by the fragment listener interface; takes no action here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {


    }

    /**
     * Plays a click, removes the matches list if one was shown, stores the chosen match in
     * SessionManager and starts calling it. onCreate also calls this with the intent's match while
     * matchesFragment is still null, so no removal is attempted.
     */
    public void callMatchChosenWithMatch(Match match) {

        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        if (matchesFragment != null) {

            getFragmentManager().beginTransaction().remove(matchesFragment).commit();
            matchesContainerFrameLayout.setVisibility(View.GONE);
        }

        SessionManager.sharedInstance(getApplicationContext()).Match = match;

        goToCalling();
    }

    /**
     * Relies on matchesFragment having been set by showBestMatches; removes the list and returns
     * home.
     */
    public void callMatchCanceled() {

        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        getFragmentManager().beginTransaction().remove(matchesFragment).commit();
        matchesContainerFrameLayout.setVisibility(View.GONE);

        endView();
    }

    /**
     * Shows the calling tip only for blind calls and only once, recording it under
     * TutorialTipCallCallingShown in the "settings" preferences. It then enters Calling, shows the
     * chosen match's details, resets the shared session and sends the call request for the match's
     * user id.
     */
    public void goToCalling() {

        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = settings.edit();

        if (!settings.getBoolean("TutorialTipCallCallingShown", false) && callType.getValue() == Constants.CallType.CallTypeBlindCall.getValue()) {

            showTipView(getString(R.string.tutorial_tip_call_calling));

            editor.putBoolean("TutorialTipCallCallingShown", true);
            editor.commit();
        }

        deliverStatus = CallDeliverStatus.CallDeliverStatusCalling;
        timeElapsed = 0;

        confirmImageButton.setImageResource(R.drawable.call_btn_connecting);

        showUserDetails();

        SessionManager.sharedInstance(getApplicationContext()).resetSession();

        deliverCall(SessionManager.sharedInstance(getApplicationContext()).Match.UserId);
    }

    /**
     * Posts userId, the incremented match index and the call type to deliverCall. A 200 reply with
     * isRecipientAvailable true starts a new session, and false moves to busy. A bad status, an
     * exception or no connectivity shows an alert whose button returns home.
     */
    public void deliverCall(String userId) {

        if (HelperMethods.hasInternetAccess(getApplicationContext())) {

            // Incremented before the request is known to succeed, so every attempt moves the index
            // forward.
            currMatchIndex++;

            JsonObject json = new JsonObject();
            json.addProperty("userId", userId);
            json.addProperty("matchIndex", currMatchIndex);
            json.addProperty("callType", callType.getValue());

            LogManager.sharedInstance(getApplicationContext()).logInfo("started deliver call: " + json.toString());

            Ion.with(this).load(HelperMethods.API_BASE(getApplicationContext()) + "deliverCall").setHeader("Cookie", HelperMethods.loadCookies(this)).setTimeout(Constants.NETWORK_TIMEOUT).setJsonObjectBody(json).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {

                    if (e == null) {

                        if (result.getHeaders().code() == 200) {

                            LogManager.sharedInstance(getApplicationContext()).logInfo("finished deliver call: " + result.getResult().toString());

                            if (!isCanceled) {

                                Boolean isAvailable = result.getResult().get("isRecipientAvailable").getAsBoolean();

                                if (isAvailable) {

                                    Session session = new Session();

                                    // Falls back to the 240-tick default when the reply lacks
                                    // callingTimeout, so a value from an earlier call is not
                                    // carried over.
                                    callingTimeout = result.getResult().has("callingTimeout") ? result.getResult().get("callingTimeout").getAsInt() : TIMEOUT_CALLING;

                                    if (result.getResult().has("callingTimeout")) {

                                        callingTimeout = result.getResult().get("callingTimeout").getAsInt();
                                    }

                                    // sessionId must be present. The new Session replaces the
                                    // shared one before sync starts, and the picture URL below is
                                    // built from the same id.
                                    session.SessionId = result.getResult().get("sessionId").getAsString();

                                    SessionManager.sharedInstance(getApplicationContext()).Session = session;
                                    SessionManager.sharedInstance(getApplicationContext()).startSessionSync();

                                    String imageUrl = HelperMethods.API_BASE(getApplicationContext()) + "getMatchPicture?sessionId=" + session.SessionId;
                                    SessionManager.sharedInstance(getApplicationContext()).Match.ImageUrl = imageUrl;

                                    // The optional durations are written to the new session only
                                    // when the reply includes them.
                                    if (result.getResult().has("activeCallDuration")) {
                                        
                                        SessionManager.sharedInstance(getApplicationContext()).Session.ActiveCallDuration = result.getResult().get("activeCallDuration").getAsInt();
                                    }
                                    if (result.getResult().has("exchangePicturesDuration")) {

                                        SessionManager.sharedInstance(getApplicationContext()).Session.ExchangePicturesDuration = result.getResult().get("exchangePicturesDuration").getAsInt();
                                    }

                                    // The picture download completes asynchronously and does not
                                    // hold up the VoIP setup below.
                                    showUserImage();

                                    if (result.getResult().has("iceBreaker")) {
                                        showIceBreaker(result.getResult().get("iceBreaker").getAsString());
                                    }

                                    // When VoIP is already online, any previous call is hung up
                                    // and the session is marked ready here. Otherwise goOnline is
                                    // called, and the voipDidStartListening receiver sets IsReady
                                    // when that broadcast arrives.
                                    if (VoipHandler.sharedInstance(getApplicationContext()).isOnline()) {

                                        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();
                                        SessionManager.sharedInstance(getApplicationContext()).Session.IsReady = true;
                                    }
                                    else {

                                        VoipHandler.sharedInstance(getApplicationContext()).goOnline();
                                    }
                                }
                                else {

                                    goToBusy();
                                }
                            }
                        }
                        else {

                            if (!isCanceled) {

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_NEGATIVE:

                                                endView();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);
                                builder.setMessage(getString(R.string.server_error_alert_body))
                                        .setNegativeButton(getString(R.string.server_error_alert_negative), dialogClickListener)
                                        .show();
                            }

                            LogManager.sharedInstance(getApplicationContext()).logError("finished deliver call bad code: " + result.getHeaders().code());
                        }

                    }
                    else {

                        if (!isCanceled) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:

                                            endView();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(CallDeliverActivity.this);
                            builder.setMessage(getString(R.string.server_error_alert_body))
                                    .setNegativeButton(getString(R.string.server_error_alert_negative), dialogClickListener)
                                    .show();
                        }

                        HelperMethods.handleException(getApplicationContext(), e);
                    }
                }
            });
        }
        else {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            endView();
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
     * Entered once the session reports ready: swaps the button image, silences the ringback and
     * sets the session sync interval to 300, shorter than the 1000 set for the active call.
     */
    public void goToConnecting() {

        deliverStatus = CallDeliverStatus.CallDeliverStatusConnecting;
        timeElapsed = 0;

        confirmImageButton.setImageResource(R.drawable.call_btn_getready);

        AudioHandler.sharedInstance(getApplicationContext()).stop();

        SessionManager.sharedInstance(getApplicationContext()).SyncInterval = 300L;
    }

    /**
     * Shows the busy tip once for blind calls, then enters Busy. It stops the spinner and sound,
     * fades audio, and marks the session hung up before hanging up VoIP; handleTimer moves on
     * after three ticks.
     */
    public void goToBusy() {

        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = settings.edit();

        if (!settings.getBoolean("TutorialTipCallBusyShown", false) && callType.getValue() == Constants.CallType.CallTypeBlindCall.getValue()) {

            showTipView(getString(R.string.tutorial_tip_call_busy));

            editor.putBoolean("TutorialTipCallBusyShown", true);
            editor.commit();
        }

        deliverStatus = CallDeliverStatus.CallDeliverStatusBusy;
        timeElapsed = 0;

        stopSearchAnimation();

        confirmImageButton.setImageResource(R.drawable.call_btn_busy);
        AudioHandler.sharedInstance(getApplicationContext()).fadeOut();

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();
    }

    /**
     * Charges one credit, writing the reduced balance both to the "settings" preferences and to
     * the in-memory settings; a balance of 5 becomes 4 in each. It then opens CallActiveActivity
     * as the caller with the same call type, and sets isFinishExecuted before finish so onPause
     * does not hang up the call that is now active.
     */
    public void goToActiveCall()
    {
        SessionManager.sharedInstance(getApplicationContext()).SyncInterval = 1000L;

        Integer creditsNumber = SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance;

        SharedPreferences sharedPreferences = getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CreditsBalance", creditsNumber - 1);
        SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance = --creditsNumber;
        editor.commit();

        Intent intent = new Intent(this, CallActiveActivity.class);
        intent.putExtra("callType", callType.getValue());
        intent.putExtra("isCaller", true);
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Common exit: stops the spinner and sound, fades audio, marks the session hung up and hangs
     * up VoIP, sets isCanceled so pending replies are ignored, and returns to HomeActivity. Every
     * alert button with a listener, the resign-active broadcast, the regular-call busy timeout and
     * regainActive end here.
     */
    public void endView() {

        stopSearchAnimation();
        AudioHandler.sharedInstance(getApplicationContext()).fadeOut();

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        isCanceled = true;

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        isFinishExecuted = true;

        finish();
    }

    /**
     * Runs when the screen is paused without finishing. It tears down the call like endView but
     * keeps the activity open, setting isResignedActive so the next onResume sends the user home.
     */
    public void resignActive() {

        stopSearchAnimation();
        AudioHandler.sharedInstance(getApplicationContext()).fadeOut();

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        isCanceled = true;
        isResignedActive = true;
    }

    /**
     * A call placed here never resumes after backgrounding; returning always exits to home.
     */
    public void regainActive() {

        endView();
    }

    /**
     * Spins the search image endlessly around its center at one linear turn per 1.8 seconds and
     * starts the looping sonar.
     */
    public void startSearchAnimation() {

        searchAnimImageView.setVisibility(View.VISIBLE);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(ANIMATION_SEARCH_ROTATION_DURATION);
        searchAnimImageView.startAnimation(rotateAnimation);

        playSonar();
    }

    /**
     * Also stops any sound AudioHandler is playing, not only the sonar.
     */
    public void stopSearchAnimation() {

        searchAnimImageView.setVisibility(View.INVISIBLE);
        searchAnimImageView.clearAnimation();

        AudioHandler.sharedInstance(getApplicationContext()).stop();
    }

    /**
     * Loops the sonar at half volume.
     */
    public void playSonar() {

        AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.sonar, true, 0.5f);
    }
}
