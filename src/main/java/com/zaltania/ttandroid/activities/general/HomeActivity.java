/*
 * Runs the home screen. onCreate wires the views, restores the availability toggle from the shared
 * SettingsManager and asks for push registration once. onResume starts a self-reposting Handler
 * task that refreshes the contacts badge, the credits balance and, inside the calls window, the
 * online matches count from the API; onPause stops that task and removes the local broadcast
 * receivers. Each refresh first shows the cached value from the "settings" SharedPreferences or
 * SettingsManager, and replaces both the view and the cache only on an HTTP 200 answer. Settings
 * buttons swap fragments in one container, and settingsOkButtonClicked closes it and either saves
 * or rolls back SettingsManager.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.zaltania.ttandroid.activities.call.CallDeliverActivity;
import com.zaltania.ttandroid.activities.settings.ContactsFragment;
import com.zaltania.ttandroid.activities.settings.FilterFragment;
import com.zaltania.ttandroid.activities.settings.InfoFragment;
import com.zaltania.ttandroid.activities.settings.RulesFragment;
import com.zaltania.ttandroid.activities.settings.SettingsFragment;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the home screen. It polls the contacts badge, the credits balance and, in calls time, the
 * online matches counter, keeps the online or offline toggle in sync with SettingsManager, and
 * hosts the settings fragments in
 * settingsContainerFrameLayout, hiding the main controls while one is open.
 */
public class HomeActivity extends BaseActivity
        implements ContactsFragment.OnFragmentInteractionListener, FilterFragment.OnFragmentInteractionListener, InfoFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {

    //UI
    public ImageButton callImageButton;
    /**
     * Badge for received contacts; it is made invisible whenever the count shown is 0, both from
     * the cache and from the server answer.
     */
    public TextView contactsNotificationTextView;
    public ImageButton creditsImageButton;
    public TextView creditsTextView;
    public ImageButton availabilityImageButton;
    public Button feedbackButton;
    public FrameLayout settingsContainerFrameLayout;
    public LinearLayout settingsButtonsLinearLayout;
    public TextView envTextView;
    public ImageView onlineMatchesImageView;
    public TextView onlineMatchesTextView;
    /**
     * Counts taps on the hidden log button; it starts at 0 in onCreate and returns to 0 each time
     * it reaches 10.
     */
    public Integer logButtonClickCount;

    //Properties
    public Fragment settingsFragment;
    /**
     * Reset to false each time a page is first shown by showSettingsPage; settingsOkButtonClicked
     * unboxes it, so it must be non-null before OK is handled.
     */
    public Boolean settingsUpdateSettings;

    //Handler
    public Handler handler;
    /**
     * One shared Runnable instance, so the handler.removeCallbacks call in onPause finds and
     * cancels the pending repost and ends the 20 second chain.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            //update badge counter
            updateContactsNotificationBadge();

            //update credits number
            updateCreditsNumber();

            // Outside the calls window the matches count is not polled, so its text and icon keep
            // whatever the last poll set.
            if (isCallsTime()) {
                updateOnlineMatchesCounter();
            }

            //run again in X seconds
            handler.postDelayed(this, 20000);
        }
    };

    /**
     * Fired after a successful push registration: marks the user online in SettingsManager,
     * persists it, updates the toggle to match, and records the request so onCreate does not
     * register again.
     */
    private BroadcastReceiver pushDidRegisterForPushNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update availability to online
            SettingsManager.sharedInstance(getApplicationContext()).Settings.AvailabilityStatus = Constants.AvailabilityStatusType.AvailabilityStatusTypeOnline;
            SettingsManager.sharedInstance(getApplicationContext()).saveAvailabilityStatus();
            availabilityImageButton.setSelected(true);
            availabilityImageButton.setImageResource(R.drawable.home_availableon);

            // Same flag as the failure receiver writes; commit writes synchronously so the flag is
            // stored before the next onCreate reads it.
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pushPermissionsRequested", true);
            editor.commit();
        }
    };

    /**
     * Registration failure also sets pushPermissionsRequested, so a failed attempt is not retried
     * on later launches and availability stays unchanged.
     */
    private BroadcastReceiver pushDidFailToRegisterForPushNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pushPermissionsRequested", true);
            editor.commit();
        }
    };

    /**
     * A contact push refreshes the badge at once instead of waiting up to 20 seconds for
     * updateRunnable.
     */
    private BroadcastReceiver pushDidRecieveContactPushNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update badge counter
            updateContactsNotificationBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);

        //connect UI
        callImageButton = (ImageButton)findViewById(R.id.callImageButton);
        contactsNotificationTextView = (TextView)findViewById(R.id.contactsNotificationTextView);
        creditsImageButton = (ImageButton)findViewById(R.id.creditsImageButton);
        creditsTextView = (TextView)findViewById(R.id.creditsTextView);
        availabilityImageButton = (ImageButton)findViewById(R.id.availabilityImageButton);
        feedbackButton = (Button)findViewById(R.id.feedbackButton);
        settingsContainerFrameLayout = (FrameLayout)findViewById(R.id.settingsContainerFrameLayout);
        settingsButtonsLinearLayout = (LinearLayout)findViewById(R.id.settingsButtonsLinearLayout);
        envTextView = (TextView)findViewById(R.id.envTextView);
        onlineMatchesImageView = (ImageView)findViewById(R.id.onlineMatchesImageView);
        onlineMatchesTextView = (TextView)findViewById(R.id.onlineMatchesTextView);

        //init properties
        logButtonClickCount = 0;

        //update availability button state
        if (SettingsManager.sharedInstance(getApplicationContext()).Settings.AvailabilityStatus == Constants.AvailabilityStatusType.AvailabilityStatusTypeOnline) {
            // The selected state is what availableButtonClicked reads to decide between going
            // offline and going online, so it and the image are always set together.
            availabilityImageButton.setSelected(true);
            availabilityImageButton.setImageResource(R.drawable.home_availableon);
        } else {
            availabilityImageButton.setSelected(false);
            availabilityImageButton.setImageResource(R.drawable.home_availableoff);
        }

        //init handler
        handler = new Handler();

        //register for push notifications
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Registration is attempted on each onCreate until either push receiver stores
        // pushPermissionsRequested as true.
        if (!prefs.getBoolean("pushPermissionsRequested", false)) {
            HelperMethods.registerForRemoteNotifications(getApplicationContext());
        }

        //show env if needed
        String environment = prefs.getString("TOW_ENVIRONMENT", "prod"); // getting String
        // The label appears for any stored environment other than "prod"; a missing key defaults
        // to "prod" and keeps it hidden.
        if (!environment.equals("prod")) {
            envTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first badge and credits refresh runs 2 seconds after each resume, and later runs follow
        // every 20 seconds.
        handler.postDelayed(updateRunnable, 2000);

        //register for analytics events
        Tracker t = ((AppDelegate) getApplicationContext()).getDefaultTracker();
        // A screen view hit is sent on every resume, including returns from other screens.
        t.setScreenName("Home");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //add push notification listeners
        LocalBroadcastManager.getInstance(this).registerReceiver(pushDidRegisterForPushNotifications,
                new IntentFilter("pushDidRegisterForRemoteNotifications"));
        // Receivers are registered here and unregistered in onPause, so each registration is
        // paired with one removal and broadcasts only reach this screen while it is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushDidFailToRegisterForPushNotifications,
                new IntentFilter("pushDidFailToRegisterForRemoteNotifications"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushDidRecieveContactPushNotification,
                new IntentFilter("pushDidRecieveContactPushNotification"));

        //check if allowed to use this app version
        checkAppVersion();

        //show tutorial tip if needed
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The call start tip is shown once per install; the flag is committed right after showing
        // it.
        if (!prefs.getBoolean("TutorialTipCallStartShown", false)) {
            //display tip for call start
            showTipView(getString(R.string.tutorial_tip_call_start));
            editor.putBoolean("TutorialTipCallStartShown", true);
            editor.commit();
        }

        //update credits number
        Integer creditsNumber = SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance;
        // Shows the cached balance immediately; the fresh value arrives from updateCreditsNumber
        // two seconds after resume.
        creditsTextView.setText(creditsNumber.toString());

        //show rate page if needed
        if (HelperMethods.isShowRate(getApplicationContext())) {
            // The rate screen opens on top of home whenever HelperMethods.isShowRate says so; home
            // resumes again when it closes.
            Intent nextScreen = new Intent(this, RateActivity.class);
            startActivity(nextScreen);
        }

        //alert if out of calls time
        if (!isCallsTime()) {
            // Outside the calls window the alert replaces @1 and @2 in the message with the stored
            // start and end times in the device's short time format, for example "@1" becoming a
            // text such as 9:00 PM.
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            String msg = getString(R.string.calls_time_alert_body);
            msg = msg.replace("@1", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsStartTime));
            msg = msg.replace("@2", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsEndTime));
            builder.setMessage(msg)
                    .setNegativeButton(getString(R.string.calls_time_alert_negative), null)
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //stop updating badges
        handler.removeCallbacks(updateRunnable);

        //remove push notification listeners
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushDidRegisterForPushNotifications);
        // Unregistering all three receivers mirrors the three registrations in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushDidFailToRegisterForPushNotifications);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushDidRecieveContactPushNotification);
    }

    /**
     * Fragment interaction callbacks are accepted but ignored; settings pages talk back through
     * settingsOkButtonClicked instead.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so home stays as the
        // root screen.
        moveTaskToBack(true);
    }

    /**
     * Runs on every onResume. When the version is not accepted, it shows a dialog that cannot be
     * cancelled by back or an outside tap and has a single button.
     */
    public void checkAppVersion() {
        if (!HelperMethods.isAppVersionValid(HomeActivity.this)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            //download latest version
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.homepage.example/redirect?to=playstore"));
                            startActivity(browserIntent);
                            // The button dismisses the dialog, so calling checkAppVersion again
                            // re-shows it while the version is still not accepted, and the screen
                            // stays blocked after the browser opens.
                            checkAppVersion();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            AlertDialog ad = builder.setMessage(getString(R.string.version_block_alert_body))
                    .setNegativeButton(getString(R.string.version_block_alert_negative), dialogClickListener)
                    .create();
            // Together with setCancelable(false), the only way out of the dialog is its button.
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.show();
        }
    }

    //returns if it is currently calls time
    public Boolean isCallsTime() {
        //get time values
        Calendar startTimeCalendar = Calendar.getInstance();
        Calendar endTimeCalendar = Calendar.getInstance();
        Calendar nowTimeCalendar = Calendar.getInstance();
        // Only hour of day and minute of the stored start and end Dates are used, in the device
        // time zone; their calendar dates play no part.
        startTimeCalendar.setTimeInMillis(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsStartTime.getTime());
        endTimeCalendar.setTimeInMillis(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsEndTime.getTime());
        nowTimeCalendar.setTimeInMillis((new Date()).getTime());

        //start time
        Integer startHour = startTimeCalendar.get(Calendar.HOUR_OF_DAY);
        // Hours before 06:00 are shifted by 24 so a window crossing midnight compares as one
        // range: start 20:00 and end 02:00 become 20 to 26, and a current time of 01:30 becomes
        // 25:30, which falls inside.
        if (startHour < 6) {
            startHour += 24;
        }
        Integer startMinute = startTimeCalendar.get(Calendar.MINUTE);

        //end time
        Integer endHour = endTimeCalendar.get(Calendar.HOUR_OF_DAY);
        if (endHour < 6) {
            endHour += 24;
        }
        Integer endMinute = endTimeCalendar.get(Calendar.MINUTE);

        //now time
        Integer nowHour = nowTimeCalendar.get(Calendar.HOUR_OF_DAY);
        // The same shift on the current time is what puts after-midnight times at the end of the
        // range; 05:59 becomes 29:59, while 06:00 stays 6.
        if (nowHour < 6) {
            nowHour += 24;
        }
        Integer nowMinute = nowTimeCalendar.get(Calendar.MINUTE);

        //check
        if (nowHour >= startHour && nowHour <= endHour) {
            if (nowHour == startHour) {
                return (nowMinute >= startMinute);
            } else if (nowHour == endHour) {
                return (nowMinute <= endMinute);
            }
            return true;
        }
        return false;
    }

    //updates the contacts notification badge according to the number of received contacts
    public void updateContactsNotificationBadge() {
        //load current value
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Shows the cached count first so the badge is filled while the request is pending or when
        // there is no connection.
        Integer lastBadgeNumber = prefs.getInt("ContactsBadgeNum", 0);
        contactsNotificationTextView.setText(lastBadgeNumber.toString());
        if (lastBadgeNumber == 0) {
            contactsNotificationTextView.setVisibility(View.INVISIBLE);
        } else {
            contactsNotificationTextView.setVisibility(View.VISIBLE);
        }

        // Without connectivity no request is made and the cached count stays on screen.
        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            LogManager.sharedInstance(getApplicationContext()).logInfo("started getting notification badge");

            // The request sends the session cookie from HelperMethods.loadCookies and times out
            // after Constants.NETWORK_TIMEOUT.
            Ion.with(HomeActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "getRecievedContactsCounter")
                    .setHeader("Cookie", HelperMethods.loadCookies(HomeActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            // Exceptions go to HelperMethods.handleException and non-200 codes are
                            // only logged; in both cases the badge keeps the cached count.
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished getting notification badge: " + result.getResult().toString());
                                    // The body must hold an integer field named counter; that
                                    // value replaces both the badge text and the cached
                                    // ContactsBadgeNum.
                                    Integer counter = result.getResult().get("counter").getAsInt();
                                    contactsNotificationTextView.setText(counter.toString());
                                    if (counter == 0) {
                                        contactsNotificationTextView.setVisibility(View.INVISIBLE);
                                    } else {
                                        contactsNotificationTextView.setVisibility(View.VISIBLE);
                                    }
                                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("ContactsBadgeNum", counter);
                                    // When new contacts exist, the cached ContactsList is emptied
                                    // so the contacts page reloads the list on its next open.
                                    if (counter > 0) {
                                        //reset memory to force refresh when clicking on contacts button
                                        editor.putString("ContactsList", "");
                                    }
                                    editor.commit();
                                } else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished getting notification badge with bad code: " + result.getHeaders().code());
                                }
                            } else {
                                HelperMethods.handleException(getApplicationContext(), e);
                            }
                        }
                    });
        }
    }

    //updates the credits number
    public void updateCreditsNumber() {
        //load current value
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The shown value comes from SettingsManager, not from the prefs object read just above.
        Integer lastCreditsNumber = SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance;
        creditsTextView.setText(lastCreditsNumber.toString());

        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            LogManager.sharedInstance(getApplicationContext()).logInfo("started getting credits number");

            Ion.with(HomeActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "getUserCreditsBalance")
                    .setHeader("Cookie", HelperMethods.loadCookies(HomeActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished getting credits number: " + result.getResult().toString());
                                    // The balance is stored in prefs and in SettingsManager; the
                                    // in-memory copy is what callButtonClicked checks before
                                    // starting a call.
                                    Integer credits = result.getResult().get("credits").getAsInt();
                                    creditsTextView.setText(credits.toString());
                                    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("CreditsBalance", credits);
                                    editor.commit();
                                    SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance = credits;
                                } else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished getting credits number with bad code: " + result.getHeaders().code());
                                }
                            } else {
                                HelperMethods.handleException(getApplicationContext(), e);
                            }
                        }
                    });
        }
    }

    //updates the online matches counter
    public void updateOnlineMatchesCounter() {
        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            // The status icon reflects only device connectivity; it turns online before the server
            // has answered.
            onlineMatchesImageView.setImageResource(R.drawable.global_status_online);

            LogManager.sharedInstance(getApplicationContext()).logInfo("started getting matches counter");

            Ion.with(HomeActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "getOnlineMatchesCounter")
                    .setHeader("Cookie", HelperMethods.loadCookies(HomeActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished getting matches counter: " + result.getResult().toString());
                                    // The body must hold an integer field named onlineMatches; a
                                    // failed or non-200 request leaves the previous number in
                                    // place.
                                    Integer counter = result.getResult().get("onlineMatches").getAsInt();
                                    onlineMatchesTextView.setText(counter.toString());
                                } else {
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished getting matches counter with bad code: " + result.getHeaders().code());
                                }
                            } else {
                                HelperMethods.handleException(getApplicationContext(), e);
                            }
                        }
                    });
        } else {
            // With no connection the count is forced to 0 and the offline icon is shown.
            onlineMatchesTextView.setText("0");
            onlineMatchesImageView.setImageResource(R.drawable.global_status_offline);
        }
    }

    //UI Actions
    public void availableButtonClicked(View v) {
        // The same audit event is logged whether the click turns availability off or on.
        HelperMethods.audit(getApplicationContext(), "OFFLINE_CLICKED", "");
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            // Selected means currently online, so this branch asks before going offline; the
            // unselected branch goes online without asking.
            if (v.isSelected()) {
                //go offline?
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // The positive button keeps the user online by doing nothing. Only the
                            // negative button goes offline, and it is labelled with the
                            // home_go_offline_alert_positive string.
                            case DialogInterface.BUTTON_POSITIVE:
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //go offline and resave settings
                                availabilityImageButton.setSelected(false);
                                availabilityImageButton.setImageResource(R.drawable.home_availableoff);
                                SettingsManager.sharedInstance(getApplicationContext()).Settings.AvailabilityStatus = Constants.AvailabilityStatusType.AvailabilityStatusTypeOffline;
                                SettingsManager.sharedInstance(getApplicationContext()).saveAvailabilityStatus();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder
                        .setMessage(getString(R.string.home_go_offline_alert_body))
                        .setPositiveButton(getString(R.string.home_go_offline_alert_negative), dialogClickListener)
                        .setNegativeButton(getString(R.string.home_go_offline_alert_positive), dialogClickListener)
                        .show();
            } else {
                //go online and resave settings
                SettingsManager.sharedInstance(getApplicationContext()).Settings.AvailabilityStatus = Constants.AvailabilityStatusType.AvailabilityStatusTypeOnline;
                SettingsManager.sharedInstance(getApplicationContext()).saveAvailabilityStatus();
                availabilityImageButton.setSelected(true);
                availabilityImageButton.setImageResource(R.drawable.home_availableon);
            }
        } else {
            // Without connectivity the toggle does not change and only an alert is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                    .show();
        }
    }

    public void callButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        // Checks run in order: connectivity, then credits, then calls window. For example, an
        // offline user with 0 credits sees the no internet alert, not the credits screen.
        if (!HelperMethods.hasInternetAccess(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                    .show();
        } else if (SettingsManager.sharedInstance(getApplicationContext()).Settings.CreditsBalance <= 0){
            // With a zero or negative balance the user is sent to buy credits, with an empty
            // userId and the blind call type as extras.
            Intent nextScreen = new Intent(HomeActivity.this, CreditsActivity.class);
            nextScreen.putExtra("userId", "");
            nextScreen.putExtra("callType", Constants.CallType.CallTypeBlindCall);
            startActivity(nextScreen);
        } else if (!isCallsTime()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            String msg = getString(R.string.calls_time_alert_body);
            msg = msg.replace("@1", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsStartTime));
            msg = msg.replace("@2", DateFormat.getTimeInstance(DateFormat.SHORT).format(SettingsManager.sharedInstance(getApplicationContext()).Settings.CallsEndTime));
            builder.setMessage(msg)
                    .setNegativeButton(getString(R.string.calls_time_alert_negative), null)
                    .show();
        } else {
            Intent nextScreen = new Intent(HomeActivity.this, CallDeliverActivity.class);
            startActivity(nextScreen);
            // Finishing removes home from the back stack, so it is not left beneath the call
            // screen.
            finish();
        }
    }

    public void contactsButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        // The badge is cleared in the view and in prefs before the page opens; the next poll shows
        // it again if the server still reports new contacts.
        contactsNotificationTextView.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ContactsBadgeNum", 0);
        editor.commit();
        settingsFragment = new ContactsFragment();
        openSettingsPage(settingsFragment, (ImageButton)v);
    }

    public void myProfileButtonClicked(View v) {
        // Only plays the click sound; no page is opened.
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
    }

    public void filterButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        settingsFragment = new FilterFragment();
        openSettingsPage(settingsFragment, (ImageButton)v);
    }

    public void rulesButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        settingsFragment = new RulesFragment();
        openSettingsPage(settingsFragment, (ImageButton)v);
    }

    public void infoButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        settingsFragment = new InfoFragment();
        openSettingsPage(settingsFragment, (ImageButton)v);
    }

    public void settingsButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        settingsFragment = new SettingsFragment();
        openSettingsPage(settingsFragment, (ImageButton)v);
    }

    public void creditsButtonClicked(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        Intent nextScreen = new Intent(HomeActivity.this, CreditsActivity.class);
        startActivity(nextScreen);
    }

    public void feedbackButtonClikced(View v) {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        Intent nextScreen = new Intent(HomeActivity.this, FeedbackActivity.class);
        //initialize parameters
        nextScreen.putExtra("titleString", getString(R.string.feedback_title_default));
        nextScreen.putExtra("sessionId", "00000000-0000-0000-0000-000000000000");
        nextScreen.putExtra("isDismiss", true);
        startActivity(nextScreen);
    }

    public void logButtonClicked(View v) {
        // The tenth tap opens LogActivity; the count is not reset on pause, so taps add up over
        // the life of this activity.
        logButtonClickCount = logButtonClickCount + 1;
        if (logButtonClickCount == 10) {
            logButtonClickCount = 0;
            Intent nextScreen = new Intent(HomeActivity.this, LogActivity.class);
            startActivity(nextScreen);
        }
    }

    public void onlineMatchesButtonClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        // %1 in the message is replaced with whatever the matches count currently shows, including
        // the "0" set while offline.
        builder.setMessage(getString(R.string.online_matches_alert_body).replace("%1", onlineMatchesTextView.getText()))
                .setNegativeButton(getString(R.string.online_matches_alert_negative), null)
                .show();
    }

    //Settings page methods
    public void openSettingsPage(Fragment fragment, ImageButton selectedButton) {
        //unselect any other button
        for (int i = 0; i < settingsButtonsLinearLayout.getChildCount(); i++) {
            // Every child is cast to ImageButton, so the buttons layout may only contain
            // ImageButtons or a ClassCastException follows.
            ImageButton currImageButton = (ImageButton)settingsButtonsLinearLayout.getChildAt(i);
            currImageButton.setClickable(true);
            currImageButton.setSelected(false);
        }

        //select button and lock
        selectedButton.setSelected(true);
        // The open page's button is made unclickable, so tapping it again cannot stack a second
        // copy of the same page.
        selectedButton.setClickable(false);

        // A GONE container means no page is open, so the fragment is added and the main controls
        // are hidden; otherwise it replaces the page already shown. The first open depends on the
        // container starting out GONE.
        if (settingsContainerFrameLayout.getVisibility() == View.GONE) {
            showSettingsPage(fragment);
        } else {
            replaceSettingsPage(fragment);
        }
    }

    public void replaceSettingsPage(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace removes whatever fragment is in the container; settingsUpdateSettings is not
        // reset here, so a pending change flag carries over when switching pages.
        fragmentTransaction.replace(R.id.settingsContainerFrameLayout, fragment);
        fragmentTransaction.commit();
    }

    public void showSettingsPage(Fragment fragment) {
        settingsUpdateSettings = false;

        //show settings page
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Add is used only for the first page, since the container is empty while GONE.
        fragmentTransaction.add(R.id.settingsContainerFrameLayout, fragment);
        fragmentTransaction.commit();
        settingsContainerFrameLayout.setVisibility(View.VISIBLE);

        // Main controls are hidden rather than removed so hideSettingsPageWithAction can bring
        // them back with their current state.
        callImageButton.setVisibility(View.INVISIBLE);
        availabilityImageButton.setVisibility(View.INVISIBLE);
        feedbackButton.setVisibility(View.INVISIBLE);
        creditsImageButton.setVisibility(View.INVISIBLE);
        creditsTextView.setVisibility(View.INVISIBLE);
        onlineMatchesImageView.setVisibility(View.INVISIBLE);
        onlineMatchesTextView.setVisibility(View.INVISIBLE);
    }

    public void hideSettingsPageWithAction() {
        callImageButton.setVisibility(View.VISIBLE);
        availabilityImageButton.setVisibility(View.VISIBLE);
        feedbackButton.setVisibility(View.VISIBLE);
        creditsImageButton.setVisibility(View.VISIBLE);
        creditsTextView.setVisibility(View.VISIBLE);
        onlineMatchesImageView.setVisibility(View.VISIBLE);
        onlineMatchesTextView.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // settingsFragment is always the fragment the latest button handler created, so it is the
        // one currently in the container.
        fragmentTransaction.remove(settingsFragment);
        fragmentTransaction.commit();
        // Setting GONE is what makes the next openSettingsPage add a fresh fragment instead of
        // replacing one.
        settingsContainerFrameLayout.setVisibility(View.GONE);

        //unselect any other button
        for (int i = 0; i < settingsButtonsLinearLayout.getChildCount(); i++) {
            ImageButton currImageButton = (ImageButton)settingsButtonsLinearLayout.getChildAt(i);
            currImageButton.setClickable(true);
            currImageButton.setSelected(false);
        }
    }

    public void settingsOkButtonClicked() {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();

        // The page closes first, so the no internet alert below is shown over the restored home
        // controls.
        hideSettingsPageWithAction();
        if (settingsUpdateSettings) {
            if (HelperMethods.hasInternetAccess(getApplicationContext())) {
                // Settings are sent only with connectivity; otherwise getSettingsFromCache reloads
                // the saved values and the in-memory edits from the page are discarded.
                SettingsManager.sharedInstance(getApplicationContext()).saveSettings();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage(getString(R.string.no_internet_alert_body))
                        .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                        .show();

                //restore saved settings from cache
                SettingsManager.sharedInstance(getApplicationContext()).getSettingsFromCache();
            }
        }
    }
}
