package com.elvavel.markvirtualassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.ServiceMusicCard;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric as a user would. Robolectric plays Android; this
 * driver plays the rest of the host (the TTS data check passes, a speech recognizer is installed
 * and hands over what was heard) and reads the input file named by -Dinput, one line a step:
 * a plain line is said after tapping the listen button; "type ID TEXT", "tap ID", "menu ID",
 * "ok", "cancel", "date Y M D", "time H M", "wait SECONDS", "home" and "notification ID" act on
 * the screen; "result ok [URI]" or "result cancel" returns from the host activity last started for
 * a result. -Dsongs names the songs and playlists of the media store (see {@link #music()}). After
 * each step it prints what the app spoke, the hint, the card shown, toasts, dialogs and the
 * intents it started.
 * Not a test: plain "mvn test" does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on a phone
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Integer> requests = new ArrayList<>();
	private final Map<TextToSpeech, Integer> voices = new IdentityHashMap<>();
	private Intent answered;
	private int toasts;
	private Dialog dialog;
	private ShadowActivity.IntentForResult hosted;
	private String playing;
	private String notified;

	@Test
	public void run() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("input")).toPath());
		host();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launch, -1);
		report();
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			step(line.trim());
			report();
		}
	}

	/** The host's part: a speech recognizer is installed and the device is a phone. */
	void host() throws Exception {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "host.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("*100");
		music();
	}

	void step(String line) throws Exception {
		String[] w = line.split(" ", 3);
		switch (w[0]) {
		case "type":
			((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "tap":
			view(w[1]).performClick();
			break;
		case "menu":
			shadowOf(top()).clickMenuItem(id(w[1]));
			break;
		case "ok":
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			break;
		case "cancel":
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			break;
		case "date":
		case "time":
			picker(line.split(" "));
			break;
		case "result":
			result(w);
			break;
		case "home":
			screens.get(screens.size() - 1).pause().saveInstanceState(new Bundle()).stop();
			break;
		case "notification":
			notification().findViewById(id(w[1])).performClick();
			// an activity opened from the notification returns no result to the app's screens
			ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
			if (opened != null) launch(opened.intent, -1);
			break;
		case "wait":
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
			break;
		default:
			say(line);
		}
		settle();
	}

	/** Taps the listen button unless the app is already listening, then hands over the words. */
	void say(String words) {
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		if (recognizer == null || shadowOf(recognizer).getLastRecognizerIntent() == answered) {
			for (String name : new String[] {"bt_listen", "btConfigListen"}) {
				View button = top().findViewById(id(name));
				if (button != null) { button.performClick(); break; }
			}
			recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		}
		answered = shadowOf(recognizer).getLastRecognizerIntent();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(recognizer).triggerOnResults(results);
	}

	/** Runs what the app posted and follows the screens it opens and closes. */
	void settle() throws Exception {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = false;
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
				moved = true;
				Intent intent = started.intent;
				if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(intent.getAction())) {
					shadowOf(top()).callOnActivityResult(started.requestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
				} else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
					launch(intent, started.requestCode);
				} else {
					hosted = started;
					System.out.println("  intent: " + describe(intent));
				}
			}
			TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if (engine != null && !voices.containsKey(engine)) {
				moved = true;
				voices.put(engine, 0);
				shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			}
			if (!screens.isEmpty() && top().isFinishing()) {
				moved = true;
				ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
				int request = requests.remove(requests.size() - 1);
				done.pause().stop().destroy();
				if (!screens.isEmpty()) {
					if (request >= 0) {
						shadowOf(top()).callOnActivityResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
					}
					screens.get(screens.size() - 1).restart().resume();
					System.out.println("  screen: " + top().getClass().getSimpleName());
				}
			}
			moved |= musicCommands();
			if (!moved) {
				Thread.sleep(30);
			}
		}
	}

	void launch(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (!screens.isEmpty()) {
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			below.stop();
			if (below.get().isFinishing()) {
				below.destroy();
				requests.remove(screens.indexOf(below));
				screens.remove(below);
			}
		}
		screens.add(controller);
		requests.add(requestCode);
		System.out.println("  screen: " + cls.getSimpleName());
		settle();
	}

	void report() {
		for (Map.Entry<TextToSpeech, Integer> voice : voices.entrySet()) {
			List<String> spoken = shadowOf(voice.getKey()).getSpokenTextList();
			for (int i = voice.getValue(); i < spoken.size(); i++) System.out.println("  spoke: " + spoken.get(i));
			voice.setValue(spoken.size());
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		Dialog latestDialog = ShadowDialog.getLatestDialog();
		if (latestDialog != null && latestDialog != dialog && latestDialog.isShowing()) {
			dialog = latestDialog;
			System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		reportMusic();
		if (screens.isEmpty()) return;
		Activity screen = top();
		View hint = screen.findViewById(id("textHint"));
		if (hint != null) System.out.println("  hint: " + ((TextView) hint).getHint());
		if (screen instanceof FragmentActivity) {
			Fragment card = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (card != null && card.getView() != null) System.out.println("  card: " + card.getTag() + " " + texts(card.getView()));
		}
	}

	String texts(View view) {
		Object picture = view instanceof ImageView ? ReflectionHelpers.getField(view, "mUri") : null;
		if (picture != null) return "[picture " + picture + "]";
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			return text.length() > 0 ? "[" + text + "]" : hint != null ? "[(" + hint + ")]" : "";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) text.append(" ").append(intent.getData());
		if (intent.getType() != null) text.append(" type=").append(intent.getType());
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				text.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
						: value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
		}
		return text.toString();
	}

	Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	View view(String name) {
		View found = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
		return found != null ? found : top().findViewById(id(name));
	}

	int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/**
	 * The host's media store and player: songs ("title|artist|album|path", optionally "|SECONDS",
	 * 180 by default) and playlists ("playlist|name") from the file named by -Dsongs. Bound
	 * services really run, as on a device.
	 */
	void music() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		if (System.getProperty("songs") == null) return;
		for (String line : Files.readAllLines(new File(System.getProperty("songs")).toPath())) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			store.add(line.trim());
			String[] f = line.trim().split("\\|");
			if (f[0].equals("playlist")) continue;
			int seconds = f.length > 4 ? Integer.parseInt(f[4]) : 180;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(f[3])), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
		}
	}

	/** The music service that the Music card is bound to, if any. */
	ServiceMusicCard musicService() {
		for (ActivityController<? extends Activity> screen : screens) {
			if (!(screen.get() instanceof FragmentActivity)) continue;
			Fragment card = ((FragmentActivity) screen.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (card instanceof CardMusic && ((CardMusic) card).audioservice != null) return ((CardMusic) card).audioservice;
		}
		return null;
	}

	/** Hands the commands started for the music service (its notification's buttons) to it. */
	boolean musicCommands() {
		boolean moved = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			ServiceMusicCard service = musicService();
			// bindService records its intent here too; only started commands carry an action
			if (started.getAction() == null) continue;
			if (service != null && ServiceMusicCard.class.getName().equals(started.getComponent().getClassName())) {
				service.onStartCommand(started, 0, 1);
				moved = true;
			} else {
				System.out.println("  service: " + describe(started));
			}
		}
		return moved;
	}

	/** The shown music notification's view, or null. */
	View notification() {
		for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			View view = shown.contentView == null ? null : shown.contentView.apply(app, null);
			if (view != null && view.findViewById(R.id.tvTitle) != null) return view;
		}
		return null;
	}

	/** Prints the music service's title and state and the notification's title when they change. */
	void reportMusic() {
		ServiceMusicCard service = musicService();
		String state = service == null ? null : service.getName() + (service.isPlaying() ? " (playing)" : " (paused)");
		if (state != null && !state.equals(playing)) System.out.println("  music: " + state);
		playing = state;
		View shown = notification();
		String title = shown == null ? null : String.valueOf(((TextView) shown.findViewById(R.id.tvTitle)).getText());
		if (title == null ? notified != null : !title.equals(notified)) System.out.println("  notification: " + (title == null ? "none" : title));
		notified = title;
	}

	/** Sets the open date picker ("date YEAR MONTH DAY", month 1 to 12) or time picker ("time HOUR MINUTE"). */
	void picker(String[] v) {
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(Integer.parseInt(v[1]), Integer.parseInt(v[2]) - 1, Integer.parseInt(v[3]));
		} else {
			((TimePickerDialog) dialog).updateTime(Integer.parseInt(v[1]), Integer.parseInt(v[2]));
		}
	}

	/**
	 * The host activity last started for a result returns ("result ok [URI]", "result cancel"). A
	 * camera first writes its picture to the output it was given (a media store entry).
	 */
	void result(String[] w) throws Exception {
		boolean ok = w[1].equals("ok");
		Uri output = hosted.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (ok && output != null) {
			try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		Intent data = w.length > 2 ? new Intent().setData(Uri.parse(w[2])) : null;
		shadowOf(top()).callOnActivityResult(hosted.requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}
}
