/*
 * Runs the timed exchange screen after a call, where the user picks exchange or walk away. A
 * Handler ticks every second and lowers countdown, which starts at the session's
 * ExchangePicturesDuration. Each tick redraws the digit; from zero on, it reads the session's
 * IsSessionExchange and IsSessionHangup flags to open the send-contact screen or end the call. The
 * buttons set IsExchange or IsHangup in the shared session. Walk and the local broadcast open
 * CallEndActivity at once, and a pause marks a walk-away that opens it on resume. isFinishExecuted
 * records that a next screen was started, so later ticks and onPause do nothing more.
 */
package com.zaltania.ttandroid.activities.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

public class CallExchangeActivity extends BaseActivity {

    public TextView waitingLabel;
    public ImageView countdownImageView;
    public ImageView bgImageView;
    public TextView nameTextView;
    public TextView locationTextView;
    public TextView ageTextView;
    public ImageView genderImageView;
    public ImageButton exchangeImageButton;
    public ImageButton walkImageButton;

    /**
     * isFinishExecuted is set just before finish() in each exit path; isResignedActive records
     * that onPause ran while no next screen had been chosen.
     */
    public Boolean isFinishExecuted;
    public Boolean isResignedActive;

    /**
     * Tick period in milliseconds for postDelayed.
     */
    private final long CALL_TIMER_INTERVAL = 1000;
    public Handler callTimer;
    /**
     * Seconds left; it keeps falling below zero, where -1 locks the buttons and -10 forces a
     * hangup.
     */
    public Integer countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_call_exchange);

        callTimer = new Handler();

        waitingLabel = (TextView)findViewById(R.id.waitingLabel);
        countdownImageView = (ImageView)findViewById(R.id.countdownImageView);
        bgImageView = (ImageView)findViewById(R.id.bgImageView);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        locationTextView = (TextView)findViewById(R.id.locationTextView);
        ageTextView = (TextView)findViewById(R.id.ageTextView);
        genderImageView = (ImageView)findViewById(R.id.genderImageView);
        exchangeImageButton = (ImageButton)findViewById(R.id.exchangeImageButton);
        walkImageButton = (ImageButton)findViewById(R.id.walkImageButton);

        isFinishExecuted = false;
        isResignedActive = false;

        // For example, a duration of 10 shows num_9 on the first tick, one second after creation,
        // because each tick decrements before drawing.
        countdown = SessionManager.sharedInstance(getApplicationContext()).Session.ExchangePicturesDuration;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SessionManager.sharedInstance(getApplicationContext()).SyncInterval = 300L;

        // Registered here and unregistered in onDestroy; the action string must match what the
        // sender broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(applicationWillResignActive, new IntentFilter("applicationWillResignActive"));

        callTimer.postDelayed(handleTimer, CALL_TIMER_INTERVAL);
        showUserDetails();

        AudioHandler.sharedInstance(getApplicationContext()).playWithRes(R.raw.bell);

        // Tip: Call Exchange
        SharedPreferences preferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        boolean isTipShown = preferences.getBoolean("TutorialTipCallExchangeShown", false);

        if (!isTipShown) {
            showTipView(getString(R.string.tutorial_tip_call_exchange));

            // save changes
            editor.putBoolean("TutorialTipCallExchangeShown", true);
            editor.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker tracker = ((AppDelegate)getApplicationContext()).getDefaultTracker();
        tracker.setScreenName("CallExchange");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // A pause with no next screen chosen counts as walking away, so on return the user goes
        // straight to the end screen.
        if (isResignedActive) {
            regainActive();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // finish() itself leads to onPause, and the flag keeps a deliberate exit from being
        // recorded as the user leaving the screen.
        if (!isFinishExecuted) {
            resignActive();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(applicationWillResignActive);
        // Removes the tick that handleTimer keeps reposting, so no callback runs after the screen
        // is destroyed.
        callTimer.removeCallbacks(handleTimer);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Any such broadcast acts like tapping walk; passing a null view works because
     * walkButtonClicked never reads it.
     */
    private BroadcastReceiver applicationWillResignActive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            walkButtonClicked(null);
        }
    };

    /**
     * Fills the match card from the session's Match: any gender other than male shows the female
     * icon, and the background is a blurred copy of the match image.
     */
    public void showUserDetails() {
        nameTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Name);
        nameTextView.setAlpha(1.0f);

        if (SessionManager.sharedInstance(getApplicationContext()).Match.Gender == Constants.GenderType.GenderTypeMale) {
            genderImageView.setImageResource(R.drawable.global_gendermale);
        } else {
            genderImageView.setImageResource(R.drawable.global_genderfemale);
        }

        bgImageView.setImageBitmap(HelperMethods.blurImage(SessionManager.sharedInstance(getApplicationContext()).Match.Image, 30));
        genderImageView.setAlpha(1.0f);

        ageTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Age.toString());
        ageTextView.setAlpha(1.0f);

        locationTextView.setText(SessionManager.sharedInstance(getApplicationContext()).Match.Location);
        locationTextView.setAlpha(1.0f);
    }

    /**
     * The digit image is clamped to num_0 through num_10, so 12 shows num_10, 3 shows num_3 and -4
     * shows num_0. The drawable is looked up by name, so each of those resources must exist.
     */
    public void setCountdownNumber() {
        String numImageName;

        if (countdown >= 10) {
            numImageName = "num_10";
        } else if (countdown <= 0) {
            numImageName = "num_0";
        } else {
            numImageName = "num_" + countdown.toString();
        }

        countdownImageView.setImageResource(getResources().getIdentifier("drawable/" + numImageName, null, getPackageName()));

        // From -1 on, the choice is locked and the digit hidden. With exchange chosen the screen
        // shows the waiting label and keeps waiting for the session flags; otherwise it hangs up
        // at once.
        if (countdown <= -1) {
            exchangeImageButton.setClickable(false);
            walkImageButton.setClickable(false);

            countdownImageView.setVisibility(View.INVISIBLE);

            if (exchangeImageButton.isSelected()) {
                waitingLabel.setVisibility(View.VISIBLE);
            } else if (walkImageButton.isSelected()) {
                sessionHangup();
            } else {
                sessionHangup();
            }
        }
    }

    Runnable handleTimer = new Runnable() {
        @Override
        public void run() {
            // Once a hangup or exchange has finished this screen, a tick does nothing more.
            if (isFinishExecuted) {
                return;
            }
            countdown--;
            setCountdownNumber();
            // setCountdownNumber may itself have hung up; the flags then start no second screen.
            if (isFinishExecuted) {
                return;
            }

            // With exchange chosen, the ticks at 0 and at -1 to -9 each check the flags, and if
            // neither turns true the tick at -10 hangs up. Without exchange chosen, the tick at 0
            // checks the flags and the tick at -1 has already hung up inside setCountdownNumber.
            if (countdown <= -10) {
                sessionHangup();
            } else if (countdown <= 0) {
                if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionExchange) {
                    // init next call
                    sessionExchange();
                } else if (SessionManager.sharedInstance(getApplicationContext()).Session.IsSessionHangup) {
                    // finish call
                    sessionHangup();
                }
            }

            // Reschedules even after a hangup or exchange has called finish(); such ticks return at
            // once, and onDestroy removes the last one.
            callTimer.postDelayed(this, CALL_TIMER_INTERVAL);
        }
    };

    /**
     * The reason passed on records whether exchange had been chosen: remote hangup in exchange if
     * so, self hangup in exchange otherwise.
     */
    public void sessionHangup() {
        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;

        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", exchangeImageButton.isSelected() ? CallEndActivity.CallEndReason.CallEndReasonRemoteHangupInExchange.getValue() : CallEndActivity.CallEndReason.CallEndReasonSelfHangupInExchange.getValue());
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Sets IsHangup just as the hangup path does, but opens the send-contact screen instead of the
     * end screen.
     */
    public void sessionExchange() {
        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;

        Intent intent = new Intent(this, CallSendContactActivity.class);
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Marks a walk-away without navigating: it selects walk, locks both buttons and sets IsHangup,
     * and the move to the end screen waits for onResume.
     */
    public void resignActive() {
        walkImageButton.setSelected(true);

        exchangeImageButton.setClickable(false);
        walkImageButton.setClickable(false);

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;

        isResignedActive = true;
    }

    /**
     * Reports a self hangup even if exchange had been chosen before the pause.
     */
    public void regainActive() {
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", CallEndActivity.CallEndReason.CallEndReasonSelfHangupInExchange.getValue());
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }

    /**
     * Only records the choice; moving to the next screen waits for the timer and the session
     * flags.
     */
    public void exchangeButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        exchangeImageButton.setSelected(true);
        exchangeImageButton.setImageResource(R.drawable.call_btn_exchange_selected);

        exchangeImageButton.setClickable(false);
        walkImageButton.setClickable(false);

        SessionManager.sharedInstance(getApplicationContext()).Session.IsExchange = true;
    }

    /**
     * Ends the exchange at once without waiting for the countdown; view is null when this is
     * called from the broadcast receiver.
     */
    public void walkButtonClicked(View view) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        walkImageButton.setSelected(true);

        exchangeImageButton.setClickable(false);
        walkImageButton.setClickable(false);

        SessionManager.sharedInstance(getApplicationContext()).Session.IsHangup = true;

        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra("callEndReason", CallEndActivity.CallEndReason.CallEndReasonSelfHangupInExchange.getValue());
        startActivity(intent);

        isFinishExecuted = true;
        finish();
    }
}
