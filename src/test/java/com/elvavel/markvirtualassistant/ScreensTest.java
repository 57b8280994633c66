/*
 * Walks through the setup, settings, login, manual, notification and boot handling under
 * Robolectric, one activity at a time. Each screen is built from the intent the previous one
 * started, which next() fetches after idling the looper and checks against the expected class;
 * setup() follows this chain from ActivityStart through the manual to ActivitySetup. host() gives
 * the phone a voicemail number and clears the Facebook Session's static active session and
 * callbacks, so a session from one test does not carry into the next. Settings items are found in
 * the fragment tagged Settings and clicked, and the default and Twitter preference files are read
 * back to check what each screen saved.
 */
package com.elvavel.markvirtualassistant;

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
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The twitterPrefs file opened in private mode 0; it holds the Twitter availability flag and
	 * the token.
	 */
	private final SharedPreferences twitter = app.getSharedPreferences("twitterPrefs", 0);

	@Before
	public void host() {
		// With a voicemail number set, the number field can take focus; the no-voicemail test sets
		// null instead.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("*100");
		ReflectionHelpers.setStaticField(Session.class, "active", null);
		((List<?>) ReflectionHelpers.getStaticField(Session.class, "callbacks")).clear();
	}

	private Intent next(Activity from, Class<?> cls) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless the last started activity is of the expected class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ActivitySetup setup() {
		// Starts ActivityStart, follows it to the manual, presses its done button, and follows on
		// to ActivitySetup.
		Activity manual = Robolectric.buildActivity(ActivityManualIni.class, next(Robolectric.buildActivity(ActivityStart.class).setup().get(), ActivityManualIni.class)).setup().get();
		manual.findViewById(R.id.btManualDone).performClick();
		return Robolectric.buildActivity(ActivitySetup.class, next(manual, ActivitySetup.class)).setup().get();
	}

	private void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void done(ActivitySetup setup, int button) {
		setup.findViewById(R.id.btConfigDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Done opens a confirm dialog, and the button pressed there decides whether anything is
		// saved.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Preference item(ActivityController<ActivityConfNew> conf, String key) {
		return ((PreferenceFragment) conf.get().getFragmentManager().findFragmentByTag("Settings")).findPreference(key);
	}

	private void click(Preference item) {
		item.performClick(null);
	}

	@Test
	public void setupTakesSpokenNameSavesOnOkAndKeepsManualRead() {
		ActivitySetup setup = setup();
		// Listen starts a speech recognizer, and the results bundle acts as if it heard a name.
		setup.findViewById(R.id.btConfigListen).performClick();
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("ana maria")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		type(setup, R.id.etConfigNumber, "5550001");
		type(setup, R.id.etConfigEMNumber, "5550911");
		done(setup, AlertDialog.BUTTON_POSITIVE);
		next(setup, ActivityMain.class);
		// The lower-case name that was heard is saved with only its first letter capitalised.
		assertEquals("Ana maria", prefs.getString("UserName", null));
		assertEquals("5550911", prefs.getString("EmergencyNumber", null));
		// Saving also marks the manual as read and stores log files as off, checked against a
		// default of true.
		assertTrue(prefs.getBoolean("ManualAlreadyRead", false));
		assertFalse(prefs.getBoolean("MarkLogFiles", true));
	}

	@Test
	public void setupWarnsOfAnEmptyFieldAndCancelSavesNothing() {
		ActivitySetup setup = setup();
		type(setup, R.id.etConfigName, "Ana");
		type(setup, R.id.etConfigNumber, "5550001");
		done(setup, AlertDialog.BUTTON_POSITIVE);
		// An empty emergency number blocks saving and shows a warning toast; cancelling after it
		// is filled in stores neither the name nor FirstRun.
		assertEquals(app.getString(R.string.w_emptyconfigemnumber), ShadowToast.getTextOfLatestToast());
		type(setup, R.id.etConfigEMNumber, "5550911");
		done(setup, AlertDialog.BUTTON_NEGATIVE);
		assertNull(prefs.getString("UserName", null));
		assertFalse(prefs.contains("FirstRun"));
	}

	@Test
	public void setupOnADeviceWithoutVoicemailStoresSpaces() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber(null);
		ActivitySetup setup = setup();
		// Without voicemail the number field cannot take focus, and both numbers are saved as a
		// single space.
		assertFalse(setup.findViewById(R.id.etConfigNumber).isFocusable());
		type(setup, R.id.etConfigName, "Ana");
		done(setup, AlertDialog.BUTTON_POSITIVE);
		assertEquals(" ", prefs.getString("UserNumber", null));
		assertEquals(" ", prefs.getString("EmergencyNumber", null));
	}

	@Test
	public void setupFacebookButtonFillsAnEmptyName() {
		ActivitySetup setup = setup();
		setup.findViewById(R.id.btConfigFacebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the empty name field holds the text Facebook.
		assertEquals("Facebook", ((EditText) setup.findViewById(R.id.etConfigName)).getText().toString());
	}

	@Test
	public void setupTwitterButtonUnlinksAndLinks() {
		// Starts with a linked account: the availability flag and a token make the button read
		// Unlink.
		twitter.edit().putBoolean("SocialTwitterAvailable", true).putString("SocialTwitterToken", "t").commit();
		ActivitySetup setup = setup();
		Button button = (Button) setup.findViewById(R.id.btConfigTwitter);
		assertEquals(app.getString(R.string.cmd_unlink), button.getText().toString());
		// Unlinking empties the token rather than removing it, and the button turns to Link.
		button.performClick();
		assertEquals("", twitter.getString("SocialTwitterToken", null));
		assertEquals(app.getString(R.string.cmd_link), button.getText().toString());
		button.performClick();
		// Link opens the login dialog tagged dialog; calling its listener's onLoginOk directly
		// counts as a successful login.
		shadowOf(Looper.getMainLooper()).idle();
		((DialogTwitterLogin) setup.getSupportFragmentManager().findFragmentByTag("dialog")).listener.onLoginOk();
		assertEquals(app.getString(R.string.cmd_unlink), button.getText().toString());
	}

	@Test
	public void settingsMenuOpensSettingsWhoseSummariesFollowEdits() {
		// Stored first so the main screen opens and the UserName summary has a value to show.
		prefs.edit().putBoolean("FirstRun", false).putString("UserName", "Ana").commit();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		ActivityController<ActivityConfNew> conf = Robolectric.buildActivity(ActivityConfNew.class, next(main, ActivityConfNew.class)).setup();
		EditTextPreference name = (EditTextPreference) item(conf, "UserName");
		assertEquals("Ana", name.getSummary());
		name.setText("Bea");
		assertEquals("Bea", name.getSummary());
		// The position summary shows the entry for the stored value: the default reads Top and
		// value 2 reads Right.
		ListPreference position = (ListPreference) item(conf, "MarkAirButtonPosition");
		assertEquals("Top", position.getSummary());
		position.setValue("2");
		assertEquals("Right", position.getSummary());
	}

	@Test
	public void feedbackMailAttachesTheLogFilesWhenLogFilesAreOn() {
		prefs.edit().putBoolean("FirstRun", false).commit();
		Robolectric.buildActivity(ActivityStart.class).setup();
		ActivityController<ActivityConfNew> conf = Robolectric.buildActivity(ActivityConfNew.class).setup();
		click(item(conf, "SupportSendFeedback"));
		Intent mail = shadowOf(conf.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// With log files on by default, the mail is a multi-send carrying five attachments; with
		// them off it becomes a plain send.
		assertEquals(5, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		prefs.edit().putBoolean("MarkLogFiles", false).commit();
		click(item(conf, "SupportSendFeedback"));
		mail = shadowOf(conf.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
	}

	@Test
	public void facebookItemLogsInThroughActivityFBLoginAndLogsOff() {
		ActivityController<ActivityConfNew> conf = Robolectric.buildActivity(ActivityConfNew.class).setup();
		CheckBoxPreference facebook = (CheckBoxPreference) item(conf, "SocialFacebook");
		click(facebook);
		Intent login = next(conf.get(), ActivityFBLogin.class);
		// The item starts the login screen with Option 0.
		assertEquals(0, login.getIntExtra("Option", -1));
		// The settings screen stays paused while the login screen runs; after it resumes, the
		// checkbox shows the login.
		conf.pause();
		Activity fb = Robolectric.buildActivity(ActivityFBLogin.class, login).setup().get();
		assertTrue(fb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		// The login screen finishes at once with RESULT_OK and returns the active session's access
		// token as the result.
		assertEquals(Session.getActiveSession().getAccessToken(), shadowOf(fb).getResultIntent().getStringExtra("result"));
		conf.resume();
		assertTrue(facebook.isChecked());
		click(facebook);
		assertFalse(facebook.isChecked());
		assertFalse(prefs.getBoolean("SocialFacebook", true));
	}

	@Test
	public void fbLoginWithASessionOpenLogsOffAndReturnsOff() {
		// With a session already open, the same Option 0 logs off instead, returns Off and clears
		// SocialFacebook.
		Session.open(Arrays.asList("publish_stream"));
		Activity fb = Robolectric.buildActivity(ActivityFBLogin.class, new Intent(app, ActivityFBLogin.class).putExtra("Option", 0)).setup().get();
		assertEquals("Off", shadowOf(fb).getResultIntent().getStringExtra("result"));
		assertFalse(prefs.getBoolean("SocialFacebook", true));
	}

	@Test
	public void twitterItemUnlinksAndLinks() {
		// Only the availability flag is set, and that is enough for the item to show as checked.
		twitter.edit().putBoolean("SocialTwitterAvailable", true).commit();
		ActivityController<ActivityConfNew> conf = Robolectric.buildActivity(ActivityConfNew.class).setup();
		CheckBoxPreference item = (CheckBoxPreference) item(conf, "SocialTwitter");
		assertTrue(item.isChecked());
		click(item);
		// Unlinking clears the item, which is checked after a pause and resume.
		conf.pause().resume();
		assertFalse(item.isChecked());
		click(item);
		// Checking it again opens the login dialog, and a successful login checks the item.
		shadowOf(Looper.getMainLooper()).idle();
		((DialogTwitterLogin) conf.get().getSupportFragmentManager().findFragmentByTag("dialog")).listener.onLoginOk();
		assertTrue(item.isChecked());
	}

	@Test
	public void notificationReaderItemShowsTheAccessibilitySetting() {
		ActivityController<ActivityConfNew> conf = Robolectric.buildActivity(ActivityConfNew.class).setup();
		CheckBoxPreference reader = (CheckBoxPreference) item(conf, "MarkNotifyReader");
		assertEquals(app.getString(R.string.accessibility_disabled), reader.getSummary());
		// Turns accessibility on and lists the notification reader among the enabled services,
		// separated by a colon; after a resume the summary reads enabled and the item is checked.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"host.reader/host.reader.Service:com.elvavel.markvirtualassistant/com.elvavel.markvirtualassistant.util.ServiceNotifReader");
		conf.pause().resume();
		assertEquals(app.getString(R.string.accessibility_enabled), reader.getSummary());
		assertTrue(reader.isChecked());
	}

	@Test
	public void oldSettingsScreenShowsSummariesAndOpensTwitterLoginOverItself() {
		prefs.edit().putString("UserName", "Ana").putString("MarkAirButtonPosition", "1").commit();
		ActivityController<ActivityConfOld> conf = Robolectric.buildActivity(ActivityConfOld.class).setup();
		assertEquals("Ana", conf.get().findPreference("UserName").getSummary());
		// The stored position 1 shows as Bottom.
		assertEquals("Bottom", conf.get().findPreference("MarkAirButtonPosition").getSummary());
		EditTextPreference emergency = (EditTextPreference) conf.get().findPreference("EmergencyNumber");
		emergency.setText("5550112");
		assertEquals("5550112", emergency.getSummary());
		CheckBoxPreference item = (CheckBoxPreference) conf.get().findPreference("SocialTwitter");
		click(item);
		// On this screen the Twitter item opens a separate host activity that shows the login
		// dialog.
		ActivityConfOld.TwitterLoginHost host = Robolectric.buildActivity(ActivityConfOld.TwitterLoginHost.class, next(conf.get(), ActivityConfOld.TwitterLoginHost.class)).setup().get();
		DialogTwitterLogin dialog = (DialogTwitterLogin) host.getSupportFragmentManager().findFragmentByTag("dialog");
		// The availability flag is set before onLoginOk, so the item shows as checked once the
		// settings screen resumes; the host finishes after the login.
		twitter.edit().putBoolean("SocialTwitterAvailable", true).commit();
		dialog.listener.onLoginOk();
		assertTrue(host.isFinishing());
		conf.pause().resume();
		assertTrue(item.isChecked());
	}

	@Test
	public void manualAndNotificationScreensClose() {
		// The manual finishes when its done button is pressed, and the notification screen
		// finishes right after setup.
		Activity manual = Robolectric.buildActivity(ActivityManual.class).setup().get();
		manual.findViewById(R.id.btManualDone).performClick();
		assertTrue(manual.isFinishing());
		assertTrue(Robolectric.buildActivity(ActivityNotification.class).setup().get().isFinishing());
	}

	@Test
	public void bootStartsTheFloatingButtonOnlyWhenItIsOn() {
		// Boot starts no service while MarkOverloadButton is off, and starts ServiceFloatingButton
		// once it is on.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		prefs.edit().putBoolean("MarkOverloadButton", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceFloatingButton.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
