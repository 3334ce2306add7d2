/*
 * Drives the login flow under Robolectric: each test builds LoginActivity or
 * UpdateDetailsActivity, taps its views, and checks the screen started next, alerts, visibilities,
 * stored settings and what the server holds. The helpers chain together. signIn uses clickFacebook
 * to capture the Facebook login intent. It builds an AccessToken from that request's application
 * id and hands it to finishFacebook, which builds Facebook's result by reflection and delivers it
 * to the activity. signIn then waits until a next screen starts or an alert appears. setUp runs
 * before every test and gives the context whose cookies, preferences and connectivity the
 * assertions read.
 */
package com.zaltania.ttandroid;

import static com.zaltania.ttandroid.TestSupport.alertMessage;
import static com.zaltania.ttandroid.TestSupport.string;
import static com.zaltania.ttandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.gson.JsonObject;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.activities.general.LoginActivity;
import com.zaltania.ttandroid.activities.general.UpdateDetailsActivity;
import com.zaltania.ttandroid.classes.Settings;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import apiserver.ApiServer;

/** Facebook sign in through the server, the login screen, and the birth date screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Context from TestSupport.setUp; read for cookies, the "settings" preferences file and the
     * connectivity service.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void facebookSignInOfNewUserKeepsCookieAndOpensUpdateDetails() throws Exception {
        // The random suffix gives the server a token it has never seen, so the sign-in takes the
        // new-user path to UpdateDetailsActivity instead of Home.
        String token = "alice-smith-" + UUID.randomUUID();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = signIn(login, token);
        assertEquals(UpdateDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes itself once it has started the next one.
        assertTrue(login.isFinishing());
        // The session cookie is kept, and getSettings, sent with it, answered this user's settings.
        assertTrue(HelperMethods.loadCookies(app).startsWith("session="));
        // The first name is checked both on the SettingsManager instance and in the "settings"
        // preferences file, so settings that were loaded but never persisted fail the second
        // check.
        assertEquals("Alice", SettingsManager.sharedInstance(app).Settings.FirstName);
        assertEquals("Alice", app.getSharedPreferences("settings", 0).getString("FirstName", ""));
        // The intent LoginActivity started is replayed into a real UpdateDetailsActivity to check
        // the full name that screen shows.
        UpdateDetailsActivity details = Robolectric.buildActivity(UpdateDetailsActivity.class, next).setup().get();
        assertEquals("Alice Smith", details.nameTextView.getText().toString());
    }

    @Test
    public void birthDateSavedOnServerOpensHomeAndLaterSignInGoesHome() throws Exception {
        String token = "bob-jones-" + UUID.randomUUID();
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), token);
        UpdateDetailsActivity details = Robolectric.buildActivity(UpdateDetailsActivity.class, next).setup().get();
        // Thirty years back keeps the date well inside the 18 to 120 range that
        // updateDetailsTakesOnlyAges18To120AndNeedsADateAndNetwork checks.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        // DatePickerDialog months are zero based, so month 2 is March and the field reads
        // year-03-07.
        pickDate(details, year, 2, 7);
        assertEquals(year + "-03-07", details.birthDateTextView.getText().toString());
        details.findViewById(R.id.okImageButton).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
        // setUserDetails stored the date; the age bounds it answered (a new user has no upper one) replaced the local ones.
        Settings settings = SettingsManager.sharedInstance(app).Settings;
        // The age bounds arrive asynchronously; once the maximum is no longer ApiServer.NO_MAX_AGE
        // the server's answer has been applied, so the comparisons below are stable.
        assertTrue(waitFor(() -> settings.PrefferedMaximumAge != ApiServer.NO_MAX_AGE));
        // A separate Peer with the same token asks the server directly, so these checks see what
        // was stored, not what the app cached.
        JsonObject user = new TestSupport.Peer(token).call("getSettings", null).getAsJsonObject("user");
        // The server stores the chosen day with a midnight time part, "T00:00:00", appended.
        assertEquals(year + "-03-07T00:00:00", user.get("BirthDate").getAsString());
        assertEquals(user.get("PreferredMinimumAge").getAsInt(), (int) settings.PrefferedMinimumAge);
        assertEquals(user.get("PreferredMaximumAge").getAsInt(), (int) settings.PrefferedMaximumAge);

        // The same token now belongs to a known user with a birth date, and the screen started
        // after sign-in is Home rather than UpdateDetails.
        next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), token);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInFailuresShowTheirAlerts() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Facebook cancel: the button comes back, no alert.
        Intent facebook = clickFacebook(login);
        // The button stays hidden while Facebook's login is open.
        assertEquals(View.INVISIBLE, login.loginFBImageButton.getVisibility());
        // Builds LoginClient.Result.createCancelResult(request, "cancelled") and delivers it with
        // RESULT_CANCELED; the screen must restore the button and hide the wait text without any
        // alert.
        finishFacebook(login, facebook, Activity.RESULT_CANCELED, "createCancelResult", "cancelled");
        assertEquals(View.VISIBLE, login.loginFBImageButton.getVisibility());
        assertEquals(View.INVISIBLE, login.loginFBWaitTextView.getVisibility());
        assertNull(alertMessage());
        // Facebook error.
        finishFacebook(login, clickFacebook(login), Activity.RESULT_OK, "createErrorResult", "denied", null);
        assertEquals(string(R.string.login_fb_error_alert_body), alertMessage());
        assertEquals(View.VISIBLE, login.loginFBImageButton.getVisibility());
        // The server refuses the login (no token): its own text is shown.
        clickFacebook(login);
        // Facebook's step is skipped: loginToTalkOrWalk gets an empty token right after the click,
        // and the alert must carry the server's own rejection text.
        login.loginToTalkOrWalk("");
        assertTrue(waitFor(() -> "Login failed: the sign-in token is missing.".equals(alertMessage())));
        assertEquals(View.VISIBLE, login.loginFBImageButton.getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No network: no Facebook login starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.loginFBImageButton).performClick();
        assertEquals(string(R.string.no_internet_alert_body), alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.loginFBImageButton.getVisibility());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void tutorialShowsFivePagesAndTheDotFollows() {
        // hdpi fixes density at 1.5, so expected margins are exact; for page 3, (int) (1.5 * 35) =
        // 52 pixels.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = login.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        float density = login.getResources().getDisplayMetrics().density;
        int[] offsets = {0, 12, 23, 35, 46};
        // Pages are visited out of order, so the dot must be placed from the current page alone,
        // not stepped from the previous position.
        for (int page : new int[]{3, 1, 4, 2, 0}) {
            pager.setCurrentItem(page);
            // Idling the main looper runs whatever the page change queued before the margin is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals((int) (density * offsets[page]), ((RelativeLayout.LayoutParams) login.tutorialDotOnImageView.getLayoutParams()).leftMargin);
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            ImageView image = shown.getView().findViewById(R.id.tutorialImageView);
            // Page n shows drawable tutorial_p(n + 1); page 0 shows tutorial_p1.
            assertEquals(login.getResources().getIdentifier("tutorial_p" + (page + 1), "drawable", login.getPackageName()),
                    shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void recreatedLoginScreenRestoresItsPagesAndTakesALateFacebookResult() {
        // As after the process was killed while Facebook's login was open.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        ViewPager pager = login.findViewById(R.id.viewPager);
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        ImageView image = shown.getView().findViewById(R.id.tutorialImageView);
        assertEquals(login.getResources().getIdentifier("tutorial_p1", "drawable", login.getPackageName()), shadowOf(image.getDrawable()).getCreatedFromResId());
        // onActivityResult is protected, so it is called by reflection with the request code
        // clickFacebook asserts. A cancel with no data must still restore the button on the
        // recreated instance.
        ReflectionHelpers.callInstanceMethod(Activity.class, login, "onActivityResult", ClassParameter.from(int.class, 64206),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        assertEquals(View.VISIBLE, login.loginFBImageButton.getVisibility());
    }

    @Test
    public void privacyInfoOpensAndClosesAndEulaOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginFBInfoButton).performClick();
        assertEquals(View.VISIBLE, login.privacyInfoRelativeLayout.getVisibility());
        login.findViewById(R.id.privacyInfoCloseButton).performClick();
        assertEquals(View.INVISIBLE, login.privacyInfoRelativeLayout.getVisibility());
        login.findViewById(R.id.loginEulaButton).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked, so the test doesn't depend on the EULA address.
        assertTrue(browser.getDataString().startsWith("http"));
    }

    @Test
    public void twentyTapsOnTheHiddenButtonSwitchTheEnvironment() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Nineteen taps leave the production base in place; the twentieth switches to development.
        tapEnv(login, 19);
        assertEquals(Constants.API_BASE_PROD, HelperMethods.API_BASE(app));
        tapEnv(login, 1);
        assertEquals(Constants.API_BASE_DEV, HelperMethods.API_BASE(app));
        assertEquals(View.VISIBLE, login.envTextView.getVisibility());
        // The choice outlives the screen; twenty more taps switch back.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.envTextView.getVisibility());
        // Twenty taps on the new screen switch back to production and hide the label again.
        tapEnv(again, 20);
        assertEquals(Constants.API_BASE_PROD, HelperMethods.API_BASE(app));
        assertEquals(View.INVISIBLE, again.envTextView.getVisibility());
    }

    @Test
    public void updateDetailsTakesOnlyAges18To120AndNeedsADateAndNetwork() {
        UpdateDetailsActivity details = Robolectric.buildActivity(UpdateDetailsActivity.class).setup().get();
        View ok = details.findViewById(R.id.okImageButton);
        // With no date chosen, OK neither starts a screen nor finishes.
        ok.performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        assertFalse(details.isFinishing());
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The picks straddle the bounds: thisYear - 17 is too young, and thisYear - 121 is refused
        // even on 31 December, while thisYear - 120 on 1 January below is accepted.
        pickDate(details, thisYear - 17, 0, 1);
        pickDate(details, thisYear - 121, 11, 31);
        assertEquals("", details.birthDateTextView.getText().toString());
        pickDate(details, thisYear - 120, 0, 1);
        assertEquals((thisYear - 120) + "-01-01", details.birthDateTextView.getText().toString());
        // The picker reopens on the chosen date.
        details.birthDateTextView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(thisYear - 120, picker.getDatePicker().getYear());
        assertEquals(0, picker.getDatePicker().getMonth());
        assertEquals(1, picker.getDatePicker().getDayOfMonth());
        picker.dismiss();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ok.performClick();
        assertEquals(string(R.string.no_internet_alert_body), alertMessage());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    // Helpers.

    private static Intent clickFacebook(LoginActivity login) {
        // Taps the Facebook button and returns the intent it started for result; its "request"
        // extra is what finishFacebook and signIn read.
        login.findViewById(R.id.loginFBImageButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(64206, started.requestCode);
        assertNotNull(started.intent.getParcelableExtra("request"));
        // The next plain started activity is taken and dropped, so later checks for "no screen
        // started" don't see the Facebook start.
        shadowOf(login).getNextStartedActivity();
        return started.intent;
    }

    /** Answers the Facebook login as its activity would: LoginClient.Result (built by name) under LoginFragment's key. */
    private static void finishFacebook(LoginActivity login, Intent facebook, int resultCode, String factory, Object... args) throws Exception {
        // The factory is looked up by exact parameter types: the request's own class first, then
        // AccessToken for token arguments and String for everything else. For example,
        // createTokenResult is found as (request, AccessToken) and createCancelResult as (request,
        // String).
        Parcelable request = facebook.getParcelableExtra("request");
        Class<?> resultType = Class.forName("com.facebook.login.LoginClient$Result");
        Object[] all = new Object[args.length + 1];
        Class<?>[] types = new Class<?>[args.length + 1];
        all[0] = request;
        types[0] = request.getClass();
        for (int i = 0; i < args.length; i++) {
            all[i + 1] = args[i];
            types[i + 1] = args[i] instanceof AccessToken ? AccessToken.class : String.class;
        }
        // If the library's factory has other parameter types, getDeclaredMethod throws and the
        // test fails before any result is delivered.
        Method create = resultType.getDeclaredMethod(factory, types);
        create.setAccessible(true);
        // receiveResult hands the data to the activity as though the started Facebook activity had
        // returned with resultCode.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, all));
        shadowOf(login).receiveResult(facebook, resultCode, data);
    }

    /** Facebook login with the token, then the server's login and getSettings; the screen started next. */
    private static Intent signIn(LoginActivity login, String token) throws Exception {
        Intent facebook = clickFacebook(login);
        Object request = facebook.getParcelableExtra("request");
        // The token's application id is read from the login request so it matches the id the app
        // asked for.
        Method appId = request.getClass().getDeclaredMethod("getApplicationId");
        appId.setAccessible(true);
        AccessToken accessToken = new AccessToken(token, (String) appId.invoke(request), "10001", Arrays.asList("public_profile", "user_birthday"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        finishFacebook(login, facebook, Activity.RESULT_OK, "createTokenResult", accessToken);
        // Either outcome ends the wait, so a refused sign-in fails on the alert check below rather
        // than on a timeout.
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || alertMessage() != null));
        assertNull(alertMessage());
        // getNextStartedActivity consumes the intent it returns.
        return shadowOf(login).getNextStartedActivity();
    }

    private static void pickDate(UpdateDetailsActivity details, int year, int month, int day) {
        // Opens the picker by tapping the date field, sets the date on the latest dialog and
        // confirms it. Idling then runs anything the confirmation queued on the main looper.
        details.birthDateTextView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapEnv(LoginActivity login, int taps) {
        for (int i = 0; i < taps; i++) {
            login.findViewById(R.id.envButton).performClick();
        }
    }
}
