/*
 * Checks the screens reached from HomeActivity against the server. Each test signs in a fresh user
 * with HomeTest.signIn, opens Home and follows the intent Home started into the next screen. It
 * then checks what that screen shows and what the server recorded. The user is kept in me so
 * tearDown can set it offline. tearDown also resets the paid override so a purchase can't leak
 * into another test. opened both asserts and consumes the next started intent, and promptShown
 * reads the same queue to tell whether a resume opened the rate prompt.
 */
package com.zaltania.ttandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.zaltania.ttandroid.activities.general.CreditsActivity;
import com.zaltania.ttandroid.activities.general.FeedbackActivity;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.activities.general.LogActivity;
import com.zaltania.ttandroid.activities.general.RateActivity;
import com.zaltania.ttandroid.global.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import billing.BillingService;

/** Credits, feedback, the log screen and the rate prompt, opened from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * Signed-in user of the current test, or null if the test never signs in; tearDown and balance
     * read it.
     */
    private TestSupport.Peer me;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @After
    public void tearDown() {
        BillingService.setPaidForTest(false);
        if (me != null) {
            // Only a user that signed in is set offline, so its status doesn't stay on the server
            // after the test.
            me.call("setUserAvailabilityStatus", HomeTest.json("AvailabilityStatus", ApiServer.STATUS_OFFLINE));
        }
    }

    @Test
    public void creditsAreBoughtOnlyWhenPaidAndInviteOpensAChooser() throws Exception {
        // System.nanoTime makes the token new for every run.
        me = HomeTest.signIn(app, "cara-credits-" + System.nanoTime());
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        home.creditsImageButton.performClick();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, opened(home, CreditsActivity.class)).setup().get();

        credits.findViewById(R.id.buyCreditsButton).performClick();
        // Without the paid override the purchase fails with its alert, and the server balance
        // stays 0.
        assertEquals(TestSupport.string(R.string.credits_buy_failed_alert_body), TestSupport.alertMessage());
        // The condition is always true, so the result carries nothing; the call only lets waitFor
        // run before the balance is read.
        TestSupport.waitFor(() -> true);
        assertEquals(0, balance());

        BillingService.setPaidForTest(true);
        credits.findViewById(R.id.buyCreditsButton).performClick();
        assertTrue(TestSupport.waitFor(() -> TestSupport.string(R.string.credits_buy_success_alert_body).equals(TestSupport.alertMessage())));
        // One paid purchase adds 10 credits to the server balance.
        assertEquals(10, balance());

        credits.findViewById(R.id.inviteFriendsButton).performClick();
        Intent chooser = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(TestSupport.string(R.string.credits_invite_sub), share.getStringExtra(Intent.EXTRA_TEXT));

        credits.findViewById(R.id.closeImageButton).performClick();
        assertTrue(credits.isFinishing());
        // Pausing and resuming Home makes it show the 10 credits bought on the credits screen.
        homeController.pause().resume();
        assertEquals("10", home.creditsTextView.getText().toString());
        // Back on Home, its poll runs again.
        me.call("buyCredits", HomeTest.json("credits", 3));
        assertTrue(TestSupport.runUntil(() -> home.creditsTextView.getText().toString().equals("13"), 1000, 10000));
    }

    @Test
    public void feedbackReachesTheServerAndLeavesAsIsDismissSays() throws Exception {
        me = HomeTest.signIn(app, "fred-feedback-" + System.nanoTime());
        HomeActivity home = HomeTest.home();
        home.feedbackButton.performClick();
        FeedbackActivity fromHome = sendFeedback(opened(home, FeedbackActivity.class), "Nice app");
        // Opened from Home with no extras, the screen shows the default title, and closing the
        // thanks alert starts nothing.
        assertEquals(TestSupport.string(R.string.feedback_title_default), fromHome.titleTextView.getText().toString());
        assertNull(shadowOf(fromHome).getNextStartedActivity());

        // As CallEndActivity opens it after a low rating.
        Intent afterCall = new Intent(app, FeedbackActivity.class);
        afterCall.putExtra("titleString", TestSupport.string(R.string.feedback_title_low_rating));
        afterCall.putExtra("sessionId", "call-session-1");
        afterCall.putExtra("isDismiss", false);
        FeedbackActivity fromCall = sendFeedback(afterCall, "Too short");
        opened(fromCall, HomeActivity.class);

        // The server's feedback list is not limited to this user, so only entries with this user's
        // id are kept.
        List<String> mine = new ArrayList<>();
        for (ApiServer.Entry entry : TestSupport.server().feedbacks()) {
            if (entry.userId.equals(me.userId())) {
                mine.add(entry.key + ": " + entry.value);
            }
        }
        // Entries are compared in sending order, each as session key and text; the call's entry is
        // keyed by call-session-1.
        assertEquals(List.of("00000000-0000-0000-0000-000000000000: Nice app", "call-session-1: Too short"), mine);
    }

    @Test
    public void tenTapsOpenTheLogScreenWhichPagesAndEmailsTheLogs() throws Exception {
        // With no logs there is none to page to.
        File[] none = new File(app.getFilesDir(), "logs").listFiles();
        for (int i = 0; none != null && i < none.length; i++) {
            none[i].delete();
        }
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(LogActivity.class).setup().get().prevButton.getVisibility());

        me = HomeTest.signIn(app, "lou-log-" + System.nanoTime());
        // Written after sign-in, so the folder holds the log written during sign-in plus this
        // older file.
        File older = new File(new File(app.getFilesDir(), "logs"), "2000-01-01.log");
        try (FileWriter writer = new FileWriter(older)) {
            writer.write("2000-01-01 10:00:00 INFO an older day\n");
        }
        HomeActivity home = HomeTest.home();
        View logButton = home.findViewById(R.id.logButton);
        // Nine taps start nothing; the tenth opens the log screen.
        for (int i = 0; i < 9; i++) {
            logButton.performClick();
        }
        assertNull(shadowOf(home).getNextStartedActivity());
        logButton.performClick();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, opened(home, LogActivity.class)).setup().get();
        assertTrue(log.textView.getText().toString().contains("finished getting settings"));
        // The screen opens on the newest log with next hidden. Prev moves to the older file and
        // hides itself there, since no file is older.
        assertEquals(View.INVISIBLE, log.nextButton.getVisibility());
        log.prevButton.performClick();
        assertEquals("2000-01-01 10:00:00 INFO an older day\n", log.textView.getText().toString());
        assertEquals(View.INVISIBLE, log.prevButton.getVisibility());
        log.nextButton.performClick();
        assertTrue(log.textView.getText().toString().contains("finished getting settings"));
        assertEquals(View.INVISIBLE, log.nextButton.getVisibility());

        log.findViewById(R.id.emailButton).performClick();
        // The email intent is wrapped in a chooser and attaches both log files, the older one
        // second.
        Intent email = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals(Uri.fromFile(older), files.get(1));
    }

    @Test
    public void rateChoicesDecideWhetherHomeShowsThePromptAgain() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A count of -1 before sign-in makes Home's first resume open the rate prompt, as opened
        // asserts below.
        prefs.edit().putInt("RateCallsCount", -1).commit();
        me = HomeTest.signIn(app, "rae-rate-" + System.nanoTime());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent opened = opened(home.get(), RateActivity.class);

        // Later: shown again once good ratings bring the count below zero.
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, opened).setup().get();
        // Back is ignored; only the prompt's buttons close it.
        rate.onBackPressed();
        assertFalse(rate.isFinishing());
        rate.findViewById(R.id.maybeButton).performClick();
        assertTrue(rate.isFinishing());
        // After Maybe, six good ratings are counted one at a time with a resume before each. None
        // of those resumes shows the prompt, and the resume after the sixth does.
        for (int goodRatings = 0; goodRatings <= 5; goodRatings++) {
            assertFalse(promptShown(home));
            // as CallEndActivity counts a good rating
            prefs.edit().putInt("RateCallsCount", prefs.getInt("RateCallsCount", 0) - 1).commit();
        }
        assertTrue(promptShown(home));

        rate = Robolectric.buildActivity(RateActivity.class, opened).setup().get();
        // Sure opens the store page for this package, and the following resume shows no prompt.
        rate.findViewById(R.id.sureButton).performClick();
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().endsWith("details?id=com.zaltania.ttandroid"));
        assertFalse(promptShown(home));

        // Forcing the snooze status by hand makes the next resume show the prompt again.
        prefs.edit().putInt("RateStatus", Constants.RateStatus.RateStatusSnoozeCalls.getValue()).commit();
        assertTrue(promptShown(home));
        Robolectric.buildActivity(RateActivity.class, opened).setup().get().findViewById(R.id.noButton).performClick();
        prefs.edit().putInt("RateCallsCount", -10).commit();
        // After No, even a count of -10 brings no prompt back.
        assertFalse(promptShown(home));
    }

    /** Leaves Home and comes back to it: whether its resume opened the rate prompt. */
    private static boolean promptShown(ActivityController<HomeActivity> home) {
        // Pausing and resuming reruns Home's resume check. The next started intent is consumed, so
        // each call sees only what its own resume started.
        home.pause().resume();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(RateActivity.class.getName());
    }

    private static Intent opened(Activity from, Class<?> screen) {
        // Consumes the next started intent after asserting it targets screen, so the caller can
        // build that screen with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the feedback screen with the given intent, sends text and closes the thanks alert. */
    private FeedbackActivity sendFeedback(Intent intent, String text) throws Exception {
        // The screen stays open while the thanks alert shows; pressing the alert's negative button
        // is what finishes it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        feedback.feedbackEditText.setText(text);
        feedback.findViewById(R.id.sendImageButton).performClick();
        assertTrue(TestSupport.waitFor(() -> TestSupport.string(R.string.feedback_thanks_alert_body).equals(TestSupport.alertMessage())));
        assertFalse(feedback.isFinishing());
        HomeTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(feedback.isFinishing());
        return feedback;
    }

    private int balance() {
        // Reads the balance from the server as the signed-in user, so me must be set before
        // calling.
        return me.call("getUserCreditsBalance", null).get("credits").getAsInt();
    }
}
