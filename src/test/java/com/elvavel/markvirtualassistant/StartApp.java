package com.elvavel.markvirtualassistant;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.ServiceNotifReader;
import com.elvavel.markvirtualassistant.util.ServiceMusicCard;
import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import host.ContactsStandIn;
import host.SmsInboxStandIn;
import host.MediaStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import places.PlacesServer;
import twitterapi.TwitterApiServer;

/**
 * The start: runs the app under Robolectric as a user would. Robolectric plays Android; this
 * driver plays the rest of the host (the TTS data check passes, a speech recognizer is installed
 * and hands over what was heard) and reads the input file named by -Dinput, one line a step:
 * a plain line is said after tapping the listen button; "type ID TEXT", "tap ID", "menu ID",
 * "pref KEY [VALUE]", "accessibility on|off", "notify TEXT", "web BUTTON", "ok", "cancel", "pick N", "back",
 * "date Y M D", "time H M", "wait SECONDS", "home" and "notification ID" act on the screen;
 * "result ok [URI]" or "result cancel" returns from the host activity last started for a result.
 * -Dhost names the contacts and SMS inbox (see {@link #hostData()}). -Dsongs names
 * the songs and playlists of the media store (see {@link #music()}). After each step it prints
 * what the app spoke, the hint, the card shown, toasts, dialogs and the intents it started.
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
	private List<String> showing = new ArrayList<>();
	private ServiceController<ServiceNotifReader> reader;
	private TwitterApiServer twitterApi;
	private int tweets;
	private ShadowSmsManager.TextSmsParams sent;
	private String playing;
	private boolean hidden;
	private ServiceController<ServiceFloatingButton> floating;
	private String notified;
	private PlacesServer places;
	private int ringerMode = android.media.AudioManager.RINGER_MODE_NORMAL;

	@Test
	public void run() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("input")).toPath());
		host();
		places();
		twitterApi = twitterApi(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launch, -1);
		report();
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CardPlace.URL_PREF, places.url()).commit();
			step(line.trim());
			awaitPlaces();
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
		hostData();
		music();
		apps();
	}

	/**
	 * The host's contacts and SMS inbox: stand-in providers, filled from the file named by -Dhost
	 * ("contact NAME|PHONE|EMAIL" and "sms ADDRESS|BODY" lines, oldest message first).
	 */
	void hostData() throws Exception {
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsInboxStandIn.class, "sms");
		if (System.getProperty("host") == null) return;
		for (String line : Files.readAllLines(new File(System.getProperty("host")).toPath())) {
			String[] w = line.trim().split(" ", 2);
			if (w[0].equals("contact")) {
				String[] f = Arrays.copyOf(w[1].split("\\|", 3), 3);
				contacts.add(f[0], f[1], f[2]);
			} else if (w[0].equals("sms")) {
				ContentValues values = new ContentValues();
				values.put("address", w[1].split("\\|", 2)[0]);
				values.put("body", w[1].split("\\|", 2)[1]);
				app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
			}
		}
	}

	/**
	 * The places search (stubs/places) on 127.0.0.1, filled from the file named by -Dplaces:
	 * "location LAT,LNG" is the device's last GPS fix, "place NAME|VICINITY|LAT|LNG|REF" a place.
	 */
	void places() throws Exception {
		places = new PlacesServer();
		if (System.getProperty("places") == null) return;
		for (String line : Files.readAllLines(new File(System.getProperty("places")).toPath())) {
			String[] w = line.trim().split(" ", 2);
			if (w[0].equals("place")) places.add(w[1]);
			if (!w[0].equals("location")) continue;
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(w[1].split(",")[0].trim()));
			fix.setLongitude(Double.parseDouble(w[1].split(",")[1].trim()));
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
	}

	@After
	public void stopPlaces() {
		if (places != null) places.stop();
	}

	/** The Place card searches on a background thread: waits up to 5 s for its answer. */
	void awaitPlaces() throws Exception {
		if (screens.isEmpty() || !(top() instanceof FragmentActivity)) return;
		Fragment card = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (!(card instanceof CardPlace) || card.getView() == null) return;
		TextView status = (TextView) card.getView().findViewById(R.id.card_place_status);
		for (int i = 0; i < 100 && status.getText().toString().equals(app.getString(R.string.places_searching)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Apps installed on the host, by label (-Dapps=Calculator,Clock), each with a launcher activity. */
	void apps() {
		for (String label : System.getProperty("apps", "").split(",")) {
			if (label.trim().isEmpty()) continue;
			android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
			info.packageName = "host." + label.trim().toLowerCase().replace(' ', '.');
			info.applicationInfo = new android.content.pm.ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = label.trim();
			shadowOf(app.getPackageManager()).installPackage(info);
			android.content.ComponentName main = new android.content.ComponentName(info.packageName, info.packageName + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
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
		case "pref":
			pref(w[1], w.length > 2 ? w[2] : null);
			break;
		case "accessibility":
			accessibility("on".equals(w[1]));
			break;
		case "notify":
			notify(line.substring(7));
			break;
		case "web":
			browse(webView(dialog.getWindow().getDecorView()), w[1]);
			break;
		case "pick":
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(w[1]) - 1);
			break;
		case "back":
			if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else top().onBackPressed();
			break;
		case "home":
			if (!hidden) screens.get(screens.size() - 1).pause().saveInstanceState(new Bundle()).stop();
			hidden = true;
			break;
		case "notification":
			notification().findViewById(id(w[1])).performClick();
			// an activity opened from the notification returns no result to the app's screens
			ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
			if (opened != null) launch(opened.intent, -1);
			break;
		case "error":
			top().findViewById(id("bt_listen")).performClick();
			shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(Integer.parseInt(w[1]));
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
		if (recognizer == null || shadowOf(recognizer).getLastRecognizerIntent() == null || shadowOf(recognizer).getLastRecognizerIntent() == answered) {
			for (String name : new String[] {"bt_listen", "btConfigListen"}) {
				View button = hidden ? null : top().findViewById(id(name));
				if (button != null) { button.performClick(); break; }
			}
			if (hidden && floating != null) floatingButton().performClick();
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
		if (!screens.isEmpty() && !hidden) {
			screens.get(screens.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (!screens.isEmpty()) {
			ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
			if (!hidden) below.stop();
			if (below.get().isFinishing()) {
				below.destroy();
				requests.remove(screens.indexOf(below));
				screens.remove(below);
			}
		}
		screens.add(controller);
		requests.add(requestCode);
		hidden = false;
		System.out.println("  screen: " + cls.getSimpleName());
		settle();
	}

	void report() {
		ringer();
		for (Map.Entry<TextToSpeech, Integer> voice : voices.entrySet()) {
			List<String> spoken = shadowOf(voice.getKey()).getSpokenTextList();
			for (int i = voice.getValue(); i < spoken.size(); i++) System.out.println("  spoke: " + spoken.get(i));
			voice.setValue(spoken.size());
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		Dialog latestDialog = ShadowDialog.getLatestDialog();
		if (latestDialog != null && latestDialog != dialog && latestDialog.isShowing()) {
			dialog = latestDialog;
			System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		tweets();
		reportSms();
		reportMusic();
		if (screens.isEmpty() || hidden) return;
		Activity screen = top();
		screen(screen);
		View hint = screen.findViewById(id("textHint"));
		if (hint != null) System.out.println("  hint: " + ((TextView) hint).getHint());
		if (screen instanceof FragmentActivity) {
			Fragment card = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (card != null && card.getView() != null) System.out.println("  card: " + card.getTag() + " " + texts(card.getView()));
			if (card instanceof CardMap) System.out.println("  marker: " + ((CardMap) card).currentmarker);
		}
	}

	/** The text message the app last sent, once. */
	void reportSms() {
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sent != null && sent != this.sent) {
			this.sent = sent;
			System.out.println("  sms sent: to " + sent.getDestinationAddress() + ": " + sent.getText());
		}
	}

	/** Prints the ringer mode when the app has changed it. */
	void ringer() {
		int mode = ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		if (mode != ringerMode) System.out.println("  ringer: " + new String[] {"silent", "vibrate", "normal"}[mode]);
		ringerMode = mode;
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
		if (intent.getComponent() != null) text.append(" ").append(intent.getComponent().flattenToShortString());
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

	/** Screens other than main: their texts, or their settings items, where they changed. */
	void screen(Activity screen) {
		PreferenceScreen items = items(screen);
		List<String> text = new ArrayList<>();
		if (items == null && screen.findViewById(id("textHint")) == null) text.add(texts(screen.findViewById(android.R.id.content)));
		for (int i = 0; items != null && i < items.getPreferenceCount(); i++) {
			Preference item = items.getPreference(i);
			text.add("\n    " + item.getKey() + " " + item.getTitle() + (item.getSummary() != null ? ": " + item.getSummary() : "")
					+ (item instanceof TwoStatePreference ? ((TwoStatePreference) item).isChecked() ? " [on]" : " [off]" : ""));
		}
		String changed = "";
		for (String line : text) if (!showing.contains(line)) changed += line;
		if (!changed.isEmpty()) System.out.println("  shows: " + changed);
		showing = text;
	}

	PreferenceScreen items(Activity screen) {
		if (screen instanceof PreferenceActivity) return ((PreferenceActivity) screen).getPreferenceScreen();
		android.app.Fragment settings = screen.getFragmentManager().findFragmentById(android.R.id.content);
		return settings instanceof PreferenceFragment ? ((PreferenceFragment) settings).getPreferenceScreen() : null;
	}

	/** A settings item: with a value the user's edit of it (text, list entry value, true or false), else a tap. */
	void pref(String key, String value) {
		PreferenceScreen screen = items(top());
		Preference item = screen.findPreference(key);
		if (value == null) item.performClick(screen);
		else if (item instanceof EditTextPreference) ((EditTextPreference) item).setText(value);
		else if (item instanceof ListPreference) ((ListPreference) item).setValue(value);
		else ((TwoStatePreference) item).setChecked(Boolean.parseBoolean(value));
	}

	/** The user turns the app's notification reader on or off in the system's accessibility settings and comes back: the host binds or unbinds it. */
	void accessibility(boolean on) throws Exception {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? new ComponentName(app, ServiceNotifReader.class).flattenToString() : "");
		if (reader != null) reader.unbind().destroy();
		reader = on ? Robolectric.buildService(ServiceNotifReader.class, new Intent(AccessibilityService.SERVICE_INTERFACE)).create().bind() : null;
		if (on) {
			Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
			connected.setAccessible(true);
			connected.invoke(reader.get());
		}
		if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().resume();
	}

	/** A notification is posted (Robolectric runs one package, so under the app's own); the host tells the bound reader, as it tells enabled accessibility services. */
	void notify(String text) {
		Notification note = new Notification.Builder(app, "host").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(text).setTicker(text).build();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(text.hashCode(), note);
		if (reader == null) return;
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(app.getPackageName());
		event.setClassName(Notification.class.getName());
		event.setParcelableData(note);
		event.getText().add(text);
		reader.get().onAccessibilityEvent(event);
	}

	@After
	public void stopTwitterApi() {
		if (twitterApi != null) twitterApi.stop();
	}

	/** Starts the Twitter API replacement where twitter4j's settings point, for the app's registration. */
	static TwitterApiServer twitterApi(Context app) throws Exception {
		return new TwitterApiServer(URI.create(System.getProperty("twitter4j.restBaseURL")).getPort(),
				app.getString(R.string.tw_api_key), app.getString(R.string.tw_api_secret), DialogTwitterLogin.callbackUrl);
	}

	/** Prints the statuses the Twitter API replacement received, once the app's background tasks are done. */
	void tweets() {
		CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
		List<JSONObject> received = twitterApi.statuses();
		for (; tweets < received.size(); tweets++) System.out.println("  twitter api received: " + received.get(tweets));
	}

	/**
	 * The host's browser in a web view: fetches the page the view was asked to load, submits its
	 * form with the named button and hands the address the server sends it on to to the view's client.
	 */
	static void browse(WebView view, String button) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		System.out.println("  web page: " + url);
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher action = Pattern.compile("<form action=\"([^\"]*)\"").matcher(page);
		if (!action.find()) throw new IllegalStateException("No form on " + url + ": " + page);
		StringBuilder fields = new StringBuilder(button + "=");
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find()) fields.append("&").append(hidden.group(1)).append("=").append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(fields.toString().getBytes(StandardCharsets.UTF_8));
		String next = post.getHeaderField("Location");
		System.out.println("  web sent on to: " + next);
		shadowOf(view).getWebViewClient().onLoadResource(view, next);
	}

	static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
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
			if (ServiceFloatingButton.class.getName().equals(started.getComponent().getClassName())) {
				floating(started);
				continue;
			}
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
		while ((started = shadowOf(app).getNextStoppedService()) != null) {
			if (floating != null && ServiceFloatingButton.class.getName().equals(started.getComponent().getClassName())) {
				floating.destroy();
				floating = null;
				System.out.println("  floating button: removed");
			}
		}
		return moved;
	}

	/** Starts the floating button service as Android does, or hands it the new start. */
	void floating(Intent intent) {
		if (floating == null) floating = Robolectric.buildService(ServiceFloatingButton.class, intent).create();
		floating.startCommand(0, 1);
		int gravity = ((WindowManager.LayoutParams) floatingButton().getRootView().getLayoutParams()).gravity;
		System.out.println("  floating button: " + ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? "bottom"
				: (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? "right" : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? "left" : "top"));
	}

	/** The listen button the floating button service shows over other apps. */
	View floatingButton() {
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(floating.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
		return shown.get(shown.size() - 1).findViewById(R.id.bt_fb_air_listen);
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
