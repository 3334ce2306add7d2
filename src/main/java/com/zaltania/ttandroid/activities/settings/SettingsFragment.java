/*
 * Shows the signed-in user's profile summary and settings actions inside HomeActivity. onAttach
 * stores the host activity as context and listener and reports a screen view. onCreateView
 * inflates the layout, and setView fills in the name, a computed age, a blurred profile image
 * fetched over the network and the exclude-Facebook-friends checkbox, then wires the button
 * listeners. The listeners read and write the shared SettingsManager settings, play a click sound
 * and audit each action. Logout clears the stored capability token, marks the user offline, saves
 * settings, logs out of Facebook and opens LoginActivity.
 */
package com.zaltania.ttandroid.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.activities.general.LoginActivity;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;
import com.zaltania.ttandroid.voip.VoipHandler;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class SettingsFragment extends Fragment {

    public TextView myNameTextView;
    public TextView myAgeTextView;
    public ImageButton excludeFBImageButton;

    /**
     * Host activity saved in onAttach; setView, every listener and logout read it, so none of them
     * may run before attach.
     */
    private Context context;

    public ImageView myImageView;

    /**
     * Host cast to the interaction interface in onAttach and cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Takes no arguments because the fragment reads all its data from SettingsManager, not from a
     * Bundle.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Filling the views here means setView runs after onAttach, so context is already set.
        setView(fragmentView);
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener cast is the first statement, so a host that does not implement the
        // interface fails before context or analytics are touched.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            context =activity;
            // Obtain the shared Tracker instance.
            AppDelegate application = (AppDelegate) activity.getApplicationContext();
            Tracker mTracker = application.getDefaultTracker();

            // Each attach reports one "Settings" screen view to the analytics tracker.
            mTracker.setScreenName("Settings");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (ClassCastException e) {
            // Rethrown with the host's description so the error names the activity that lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; the next onAttach sets it again.
        mListener = null;
    }

    /**
     * Contract the host activity must implement; the cast in onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
         public void onFragmentInteraction(Uri uri);
    }


    // Methods

    public void setView(View fragmentView)
    {
        // Keeps view references that the network callback and the click listeners update later.
        myImageView = (ImageView) fragmentView.findViewById(R.id.myImageView);
        myNameTextView = (TextView) fragmentView.findViewById(R.id.myNameTextView);
        myAgeTextView = (TextView) fragmentView.findViewById(R.id.myAgeTextView);
        excludeFBImageButton= (ImageButton) fragmentView.findViewById(R.id.excludeFBImageButton);

        // Each button's listener is one of the listener fields declared further down.
        fragmentView.findViewById(R.id.okButton).setOnClickListener(okButtonClicked);
        fragmentView.findViewById(R.id.excludeFBImageButton).setOnClickListener(excludeButtonClicked);
        fragmentView.findViewById(R.id.feedbackButton).setOnClickListener(feedbackButtonClicked);
        fragmentView.findViewById(R.id.aboutButton).setOnClickListener(aboutButtonClicked);
        fragmentView.findViewById(R.id.logoutButton).setOnClickListener(logoutButtonClicked);

        // The name comes from the cached settings, not from a server request.
        myNameTextView.setText(SettingsManager.sharedInstance(context.getApplicationContext()).Settings.FirstName);

        // Age is the difference in years, lowered by one below if this year's birthday has not
        // come yet.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(SettingsManager.sharedInstance(context.getApplicationContext()).Settings.BirthDate.getTime());

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(new Date().getTime());
        Integer age = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);

        // Example: born in August of year Y, today in March of year Y+34, the year difference is
        // 34; March is before August, so the age becomes 33. On the birthday itself the day test
        // fails and 34 stays.
        if (cal2.get(Calendar.MONTH) < cal1.get(Calendar.MONTH) || ((cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)) && (cal2.get(Calendar.DAY_OF_MONTH) < cal1.get(Calendar.DAY_OF_MONTH)))) {
            age--;
        }

        // The default BirthDate in Settings lies in the 1800s, which gives an age above 200, so
        // the age label with N/A is shown instead of a number.
        if (age > 200)
        {
            myAgeTextView.setText(context.getString(R.string.settings_me_age) + ": N/A");
        }
        else
        {
            // Only the bare number is shown here, without the label used in the N/A case.
            myAgeTextView.setText(age.toString());
        }

        // The image request sends the saved cookies and uses the app's network timeout; Ion calls
        // back once with either an exception or a response.
        Ion.with(context)
                .load(SettingsManager.sharedInstance(context.getApplicationContext()).Settings.ImageUrl)
                .setHeader("Cookie", HelperMethods.loadCookies(context.getApplicationContext()))
                .setTimeout(Constants.NETWORK_TIMEOUT)
                .asInputStream()
                .withResponse()
                .setCallback(new FutureCallback<Response<InputStream>>() {
                    @Override
                    public void onCompleted(Exception e, Response<InputStream> result) {
                        if (e == null) {
                            // Only status 200 is decoded; any other code is logged and the image
                            // view keeps its current content.
                            if (result.getHeaders().code() == 200) {
                                // The decoded bitmap goes through blurImage with 30 before it is
                                // displayed.
                                myImageView.setImageBitmap(HelperMethods.blurImage(BitmapFactory.decodeStream(result.getResult()), 30));
                            } else {
                                LogManager.sharedInstance(context.getApplicationContext()).logError("failed to get image with code: " + result.getHeaders().code());
                            }
                        } else {
                            // Network exceptions are passed to the shared exception handler.
                            HelperMethods.handleException(context.getApplicationContext(), e);
                        }
                    }
                });

        // The button's selected state mirrors the stored flag; only the selected image is set, so
        // when the flag is false the button keeps the image the layout gives it.
        Boolean isExclude = SettingsManager.sharedInstance(context.getApplicationContext()).Settings.IsExcludeFBFriends;
        excludeFBImageButton.setSelected(isExclude);

        if (isExclude)
        {
            excludeFBImageButton.setImageResource(R.drawable.global_checkboxselected);
        }

    }

    /**
     * The steps run in order: go offline, clear the token, save the reset settings, end the
     * Facebook session, then open login. finish removes the host activity, so Back does not return
     * to it.
     */
    public void logout()
    {
        // Go offline

        VoipHandler.sharedInstance(context.getApplicationContext()).goOffline();

        // reset capability token

        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared token is stored before the activity
        // finishes.
        SharedPreferences.Editor spe = sp.edit();
        // Putting null for a key removes that entry from the preferences.
        spe.putString("capabilityToken", null);
        spe.commit();

        // Reset app settings
        SettingsManager.sharedInstance(context.getApplicationContext()).Settings.AvailabilityStatus = Constants.AvailabilityStatusType.AvailabilityStatusTypeOffline;
        // Status and EULA flag change only in memory until saveSettings persists them on the next
        // line.
        SettingsManager.sharedInstance(context.getApplicationContext()).Settings.IsEULAAgreed = false;
        SettingsManager.sharedInstance(context.getApplicationContext()).saveSettings();

        // Goto Login screen
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        // The SDK is initialised first because LoginManager is used right after to clear the
        // Facebook session.
        LoginManager.getInstance().logOut();

        // Started through the fragment, which launches LoginActivity via its host.
        Intent login = new Intent(context, LoginActivity.class);
        startActivity(login);
        ((Activity)context).finish();
    }

    // Outlets

    View.OnClickListener okButtonClicked = new View.OnClickListener() {
        // Delegates to HomeActivity; the cast fails if the host is any other activity.
        @Override
        public void onClick(View view)
        {
            ((HomeActivity)context).settingsOkButtonClicked();
        }
    };

    /**
     * Toggles the checkbox, copies the new state into the in-memory settings and flags
     * HomeActivity that settings changed; nothing is saved or sent from here.
     */
    View.OnClickListener excludeButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            HelperMethods.audit(context.getApplicationContext(), "FACEBOOK_EXCLUDE_CLICKED", "");

            AudioHandler.sharedInstance(context.getApplicationContext()).playClick();

            ImageButton button = (ImageButton)view;

            // Example: a selected button becomes unselected, shows the empty checkbox and stores
            // false; an unselected one becomes selected and stores true.
            if (button.isSelected())
            {
                button.setSelected(false);
                excludeFBImageButton.setImageResource(R.drawable.global_checkbox);
            }
            else
            {
                button.setSelected(true);
                excludeFBImageButton.setImageResource(R.drawable.global_checkboxselected);
            }

            SettingsManager.sharedInstance(context.getApplicationContext()).Settings.IsExcludeFBFriends = button.isSelected();

            ((HomeActivity)context).settingsUpdateSettings = true;
        }
    };

    View.OnClickListener shareButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {

        }
    };

    /**
     * Opens an app chooser to send an email to the support address, with a subject that carries a
     * random number.
     */
    View.OnClickListener feedbackButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            HelperMethods.audit(context.getApplicationContext(), "CONTACT_CLICKED", "");

            AudioHandler.sharedInstance(context.getApplicationContext()).playClick();

            Intent Email = new Intent(Intent.ACTION_SEND);
            String[] msg = { context.getString(R.string.settings_settings_contact_email_address) };

            Email.putExtra(Intent.EXTRA_EMAIL, msg);

            Random r = new Random();
            // nextInt(899999) returns 0 to 899998, so the number runs from 100000 to 999998 and
            // always has six digits.
            Integer ticket = r.nextInt(999999-100000) + 100000;

            // The subject string's @1 placeholder is replaced by that number.
            Email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_settings_contact_email_subject).replace("@1", ticket.toString()));

            // The text/html type limits the chooser to apps that accept that type.
            Email.setType("text/html");
            context.startActivity(Intent.createChooser(Email, "Send mail"));
        }
    };

    /**
     * Shows the version name and code in an alert. Any exception, such as a failed package-info
     * lookup, ends the handler without a dialog.
     */
    View.OnClickListener aboutButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            try
            {
                HelperMethods.audit(context.getApplicationContext(), "ABOUT_CLICKED", "");

                // The package info is looked up twice, once for each value.
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                Integer versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                AudioHandler.sharedInstance(context.getApplicationContext()).playClick();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // @1 becomes the version name and @2 the version code.
                builder.setMessage(getString(R.string.settings_settings_about_alert_body).replace("@1", versionName).replace("@2", versionCode.toString()))
                        .setNegativeButton(getString(R.string.settings_settings_about_alert_negative), null).show();
            }

            catch (Exception e) {

            }
        }
    };

    /**
     * Asks for confirmation only when the device has internet access; without it, a no-internet
     * alert is shown and nothing else happens.
     */
    View.OnClickListener logoutButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            HelperMethods.audit(context.getApplicationContext(), "LOGOUT_CLICKED", "");

            AudioHandler.sharedInstance(context.getApplicationContext()).playClick();

            if (HelperMethods.hasInternetAccess(context.getApplicationContext())) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            // Logout runs only on the negative button; the positive button just
                            // dismisses the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:

                                logout();

                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.settings_settings_logout_alert_body))
                        .setPositiveButton(getString(R.string.settings_settings_logout_alert_positive), dialogClickListener)
                        .setNegativeButton(getString(R.string.settings_settings_logout_alert_negative), dialogClickListener).show();
            }

            else {

                // With no access, logout cannot be started from this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.no_internet_alert_body))
                        .setNegativeButton(getString(R.string.no_internet_alert_negative), null).show();
            }
        }
    };

}
