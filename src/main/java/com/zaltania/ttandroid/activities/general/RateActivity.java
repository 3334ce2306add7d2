/*
 * Asks the user to rate the app, then records the answer under "RateStatus" in the "settings"
 * preferences. A yes stores the done status and opens the Play Store page, no snoozes the prompt
 * by version, and later or close snoozes it by calls and sets "RateCallsCount" to 5. Back is
 * ignored, so the screen only closes through one of these buttons.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;

public class RateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rate);
    }

    @Override
    public void onResume(){
        super.onResume();
        AppDelegate application = (AppDelegate)getApplicationContext();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Rate");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed so the user must pick an answer, and each answer saves a status.
        return;
    }

    public void closeButtonClicked(View view)
    {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        // Close is handled the same as later, so closing the screen counts as a snooze by calls.
        this.laterButtonClicked(view);
    }

    public void sureButtonClicked(View view)
    {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // The status is committed before the store is opened, so the prompt stays done even if the
        // store intent fails.
        settingsEditor.putInt("RateStatus", Constants.RateStatus.RateStatusDone.getValue());
        settingsEditor.commit();

        //open the marketplace
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zaltania.ttandroid"));
        startActivity(marketIntent);
        finish();

    }

    public void noButtonClicked(View view)
    {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // Unlike later, no sets no call count, because only the call-based snooze uses
        // RateCallsCount.
        settingsEditor.putInt("RateStatus", Constants.RateStatus.RateStatusSnoozeVersion.getValue());
        settingsEditor.commit();
        finish();

    }

    public void laterButtonClicked(View view)
    {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        //set refresher for future
        SharedPreferences settings = getSharedPreferences("settings", 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // The call count is set to 5 along with the status, and both are committed in one edit.
        settingsEditor.putInt("RateStatus", Constants.RateStatus.RateStatusSnoozeCalls.getValue());
        settingsEditor.putInt("RateCallsCount", 5);
        settingsEditor.commit();

        finish();
    }
}
