/*
 * Checks the Music card, its playback service and the notification controls under Robolectric with
 * bound services enabled. Before each test, host() fills a fake media store with three songs of
 * 180 seconds each and one playlist. say() builds the screen on first use, answers the speech
 * engine's check and init, and then passes spoken commands. Assertions read the card's list, where
 * card() marks the checked row with a star, the service held by CardMusic, and the play button's
 * drawable. notification() feeds the service intents the notification fired back into that
 * service, then inflates the posted notification's view so its buttons can be clicked.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ServiceMusicCard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by begin(); tests use it to pause, stop or recreate the screen.
	 */
	private ActivityController<ActivityMain> screen;
	/**
	 * Null until the first begin(), which is how say() knows to start the screen;
	 * rotatedCardKeepsItsList swaps in the recreated screen.
	 */
	private ActivityMain main;

	@Before
	public void host() {
		// This must be set before any activity is built so the card can bind to the real music
		// service; done() clears it because system properties are shared by the whole JVM.
		System.setProperty("robolectric.bindRealServices", "true");
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Each row is title|artist|album|path. The path, field 3, is also registered with the fake
		// media player as 180000 ms long with no preparation delay, so a song can play through to
		// its end.
		for (String song : new String[] {"Blue Train|John Coltrane|Blue Train|/music/blue.mp3",
				"Naima|John Coltrane|Giant Steps|/music/naima.mp3", "So What|Miles Davis|Kind of Blue|/music/sowhat.mp3"}) {
			store.add(song);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.split("\\|")[3])), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		// The one playlist row; the playlist test expects it to have id 1.
		store.add("playlist|Road Trip");
		MainHost.recognizer();
	}

	@After
	public void done() {
		System.clearProperty("robolectric.bindRealServices");
	}

	void start(Intent intent) {
		begin(intent);
		idle();
	}

	/** The screen up to the TTS engine's answer, before the looper runs what that posts. */
	void begin(Intent intent) {
		// setup() runs create, start and resume.
		screen = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		main = screen.get();
		// Reports that voice data passed, then tells the newest engine it initialised; the looper
		// is not idled here, so tests can act before the posted work runs.
		shadowOf(main).callOnActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** ActivityMain as the floating button starts it for songs ("title#path"). */
	Intent floating(String... songs) {
		// Each entry joins a title and a path with #.
		return new Intent(app, ActivityMain.class).putExtra("TAG", "Music Card").putStringArrayListExtra("List", new ArrayList<>(Arrays.asList(songs)));
	}

	void say(String words) {
		// The first call builds a plain ActivityMain, so a test can begin with a spoken command.
		if (main == null) start(new Intent(app, ActivityMain.class));
		MainHost.say(main, words);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the last phrase of the newest engine and throws if nothing was spoken.
	 */
	String spoken() {
		List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		return said.get(said.size() - 1);
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.player_listview);
	}

	/** The titles on the Music card, the one checked first. */
	String card() {
		StringBuilder titles = new StringBuilder();
		// Every title is followed by a semicolon and the checked row gets a leading star, so two
		// rows with the second checked read Blue Train;*Naima;.
		for (int i = 0; i < list().getAdapter().getCount(); i++) titles.append(i == list().getCheckedItemPosition() ? "*" : "").append(list().getAdapter().getItem(i)).append(";");
		return titles.toString();
	}

	ServiceMusicCard service() {
		// Fails with a cast error if the fragment container holds a card other than the Music
		// card.
		return ((CardMusic) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).audioservice;
	}

	int image() {
		// Compares the resource id the play button's drawable was created from: btn_play_pause
		// while playing and btn_play_play while paused.
		return shadowOf(((ImageButton) main.findViewById(R.id.music_play_button)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void songByTitleIsShownAndPlayed() {
		say("play the song naima");
		assertEquals("*Naima;", card());
		assertTrue(service().isPlaying());
		assertEquals("Naima", service().getName());
		assertEquals(R.drawable.btn_play_pause, image());
	}

	@Test
	public void songsOfArtistAndAlbumAndAllSongsReplaceTheList() {
		say("play the song so what");
		// Each command replaces the whole list; the artist matches two songs, and the first of
		// them is checked and played.
		say("play artist coltrane");
		assertEquals("*Blue Train;Naima;", card());
		assertEquals("Blue Train", service().getName());
		say("play the album giant steps");
		assertEquals("*Naima;", card());
		assertEquals("Naima", service().getName());
		say("play all songs");
		assertEquals("*Blue Train;Naima;So What;", card());
		assertTrue(service().isPlaying());
	}

	@Test
	public void cardButtonsAndListDriveTheService() {
		say("play all songs");
		// The first click pauses the song and the second resumes it, and each click swaps the
		// button image.
		main.findViewById(R.id.music_play_button).performClick();
		assertFalse(service().isPlaying());
		assertEquals(R.drawable.btn_play_play, image());
		main.findViewById(R.id.music_play_button).performClick();
		assertTrue(service().isPlaying());
		assertEquals(R.drawable.btn_play_pause, image());
		main.findViewById(R.id.music_next_button).performClick();
		assertEquals("Naima", service().getName());
		assertEquals("Blue Train;*Naima;So What;", card());
		main.findViewById(R.id.music_prev_button).performClick();
		assertEquals("Blue Train", service().getName());
		// Clicking row 2 plays the third song directly.
		list().performItemClick(null, 2, 2);
		assertEquals("So What", service().getName());
	}

	@Test
	public void endOfSongPlaysTheNext() {
		say("play artist coltrane");
		// 181 seconds of looper time pass the 180 second length of the first song, so its
		// completion moves playback to the next one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		assertEquals("Naima", service().getName());
		assertTrue(service().isPlaying());
		assertEquals("Blue Train;*Naima;", card());
	}

	@Test
	public void nextAndPreviousWrapAround() {
		say("play artist coltrane");
		// On a two-song list, prev from index 0 wraps to 1 and next from 1 wraps to 0; both return
		// the new index.
		assertEquals(1, service().prev());
		assertEquals("Naima", service().getName());
		assertEquals(0, service().next());
		assertEquals("Blue Train", service().getName());
	}

	@Test
	public void noMatchSaysSo() {
		// Title, artist and album searches each have their own not-found phrase.
		say("play the song yesterday");
		assertEquals(app.getString(R.string.err_noSongRequest), spoken());
		say("play artist queen");
		assertEquals(app.getString(R.string.err_noSongArtistRequest), spoken());
		say("play the album abbey road");
		assertEquals(app.getString(R.string.err_noSongWithRequest), spoken());
	}

	@Test
	public void playlistOpensWithViewIntentOrSaysNone() {
		// A playlist that is found opens in another app through a view intent carrying its id; one
		// that is missing is answered by speech.
		say("play the playlist road trip");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("vnd.android.cursor.dir/playlist", view.getType());
		assertEquals(1L, view.getLongExtra("playlist", 0));
		say("play the playlist beach");
		assertEquals(app.getString(R.string.err_noPlaylist), spoken());
	}

	@Test
	public void floatingButtonListIsShownAndPlayed() {
		// Starting with a floating button list shows those songs and plays the first at once.
		start(floating("Naima#/music/naima.mp3", "So What#/music/sowhat.mp3"));
		assertEquals("*Naima;So What;", card());
		assertEquals("Naima", service().getName());
		assertTrue(service().isPlaying());
	}

	/** The notification's view as the host shows it, after the pending intents it fired ran. */
	View notification() {
		// Idles first so pending work gets posted. Every started service intent that has an action
		// is passed to onStartCommand so the button's command reaches the service held by the
		// card; intents without an action are dropped.
		idle();
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (command.getAction() != null) service().onStartCommand(command, 0, 1);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null once nothing is posted; otherwise it applies the RemoteViews of the first
		// notification to build a real view.
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, null);
	}

	String title(View notification) {
		return ((TextView) notification.findViewById(R.id.tvTitle)).getText().toString();
	}

	@Test
	public void notificationControlsReachTheService() {
		say("play artist coltrane");
		// The screen goes to the background, with its state saved, before the notification is
		// read.
		screen.pause().saveInstanceState(new Bundle()).stop();
		assertEquals("Blue Train", title(notification()));
		notification().findViewById(R.id.rbNextButton).performClick();
		assertEquals("Naima", title(notification()));
		assertEquals("Naima", service().getName());
		notification().findViewById(R.id.rbPrevButton).performClick();
		assertEquals("Blue Train", title(notification()));
		// The play button pauses; the extra notification() call delivers that command before the
		// checks.
		notification().findViewById(R.id.rbPlayButton).performClick();
		notification();
		assertFalse(service().isPlaying());
		assertEquals(R.drawable.btn_play_play, image());
		// Tapping the title opens ActivityNotification, which finishes right after setup.
		notification().findViewById(R.id.tvTitle).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityNotification.class.getName(), open.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(ActivityNotification.class, open).setup().get();
		assertTrue(opened.isFinishing());
		// Close removes the notification and stops playback.
		notification().findViewById(R.id.bClose).performClick();
		assertEquals(null, notification());
		assertFalse(service().isPlaying());
	}

	@Test
	public void closeStopsTheSongAndTheService() {
		say("play artist coltrane");
		// ACTION_CLOSE stops playback but keeps the current song, and the service stops itself.
		service().onStartCommand(new Intent(ServiceMusicCard.ACTION_CLOSE), 0, 1);
		assertFalse(service().isPlaying());
		assertEquals("Blue Train", service().getName());
		assertTrue(shadowOf(service()).isStoppedBySelf());
	}

	@Test
	public void cardBoundToThePlayingServicePlays() {
		say("play artist coltrane");
		// A second screen opened with a new list joins the service that is already playing and
		// shows the pause image.
		start(floating("So What#/music/sowhat.mp3"));
		assertTrue(service().isPlaying());
		assertEquals(R.drawable.btn_play_pause, image());
	}

	@Test
	public void cardStoppedBeforeTheServiceConnects() {
		// Only begin() runs, so the screen is paused and stopped before the looper runs any posted
		// work; idling afterwards must still leave the song playing.
		begin(floating("So What#/music/sowhat.mp3"));
		main.getSupportFragmentManager().executePendingTransactions();
		screen.pause().stop();
		idle();
		assertTrue(service().isPlaying());
	}

	@Test
	public void rotatedCardKeepsItsList() {
		say("play artist coltrane");
		main.findViewById(R.id.music_next_button).performClick();
		// After next has moved the check to row 1, recreating the screen must keep both the list
		// and the checked row.
		main = screen.recreate().get();
		assertEquals("Blue Train;*Naima;", card());
	}
}
