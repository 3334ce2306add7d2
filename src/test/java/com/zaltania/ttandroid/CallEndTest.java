/*
 * Drives the screens that follow an active call, under Robolectric, against the local API server.
 * Both the app's user and a second user talk to that server over HTTP. setUp signs both users in
 * and runs open. open has the app's user deliver a blind call, has the peer mark the session ready
 * and connected, puts a matching Session and Match into SessionManager and starts session sync.
 * Tests that need a fresh session call open again. Each test builds a screen, taps its buttons,
 * follows the activities it starts and checks what the server recorded.
 */
package com.zaltania.ttandroid;

import static com.zaltania.ttandroid.CallFlowTest.flags;
import static com.zaltania.ttandroid.CallFlowTest.follow;
import static com.zaltania.ttandroid.CallFlowTest.hungUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zaltania.ttandroid.activities.call.CallEndActivity;
import com.zaltania.ttandroid.activities.call.CallEndActivity.CallEndReason;
import com.zaltania.ttandroid.activities.call.CallExchangeActivity;
import com.zaltania.ttandroid.activities.call.CallReportActivity;
import com.zaltania.ttandroid.activities.call.CallSendContactActivity;
import com.zaltania.ttandroid.activities.general.FeedbackActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.classes.Session;
import com.zaltania.ttandroid.global.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/** Exchange, send contact, call end and call report, on a session the app's user opened on the server with a second user. */
@RunWith(RobolectricTestRunner.class)
public class CallEndTest {

    private Application app;
    /**
     * Every user signed in here is added to this list so tearDown can hang up each one and take it
     * offline.
     */
    private final List<TestSupport.Peer> peers = new ArrayList<>();
    private TestSupport.Peer me;
    private TestSupport.Peer peer;
    private String sessionId;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        me = CallFlowTest.signIn(app, peers);
        peer = CallFlowTest.peer(peers);
        // A three-second exchange countdown keeps the exchange tests short. open reads the value
        // back from the deliverCall answer.
        TestSupport.server().exchangePicturesDuration = 3;
        open();
    }

    /** A blind call between the app's user and the peer, as the active call leaves it: session syncing, match shown. */
    private void open() throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("userId", peer.userId());
        call.addProperty("matchIndex", 1);
        call.addProperty("callType", ApiServer.CALL_BLIND);
        // The answer supplies the session id and both durations, which the app's Session then
        // copies.
        JsonObject answer = me.call("deliverCall", call);
        sessionId = answer.get("sessionId").getAsString();
        // The peer marks its current session, the one just delivered, as ready and connected.
        peer.call("syncCall", flags("isReady", "isConnected"));

        Session session = new Session();
        session.SessionId = sessionId;
        session.ActiveCallDuration = answer.get("activeCallDuration").getAsInt();
        session.ExchangePicturesDuration = answer.get("exchangePicturesDuration").getAsInt();
        session.IsReady = true;
        session.IsConnected = true;
        Match match = new Match();
        match.UserId = peer.userId();
        match.Name = "Callee";
        // The picture URL points at the local server's port and carries this session's id.
        match.ImageUrl = "http://localhost:" + ApiServer.PORT + "/api/getMatchPicture?sessionId=" + sessionId;
        SessionManager.sharedInstance(app).Session = session;
        SessionManager.sharedInstance(app).Match = match;
        // Sync starts only after Session and Match are in place, because the sync answers update
        // that Session.
        SessionManager.sharedInstance(app).startSessionSync();
        // Waiting for IsSessionConnected means the app has already seen both sides connected, so
        // no test starts on a half-synced session.
        assertTrue(TestSupport.waitFor(() -> SessionManager.sharedInstance(app).Session.IsSessionConnected));
    }

    @After
    public void tearDown() throws Exception {
        CallFlowTest.tearDown(app, peers);
    }

    @Test
    public void exchangeChosenByBothLeadsToSendContact() throws Exception {
        ActivityController<CallExchangeActivity> exchange = Robolectric.buildActivity(CallExchangeActivity.class).setup();
        // This side's choice is sent first. The peer's isExchange flag then reaches the app
        // through session sync, and the screen starts the next activity.
        exchange.get().findViewById(R.id.exchangeImageButton).performClick();
        peer.call("syncCall", flags("isExchange"));
        assertTrue(TestSupport.runUntil(() -> shadowOf(exchange.get()).peekNextStartedActivity() != null, 300, 10000));
        follow(exchange, CallSendContactActivity.class);
    }

    @Test
    public void exchangeEndsOnWalkOnTheOtherSidesWalkOrWithNoChoice() throws Exception {
        // The other side walks while this one waits to exchange: a remote hang-up, once the countdown is over.
        ActivityController<CallExchangeActivity> exchange = Robolectric.buildActivity(CallExchangeActivity.class).setup();
        exchange.get().findViewById(R.id.exchangeImageButton).performClick();
        peer.call("syncCall", flags("isHangup"));
        assertTrue(TestSupport.runUntil(() -> SessionManager.sharedInstance(app).Session.IsSessionHangup, 100, 10000));
        // The hang-up has already reached the app, yet the countdown is still running and nothing
        // has been started. A remote hang-up during exchange waits for the countdown to finish.
        assertTrue(exchange.get().countdown > 0);
        assertNull(shadowOf(exchange.get()).peekNextStartedActivity());
        assertTrue(TestSupport.runUntil(() -> shadowOf(exchange.get()).peekNextStartedActivity() != null, 300, 10000));
        assertEndReason(follow(exchange, CallEndActivity.class).get(), CallEndReason.CallEndReasonRemoteHangupInExchange);

        // No choice by the end of the countdown: a self hang-up, one only though the other side walks in its last second.
        open();
        ActivityController<CallExchangeActivity> idle = Robolectric.buildActivity(CallExchangeActivity.class).setup();
        // Nothing is tapped, so the countdown reaches 0 before the peer hangs up.
        assertTrue(TestSupport.runUntil(() -> idle.get().countdown == 0, 1000, 10000));
        peer.call("syncCall", flags("isHangup"));
        assertTrue(TestSupport.runUntil(() -> SessionManager.sharedInstance(app).Session.IsSessionHangup, 50, 10000));
        // The hang-up has reached the app, but the countdown is still 0, so the screen has not
        // ended the call yet.
        assertEquals(0, (int) idle.get().countdown);
        assertTrue(TestSupport.runUntil(() -> shadowOf(idle.get()).peekNextStartedActivity() != null, 1000, 10000));
        // -1 shows one more tick ran after zero before the screen left. The reason is still a self
        // hang-up, although the peer's hang-up had already arrived.
        assertEquals(-1, (int) idle.get().countdown);
        assertEndReason(follow(idle, CallEndActivity.class).get(), CallEndReason.CallEndReasonSelfHangupInExchange);
        // Because follow consumed the first intent, this checks that the late remote hang-up did
        // not start a second end screen.
        assertNull(shadowOf(idle.get()).peekNextStartedActivity());

        // Walk: at once, and the session is hung up.
        open();
        ActivityController<CallExchangeActivity> walk = Robolectric.buildActivity(CallExchangeActivity.class).setup();
        walk.get().findViewById(R.id.walkImageButton).performClick();
        // Walk starts the end screen at once, without waiting for sync. The server's record of the
        // hang-up is then checked through the peer.
        assertEndReason(follow(walk, CallEndActivity.class).get(), CallEndReason.CallEndReasonSelfHangupInExchange);
        assertTrue(TestSupport.runUntil(() -> hungUp(peer, sessionId), 300, 10000));
    }

    @Test
    public void sendContactGivesThePeerThisUserAsAContactAndEndDoesNot() throws Exception {
        ActivityController<CallSendContactActivity> end = Robolectric.buildActivity(CallSendContactActivity.class).setup();
        end.get().findViewById(R.id.endImageButton).performClick();
        assertEndReason(follow(end, CallEndActivity.class).get(), CallEndReason.CallEndReasonCompleted);
        // The condition is never true, so this only lets about 300 ms pass, giving any contact
        // that was sent time to reach the server before the empty check.
        TestSupport.runUntil(() -> false, 0, 300);
        assertEquals(0, received(peer).size());

        ActivityController<CallSendContactActivity> send = Robolectric.buildActivity(CallSendContactActivity.class).setup();
        send.get().findViewById(R.id.sendImageButton).performClick();
        assertEndReason(follow(send, CallEndActivity.class).get(), CallEndReason.CallEndReasonCompleted);
        // The send completes asynchronously, so the count is awaited first. The test then checks
        // there is exactly one contact and that its UserID is the app's user.
        assertTrue(TestSupport.waitFor(() -> received(peer).size() > 0));
        assertEquals(1, received(peer).size());
        assertEquals(me.userId(), received(peer).get(0).getAsJsonObject().get("UserID").getAsString());
    }

    @Test
    public void callEndRatesTheCallThenGoesToFeedbackOrHome() throws Exception {
        // No star: an alert only.
        ActivityController<CallEndActivity> low = end(CallEndReason.CallEndReasonCompleted);
        low.get().findViewById(R.id.sendImageButton).performClick();
        // Send with no star selected shows the rating alert and starts nothing.
        assertEquals(TestSupport.string(R.string.call_end_rating_alert_body), TestSupport.alertMessage());

        // Up to three stars: rateCall, then feedback on this session.
        low.get().findViewById(R.id.star2ImageButton).performClick();
        // With two stars, the server stores the rating as the session id followed by 2, and
        // FeedbackActivity receives the session id.
        low.get().findViewById(R.id.sendImageButton).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(low.get()).peekNextStartedActivity() != null));
        assertEquals(sessionId, follow(low, FeedbackActivity.class).get().sessionId);
        assertEquals(sessionId + " 2", lastRating());

        // Four or more: rateCall, one call nearer the rate prompt, then home.
        ActivityController<CallEndActivity> high = end(CallEndReason.CallEndReasonCompleted);
        // A new end screen on the same session, rated with five stars this time.
        high.get().findViewById(R.id.star5ImageButton).performClick();
        high.get().findViewById(R.id.sendImageButton).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(high.get()).peekNextStartedActivity() != null));
        follow(high, HomeActivity.class);
        assertEquals(sessionId + " 5", lastRating());
        // Read with a default of 0, the count is now -1: the high rating took it down by one from
        // unset.
        assertEquals(-1, app.getSharedPreferences("settings", 0).getInt("RateCallsCount", 0));
    }

    @Test
    public void callEndReportOpensTheReportAndCloseGoesHome() throws Exception {
        ActivityController<CallEndActivity> end = end(CallEndReason.CallEndReasonRemoteHangup);
        end.get().findViewById(R.id.reportButton).performClick();
        ActivityController<CallReportActivity> report = follow(end, CallReportActivity.class);
        // The report screen receives the end reason as the same int extra that CallEndActivity was
        // built with.
        assertEquals(CallEndReason.CallEndReasonRemoteHangup.getValue(), report.getIntent().getIntExtra("callEndReason", -1));

        ActivityController<CallEndActivity> close = end(CallEndReason.CallEndReasonRemoteHangup);
        close.get().findViewById(R.id.closeImageButton).performClick();
        follow(close, HomeActivity.class);
    }

    @Test
    public void callReportSendsTheChosenReasonConfirmsAndGoesHome() throws Exception {
        // The report screen is built directly with the reason extra, without going through an end
        // screen.
        ActivityController<CallReportActivity> report = Robolectric.buildActivity(CallReportActivity.class,
                new Intent(app, CallReportActivity.class).putExtra("callEndReason", CallEndReason.CallEndReasonRemoteHangup.getValue())).setup();
        report.get().findViewById(R.id.sendImageButton).performClick();
        // With no reason selected, send shows the reason alert only.
        assertEquals(TestSupport.string(R.string.call_report_reason_alert_body), TestSupport.alertMessage());

        report.get().findViewById(R.id.option2ImageButton).performClick();
        report.get().findViewById(R.id.sendImageButton).performClick();
        assertTrue(TestSupport.waitFor(() -> TestSupport.string(R.string.call_report_confirm_alert_body).equals(TestSupport.alertMessage())));
        // The newest report entry has the session id as its key and, as its value, the text shown
        // for the chosen reason.
        ApiServer.Entry entry = TestSupport.server().reports().get(TestSupport.server().reports().size() - 1);
        assertEquals(sessionId, entry.key);
        assertEquals(((TextView) report.get().findViewById(R.id.reason2TextView)).getText().toString(), entry.value);
        // Pressing the confirmation's negative button and then idling the main looper lets the
        // dialog's handler run, and that handler starts HomeActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(report, HomeActivity.class);
    }

    private ActivityController<CallEndActivity> end(CallEndReason reason) {
        // Each call builds and sets up a new end screen for the given reason, on whatever session
        // SessionManager holds.
        return Robolectric.buildActivity(CallEndActivity.class, new Intent(app, CallEndActivity.class).putExtra("callEndReason", reason.getValue())).setup();
    }

    private static String lastRating() {
        // The newest rating as key, a space, then value. If nothing has been recorded, get(-1)
        // throws.
        ApiServer.Entry rating = TestSupport.server().ratings().get(TestSupport.server().ratings().size() - 1);
        return rating.key + " " + rating.value;
    }

    private static JsonArray received(TestSupport.Peer peer) {
        try {
            // The peer's received contacts are requested with no body. Checked exceptions are
            // rethrown as AssertionError, so callers need no throws clause and the test fails with
            // the cause attached.
            return peer.call("getRecievedContacts", null).get("contacts").getAsJsonArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void assertEndReason(CallEndActivity end, CallEndReason reason) {
        // Compares the enum field itself, whereas CallFlowTest's helper compares the reason text
        // shown on screen.
        assertEquals(reason, end.callEndReason);
    }
}
