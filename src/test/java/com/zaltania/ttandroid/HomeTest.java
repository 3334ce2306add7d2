/*
 * Drives a signed-in user's HomeActivity under Robolectric against the in-process API server, with
 * a second user as the caller when a test needs a match or a received contact. Each test signs in
 * a new user whose token is made unique with System.nanoTime, builds HomeActivity through home(),
 * then clicks views and checks both the screen and the server state, which it reads back through
 * that user's own HTTP calls. Tabs, OK buttons and dialog buttons hand their work to the main
 * looper, so open and press idle it before reading results. Server-side effects are polled with
 * TestSupport.waitFor or runUntil. tearDown restores push availability and marks both users
 * offline.
 */
package com.zaltania.ttandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaltania.ttandroid.activities.call.CallDeliverActivity;
import com.zaltania.ttandroid.activities.general.CreditsActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.activities.general.LoginActivity;
import com.zaltania.ttandroid.activities.settings.ContactsFragment;
import com.zaltania.ttandroid.activities.settings.FilterFragment;
import com.zaltania.ttandroid.activities.settings.InfoFragment;
import com.zaltania.ttandroid.activities.settings.RulesFragment;
import com.zaltania.ttandroid.activities.settings.SettingsFragment;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.PushListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.DateFormat;
import java.time.LocalTime;
import java.util.Calendar;

import apiserver.ApiServer;

/** Home, its pages and push: the signed-in user's HomeActivity against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by TestSupport.setUp before every test and passed to the sign-in, settings and cookie
     * helpers.
     */
    private Application app;
    /**
     * JUnit builds a new instance for each test, so this stays null unless the test signs in;
     * tearDown skips it then.
     */
    private TestSupport.Peer me;
    /**
     * The second user, set only by tests that need someone to call or send a contact.
     */
    private TestSupport.Peer peer;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        // The push test turns availability off through a static setter, so without this the next
        // test's push registration would fail too.
        GcmStandIn.setServiceAvailable(true);
        // Users left online would be matches in later tests.
        if (me != null) {
            me.call("setUserAvailabilityStatus", json("AvailabilityStatus", ApiServer.STATUS_OFFLINE));
        }
        if (peer != null) {
            peer.call("setUserAvailabilityStatus", json("AvailabilityStatus", ApiServer.STATUS_OFFLINE));
        }
    }

    @Test
    public void homeShowsPolledServerValuesThenCalls() throws Exception {
        // The home screen checks below read the settings that signIn loads.
        me = signIn(app, "hana-home-" + System.nanoTime());
        // A minimum age of 97 keeps other online users out of the match count, so only the peer
        // born in 1927 can make it read 1.
        me.call("setUserSettings", json("PreferredMinimumAge", 97));
        HomeActivity home = home();
        // A new user sees the call-start tip and starts with zero credits.
        assertNotNull(findText(home.getWindow().getDecorView(), TestSupport.string(R.string.tutorial_tip_call_start)));
        assertEquals("0", home.creditsTextView.getText().toString());

        peer = new TestSupport.Peer("omar-home-" + System.nanoTime()).available("1927-01-01");
        sendContact(peer, me);
        me.call("buyCredits", json("credits", 10));
        // All three counters come from the activity polling the server, so the test waits for all
        // of them at once: one online match, ten credits and one received contact.
        assertTrue(TestSupport.runUntil(() -> home.onlineMatchesTextView.getText().toString().equals("1")
                && home.creditsTextView.getText().toString().equals("10") && home.contactsNotificationTextView.getText().toString().equals("1"), 1000, 10000));
        assertEquals(View.VISIBLE, home.contactsNotificationTextView.getVisibility());
        home.findViewById(R.id.onlineMatchesButton).performClick();
        // The online-matches button shows the current count in an alert.
        assertEquals("1 matches are online right now.", TestSupport.alertMessage());

        // With a network, credits and an open calls window, the call button starts
        // CallDeliverActivity and finishes home.
        home.callImageButton.performClick();
        assertEquals(CallDeliverActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void callButtonChecksNetworkThenCreditsThenCallsTime() throws Exception {
        // The window must be set before signIn loads the settings, because home shows the
        // calls-time alert as soon as it opens.
        String callsTimeAlert = closeCallsNow();
        me = signIn(app, "ines-checks-" + System.nanoTime());
        HomeActivity home = home();
        assertEquals(callsTimeAlert, TestSupport.alertMessage());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the no-network check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.callImageButton.performClick();
        // With no active network the network check fails first, before credits or time are looked
        // at.
        assertEquals(TestSupport.string(R.string.no_internet_alert_body), TestSupport.alertMessage());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        home.callImageButton.performClick();
        // With the network back and zero credits, the click goes to CreditsActivity instead of the
        // calls-time alert.
        assertEquals(CreditsActivity.class.getName(), started(home));

        me.call("buyCredits", json("credits", 10));
        assertTrue(TestSupport.runUntil(() -> home.creditsTextView.getText().toString().equals("10"), 1000, 10000));
        // Clears the dialogs shown so far, so the alert read next is the one this click raised.
        ShadowAlertDialog.reset();
        home.callImageButton.performClick();
        assertEquals(callsTimeAlert, TestSupport.alertMessage());
        // The calls window is the last check, and it blocks the call without starting any
        // activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void availabilityToggleConfirmsBeforeGoingOffline() throws Exception {
        me = signIn(app, "lena-toggle-" + System.nanoTime());
        HomeActivity home = home();
        // A freshly signed-in user starts out available.
        assertTrue(home.availabilityImageButton.isSelected());

        home.availabilityImageButton.performClick();
        assertEquals(TestSupport.string(R.string.home_go_offline_alert_body), TestSupport.alertMessage());
        // The positive button keeps the user online: the button stays selected and the server
        // status is unchanged.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.availabilityImageButton.isSelected());
        assertEquals(ApiServer.STATUS_ONLINE, availability(me));

        home.availabilityImageButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The label that confirms going offline sits on the negative button, so that is the button
        // that goes offline.
        assertEquals(TestSupport.string(R.string.home_go_offline_alert_positive), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(home.availabilityImageButton.isSelected());
        assertTrue(TestSupport.waitFor(() -> availability(me) == ApiServer.STATUS_OFFLINE));

        // Going back online asks nothing, so no dialog appears after the reset.
        ShadowAlertDialog.reset();
        home.availabilityImageButton.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(home.availabilityImageButton.isSelected());
        assertTrue(TestSupport.waitFor(() -> availability(me) == ApiServer.STATUS_ONLINE));
    }

    @Test
    public void tooOldVersionIsBlocked() throws Exception {
        // A minimum version of 2.0 is above the 1.0 that the About alert reports, so home must
        // block.
        TestSupport.server().minVersion = "2.0";
        me = signIn(app, "vera-version-" + System.nanoTime());
        HomeActivity home = home();
        AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestSupport.string(R.string.version_block_alert_body), TestSupport.alertMessage());
        // The block alert cannot be cancelled, so the user cannot get past it.
        assertFalse(shadowOf(block).isCancelable());

        // The negative button opens a view intent and then raises the block again.
        press(block, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        // A new dialog with the same body replaces the pressed one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != block);
        assertEquals(TestSupport.string(R.string.version_block_alert_body), TestSupport.alertMessage());
    }

    @Test
    public void contactsPageListsReceivedContactsAndBlocks() throws Exception {
        me = signIn(app, "rita-contacts-" + System.nanoTime());
        peer = new TestSupport.Peer("sami-contacts-" + System.nanoTime());
        // The contact is sent before home opens, so the page's first load already contains it.
        sendContact(peer, me);
        HomeActivity home = home();
        ContactsFragment page = (ContactsFragment) open(home, home.findViewById(R.id.contactsTabImageButton));
        assertTrue(TestSupport.waitFor(() -> page.contactsArray.size() == 1));
        assertEquals("Sami Contacts", page.contactsArray.get(0).Name);
        ListView list = page.listView;
        // A refused block (the session has expired) brings the list back.
        String cookie = HelperMethods.loadCookies(app);
        // The working cookie is kept so the session can be restored for the second block.
        HelperMethods.saveCookies(app, "session=expired");
        block(list);
        assertTrue(TestSupport.waitFor(() -> page.loadingTextView.getVisibility() == View.INVISIBLE));
        // After the refused block, the loading text hides and the list shows again.
        assertEquals(View.VISIBLE, list.getVisibility());
        HelperMethods.saveCookies(app, cookie);
        // With the session restored, the block goes through: the list empties, the no-contacts
        // text shows and the server returns no contacts.
        block(list);
        assertTrue(TestSupport.waitFor(() -> page.noContactsTextView.getVisibility() == View.VISIBLE));
        assertEquals(0, list.getCount());
        assertEquals(0, me.call("getRecievedContacts", null).getAsJsonArray("contacts").size());
    }

    /**
     * Needs at least one row. Clicking row 0 opens a popup menu whose item 1 must be the block
     * entry. Its listener is called directly, and the confirm dialog is accepted with the positive
     * button.
     */
    private static void block(ListView list) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(TestSupport.string(R.string.contacts_menu_block), menu.getMenu().findItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void filterPageSavesPreferencesOnOk() throws Exception {
        me = signIn(app, "nora-filter-" + System.nanoTime());
        HomeActivity home = home();
        FilterFragment page = (FilterFragment) open(home, home.findViewById(R.id.filterTabImageButton));
        // New users look for both genders by default.
        assertTrue(page.lookingForBothButton.isSelected());
        page.lookingForFemaleButton.performClick();
        // This distance button is checked further down as a saved maximum distance of 50.
        page.preferredDistance2Button.performClick();

        // Drag the minimum-age thumb to the middle of the age bar.
        int[] bar = new int[2];
        page.ageBarImageView.getLocationOnScreen(bar);
        // Screen x of the bar's middle; y is left at 0 because only the horizontal position moves
        // the thumb.
        int x = bar[0] + page.ageBarImageView.getWidth() / 2;
        // The thumb needs a DOWN and then a MOVE at the same x to be dragged there.
        page.minAgeImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        page.minAgeImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        int minAge = Integer.parseInt(page.minAgeTextView.getText().toString());
        // Only a range is checked, because the age drawn from a pixel position depends on the
        // bar's scale and rounding.
        assertTrue("min age " + minAge, minAge > 30 && minAge < 40);

        // OK hides the settings container and sends all three preferences.
        page.getView().findViewById(R.id.okButton).performClick();
        assertEquals(View.GONE, home.settingsContainerFrameLayout.getVisibility());
        // Once the gender has arrived, the distance and age are read from the same saved settings.
        assertTrue(TestSupport.waitFor(() -> user(me).get("PreferredGender").getAsInt() == ApiServer.GENDER_FEMALE));
        assertEquals(50, user(me).get("PreferredMaximumDistance").getAsInt());
        assertEquals(minAge, user(me).get("PreferredMinimumAge").getAsInt());
    }

    @Test
    public void rulesAndInfoPagesOpenAndCloseThroughOk() throws Exception {
        me = signIn(app, "ugo-pages-" + System.nanoTime());
        HomeActivity home = home();
        View rulesTab = home.findViewById(R.id.rulesTabImageButton);
        assertTrue(open(home, rulesTab) instanceof RulesFragment);
        // The call button is hidden while a page is open.
        assertEquals(View.INVISIBLE, home.callImageButton.getVisibility());
        // OK removes the page, so the container holds no fragment and page returns null.
        assertNull(open(home, page(home).getView().findViewById(R.id.okButton)));
        assertEquals(View.GONE, home.settingsContainerFrameLayout.getVisibility());

        open(home, rulesTab);
        // The fourth button in the settings row opens the info page.
        assertTrue(open(home, home.settingsButtonsLinearLayout.getChildAt(3)) instanceof InfoFragment);
        assertNull(open(home, page(home).getView().findViewById(R.id.okButton)));
        assertEquals(View.GONE, home.settingsContainerFrameLayout.getVisibility());
        assertEquals(View.VISIBLE, home.callImageButton.getVisibility());
    }

    @Test
    public void settingsPageExcludesFriendsContactsAboutAndLogsOut() throws Exception {
        me = signIn(app, "kim-settings-" + System.nanoTime());
        HomeActivity home = home();
        View tab = home.findViewById(R.id.settingsTabImageButton);
        SettingsFragment page = (SettingsFragment) open(home, tab);
        assertEquals("Kim", page.myNameTextView.getText().toString());
        page.excludeFBImageButton.performClick();
        page.getView().findViewById(R.id.okButton).performClick();
        // OK on the settings page saves the exclude-friends flag on the server.
        assertTrue(TestSupport.waitFor(() -> user(me).get("IsExcludeFBFriends").getAsBoolean()));

        // Reopening builds the page from saved settings, so the button comes back selected.
        View again = open(home, tab).getView();
        assertTrue(again.findViewById(R.id.excludeFBImageButton).isSelected());
        again.findViewById(R.id.feedbackButton).performClick();
        // Feedback starts a chooser that wraps the send intent in EXTRA_INTENT.
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(TestSupport.string(R.string.settings_settings_contact_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends in a six-digit number.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).matches("Support request #\\d{6}"));

        again.findViewById(R.id.aboutButton).performClick();
        assertEquals("Talk or Walk version 1.0 (build 1)", TestSupport.alertMessage());

        again.findViewById(R.id.logoutButton).performClick();
        assertEquals(TestSupport.string(R.string.settings_settings_logout_alert_body), TestSupport.alertMessage());
        // The dialog button is found by its text, and its listener runs only after the looper is
        // idled.
        findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Log out").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), started(home));
        assertTrue(home.isFinishing());
        // Logging out also marks the user offline on the server.
        assertTrue(TestSupport.waitFor(() -> availability(me) == ApiServer.STATUS_OFFLINE));
    }

    @Test
    public void pushRegistrationOutcomeSetsTheFlagAndOnlySuccessGoesOnline() throws Exception {
        me = signIn(app, "pia-push-" + System.nanoTime());
        // The user starts offline, so an online status can only come from a successful push
        // registration.
        me.call("setUserAvailabilityStatus", json("AvailabilityStatus", ApiServer.STATUS_OFFLINE));
        // Settings are loaded again so the app sees the offline status.
        TestSupport.loadSettings(app);
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

        GcmStandIn.setServiceAvailable(false);
        HomeActivity failed = home();
        // A failed registration still sets the requested flag, but the user stays offline.
        assertTrue(TestSupport.waitFor(() -> prefs.getBoolean("pushPermissionsRequested", false)));
        assertFalse(failed.availabilityImageButton.isSelected());
        assertEquals(ApiServer.STATUS_OFFLINE, availability(me));

        GcmStandIn.setServiceAvailable(true);
        // The flag is cleared so the next HomeActivity registers again.
        prefs.edit().putBoolean("pushPermissionsRequested", false).commit();
        HomeActivity home = home();
        assertTrue(TestSupport.waitFor(() -> home.availabilityImageButton.isSelected()));
        assertTrue(prefs.getBoolean("pushPermissionsRequested", false));
        assertTrue(TestSupport.waitFor(() -> availability(me) == ApiServer.STATUS_ONLINE));
    }

    @Test
    public void contactPushRefreshesTheBadge() throws Exception {
        me = signIn(app, "zoe-badge-" + System.nanoTime());
        HomeActivity home = home();
        peer = new TestSupport.Peer("yul-badge-" + System.nanoTime());
        sendContact(peer, me);

        Bundle data = new Bundle();
        data.putString("message", "You received a contact");
        // The returned intent carries the message, and the service is created and started with it
        // so its handler runs.
        Intent push = GcmStandIn.deliverMessage(app, "sender", data);
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);
        // The clock stays still, so the 2-second poll does not run: only the push can show it.
        assertTrue(TestSupport.waitFor(() -> home.contactsNotificationTextView.getVisibility() == View.VISIBLE));
        assertEquals("1", home.contactsNotificationTextView.getText().toString());
    }

    // The app's user, signed in over HTTP as LoginActivity leaves it, and the server seen through that user.

    /** Signs in as LoginActivity leaves the user and loads the server's settings; returns the user over HTTP. */
    static TestSupport.Peer signIn(Application app, String token) throws Exception {
        // The token both names the user and keeps it apart from users of earlier tests.
        TestSupport.Peer me = TestSupport.signIn(app, token);
        TestSupport.loadSettings(app);
        return me;
    }

    static HomeActivity home() {
        // setup() takes the activity through create, start and resume, so its first poll and
        // dialogs have run.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started activity; with none it returns null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The peer calls the user, sends its contact and hangs up. */
    static void sendContact(TestSupport.Peer from, TestSupport.Peer to) throws Exception {
        // deliverCall opens a session whose id the contact and hangup calls need. A hangup then
        // ends it, so no call is left open.
        String sessionId = from.call("deliverCall", json("userId", to.userId())).get("sessionId").getAsString();
        from.call("sendMyContact", json("sessionId", sessionId));
        from.call("syncCall", json("sessionId", sessionId, "isHangup", true));
    }

    static JsonObject user(TestSupport.Peer user) {
        // The user's saved fields sit under "user" in the getSettings reply.
        return user.call("getSettings", null).getAsJsonObject("user");
    }

    /**
     * Compared with ApiServer.STATUS_ONLINE and STATUS_OFFLINE by the tests.
     */
    static int availability(TestSupport.Peer user) {
        return user(user).get("AvailabilityStatus").getAsInt();
    }

    /**
     * Takes key, value pairs: json("sessionId", id, "isHangup", true) gives {"sessionId": id,
     * "isHangup": true}. Keys must be Strings, and an odd count runs past the end of the array.
     */
    static JsonObject json(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // toJsonTree turns numbers, booleans and strings into the matching JSON values.
            json.add((String) keysAndValues[i], new Gson().toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    // Views.

    /** Clicks a page tab or OK and lets the fragment transaction run; returns the page now open. */
    private static Fragment open(HomeActivity home, View button) {
        button.performClick();
        // The click only schedules the fragment transaction; idling the main looper commits it
        // before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        return page(home);
    }

    private static Fragment page(HomeActivity home) {
        // Whatever fragment fills the container, or null once OK has closed it.
        return home.getFragmentManager().findFragmentById(R.id.settingsContainerFrameLayout);
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given text exactly, or null.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a leaf view has no children to
        // walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets a calls window that does not hold the present time; returns the alert that names it. */
    private static String closeCallsNow() {
        LocalTime now = LocalTime.now();
        // Minutes since 6:00, with hours before 6 pushed past midnight: 14:10 gives 850, 01:30
        // gives 1530 and 07:15 gives 435.
        int shifted = (now.getHour() < 6 ? now.getHour() + 24 : now.getHour()) * 60 + now.getMinute();
        // At 8:00 or later the window 6:00 to 6:30 is already behind. Between 6:00 and 7:59 the
        // window 20:00 to 21:00 is still ahead. Either way the present time is outside it.
        int[] window = shifted >= 8 * 60 ? new int[]{6, 0, 6, 30} : new int[]{20, 0, 21, 0};
        TestSupport.server().setCallsWindow(window[0], window[1], window[2], window[3]);
        // @1 and @2 in the alert text are replaced by the window's start and end, formatted as
        // below.
        return TestSupport.string(R.string.calls_time_alert_body).replace("@1", time(window[0], window[1])).replace("@2", time(window[2], window[3]));
    }

    private static String time(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // A fixed date with zero seconds, so only the hour and minute reach the short time format
        // of the default locale.
        calendar.set(2000, Calendar.JANUARY, 1, hour, minute, 0);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
    }
}
