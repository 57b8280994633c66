/*
 * Runs ActivityMain through its normal lifecycle and checks each one-step spoken command from end
 * to end: the spoken reply, the card placed in the fragment container, the started activity or
 * service, and device settings such as ringer mode. The setup saves a user name, builds the
 * activity, passes the speech-data check, initializes TTS and drains every activity started during
 * startup, so each test sees only what its own command started. say() slices out the utterances of
 * one command so replies can be compared as lists. assertCleared captures the idle state that an
 * unknown command or a recognition error returns to: the main hint, chosenTask 0 and an empty
 * textMatch.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the app starts it: each spoken command from the listen button to its result. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller is kept so a test can later drive pause, stop, restart and resume.
	 */
	private ActivityController<ActivityMain> controller;
	private ActivityMain main;
	private TextToSpeech voice;

	@Before
	public void start() {
		MainHost.recognizer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName", "Ana").commit();
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		main = controller.get();
		// The passing data check is answered by hand, and the TTS instance is read only after that
		// answer.
		shadowOf(main).callOnActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Idling lets the greeting run; the loop below then empties the queue of started
		// activities, including the data check, until none is left.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(app).getNextStartedActivity() != null);
	}

	/** Says the words as MainHost does and returns what was spoken. */
	private List<String> say(String words) {
		// The count taken before the command lets the slice hold only this command's utterances,
		// and an empty slice means nothing was said.
		int before = spoken().size();
		MainHost.say(main, words);
		return spoken().subList(before, spoken().size());
	}

	private List<String> spoken() {
		return shadowOf(voice).getSpokenTextList();
	}

	/**
	 * Whatever fragment sits in the container, or null once the cards are cleared.
	 */
	private Fragment card() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void assertCleared() {
		assertEquals(main.getString(R.string.hint_main), main.textHint.getHint().toString());
		assertEquals(0, main.chosenTask);
		assertEquals("", main.textMatch);
	}

	@Test
	public void greetingUpdatesTheShownTextCard() {
		// The greeting is the first utterance after start and addresses the saved user name.
		String greeting = spoken().get(0);
		assertTrue(greeting, greeting.endsWith(" Ana?"));
		Fragment first = card();
		assertEquals(greeting, text(R.id.card_text_text));
		String again = say("hello mark").get(0);
		assertTrue(again.endsWith(" Ana?"));
		// A second greeting reuses the same text card fragment and only replaces its text.
		assertSame(first, card());
		assertEquals(again, text(R.id.card_text_text));
	}

	@Test
	public void jokesShowTheJokeCardAndTurnAnnoyedWhenRepeated() {
		List<String> answers = Arrays.asList(main.getResources().getStringArray(R.array.jokes_answer_1));
		// The first reply comes from jokes_answer_1 and is both spoken and shown on the Joke Card.
		String reply = say("tell me a joke").get(0);
		assertTrue(answers.contains(reply));
		assertEquals("Joke Card", card().getTag());
		assertEquals("Tell me a joke?", ((TextView) main.findViewById(R.id.card_jk_title)).getHint().toString());
		assertEquals(reply, text(R.id.card_jk_joke));
		say("tell me a joke");
		// After three requests in a row, the third reply comes from the annoyed set.
		reply = say("tell me a joke").get(0);
		assertTrue(reply, Arrays.asList(main.getResources().getStringArray(R.array.jokes_answer_annoyed)).contains(reply));
	}

	@Test
	public void webSearchShowsTheSearchCardAndSearches() {
		// The reply is the loading message, and the search term goes both to the search card and
		// to the query extra of an ACTION_WEB_SEARCH intent.
		assertEquals(main.getString(R.string.tts_loadingMenu), say("search the web for cats").get(0));
		assertEquals("Search Card", card().getTag());
		assertEquals("cats", text(R.id.card_search_text));
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("cats", search.getStringExtra("query"));
	}

	@Test
	public void unknownCommandSaysUnable() {
		// A stale hint is set first, to show that the unknown command restores the main hint.
		main.textHint.setHint("old");
		assertEquals(Arrays.asList(main.getString(R.string.err_doesNotKnowHowToDo)), say("hello"));
		assertCleared();
	}

	@Test
	public void recognitionErrorsAreShownAndSpoken() {
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		main.findViewById(R.id.bt_listen).performClick();
		// A network error shows one message and speaks another, while a no-match error shows and
		// speaks the same message; afterwards the idle state is back.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals(main.getString(R.string.err_reconNetwork), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.err_failed_connectingToInternet), shadowOf(voice).getLastSpokenText());
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(main.getString(R.string.err_reconUnknown), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.err_reconUnknown), shadowOf(voice).getLastSpokenText());
		assertCleared();
	}

	@Test
	public void onlineCheckSaysConnectedOrNot() {
		assertEquals(main.getString(R.string.tts_success_connectingToInternet), say("am I connected to the internet").get(0));
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			// Marking every network disconnected turns the answer into the failure message.
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		assertEquals(main.getString(R.string.err_failed_connectingToInternet), say("am I connected to the internet").get(0));
	}

	@Test
	public void ringerModesAreSet() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each mode command sets the ringer directly, and the order silent, vibrate, normal makes
		// every assertion see a change.
		say("silent mode");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		say("vibrate mode");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		say("normal mode");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		// A file created in the cache folder must be gone after the command, and the cache-cleared
		// message must be the only reply.
		File cached = new File(main.getCacheDir(), "old.tmp");
		assertTrue(cached.createNewFile());
		assertEquals(Arrays.asList(main.getString(R.string.tts_cacheCleared)), say("clear the cache"));
		assertFalse(cached.exists());
	}

	@Test
	public void clearCardsEmptiesTheContainer() {
		// Clearing leaves the container empty, and the next greeting puts a new Text Card back.
		say("clear the cards");
		assertNull(card());
		say("hello mark");
		assertEquals("Text Card", card().getTag());
	}

	@Test
	public void openAppLaunchesTheMatchOrSaysSo() {
		PackageInfo calculator = new PackageInfo();
		calculator.packageName = "host.calculator";
		calculator.applicationInfo = new ApplicationInfo();
		calculator.applicationInfo.packageName = "host.calculator";
		calculator.applicationInfo.nonLocalizedLabel = "Calculator";
		// Installs a package labelled Calculator that has a launcher activity, so "open
		// calculator" resolves by label to that component.
		shadowOf(app.getPackageManager()).installPackage(calculator);
		ComponentName launcher = new ComponentName("host.calculator", "host.calculator.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		say("open calculator");
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		String notFound = main.getString(R.string.err_appNotFound);
		assertEquals(Arrays.asList(notFound), say("open the radio"));
		// An unknown label and a blank name each give only the not-found reply.
		assertEquals(Arrays.asList(notFound), say("open "));
		say("open Mark");
		assertEquals(ActivityManualIni.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// "open Mark" starts exactly one activity, ActivityManualIni, and "open the manual" starts
		// the same one.
		assertNull(shadowOf(app).getNextStartedActivity());
		say("open the manual");
		assertEquals(ActivityManualIni.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readMailSaysItCannot() {
		assertEquals(Arrays.asList(main.getString(R.string.err_doesNotKnowHowToDo)), say("read my email"));
	}

	@Test
	public void emergencyCallSilencesThenCalls() {
		say("emergency");
		// The ringer is already silent when the call intent is started.
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:911", call.getDataString());
	}

	@Test
	public void floatingButtonStartsOnStopAndStopsOnResumeAndOnRequest() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MarkOverloadButton", true).commit();
		// The settings menu item opens ActivityConfNew.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(ActivityConfNew.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// With the button setting on, this first stop starts no service.
		controller.pause().stop();
		assertNull(shadowOf(app).getNextStartedService());
		controller.restart().resume().pause().stop();
		// After a restart and resume, the next stop starts ServiceFloatingButton and the following
		// resume stops it.
		assertEquals(ServiceFloatingButton.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		controller.restart().resume();
		assertEquals(ServiceFloatingButton.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MarkOverloadButtonAvailable", true).commit();
		// With MarkOverloadButtonAvailable set, the remove command also stops the service.
		say("remove the floating button");
		assertEquals(ServiceFloatingButton.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void replyBeforeTheEngineExistsChecksTheSpeechDataAgain() {
		ActivityMain fresh = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// A failed data check leaves the fresh activity without a working engine, so the next
		// reply starts ACTION_CHECK_TTS_DATA again.
		shadowOf(fresh).callOnActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		shadowOf(app).clearNextStartedActivities();
		MainHost.say(fresh, "hello mark");
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
	}
}
