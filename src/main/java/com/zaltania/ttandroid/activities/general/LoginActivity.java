/*
 * Login screen: a swipeable five-page tutorial, a Facebook login button, and hidden switches for
 * the server environment and a privacy panel. A tap on the button runs fbConnect, which gets a
 * Facebook access token through the Facebook SDK. The SDK's result comes back through
 * onActivityResult to the registered callback. The token is posted to the server's login call,
 * whose Set-Cookie header is saved and reused by getSettingsFromServer. The received settings then
 * decide whether the user goes to UpdateDetailsActivity or HomeActivity. Every failure along the
 * way restores the login button from its waiting state and shows an alert.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        loginFBImageButton = (ImageButton)findViewById(R.id.loginFBImageButton);
        loginFBWaitTextView = (TextView)findViewById(R.id.loginFBWaitTextView);
        tutorialDotOnImageView = (ImageView)findViewById(R.id.tutorialDotOnImageView);
        envTextView = (TextView)findViewById(R.id.envTextView);
        privacyInfoRelativeLayout = (RelativeLayout)findViewById(R.id.privacyInfoRelativeLayout);

        envButtonClickedCount = 0;

        // Stored cookies are cleared on every start of this screen, so any later request carries
        // only the cookie that a new login saves.
        HelperMethods.deleteCookies(LoginActivity.this);

        //configure scroll view
        configureTutorialScrollView();

        //add environment label
        SharedPreferences settings = getSharedPreferences("settings",0);
        // The environment defaults to "prod" when none is stored. Any other stored value shows the
        // label.
        String env = settings.getString("TOW_ENVIRONMENT", "prod");
        if (!env.equals("prod")) {
            envTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        AppDelegate application = (AppDelegate)getApplicationContext();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Login");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity. This
        // keeps the user from leaving login to go back to an earlier screen.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login returns through this activity result. The CallbackManager created in
        // fbConnect dispatches it to the callback registered there; an activity recreated while
        // Facebook was open has none, and shows its button as a new screen does.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void fbConnectButtonClicked(View view)
    {
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        fbConnect();
    }

    public void fbConnect() {
        // Without network access nothing changes except the alert, and the button stays visible.
        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            //hide login information and show wait
            loginFBImageButton.setVisibility(View.INVISIBLE);
            loginFBWaitTextView.setVisibility(View.VISIBLE);

            //static data
            Collection<String> permissions = Arrays.asList( "public_profile", "email", "user_birthday", "user_likes", "user_location", "user_friends");

            FacebookSdk.sdkInitialize(getApplicationContext());
            LogManager.sharedInstance(getApplicationContext()).logInfo("FBKeyHash: " + FacebookSdk.getApplicationSignature(getApplicationContext()));

            // A new CallbackManager is made on each attempt, replacing any earlier one. The logOut
            // before logIn makes Facebook ask for a fresh session, not reuse a cached one.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
            // The callback is registered after the login screen is launched. This still works
            // because the result only arrives later, through onActivityResult.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // On success only the token string goes on to the server login. The
                            // wait text stays shown until that request finishes.
                            LoginActivity.this.loginToTalkOrWalk(loginResult.getAccessToken().getToken());
                        }

                        @Override
                        public void onCancel() {
                            // A cancel puts the button back without an alert, so the user can
                            // simply try again.
                            loginFBImageButton.setVisibility(View.VISIBLE);
                            loginFBWaitTextView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            loginFBImageButton.setVisibility(View.VISIBLE);
                            loginFBWaitTextView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(getString(R.string.login_fb_error_alert_body))
                                    .setNegativeButton(getString(R.string.login_fb_error_alert_negative), null)
                                    .show();
                        }
                    });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                    .show();
        }
    }

    public void loginToTalkOrWalk(String token) {
        // Cookies are cleared again so the login request does not send a session left over from an
        // earlier account.
        HelperMethods.deleteCookies(LoginActivity.this);

        String android_id = Settings.Secure.getString(LoginActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // If the device reports no ANDROID_ID, a value made from the current time in milliseconds
        // takes its place, so the id differs on each such login.
        if (android_id == null) {
            android_id = "null_" + new Date().getTime();
        }
        String deviceVersion = Build.VERSION.RELEASE;
        // If the package lookup fails, appVersion stays an empty string and the request is still
        // sent.
        String appVersion = "";
        try {
            appVersion = LoginActivity.this.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            //ignore
        }

        //create json for input
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("deviceId", android_id);
        json.addProperty("deviceVersion", deviceVersion);
        json.addProperty("deviceOS", 2);
        json.addProperty("appVersion", appVersion);
        json.addProperty("appType", Constants.AppType.AppTypeTT.getValue());
        json.addProperty("language", Locale.getDefault().getLanguage());

        //log the request without the access token
        JsonObject loggedJson = new JsonParser().parse(json.toString()).getAsJsonObject();
        loggedJson.remove("token");
        LogManager.sharedInstance(getApplicationContext()).logInfo("started login: " + loggedJson.toString());
        // The body is posted as JSON and the reply is read as a plain String with its response
        // headers. A 400 reply's text is shown to the user, and the Set-Cookie header is needed on
        // success.
        Ion.with(LoginActivity.this)
                .load(HelperMethods.API_BASE(getApplicationContext()) + "login")
                .setHeader("Cookie", HelperMethods.loadCookies(LoginActivity.this))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .setJsonObjectBody(json)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // Only HTTP 200 counts as success, and the steps inside run in order.
                            // Cookies are saved first because getSettingsFromServer sends them
                            // back.
                            if (result.getHeaders().code() == 200) {
                                LogManager.sharedInstance(getApplicationContext()).logInfo("finished login: " + result.getResult().toString());
                                HelperMethods.saveCookies(LoginActivity.this, result.getHeaders().getHeaders().get("Set-Cookie"));
                                //reset initial statuses
                                SharedPreferences settings = LoginActivity.this.getSharedPreferences("settings", 0);
                                SharedPreferences.Editor settingsEditor = settings.edit();
                                settingsEditor.putBoolean("TutorialTipCallStartShown", false);
                                settingsEditor.putBoolean("TutorialTipCallExchangeShown", false);
                                settingsEditor.putBoolean("TutorialTipCallSendShown", false);
                                settingsEditor.putBoolean("TutorialTipCallExchangeRejectShown", false);
                                settingsEditor.putBoolean("TutorialTipCallCallingShown", false);
                                settingsEditor.putBoolean("TutorialTipCallBusyShown", false);
                                settingsEditor.putBoolean("TutorialTipCallActiveShown", false);
                                settingsEditor.putBoolean("pushPermissionsRequested", false);
                                settingsEditor.putBoolean("micPermissionsRequested", false);
                                settingsEditor.putInt("ContactsBadgeNum", 0);
                                settingsEditor.putString("ContactsList", "");
                                settingsEditor.commit();

                                // A completed-registration event is logged to Facebook analytics
                                // on every successful login, not only the first.
                                AppEventsLogger logger = AppEventsLogger.newLogger(LoginActivity.this);
                                //Log Complete Registration
                                logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

                                //save location
                                AppDelegate application = (AppDelegate)getApplicationContext();
                                application.updateLocation();

                                // Old settings are cleared before the new ones are fetched, so a
                                // failed fetch leaves no earlier user's settings in place.
                                SettingsManager.sharedInstance(LoginActivity.this.getApplicationContext()).clearSettings();

                                //get Settings from Server
                                getSettingsFromServer();

                            } else if (result.getHeaders().code() == 400) {
                                // For HTTP 400 the alert shows the server's reply text itself.
                                // Every other status gets the generic server error string.
                                loginFBImageButton.setVisibility(View.VISIBLE);
                                loginFBWaitTextView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(result.getResult())
                                        .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                                        .show();
                                LogManager.sharedInstance(getApplicationContext()).logError("finished login with bad code: " + result.getHeaders().code());
                            } else {
                                loginFBImageButton.setVisibility(View.VISIBLE);
                                loginFBWaitTextView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(getString(R.string.server_error_alert_body))
                                        .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                                        .show();
                                LogManager.sharedInstance(getApplicationContext()).logError("finished login with bad code: " + result.getHeaders().code());
                            }
                        } else {
                            // This is a transport failure, such as a timeout or no connection, and
                            // not an HTTP status. The exception goes to
                            // HelperMethods.handleException.
                            loginFBImageButton.setVisibility(View.VISIBLE);
                            loginFBWaitTextView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(getString(R.string.server_error_alert_body))
                                    .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                                    .show();
                            HelperMethods.handleException(getApplicationContext(), e);
                        }
                    }
                });
    }

    /**
     * This needs the login cookie saved just before it. If called without that cookie, it depends
     * on whatever the server answers for an unauthenticated request.
     */
    public void getSettingsFromServer() {
        if (HelperMethods.hasInternetAccess(getApplicationContext())) {
            LogManager.sharedInstance(getApplicationContext()).logInfo("started gettings settings");
            Ion.with(LoginActivity.this)
                    .load(HelperMethods.API_BASE(getApplicationContext()) + "getSettings")
                    .setHeader("Cookie", HelperMethods.loadCookies(LoginActivity.this))
                    .setTimeout(Constants.NETWORK_TIMEOUT)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    LogManager.sharedInstance(getApplicationContext()).logInfo("finished getting settings: " + result.getResult().toString());
                                    // The JSON reply replaces the shared Settings object and is
                                    // written to the cache before any navigation, so the next
                                    // activity reads the new values.
                                    SettingsManager.sharedInstance(LoginActivity.this.getApplicationContext()).Settings = new com.zaltania.ttandroid.classes.Settings(result.getResult());
                                    SettingsManager.sharedInstance(LoginActivity.this.getApplicationContext()).setSettingsToCache();
                                    //move to home screen
                                    Calendar dobDate = Calendar.getInstance();
                                    // BirthDate goes into a Calendar only to read its year.
                                    dobDate.setTimeInMillis(SettingsManager.sharedInstance(LoginActivity.this.getApplicationContext()).Settings.BirthDate.getTime());
                                    // A birth year of 1900 or earlier sends the user to complete
                                    // their details instead of to the home screen. Either way this
                                    // activity finishes, so Back cannot return to login.
                                    if (dobDate.get(Calendar.YEAR) <= 1900) {
                                        Intent updateDetailsIntent = new Intent(LoginActivity.this, UpdateDetailsActivity.class);
                                        startActivity(updateDetailsIntent);
                                        finish();
                                    } else {
                                        Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
                                        startActivity(homeIntent);
                                        finish();
                                    }
                                } else {
                                    // Any non-200 status is handled the same way here, including
                                    // 400, unlike in the login call.
                                    loginFBImageButton.setVisibility(View.VISIBLE);
                                    loginFBWaitTextView.setVisibility(View.INVISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setMessage(getString(R.string.server_error_alert_body))
                                            .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                                            .show();
                                    LogManager.sharedInstance(getApplicationContext()).logError("finished gettings settings bad code: " + result.getHeaders().code());
                                }
                            } else {
                                loginFBImageButton.setVisibility(View.VISIBLE);
                                loginFBWaitTextView.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(getString(R.string.server_error_alert_body))
                                        .setNegativeButton(getString(R.string.server_error_alert_negative), null)
                                        .show();
                                HelperMethods.handleException(getApplicationContext(), e);
                            }
                        }
                    });
        } else {
            // This branch is reached when the connection drops between the login reply and the
            // settings request.
            loginFBImageButton.setVisibility(View.VISIBLE);
            loginFBWaitTextView.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage(getString(R.string.no_internet_alert_body))
                    .setNegativeButton(getString(R.string.no_internet_alert_negative), null)
                    .show();
        }
    }

    public void eulaButtonClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.app-site.example/redirect?to=terms"));
        startActivity(browserIntent);
    }

    public void envButtonClicked(View view) {
        // envButtonClickedCount must have been set in onCreate first, because unboxing a null
        // Integer here would throw.
        envButtonClickedCount += 1;
        // The environment only changes on exactly the twentieth tap. The count then resets, so
        // every 20 taps toggle it once more.
        if (envButtonClickedCount == 20) {
            //switch
            SharedPreferences settings = getSharedPreferences("settings", 0);
            SharedPreferences.Editor editor = settings.edit();
            String env = settings.getString("TOW_ENVIRONMENT", "prod");

            // The toggle only knows "prod" and "dev". Any other stored value counts as not prod
            // and is switched back to "prod".
            if (env.equals("prod")) {
                editor.putString("TOW_ENVIRONMENT", "dev");
                envTextView.setVisibility(View.VISIBLE);
            } else {
                editor.putString("TOW_ENVIRONMENT", "prod");
                envTextView.setVisibility(View.INVISIBLE);
            }

            editor.commit();
            envButtonClickedCount = 0;
        }
    }

    public void configureTutorialScrollView() {
        // FragmentStatePagerAdapter drops pages that are far off screen and rebuilds them through
        // getItem, which is why each page keeps its index in its arguments.
        sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tutorialDotOnImageView.getLayoutParams();
                // Each page index maps to a left margin in dp for the position dot: page 0 gives
                // 0, then 12, 23, 35 and 46 for pages 1 to 4. An index above 4 falls back to 0.
                int count = 0;

                if (i == 1) {
                    count += 12;
                }
                if (i == 2) {
                    count += 23;
                }
                if (i == 3) {
                    count += 35;
                }
                if (i == 4) {
                    count += 46;
                }
                // dp to px. At density 2.0, page 2 gets 46 px; at 1.5 it gets 34 px.
                params.setMargins((int) (getResources().getDisplayMetrics().density * count), 0, 0, 0);

                tutorialDotOnImageView.setLayoutParams(params);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    public void privacyInfoButtonClicked(View view) {
        privacyInfoRelativeLayout.setVisibility(View.VISIBLE);
    }

    public void privacyInfoCloseButtonClicked(View view) {
        privacyInfoRelativeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * This is static so the framework can rebuild it with the empty constructor. A non-static
     * inner Fragment would hold the activity and could not be restored.
     */
    public static class LoginTutorialFragment extends Fragment {
        private Integer index;
        private ImageView tutorialImageView;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static LoginTutorialFragment newInstance(int index) {
            LoginTutorialFragment fragment = new LoginTutorialFragment();
            // index is placed in the fragment arguments, which a restored fragment gets back.
            Bundle arguments = new Bundle();
            arguments.putInt("index", index);
            fragment.setArguments(arguments);
            return fragment;
        }

        public LoginTutorialFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login_tutorial, container, false);
            // The index is read back from the arguments, not from a field, so it survives the
            // fragment being destroyed and restored.
            index = getArguments().getInt("index");
            tutorialImageView = (ImageView) rootView.findViewById(R.id.tutorialImageView);
            // Drawables are looked up by name with a one-based number, so page 0 shows tutorial_p1
            // and page 4 shows tutorial_p5.
            tutorialImageView.setImageResource(getResources().getIdentifier("tutorial_p" + (index + 1), "drawable", inflater.getContext().getPackageName()));
            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LoginTutorialFragment loginTutorialFragment = LoginTutorialFragment.newInstance(position);
            return loginTutorialFragment;
        }

        @Override
        public int getCount() {
            // The 5 pages must match the five dot offsets in onPageSelected and the drawables
            // tutorial_p1 to tutorial_p5.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The pages have no titles.
            return null;
        }
    }

    SectionsPagerAdapter sectionsPagerAdapter;
    public ImageButton loginFBImageButton;
    public TextView loginFBWaitTextView;
    public ImageView tutorialDotOnImageView;
    public TextView envTextView;
    public RelativeLayout privacyInfoRelativeLayout;

    ViewPager viewPager;

    /**
     * This counts taps on the hidden environment button since the last toggle or since onCreate.
     */
    public Integer envButtonClickedCount;

    /**
     * This stays null until fbConnect runs, and onActivityResult checks for that.
     */
    public CallbackManager callbackManager;
}
