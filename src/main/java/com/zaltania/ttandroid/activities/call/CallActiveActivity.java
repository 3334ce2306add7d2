/*
 * Runs the screen shown during a live voice call. It shows the matched user's details, counts down
 * the remaining call time on a repeating Handler tick, and ends the call by opening either an end
 * screen or an exchange screen. Each tick of handleTimer checks the shared session's hangup flag
 * and steps the countdown. For the caller of a regular call, it also takes one credit every 60
 * ticks. Every exit path sets isFinishExecuted before finish(); if the screen is paused without
 * it, onPause hangs up and the next onResume goes straight to the end screen.
 */
package com.zaltania.ttandroid.activities.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.BaseActivity;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.SessionManager;
import com.zaltania.ttandroid.global.SettingsManager;
import com.zaltania.ttandroid.voip.VoipHandler;

public class CallActiveActivity extends BaseActivity implements SensorEventListener {

    /**
     * Tick period in milliseconds. Each tick counts as one second of call time, so a countdown of
     * 90 lasts about 90 × 0.95 ≈ 85.5 s of real time.
     */
    private final long CALL_TIMER_INTERVAL = 950;

    // MARK: - Members
    public FrameLayout dimLayout;
    public TextView timeTextView;
    public ImageButton speakerImageButton;
    public ImageView bgImageView;
    public TextView nameTextView;
    public TextView locationTextView;
    public ImageView genderImageView;
    public TextView ageTextView;
    public ImageView timeAnimeImageView;
    /**
     * Ticks left before callCompleted. It is set in onCreate by call type and only counted down
     * for blind calls and for the caller of a regular call.
     */
    public Integer countdown;
    /**
     * Ticks left until the next credit is taken. It is reset to 60 after each deduction.
     */
    public Integer creditCountdown;
    public Constants.CallType callType;
    public CallEndActivity.CallEndReason callEndReason;
    public Handler callTimer;
    public Boolean isCaller;
    /**
     * Set true just before each finish() so onPause does not treat the exit as leaving the app
     * mid-call.
     */
    public Boolean isFinishExecuted;
    /**
     * Set by resignActive during onPause. onResume checks it and closes the call via regainActive.
     */
    public Boolean isResignedActive;
    private SensorManager sensorManager;

    /**
     * Listens for the local "applicationWillResignActive" broadcast, only while the screen is
     * resumed. It treats the broadcast like the walk button: hang up and show the end screen.
     */
    private BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            walkButtonClicked(null);
        }
    };

    /**
     * Runs once per tick and reposts itself at its end, so the timer keeps going until onPause
     * removes the callback. A remote hangup seen in the shared session wins over the countdown.
     */
    Runnable handleTimer = new Runnable() {
        @Override
        public void run() {
            // Check if hangup
            if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionHangup) {

                // Session terminated
                sessionHangup();
            } else {

                // Check call type
                if (callType == Constants.CallType.CallTypeBlindCall || (callType == Constants.CallType.CallTypeRegularCall && isCaller)) {

                    // Handle countdown
                    if (countdown == 0) {
                        // Zero is checked before decrementing. A countdown of N therefore shows N
                        // animation steps and completes on tick N+1.
                        callCompleted();
                    } else {
                        updateTimeAnimation();
                        countdown--;
                    }
                }
            }

            // Only the caller of a regular call pays. Every 60 ticks one credit is taken from both
            // the in-memory settings and the "settings" preferences, e.g. a balance of 3 becomes 2
            // at tick 60.
            if (callType == Constants.CallType.CallTypeRegularCall && isCaller) {

                // Handle credit countdown
                creditCountdown--;
                if (creditCountdown <= 0) {
                    // Restart the 60-tick credit window.
                    creditCountdown = 60;

                    Integer creditsNumber = SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance;
                    SharedPreferences settings = CallActiveActivity.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("CreditsBalance", creditsNumber - 1);
                    SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance = creditsNumber - 1;
                    editor.commit();
                }
            }

            // Update handler
            callTimer.postDelayed(handleTimer, CALL_TIMER_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_call_active);

        callTimer = new Handler();

        // Init your UI variables
        dimLayout = (FrameLayout) findViewById(R.id.dimLayout);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        speakerImageButton = (ImageButton) findViewById(R.id.speakerImageButton);
        bgImageView = (ImageView) findViewById(R.id.bgImageView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        ageTextView = (TextView) findViewById(R.id.ageTextView);
        genderImageView = (ImageView) findViewById(R.id.genderImageView);
        timeAnimeImageView = (ImageView) findViewById(R.id.timeAnimeImageView);

        // Credit countdown is fixed at 60 seconds
        creditCountdown = 60;

        // Assign call type
        if (getIntent().hasExtra("callType")) {

            // Missing or unusable values fall back to a blind call. If the extra is absent
            // entirely, the else branch sets the same default.
            callType = Constants.CallType.fromInteger(getIntent().getIntExtra("callType", Constants.CallType.CallTypeBlindCall.getValue()));
        } else {

            callType = Constants.CallType.CallTypeBlindCall;
        }

        // Determine if current user is caller
        isCaller = getIntent().getBooleanExtra("isCaller", false);

        // Set variables
        isFinishExecuted = false;
        isResignedActive = false;

        // Check callType
        if (callType == Constants.CallType.CallTypeBlindCall) {

            // Get active call duration
            countdown = SessionManager.sharedInstance(getApplicationContext()).Session.ActiveCallDuration;

            // Hide remaining call time
            timeTextView.setVisibility(View.INVISIBLE);
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            // Set call duration
            if (isCaller) {

                // The caller gets one minute per credit plus one extra minute. For example, a
                // balance of 2 gives 2 × 60 + 60 = 180 ticks, shown as 03:00.
                countdown = SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance * 60 + 60;
            } else {

                // Callee gets a fixed call duration
                countdown = 3600;

                // Hide UI
                timeTextView.setVisibility(View.INVISIBLE);
                // The callee's fixed hour is not shown, so both the text and the stripe animation
                // are hidden.
                timeAnimeImageView.setVisibility(View.INVISIBLE);
            }
        }

        // Enable call volume control
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Ensure that screen does not get dimmed
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Proximity listening starts in onResume and stops in onPause.
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        // Show user details
        showUserDetails();

        // Run tip after delay
        final Handler handler = new Handler();
        // Delays the one-time tutorial tip by 3000 ms after the screen is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTipAfterDelay();
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prevent face from touching the screen
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);

        // [Analytics] Send a screen view.
        Tracker defaultTracker = ((AppDelegate)getApplicationContext()).getDefaultTracker();
        // The screen name is set before the hit, so the view is recorded as "CallActive".
        defaultTracker.setScreenName("CallActive");
        defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(applicationWillResignActive, new IntentFilter("applicationWillResignActive"));

        // Call timer
        callTimer.postDelayed(handleTimer, CALL_TIMER_INTERVAL);

        // Check resignActive state
        if (isResignedActive) {
            // Returning after a pause that was not a finish means the call was already hung up in
            // resignActive. This shows the end screen instead of resuming the call.
            regainActive();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ensure that screen is not blocked
        dimLayout.setVisibility(View.GONE);
        // The dim overlay is hidden first so the screen is not left covered if the sensor stops
        // reporting while paused.
        sensorManager.unregisterListener(this);
        // Deregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(applicationWillResignActive);

        // Remove timer
        callTimer.removeCallbacks(handleTimer);

        // Call resign active if finish is not executed
        if (!isFinishExecuted) {
            // Leaving the screen any other way than a finishing path counts as the user hanging
            // up.
            resignActive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Turns the speaker off and gives the volume keys back to the default stream, undoing the
        // voice-call stream chosen in onCreate.
        VoipHandler.sharedInstance(getApplicationContext()).changeSpeakerStatus(false);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Back is ignored, so the call ends only through the walk button, the timer, a remote hangup,
     * the broadcast or leaving the screen.
     */
    @Override
    public void onBackPressed() {}

    // MARK: - Helper methods
    public void showTipAfterDelay() {

        // The "TutorialTipCallActiveShown" flag in the "settings" preferences keeps the tip from
        // showing again once it has been stored.
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Check tip key
        if (!settings.getBoolean("TutorialTipCallActiveShown", false)) {

            // Show tip
            showTipView(getString(R.string.tutorial_tip_call_active));

            // Save setting
            editor.putBoolean("TutorialTipCallActiveShown", true);
            editor.commit();
        }
    }

    /**
     * Fills the header from the shared session's Match. Any gender other than male gets the female
     * icon.
     */
    public void showUserDetails() {

        // Update name, age, location and gender
        nameTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Name);
        nameTextView.setAlpha(1);
        if (SessionManager.sharedInstance(getApplicationContext()).Match.Gender == Constants.GenderType.GenderTypeMale) {
            genderImageView.setImageResource(R.drawable.global_gendermale);
        } else {
            genderImageView.setImageResource(R.drawable.global_genderfemale);
        }

        if (callType == Constants.CallType.CallTypeBlindCall) {

            // A blind call shows the match photo blurred with radius 30. A regular call shows it
            // unblurred.
            bgImageView.setImageBitmap(HelperMethods.blurImage(SessionManager.sharedInstance(getApplicationContext()).Match.Image, 30));
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            bgImageView.setImageBitmap(SessionManager.sharedInstance(getApplicationContext()).Match.Image);
        }
        genderImageView.setAlpha(1.0f);

        ageTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Age.toString());
        ageTextView.setAlpha(1);
        locationTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Location);
        locationTextView.setAlpha(1);
    }

    /**
     * Updates the countdown display for the value about to be decremented, then plays warning
     * sounds near the end.
     */
    public void updateTimeAnimation() {

        if (countdown <= 60) {

            // The drawable is looked up by name. For example, a countdown of 45 loads
            // "drawable/stripe_timer_45" and shows "45" as text.
            int imageResource = getResources().getIdentifier("drawable/stripe_timer_" + countdown.toString(), null, getPackageName());
            timeAnimeImageView.setImageResource(imageResource);
            timeTextView.setText(countdown.toString());
        } else {
            // Above 60 the time is shown as mm:ss. For example, 125 gives 2 minutes and 5 seconds,
            // shown as "02:05".
            Integer minutes = countdown / 60;
            Integer seconds = countdown % 60;

            timeTextView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
        }

        // Play sounds for last 10 seconds
        if (countdown == 10) {

            // At 10 the longer beep plays. From 5 down to 2 a single beep plays each tick, and
            // nothing plays at 1.
            AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.beep);
        } else if (countdown <= 5 && countdown > 1) {

            AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.beep_once);
        } else if (countdown == 1) {
        }
    }

    /**
     * Handles a hangup flagged in the shared session. It hangs up locally and reports it to the
     * end screen as a remote hangup for blind calls or a plain end for regular calls.
     */
    public void sessionHangup() {

        // Hangup call
        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        if (callType == Constants.CallType.CallTypeBlindCall) {

            callEndReason = CallEndActivity.CallEndReason.CallEndReasonRemoteHangup;
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            callEndReason = CallEndActivity.CallEndReason.CallEndReasonEnded;
        }

        // Show call end activity
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", callEndReason.getValue());
        startActivity(intent);

        // Set before finish() so the onPause it triggers skips resignActive.
        isFinishExecuted = true;
        finish();
    }

    /**
     * Called when the countdown reaches zero.
     */
    public void callCompleted() {

        // Hangup call
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        if (callType == Constants.CallType.CallTypeBlindCall) {

            // Show call exchange activity
            Intent intent = new Intent(this, CallExchangeActivity.class);
            // A blind call leaves IsHangup unset here, since the session continues into the
            // exchange screen.
            startActivity(intent);
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            // Show call end; the session ends too, as only a blind call's goes on to the exchange
            SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
            Intent intent = new Intent(this, CallEndActivity.class);
            callEndReason = CallEndActivity.CallEndReason.CallEndReasonEnded;
            intent.putExtra("callEndReason", callEndReason.getValue());
            startActivity(intent);
        }

        isFinishExecuted = true;
        finish();
    }

    // MARK: - Actions
    public void speakerButtonClicked(View v) {

        // The button's selected state is the only record of whether the speaker is on. Each click
        // flips it and the VoIP speaker together.
        if (speakerImageButton.isSelected()) {

            // Toggle speaker off
            speakerImageButton.setSelected(false);
            speakerImageButton.setImageResource(R.drawable.global_speakeroff);
            VoipHandler.sharedInstance(getApplicationContext()).changeSpeakerStatus(false);
        } else {

            // Toggle speaker on
            speakerImageButton.setSelected(true);
            speakerImageButton.setImageResource(R.drawable.global_speakeron);
            VoipHandler.sharedInstance(getApplicationContext()).changeSpeakerStatus(true);
        }
    }

    /**
     * Ends the call by the user's choice. It also runs from the broadcast receiver with a null
     * view, so the view is never used.
     */
    public void walkButtonClicked(View v) {

        // Hangup call
        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        if (callType == Constants.CallType.CallTypeBlindCall) {

            // A blind call reports a self hangup. A regular call reports only that it ended.
            callEndReason = CallEndActivity.CallEndReason.CallEndReasonSelfHangup;
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            callEndReason = CallEndActivity.CallEndReason.CallEndReasonEnded;
        }

        // Show call end activity
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", callEndReason.getValue());
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Hangs up at once but does not finish. The end screen is deferred to regainActive on the next
     * onResume.
     */
    public void resignActive() {

        // Perform hangup
        callEndReason = CallEndActivity.CallEndReason.CallEndReasonSelfHangup;
        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;
        VoipHandler.sharedInstance(getApplicationContext()).hangupCall();

        // Set resign active state
        isResignedActive = true;
    }

    /**
     * The call was already hung up in resignActive, so this only picks the end reason and closes.
     * The reason choice mirrors walkButtonClicked.
     */
    public void regainActive() {

        // Determine call end reason
        if (callType == Constants.CallType.CallTypeBlindCall) {

            callEndReason = CallEndActivity.CallEndReason.CallEndReasonSelfHangup;
        } else if (callType == Constants.CallType.CallTypeRegularCall) {

            callEndReason = CallEndActivity.CallEndReason.CallEndReasonEnded;
        }

        // Show call end activity
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", callEndReason.getValue());
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A proximity reading of 0 is treated as something against the screen. The full-screen
            // dim overlay then blocks touches until the reading changes.
            if (event.values[0] == 0) {
                dimLayout.setVisibility(View.VISIBLE);
            } else {
                dimLayout.setVisibility(View.GONE);
            }
        }
    }
}
