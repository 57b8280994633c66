/*
 * Exercises posting to Facebook and Twitter and linking a Twitter account, driving the app under
 * Robolectric as a user would. Spoken commands go in through MainHost, then settle() lets the main
 * thread and the queued background tasks finish before checking four things: what text-to-speech
 * said, the static Request.feed, the statuses the local Twitter API server received, and the card
 * in the fragment container. Each test starts with an empty feed, no open Facebook session and a
 * fresh Twitter server. The linking tests submit the login page in the dialog's web view with
 * StartApp.browse.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import twitterapi.TwitterApiServer;

/** Facebook post (51, 52), tweet (53) and linking Twitter through the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class SocialPostTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TwitterApiServer twitterApi;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		// The server listens on the port taken from the twitter4j.restBaseURL property, so a fresh
		// one per test starts with no received statuses.
		twitterApi = StartApp.twitterApi(app);
		// Request.feed is static and outlives a test, so it is cleared here to keep the emptiness
		// checks meaningful.
		Request.feed.clear();
		// Tests that never call Session.open rely on there being no open session left over from an
		// earlier test.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) Session.getActiveSession().closeAndClearTokenInformation();
	}

	@After
	public void tearDown() {
		// Stopping frees the fixed port for the server the next setUp starts.
		twitterApi.stop();
	}

	private void startMain() {
		main = MainHost.start(new Intent());
	}

	/** Says the words as MainHost does, then waits for the background tasks. */
	private void say(String words) {
		MainHost.say(main, words);
		settle();
	}

	/** Runs what the main thread was handed and waits for the app's background tasks. */
	private static void settle() {
		// The first idle runs what the main thread was handed. Joining an empty task on the serial
		// executor returns only after every task queued before it has run. The second idle then
		// runs the results those tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> spoken() {
		// Tests read the last entry of this list as the most recent thing the app said.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private String card() {
		Fragment card = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Joins the card's tag and the text of its first child, assumed to be a TextView, e.g.
		// "Facebook Story Card: Good morning everyone.".
		return card.getTag() + ": " + ((TextView) ((ViewGroup) card.getView()).getChildAt(0)).getText();
	}

	private List<String> tweets() {
		List<String> texts = new ArrayList<>();
		// optString yields an empty string for a status without text, so every received status
		// adds one entry.
		for (JSONObject status : twitterApi.statuses()) texts.add(status.optString("text"));
		return texts;
	}

	@Test
	public void postAsksForTheTextAndPostsItToTheFeed() {
		startMain();
		Session.open(Arrays.asList("publish_stream"));
		say("post on facebook");
		assertTrue(spoken().contains(app.getString(R.string.tts_whatTheHellYouWantToPost)));
		assertEquals(20, main.chosenTask);
		say("good morning everyone");
		// The said words come back capitalized and ended with a period: "good morning everyone"
		// becomes "Good morning everyone.".
		assertEquals(Arrays.asList("Good morning everyone."), Request.feed);
		assertEquals(app.getString(R.string.success), spoken().get(spoken().size() - 1));
		assertEquals("Facebook Story Card: Good morning everyone.", card());
	}

	@Test
	public void postWithoutPublishPermissionAsksForItAndPostsWhenTheTokenIsUpdated() {
		startMain();
		// The session lacks publish_stream, so the post only reaches the feed after the app adds
		// that permission.
		Session.open(Arrays.asList("user_likes"));
		say("post on facebook hello friends");
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		assertEquals(Arrays.asList("Hello friends."), Request.feed);
		assertEquals(app.getString(R.string.success), spoken().get(spoken().size() - 1));
		assertEquals("Facebook Story Card: Hello friends.", card());
	}

	@Test
	public void postWithNoOpenSessionShowsTheStoryOnly() {
		startMain();
		// With no session the story card is still shown, but nothing reaches the feed and success
		// is never spoken.
		say("post on facebook hello friends");
		assertTrue(Request.feed.isEmpty());
		assertFalse(spoken().contains(app.getString(R.string.success)));
		assertEquals("Facebook Story Card: Hello friends.", card());
	}

	@Test
	public void emptyPostSaysSo() {
		startMain();
		Session.open(Arrays.asList("publish_stream"));
		// Calling the method directly is the only way to pass an empty post, because speech input
		// is never empty.
		main.postFacebook("");
		settle();
		assertTrue(Request.feed.isEmpty());
		assertEquals("The post is empty", spoken().get(spoken().size() - 1));
	}

	@Test
	public void tweetPostsWithTheStoredToken() {
		String[] token = twitterApi.ownerToken();
		// The token and secret go in before startMain so they are already stored when the activity
		// starts.
		app.getSharedPreferences("twitterPrefs", 0).edit().putBoolean("SocialTwitterAvailable", true)
				.putString("SocialTwitterToken", token[0]).putString("SocialTwitterSecret", token[1]).commit();
		startMain();
		say("tweet good morning world");
		assertEquals(Arrays.asList("Good morning world."), tweets());
		assertEquals(app.getString(R.string.tts_postingTweet), spoken().get(spoken().size() - 1));
		assertEquals("Twitter Tweet Card: Good morning world.", card());
	}

	@Test
	public void tweetWithNoStoredTokenPostsNothing() {
		startMain();
		say("tweet good morning world");
		assertTrue(tweets().isEmpty());
		assertEquals("Twitter Tweet Card: Good morning world.", card());
	}

	/** Speech always gives a tweet its period, so only a direct call can leave it empty. */
	@Test
	public void emptyTweetSaysSo() throws Exception {
		startMain();
		// postTwitter is not public, so it is reached by reflection with access turned on.
		Method postTwitter = ActivityMain.class.getDeclaredMethod("postTwitter", String.class);
		postTwitter.setAccessible(true);
		postTwitter.invoke(main, "");
		settle();
		assertTrue(tweets().isEmpty());
		assertEquals(app.getString(2131165488), spoken().get(spoken().size() - 1));
		assertEquals(app.getString(2131165487), ShadowToast.getTextOfLatestToast());
		// The empty tweet must not replace the current card with a tweet card.
		assertFalse(card().startsWith("Twitter Tweet Card"));
	}

	@Test
	public void linkTwitterFromSetupStoresTheTokenAndTweets() throws Exception {
		Activity setup = Robolectric.buildActivity(ActivitySetup.class).setup().get();
		setup.findViewById(R.id.btConfigTwitter).performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fetches the login page shown in the dialog's web view, submits its form with the allow
		// button and passes the server's redirect to the view's client.
		StartApp.browse(StartApp.webView(dialog.getWindow().getDecorView()), "allow");
		settle();
		SharedPreferences twpref = app.getSharedPreferences("twitterPrefs", 0);
		assertTrue(twpref.getBoolean("SocialTwitterAvailable", false));
		assertEquals(app.getString(R.string.cmd_unlink), ((Button) setup.findViewById(R.id.btConfigTwitter)).getText().toString());
		assertFalse(dialog.isShowing());
		// Linking itself posts exactly one status, whose text starts with the given announcement.
		assertEquals(1, tweets().size());
		assertTrue(tweets().get(0).startsWith("Just got the new Mark"));
	}

	@Test
	public void deniedTwitterLoginFromSettingsFailsAndCloses() throws Exception {
		ActivityConfNew settings = Robolectric.buildActivity(ActivityConfNew.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("Settings");
		CheckBoxPreference twitter = (CheckBoxPreference) fragment.findPreference("SocialTwitter");
		// Ticking the box opens the same login dialog as the setup screen's button.
		twitter.performClick(fragment.getPreferenceScreen());
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		StartApp.browse(StartApp.webView(dialog.getWindow().getDecorView()), "cancel");
		settle();
		// A denied login leaves the box unticked and stores no availability flag.
		assertFalse(twitter.isChecked());
		assertFalse(dialog.isShowing());
		assertFalse(app.getSharedPreferences("twitterPrefs", 0).getBoolean("SocialTwitterAvailable", false));
		assertTrue(tweets().isEmpty());
	}
}
