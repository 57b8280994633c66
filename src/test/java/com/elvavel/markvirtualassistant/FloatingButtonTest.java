/*
 * Starts ServiceFloatingButton as the system would and drives it through the overlay view it adds
 * to the window manager: its placement, how a drag moves it, and how a tap starts listening.
 * Recognized words are injected into the newest speech recognizer, and the test reads back what
 * the service's TextToSpeech said, which activity it started and which settings changed. Words
 * prefixed with "> " answer a question the service has already asked, so hear() passes them on
 * without tapping again. Commands that need a card hand over an intent that MainHost then uses to
 * start ActivityMain.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;

import host.ContactsStandIn;
import host.MediaStoreProvider;
import host.SmsInboxStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating button as Android starts it: its place, its drag and tap, and what it hears. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceFloatingButton service;
	private View button;
	private SpeechRecognizer recognizer;
	private TextToSpeech voice;

	@Before
	public void host() {
		// A recognizer activity is registered before each test builds the service, and the saved
		// user name is the one the greeting addresses.
		MainHost.recognizer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName", "Ana").commit();
	}

	private void start() {
		// startCommand(0, 1) passes flags 0 and start id 1, and the test itself calls onInit with
		// SUCCESS on the service's TTS instance so speech can go ahead.
		service = Robolectric.buildService(ServiceFloatingButton.class).create().startCommand(0, 1).get();
		voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The last view added to the window manager is taken as the floating button's root.
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(app.WINDOW_SERVICE))).getViews();
		button = shown.get(shown.size() - 1).findViewById(R.id.bt_fb_air_listen);
	}

	/** Taps the button unless the service is already listening for the next answer, then hands over the words. */
	private String hear(String words) {
		// The "> " marker is stripped and no tap is made, because the service is expected to be
		// listening already.
		if (words.startsWith("> ")) words = words.substring(2);
		else button.performClick();
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
		// Only utterances spoken after the results arrive are returned, joined with single spaces.
		int before = spoken().size();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(recognizer).triggerOnResults(results);
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(" ", spoken().subList(before, spoken().size()));
	}

	private List<String> spoken() {
		return shadowOf(voice).getSpokenTextList();
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both the current uptime, so only the action and the
		// coordinates matter to the drag handling.
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void buttonSitsAtTheChosenPlaceDragsAndListensOnATap() {
		start();
		WindowManager.LayoutParams place = (WindowManager.LayoutParams) button.getRootView().getLayoutParams();
		// With no saved position the button sits at top centre, while a saved position of "3" puts
		// it at left centre.
		assertEquals(Gravity.TOP | Gravity.CENTER, place.gravity);
		service.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MarkAirButtonPosition", "3").commit();
		start();
		place = (WindowManager.LayoutParams) button.getRootView().getLayoutParams();
		assertEquals(Gravity.LEFT | Gravity.CENTER, place.gravity);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 70, 50);
		// The pointer moved from (10,10) to (70,50), a travel of 60 by 40, and the layout's x and
		// y end at exactly those values.
		assertEquals(60, place.x);
		assertEquals(40, place.y);
		touch(MotionEvent.ACTION_UP, 70, 50);
		// The release after the drag still leaves recognition started.
		assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
	}

	@Test
	public void oneStepCommandsAnswerAloud() {
		start();
		// The greeting ends with the saved user name followed by a question mark.
		assertTrue(hear("hello mark").endsWith("Ana?"));
		assertEquals(app.getString(R.string.tts_loadingMenu), hear("search the web for cats"));
		// The web search is started from the service's context, so its intent is read from the
		// application.
		assertEquals("cats", shadowOf(app).getNextStartedActivity().getStringExtra("query"));
		hear("silent mode");
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(app.AUDIO_SERVICE)).getRingerMode());
		assertEquals(app.getString(R.string.tts_cardsCleaned), hear("clear the cards"));
		assertEquals(app.getString(R.string.err_doesNotKnowHowToDo), hear("hello"));
		hear("emergency");
		// The emergency command dials the tel: URI at once, without any question.
		assertEquals("tel:911", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void textMessageIsSentOnceTheContentIsHeard() {
		// Seeds one contact. The first hear() asks for the recipient, and the two "> " answers
		// give the name and then the body, which is sent straight away, capitalized and closed
		// with a period.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).add("Ana Lima", "5557788", "");
		start();
		assertEquals(app.getString(R.string.tts_phoneNumberMessage), hear("send a text message"));
		hear("> Ana");
		hear("> see you soon");
		assertEquals("5557788", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("See you soon.", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void requestsThatNeedACardOpenTheMainScreen() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).add("Ana Lima", "5557788", "ana@mail.org");
		start();
		hear("show contact Ana Lima");
		// The service does not show the contact card itself; the intent it starts, given to
		// ActivityMain, puts the contact's phone on the card.
		ActivityMain main = MainHost.start(shadowOf(app).getNextStartedActivity());
		assertEquals("5557788", ((TextView) main.findViewById(R.id.card_ct_phone)).getText().toString());
		hear("show places near me");
		Intent place = shadowOf(app).getNextStartedActivity();
		// The places request is tagged "Place Card", and ActivityMain opens CardPlace in the
		// container for that tag.
		assertEquals("Place Card", place.getStringExtra("TAG"));
		main = MainHost.start(place);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CardPlace);
	}

	@Test
	public void pictureFromTheButtonKeepsTheSettings() {
		// The media provider lets the picture command store its target; afterwards the saved user
		// name must still be there and a PersistentUri must be set.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		start();
		hear("take a picture");
		assertEquals("Ana", PreferenceManager.getDefaultSharedPreferences(app).getString("UserName", null));
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("PersistentUri", null));
	}

	@Test
	public void lastReceivedAndSentMessagesAreReadWithoutAnOwnNumber() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).add("Ana Lima", "5557788", "");
		Robolectric.setupContentProvider(SmsInboxStandIn.class, "sms");
		ContentValues values = new ContentValues();
		values.put("address", "+555557788");
		values.put("body", "Lunch?");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		start();
		// No own number is saved here, yet reading works. The two spaces come from joining the
		// header "...: name. " and the body with a single space.
		assertEquals(app.getString(R.string.tts_lastMessage_readMessage_from) + ": Ana Lima.  Lunch?", hear("read the last received text"));
		// Until something is sent through the service, the sent box is empty and the none-sent
		// answer is spoken.
		assertEquals(app.getString(R.string.err_lastMessage_noneSent), hear("read the last sent text"));
		hear("send a text message");
		hear("> Ana");
		hear("> see you soon");
		// After the send, the last sent text is the capitalized body, while the last received
		// message is unchanged.
		assertTrue(hear("read the last sent text").endsWith(" See you soon."));
		assertTrue(hear("read the last received text").endsWith(" Lunch?"));
	}

	@Test
	public void failedSpeechStartsTheDataCheckInANewTask() {
		start();
		// With the engine shut down, the next reply fails, and the service starts the TTS data
		// check with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from
		// a non-activity context.
		voice.shutdown();
		hear("hello mark");
		Intent check = shadowOf(app).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		assertTrue((check.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
