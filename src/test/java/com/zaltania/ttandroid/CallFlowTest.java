/*
 * Runs the app's calling screens end to end under Robolectric: search and match list, ringing,
 * connecting, the active call and the ways a call ends. All of it runs against the local API
 * server, with a second user driven over HTTP. The helpers follow the program's own path. signIn
 * and peer create online users, matches and pick drive the search screen, connect walks a deliver
 * screen through ready and connected into CallActiveActivity, and follow builds each screen that
 * is started. The VoIP side of a call comes from VoipService.connectIncoming, and the last
 * connection is kept in the static field connection. CallEndTest reuses signIn, peer, flags,
 * hungUp, follow and tearDown.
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
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltania.ttandroid.activities.call.CallActiveActivity;
import com.zaltania.ttandroid.activities.call.CallDeliverActivity;
import com.zaltania.ttandroid.activities.call.CallDeliverActivity.CallDeliverStatus;
import com.zaltania.ttandroid.activities.call.CallEndActivity;
import com.zaltania.ttandroid.activities.call.CallExchangeActivity;
import com.zaltania.ttandroid.activities.call.CallMatchesFragment;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.activities.settings.ContactsFragment;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.SessionManager;
import com.zaltania.ttandroid.global.SettingsManager;
import com.zaltania.ttandroid.voip.VoipHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import apiserver.ApiServer;
import voipservice.VoipConnection;
import voipservice.VoipService;

/** Blind call, regular call and the active call, against the API server stand-in with a second user over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    /** These tests' users are 95 and the app's user looks for 94..96 only, so other tests' users never show up as matches. */
    private static final String BIRTH = LocalDate.now().minusYears(95).toString();

    private Application app;
    /**
     * Every user created by signIn or peer goes into this list so tearDown reaches all of them.
     */
    private final List<TestSupport.Peer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // The callers sign in with credits to call with.
        TestSupport.server().startingCredits = 5;
        // A proximity sensor is registered so the active screen has one to listen to; the
        // blind-call test sends it a near reading.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    @After
    public void tearDown() throws Exception {
        tearDown(app, peers);
    }

    @Test
    public void blindCallFromHomeRunsThroughSearchMatchesRingingAndActiveCallToExchange() throws Exception {
        TestSupport.Peer me = signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        // A three-second active call reaches the exchange screen quickly.
        TestSupport.server().activeCallDuration = 3;

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.callImageButton).performClick();
        // The home call button starts CallDeliverActivity. matches waits for its list, and picking
        // the peer moves the status to calling.
        ActivityController<CallDeliverActivity> deliver = follow(home, CallDeliverActivity.class);
        pick(matches(deliver.get()), peer);
        assertEquals(CallDeliverStatus.CallDeliverStatusCalling, deliver.get().deliverStatus);
        ActivityController<CallActiveActivity> active = connect(deliver, peer);

        // One credit for a blind call, on the server and in the app; the countdown is the server's duration.
        assertEquals(4, me.call("getUserCreditsBalance", null).get("credits").getAsInt());
        assertEquals(4, (int) SettingsManager.sharedInstance(app).Settings.CreditsBalance);
        assertEquals(3, (int) active.get().countdown);
        // A blind call hides its time text while its countdown runs.
        assertEquals(View.INVISIBLE, active.get().timeTextView.getVisibility());
        active.get().findViewById(R.id.speakerImageButton).performClick();
        // The speaker button turns on the system speakerphone, which is read back from
        // AudioManager.
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity value of 0 is a near reading, and the active screen answers it by showing
        // its dim layout.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[]{0}).build());
        assertEquals(View.VISIBLE, active.get().dimLayout.getVisibility());

        // Steps of 950 ms let the three-second countdown run out, after which the active screen
        // starts the exchange screen.
        assertTrue(TestSupport.runUntil(() -> shadowOf(active.get()).peekNextStartedActivity() != null, 950, 10000));
        follow(active, CallExchangeActivity.class);
    }

    @Test
    public void regularCallFromContactsChargesACreditPerMinuteUntilItsCreditsRunOut() throws Exception {
        // Two credits for this test, so the charge at connection leaves one.
        TestSupport.server().startingCredits = 2;
        TestSupport.Peer me = signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        // The peer calls the app's user without a call type and sends its own contact on that
        // session, so the app's user has the peer in its contacts. The hang-up then closes that
        // session.
        JsonObject call = new JsonObject();
        call.addProperty("userId", me.userId());
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", peer.call("deliverCall", call).get("sessionId").getAsString());
        peer.call("sendMyContact", session);
        peer.call("syncCall", flags("isHangup"));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.contactsTabImageButton).performClick();
        // The contacts tab puts a ContactsFragment in settingsFragment. Its list loads
        // asynchronously, so the single contact is awaited before row 0 is tapped.
        ContactsFragment contacts = (ContactsFragment) home.get().settingsFragment;
        assertTrue(TestSupport.waitFor(() -> contacts.contactsArray.size() == 1));
        contacts.listView.performItemClick(contacts.listView.getAdapter().getView(0, null, contacts.listView), 0, 0);
        // Tapping a contact opens a popup menu, and item 0 starts a regular call to that contact.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        ActivityController<CallDeliverActivity> deliver = follow(home, CallDeliverActivity.class);
        ActivityController<CallActiveActivity> active = connect(deliver, peer);
        String sessionId = SessionManager.sharedInstance(app).Session.SessionId;

        // Caller's regular call: (credits left) * 60 + 60 seconds, shown; a credit at connection, then one a minute.
        assertEquals(1, me.call("getUserCreditsBalance", null).get("credits").getAsInt());
        // Worked: 2 starting credits, less 1 charged at connection, leaves 1, so the countdown is
        // 1 * 60 + 60 = 120.
        assertEquals(120, (int) active.get().countdown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        // The 120 seconds are shown as minutes and seconds, 02:00.
        assertEquals("02:00", active.get().timeTextView.getText().toString());
        // The next per-minute charge takes the balance from 1 to 0, and at that point 60 seconds
        // remain.
        assertTrue(TestSupport.runUntil(() -> SettingsManager.sharedInstance(app).Settings.CreditsBalance == 0, 950, 20000));
        assertEquals(60, (int) active.get().countdown);

        // The countdown's end ends the call, for both parties.
        assertTrue(TestSupport.runUntil(() -> shadowOf(active.get()).peekNextStartedActivity() != null, 950, 20000));
        assertEndReason(follow(active, CallEndActivity.class).get(), R.string.call_end_reason_ended);
        // The peer sees IsHangup on the session, so the countdown's end hung the call up on the
        // server as well.
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, sessionId), 1000, 10000));
    }

    @Test
    public void busyRecipientMakesABlindCallSearchAgain() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class).setup();
        CallMatchesFragment matches = matches(deliver.get());
        // The peer goes offline after the match list is shown but before it is picked, so the call
        // comes back busy.
        offline(peer);
        pick(matches, peer);
        assertTrue(TestSupport.waitFor(() -> deliver.get().deliverStatus == CallDeliverStatus.CallDeliverStatusBusy));
        // After busy, a blind call goes back to searching for another match.
        assertTrue(TestSupport.runUntil(() -> deliver.get().deliverStatus == CallDeliverStatus.CallDeliverStatusSearching, 1000, 10000));
        // The search runs again; nobody is left, so the no-matches alert leads home.
        assertTrue(TestSupport.runUntil(() -> TestSupport.alertMessage() != null, 1000, 10000));
        assertEquals(TestSupport.string(R.string.call_no_matches_alert_body), TestSupport.alertMessage());
        dismissAlert();
        follow(deliver, HomeActivity.class);
    }

    @Test
    public void remoteHangupEndsTheActiveCall() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class).setup();
        pick(matches(deliver.get()), peer);
        ActivityController<CallActiveActivity> active = connect(deliver, peer);

        // The other party hangs up: its VoIP line drops and its session flag is sent.
        VoipService.disconnectRemote(connection);
        peer.call("syncCall", flags("isHangup"));
        assertTrue(TestSupport.runUntil(() -> shadowOf(active.get()).peekNextStartedActivity() != null, 950, 10000));
        assertEndReason(follow(active, CallEndActivity.class).get(), R.string.call_end_reason_remote_hangup);
    }

    @Test
    public void sessionSyncRetriesAfterAServerErrorAndEndsTheCallAfterThree() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        // The working cookie is kept so it can be put back after one sync has been made to fail.
        String cookie = HelperMethods.loadCookies(app);

        // One failed sync: syncing goes on, so the peer's hang-up still ends the call long before its countdown.
        ActivityController<CallActiveActivity> active = connect(Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup(), peer);
        // An unknown session cookie makes the next sync request fail, which FailureCount counts.
        HelperMethods.saveCookies(app, "session=expired");
        // Exactly one failure is awaited before the good cookie goes back.
        assertTrue(TestSupport.runUntil(() -> SessionManager.sharedInstance(app).FailureCount == 1, 950, 10000));
        HelperMethods.saveCookies(app, cookie);
        peer.call("syncCall", flags("isHangup"));
        assertTrue(TestSupport.runUntil(() -> shadowOf(active.get()).peekNextStartedActivity() != null, 950, 10000));
        // Worked: 5 starting credits, less 1 at connection, leaves 4, so the countdown starts at 4
        // * 60 + 60 = 300. Staying above 280 shows the peer's hang-up ended the call within about
        // 20 seconds.
        assertTrue(active.get().countdown > 280);
        follow(active, CallEndActivity.class);

        // The server stops answering: the third failure in a row ends the call.
        ActivityController<CallActiveActivity> again = connect(Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup(), peer);
        // This time the bad cookie stays, so failures pile up until the third one ends the call.
        HelperMethods.saveCookies(app, "session=expired");
        assertTrue(TestSupport.runUntil(() -> shadowOf(again.get()).peekNextStartedActivity() != null, 950, 10000));
        // At least three, because the count may have grown further by the time it is read.
        assertTrue(SessionManager.sharedInstance(app).FailureCount >= 3);
        follow(again, CallEndActivity.class);
    }

    @Test
    public void walkOrLeavingTheAppHangsUpTheActiveCall() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class).setup();
        pick(matches(deliver.get()), peer);
        ActivityController<CallActiveActivity> active = connect(deliver, peer);
        String first = SessionManager.sharedInstance(app).Session.SessionId;
        active.get().findViewById(R.id.walkImageButton).performClick();
        assertEndReason(follow(active, CallEndActivity.class).get(), R.string.call_end_reason_self_hangup);
        // Also seen by the app's own sync, whose late answer would otherwise land on the next call's session.
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, first) && SessionManager.sharedInstance(app).Session.IsSessionHangup, 1000, 10000));

        // Leaving the app hangs up at once; the end screen follows on return.
        ActivityController<CallActiveActivity> again = connect(Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup(), peer);
        String second = SessionManager.sharedInstance(app).Session.SessionId;
        // Pausing and stopping the screen, as leaving the app does, hangs the session up on the
        // server. No screen is started while the app is away.
        again.pause().stop();
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, second), 1000, 10000));
        assertNull(shadowOf(again.get()).peekNextStartedActivity());
        // On return the screen is restarted and resumed, and it starts the end screen with the
        // plain ended reason rather than a self hang-up.
        again.restart().resume();
        assertEndReason(follow(again, CallEndActivity.class).get(), R.string.call_end_reason_ended);
    }

    @Test
    public void ringingEndsOnTheCallingTimeoutOrTheEndButton() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);
        // A five-second calling timeout on the server for this test.
        TestSupport.server().callingTimeout = 5;

        // Nobody answers: busy after the server's calling timeout, then a regular call goes home.
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup();
        assertTrue(TestSupport.waitFor(() -> SessionManager.sharedInstance(app).Session.SessionId != null));
        String sessionId = SessionManager.sharedInstance(app).Session.SessionId;
        // Four seconds of main-looper time is still inside the five-second timeout; one more
        // second reaches it, and the status turns busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(CallDeliverStatus.CallDeliverStatusCalling, deliver.get().deliverStatus);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CallDeliverStatus.CallDeliverStatusBusy, deliver.get().deliverStatus);
        // For a regular call, busy leads home, whereas the blind call in
        // busyRecipientMakesABlindCallSearchAgain goes back to searching.
        assertTrue(TestSupport.runUntil(() -> shadowOf(deliver.get()).peekNextStartedActivity() != null, 1000, 10000));
        follow(deliver, HomeActivity.class);
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, sessionId), 1000, 10000));

        // The end button while ringing: home at once, and the session is hung up.
        ActivityController<CallDeliverActivity> again = Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup();
        // The second screen needs its own session: the id must be set and differ from the first,
        // which SessionManager may still hold.
        assertTrue(TestSupport.waitFor(() -> !sessionId.equals(SessionManager.sharedInstance(app).Session.SessionId)
                && SessionManager.sharedInstance(app).Session.SessionId != null));
        String second = SessionManager.sharedInstance(app).Session.SessionId;
        again.get().findViewById(R.id.rejectImageButton).performClick();
        follow(again, HomeActivity.class);
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, second), 1000, 10000));
    }

    @Test
    public void sessionFlagsPriorityHangupOverConnectedOverReady() throws Exception {
        signIn(app, peers);
        TestSupport.Peer peer = peer(peers);

        // Ready, connected and hung up at once: busy, not connecting nor active.
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup();
        // Ready, connected and hang-up all arrive in a single syncCall.
        readyAndConnectedWhileRinging(peer, "isHangup");
        // Waits until the status leaves calling, then checks that it went to busy and not to
        // connecting.
        assertTrue(TestSupport.runUntil(() -> deliver.get().deliverStatus != CallDeliverStatus.CallDeliverStatusCalling, 1000, 10000));
        assertEquals(CallDeliverStatus.CallDeliverStatusBusy, deliver.get().deliverStatus);
        assertTrue(TestSupport.runUntil(() -> shadowOf(deliver.get()).peekNextStartedActivity() != null, 1000, 10000));
        follow(deliver, HomeActivity.class);

        // Ready and connected at once: straight to the active call (VoIP is online already, so ready at once).
        ActivityController<CallDeliverActivity> again = Robolectric.buildActivity(CallDeliverActivity.class, regularCall(peer)).setup();
        // Without the hang-up, the same flags lead straight to CallActiveActivity while the status
        // is still calling, so connecting never shows.
        readyAndConnectedWhileRinging(peer);
        assertTrue(TestSupport.runUntil(() -> shadowOf(again.get()).peekNextStartedActivity() != null, 1000, 10000));
        assertEquals(CallDeliverStatus.CallDeliverStatusCalling, again.get().deliverStatus);
        follow(again, CallActiveActivity.class);
    }

    @Test
    public void searchShowsOutOfHoursNoCreditsAndServerErrorAlerts() throws Exception {
        TestSupport.server().startingCredits = 0;
        signIn(app, peers);
        // Both bounds of the calls window are taken from the time two hours ahead, which leaves
        // the present time out of hours.
        LocalTime later = LocalTime.now().plusHours(2);
        TestSupport.server().setCallsWindow(later.getHour(), later.getMinute(), later.getHour(), later.getMinute());

        // Out of hours: the alert only; the screen stays.
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class).setup();
        assertTrue(TestSupport.runUntil(() -> TestSupport.alertMessage() != null, 1000, 10000));
        assertTrue(TestSupport.alertMessage().startsWith("Calls are open every day from "));
        dismissAlert();
        // The out-of-hours alert's button leaves the screen in place, so the screen is taken down
        // here before the next search.
        assertFalse(deliver.get().isFinishing());
        deliver.pause().stop().destroy();

        // With the window set to 6:00 to 5:59 the next search is no longer stopped by the hours,
        // and it reaches the credit check. This user started with 0 credits.
        TestSupport.server().setCallsWindow(6, 0, 5, 59);
        assertEquals(TestSupport.string(R.string.no_credits_alert_body), searchAlert());
        // An unknown session cookie makes the search request fail on the server, and the app shows
        // its server error alert.
        HelperMethods.saveCookies(app, "session=unknown");
        assertEquals(TestSupport.string(R.string.server_error_alert_body), searchAlert());
    }

    // Helpers: the app's user, the other party, and the screens as the program joins them.

    private static VoipConnection connection;

    /** A deliver screen's search ends in an alert whose button leads home; returns the alert's text. */
    private String searchAlert() throws Exception {
        // Earlier dialogs are cleared so the message read next belongs to this search.
        ShadowAlertDialog.reset();
        ActivityController<CallDeliverActivity> deliver = Robolectric.buildActivity(CallDeliverActivity.class).setup();
        assertTrue(TestSupport.runUntil(() -> TestSupport.alertMessage() != null, 1000, 10000));
        String message = TestSupport.alertMessage();
        dismissAlert();
        follow(deliver, HomeActivity.class);
        return message;
    }

    /** While ringing, the app's VoIP gets ready and connected, then the peer sends ready and connected (and any other flags) at once. */
    private void readyAndConnectedWhileRinging(TestSupport.Peer peer, String... more) throws Exception {
        assertTrue(TestSupport.waitFor(() -> SessionManager.sharedInstance(app).Session.IsReady));
        // The VoIP connection is opened with the token VoipHandler cached under capabilityToken
        // when it went online.
        connection = VoipService.connectIncoming(app.getSharedPreferences("settings", 0).getString("capabilityToken", ""));
        assertTrue(TestSupport.waitFor(() -> SessionManager.sharedInstance(app).Session.IsConnected));
        TestSupport.runUntil(() -> false, 0, 300); // a sync still in flight (ready, not connected) lands first
        // The array holds the two fixed flags followed by any extras; with no extras it holds just
        // the two.
        String[] names = new String[more.length + 2];
        names[0] = "isReady";
        names[1] = "isConnected";
        System.arraycopy(more, 0, names, 2, more.length);
        peer.call("syncCall", flags(names));
    }

    private Intent regularCall(TestSupport.Peer peer) throws Exception {
        Match match = new Match();
        match.UserId = peer.userId();
        match.Name = "Callee";
        // A regular call is described by a Match with only UserId and Name, plus the regular call
        // type.
        return new Intent(app, CallDeliverActivity.class).putExtra("match", match)
                .putExtra("callType", Constants.CallType.CallTypeRegularCall.getValue());
    }

    private static void dismissAlert() {
        // The negative button is the one the app's alerts use to go on. Idling the main looper
        // runs whatever that button posts, such as starting HomeActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertEndReason(CallEndActivity end, int reason) {
        // Compares the reason text shown on the end screen with the string resource.
        assertEquals(TestSupport.string(reason), ((TextView) end.findViewById(R.id.reasonTextView)).getText().toString());
    }

    /** Waits for the match list (search tick 4 -> getMatches). */
    private static CallMatchesFragment matches(CallDeliverActivity deliver) throws Exception {
        // Both the fragment and its view must exist before its list can be read or tapped.
        assertTrue(TestSupport.runUntil(() -> deliver.matchesFragment != null && deliver.matchesFragment.getView() != null, 1000, 10000));
        return (CallMatchesFragment) deliver.matchesFragment;
    }

    /** Taps the peer's row in the match list. */
    private static void pick(CallMatchesFragment matches, TestSupport.Peer peer) throws Exception {
        String id = peer.userId();
        for (int i = 0; i < matches.matchesArray.size(); i++) {
            if (matches.matchesArray.get(i).UserId.equals(id)) {
                ListView list = matches.listView;
                // performItemClick needs a row view, so one is made from the adapter at the peer's
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("the peer is not in the match list");
    }

    /** Ringing -> the peer answers ready -> connecting -> the VoIP service connects and the peer too -> CallActiveActivity. */
    private ActivityController<CallActiveActivity> connect(ActivityController<CallDeliverActivity> deliver, TestSupport.Peer peer) throws Exception {
        CallDeliverActivity screen = deliver.get();
        // The session id appears once the deliver request has been answered.
        assertTrue(TestSupport.runUntil(() -> SessionManager.sharedInstance(app).Session.SessionId != null, 300, 10000));
        // A sync by the peer with no flags returns the peer's current session id, which must be
        // the session the app is ringing on.
        assertEquals(SessionManager.sharedInstance(app).Session.SessionId, peer.call("syncCall", flags()).get("sessionId").getAsString());
        // The app's own ready flag must be set before the peer's ready is sent.
        assertTrue(TestSupport.runUntil(() -> SessionManager.sharedInstance(app).Session.IsReady, 300, 10000));
        peer.call("syncCall", flags("isReady"));
        assertTrue(TestSupport.runUntil(() -> screen.deliverStatus == CallDeliverStatus.CallDeliverStatusConnecting, 300, 10000));
        // VoipHandler accepts this connection in its incoming-connection callback, and the
        // connected callback then sets the communication audio mode.
        connection = VoipService.connectIncoming(app.getSharedPreferences("settings", 0).getString("capabilityToken", ""));
        assertNotNull(connection);
        // Once the app's side is connected, ready and connected from the peer complete the
        // handshake, and the screen starts the active call.
        peer.call("syncCall", flags("isReady", "isConnected"));
        assertTrue(TestSupport.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 300, 10000));
        return follow(deliver, CallActiveActivity.class);
    }

    /** Signs the app's user in as LoginActivity leaves it: cookie kept, birth date set, online, settings loaded. Returns the same user over HTTP. */
    static TestSupport.Peer signIn(Application app, List<TestSupport.Peer> peers) throws Exception {
        // A random suffix gives each run its own users. available(BIRTH) gives the user the shared
        // 95-year-old birth date and puts it online.
        TestSupport.Peer me = TestSupport.signIn(app, "caller-" + UUID.randomUUID()).available(BIRTH);
        JsonObject preferences = new JsonObject();
        preferences.addProperty("PreferredMinimumAge", 94);
        preferences.addProperty("PreferredMaximumAge", 96);
        me.call("setUserSettings", preferences);
        peers.add(me);
        // Settings are loaded after setUserSettings so the app holds the new age range and the
        // starting credits.
        TestSupport.loadSettings(app);
        return me;
    }

    /** The other party: its own login, a birth date, online. */
    static TestSupport.Peer peer(List<TestSupport.Peer> peers) throws Exception {
        // This user is never signed into the app; it only makes HTTP calls as the other party.
        TestSupport.Peer peer = new TestSupport.Peer("callee-" + UUID.randomUUID()).available(BIRTH);
        peers.add(peer);
        return peer;
    }

    static void offline(TestSupport.Peer peer) throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("AvailabilityStatus", ApiServer.STATUS_OFFLINE);
        peer.call("setUserAvailabilityStatus", status);
    }

    /** Ends the users' calls and takes them offline, and stops the app's VoIP and session sync. */
    static void tearDown(Application app, List<TestSupport.Peer> peers) throws Exception {
        // The app's VoIP and session sync stop first. Each user's current session is then hung up
        // and the user set offline, so no leftover call or online user reaches the next test.
        VoipHandler.sharedInstance(app).goOffline();
        SessionManager.sharedInstance(app).stopSessionSync();
        for (TestSupport.Peer peer : peers) {
            peer.call("syncCall", flags("isHangup"));
            offline(peer);
        }
    }

    /** The peer's syncCall on its current session with the named flags set. */
    static JsonObject flags(String... names) {
        JsonObject json = new JsonObject();
        json.addProperty("sessionId", "");
        for (String name : names) {
            // Each named flag is sent as true; flags that are not named are left out of the
            // request.
            json.addProperty(name, true);
        }
        return json;
    }

    /** Whether the session has been hung up, as the peer sees it. */
    static boolean hungUp(TestSupport.Peer peer, String sessionId) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("sessionId", sessionId);
            // Reads the session's IsHangup from the peer's sync answer. Any request error fails
            // the test as an AssertionError carrying the cause.
            return peer.call("syncCall", json).get("session").getAsJsonObject().get("IsHangup").getAsBoolean();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the screen the activity started; a finishing activity goes through onPause, onStop and onDestroy around it as on a device. */
    static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> type) {
        // getNextStartedActivity also removes the intent, so a later peekNextStartedActivity sees
        // only activities started after this one.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Read before any lifecycle call. A screen that is not finishing stays resumed underneath
        // the new one.
        boolean finishing = from.get().isFinishing();
        if (finishing) {
            from.pause();
        }
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        if (finishing) {
            from.stop().destroy();
        }
        return next;
    }
}
