/*
 * Shows and edits the assistant's settings in a preference fragment hosted by the activity. The
 * fragment fills preference summaries from stored values and keeps them current through a
 * shared-preferences listener, registered in onResume and removed in onPause. It also wires click
 * handlers for the feedback email and for Facebook and Twitter login. Twitter state lives in a
 * separate "twitterPrefs" file, reached through the static twpref and twed fields, and the static
 * social_tw checkbox lets the activity's DialogTwitterLogin callbacks tick it. Facebook session
 * changes come from UiLifecycleHelper through fb_callback into onSessionStateChange, and each
 * fragment lifecycle method forwards to that helper, so onCreate must build it first.
 */
package com.elvavel.markvirtualassistant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.elvavel.markvirtualassistant.util.GlobalHandler;
import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * The activity only installs the fragment and receives the Twitter dialog's result; the keys
 * declared below are the preference keys that the fragment passes to findPreference.
 */
public class ActivityConfNew extends FragmentActivity implements DialogTwitterLogin.LoginListener {

	// Settings screen
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class FragmentSettings extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		private static final String TAG = "ActivityConfNew";
		/**
		 * Editor on the default preference file, assigned in onCreate before uiHelper exists, so
		 * onSessionStateChange can write through it once Facebook callbacks start.
		 */
		private SharedPreferences.Editor editor;
		/**
		 * Assigned in onResume from the active session; the click handler reads its own local copy
		 * instead.
		 */
		private Session session;

		// Login Facebook
		private Session.StatusCallback fb_callback = new Session.StatusCallback() {

			// Forwards each Facebook session state change reported through uiHelper to
			// onSessionStateChange.
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);

			}
		};
		/**
		 * Built in onCreate with fb_callback; onPause, onResume, onDestroy, onSaveInstanceState
		 * and onActivityResult all forward to it, so it must exist before any of them runs.
		 */
		private UiLifecycleHelper uiHelper;

		// Check if the notification reader accessibility service is enabled
		private boolean isNotReaderEnabled() {
			// Stays 0 if the global setting is missing, which the check below treats as disabled.
			int accessibilityEnabled = 0;
			Boolean found = false;
			try {
				accessibilityEnabled = Settings.Secure.getInt(
						getActivity().getContentResolver(),
						android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
				LogMark.d("LogMark", "ActivityConfNewACCESSIBILITY: "
						+ accessibilityEnabled);
			} catch (Settings.SettingNotFoundException e) {
				LogMark.d("LogMark",
						"ActivityConfNewError finding setting, default accessibility to not found: "
								+ e.getMessage());
			}
			// The enabled-services setting is a ':'-separated list of component names. For
			// example,
			// "a/b:com.elvavel.markvirtualassistant/com.elvavel.markvirtualassistant.util.ServiceNotifReader"
			// yields two tokens, and the second one matches.
			TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
					':');

			// The per-service list is read only when accessibility is switched on globally. A null
			// list, or a list with no matching entry, falls through to the final return.
			if (accessibilityEnabled == 1) {
				LogMark.d("LogMark", "ActivityConfNew***ACCESSIBILIY IS ENABLED***: ");

				String settingValue = Settings.Secure.getString(getActivity()
						.getContentResolver(),
						Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
				LogMark.d("LogMark", "ActivityConfNewSetting: "
						+ settingValue);
				if (settingValue != null) {
					mStringColonSplitter.setString(settingValue);
					while (mStringColonSplitter.hasNext()) {
						String accessibilityService = mStringColonSplitter
								.next();

						LogMark.d("LogMark",
								"ActivityConfNewSetting: " + accessibilityService);
						// The match ignores case and must be the whole token, package and class
						// together.
						if (accessibilityService
								.equalsIgnoreCase("com.elvavel.markvirtualassistant/com.elvavel.markvirtualassistant.util.ServiceNotifReader")) {
							LogMark.d("LogMark",
									"ActivityConfNewWe've found the correct setting - accessibility is switched on!");
							return true;
						}
					}
				}

				LogMark.d("LogMark", "ActivityConfNew***END***");
			} else {
				LogMark.d("LogMark", "ActivityConfNew***ACCESSIBILIY IS DISABLED***");
			}

			// found still holds false here, so every path that does not return true above ends up
			// reporting the reader as disabled.
			return found;
		}

		/**
		 * Only the opened and closed states change anything; intermediate states such as opening
		 * leave the checkbox and the stored flag alone. Each branch sets the checkbox and commits
		 * SOCIAL_FACEBOOK, so the stored flag follows the session.
		 */
		final void onSessionStateChange(Session session, SessionState state,
				Exception exception) {
			if (state.isOpened()) {
				// Log in just happened.
				CheckBoxPreference social_fb = (CheckBoxPreference) findPreference(SOCIAL_FACEBOOK);
				LogMark.d("LogMark", "ActivityConfNewLogado. trocando icone.");
				social_fb.setChecked(true);
				editor.putBoolean(SOCIAL_FACEBOOK, true);
				editor.commit();
			} else if (state.isClosed()) {
				// Log out just happened.
				CheckBoxPreference social_fb = (CheckBoxPreference) findPreference(SOCIAL_FACEBOOK);
				LogMark.d("LogMark", "ActivityConfNewNão logado. trocando icone.");
				social_fb.setChecked(false);
				editor.putBoolean(SOCIAL_FACEBOOK, false);
				editor.commit();
			}
		}

		/**
		 * Acts as a toggle. If the twitterPrefs flag is false, it shows DialogTwitterLogin, whose
		 * outcome reaches the activity's onLoginOk or onLoginFailed. Otherwise it logs out by
		 * blanking the token and secret and clearing the flag. The checkbox itself is set
		 * elsewhere.
		 */
		public void loginTwitter() {
			if (!twpref.getBoolean(SOCIAL_TWITTER_AVAIL, false)) {
				LogMark.d("LogMark", "ActivityConfNewUser not logged in twitter. Login.");

				// Any dialog already tagged "dialog" is removed in the same transaction, so
				// repeated taps leave a single login dialog on screen.
				FragmentTransaction ft = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
				Fragment prev = ((FragmentActivity) getActivity())
						.getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}

				// Create and show the dialog.
				DialogTwitterLogin.newInstance().show(ft, "dialog");
			} else {
				LogMark.d("LogMark", "ActivityConfNewUser already logged in twitter. Logout.");

				twed.putString(SOCIAL_TWITTER_OAUTH_TOKEN, "");
				twed.putString(SOCIAL_TWITTER_OAUTH_SECRET, "");
				twed.putBoolean(SOCIAL_TWITTER_AVAIL, false);
				// commit writes synchronously, so the flag that onResume reads later already
				// reflects the logout.
				twed.commit();
			}

		}

		// Resume facebook login
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Passing the result to uiHelper lets the Facebook SDK finish a login started from
			// this fragment.
			uiHelper.onActivityResult(requestCode, resultCode, data);

			// Handle results from FB
			if (resultCode == Activity.RESULT_OK) {
				LogMark.d("LogMark",
						"ActivityConfNewResult: " + data.getStringExtra("result"));
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Every findPreference call below expects this resource to declare the matching key
			// with the matching preference type; otherwise the casts or the calls on the result
			// would throw.
			addPreferencesFromResource(R.layout.preferences);

			// Getting the preferences manager and setting the summaries of
			// options
			final SharedPreferences sharedPreferences = getPreferenceScreen()
					.getSharedPreferences();
			Preference support_feedback = findPreference(SUPPORT_FEEDBACK);
			support_feedback
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								Preference preference) {
							// uris collects the log files that exist. attached becomes true only
							// if at least one listed file exists; missing files are skipped with a
							// warning. Log attaching is on by default when MARK_LOG_FILES is
							// unset.
							ArrayList<Uri> uris = new ArrayList<Uri>();
							boolean attached = false;

							// Attachs the log files if needed
							if (sharedPreferences.getBoolean(
									MARK_LOG_FILES, true)) {
								int nrFoundFiles = 0;
								ArrayList<String> filelist = LogMark.logFileList();
								if (filelist != null) {
									for (int i = 0; i < filelist.size(); i++) {
										File fileIn = new File(filelist.get(i));
										if (fileIn.exists()) {
											uris.add(Uri.fromFile(fileIn));
											nrFoundFiles++;
										} else
											LogMark.w("LogMark", "ActivityConfNew File " +
													fileIn + "doesn't exist.");
									}

									if (nrFoundFiles != 0) {
										attached = true;
									}

								} else {
									LogMark.w("LogMark", "ActivityConfNew File list is null.");
									attached = false;

								}
							} else {
								attached = false;
							}

							Intent emailIntent;
							// With attachments the intent uses ACTION_SEND_MULTIPLE carrying the
							// file URIs in EXTRA_STREAM; otherwise it is a plain ACTION_SEND with
							// no stream.
							if (attached) {
								emailIntent = new Intent(
										android.content.Intent.ACTION_SEND_MULTIPLE);
								emailIntent.putParcelableArrayListExtra(
										Intent.EXTRA_STREAM, uris);
							} else {
								emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
							}

							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(
									android.content.Intent.EXTRA_EMAIL,
									new String[] { "feedback@support.example" });
							emailIntent.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									"User Feedback");
							// The body starts with blank lines and ends with the dev_version
							// string followed by GlobalHandler.getDevInfo().
							emailIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"\n\n\n-- Sended via Mark v"
											+ getString(R.string.dev_version)
											+ GlobalHandler.getDevInfo());
							startActivity(Intent.createChooser(
									emailIntent,
									getResources().getText(
											R.string.send_to)));

							// Returning false leaves the preference's default click handling in
							// place after the chooser starts.
							return false;
						}

					});
			editor = sharedPreferences.edit();

			// Permit disk access on the main thread.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				// Permits all main-thread operations on API levels above 9; the same policy is set
				// again at the end of onCreate.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// Recover twitter preferences info
			String oldpref = getPreferenceManager()
					.getSharedPreferencesName();
			// Temporarily renames the manager's file to "twitterPrefs" to obtain that file and its
			// editor. It then restores the old name so this screen keeps binding to the default
			// file.
			getPreferenceManager().setSharedPreferencesName(
					"twitterPrefs");
			twpref = getPreferenceManager().getSharedPreferences();
			twed = twpref.edit();
			getPreferenceManager().setSharedPreferencesName(oldpref);

			// Set twitter login credentials
			twitter = new TwitterFactory().getInstance();
			// A shared static Twitter client configured with the consumer key and secret from
			// string resources.
			twitter.setOAuthConsumer(getString(R.string.consumer_key),
					getString(R.string.consumer_key_secret));

			// Each summary shows the stored value; the user name falls back to username_default,
			// and the two numbers fall back to empty text.
			EditTextPreference userName = (EditTextPreference) findPreference(USER_NAME);
			userName.setSummary(sharedPreferences.getString(
					USER_NAME, getString(R.string.username_default)));
			EditTextPreference userNumber = (EditTextPreference) findPreference(USER_NUMBER);
			userNumber.setSummary(sharedPreferences.getString(
					USER_NUMBER, ""));
			EditTextPreference userMarkNumber = (EditTextPreference) findPreference(EMERGENCY_NUMBER);
			userMarkNumber.setSummary(sharedPreferences.getString(
					EMERGENCY_NUMBER, ""));
			Preference markButPos = findPreference(MARK_OVER_BUTTON_POSITION);
			String pos = sharedPreferences
					.getString(MARK_OVER_BUTTON_POSITION,
							"0");
			// The stored position is a string index into air_button_positions_array, so "2"
			// selects the third label. A non-numeric value, or an index past the array's end,
			// would throw here.
			int posint = Integer.parseInt(pos);
			markButPos.setSummary((getResources()
					.getStringArray(R.array.air_button_positions_array))[posint]);

			// Login Facebook
			CheckBoxPreference social_fb = (CheckBoxPreference) findPreference(SOCIAL_FACEBOOK);
			social_fb
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								Preference preference) {
							// An open session is closed and its token cleared. Otherwise
							// ActivityFBLogin is started for a result with Option 0, and the
							// outcome comes back through onActivityResult.
							final Session session = Session.getActiveSession();
							if (session.isOpened()) {
								LogMark.d("LogMark", "ActivityConfNewFacebook on. Log off.");
								session.closeAndClearTokenInformation();
							} else {
								Intent i = new Intent(
										getActivity(),
										ActivityFBLogin.class);
								i.putExtra(
										"Option",
										0);
								startActivityForResult(i,
										0);
							}
							return false;
						}

					});

			// Login Twitter
			social_tw = (CheckBoxPreference) findPreference(SOCIAL_TWITTER);
			// Tapping the Twitter checkbox runs loginTwitter, which either opens the login dialog
			// or logs out.
			social_tw
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(
								Preference preference) {
							loginTwitter();

							return false;
						}

					});
			// Check if twitter is logged
			if (twpref.getBoolean(SOCIAL_TWITTER_AVAIL, false)) {
				// The initial checkbox state mirrors the twitterPrefs flag, which defaults to
				// false.
				social_tw.setChecked(true);
			} else {
				social_tw.setChecked(false);
			}

			// Facebook login helper
			uiHelper = new UiLifecycleHelper(this.getActivity(),
					fb_callback);
			// Lets the Facebook SDK restore its saved session state from savedInstanceState.
			uiHelper.onCreate(savedInstanceState);

			// Changes to permit disk reading.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		}

		@Override
		public void onDestroy() {
			// The helper is torn down before the fragment itself is destroyed.
			uiHelper.onDestroy();
			super.onDestroy();
		}

		@Override
		public void onPause() {
			super.onPause();
			uiHelper.onPause();

			// This pairs with the registration in onResume, so summary updates run only while the
			// screen is in the foreground.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			uiHelper.onResume();

			// Facebook preference
			session = Session.getActiveSession();
			// Only a settled state is replayed into onSessionStateChange, so the checkbox matches
			// a session that changed while the screen was away, for example after ActivityFBLogin
			// returns.
			if (session != null && (session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);
			}
			uiHelper.onResume();

			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);

			// The reader checkbox reflects the system's actual accessibility state, not a stored
			// value. It is rechecked on every resume, such as after the user comes back from the
			// accessibility settings.
			CheckBoxPreference notifReaderPref = (CheckBoxPreference) findPreference(MARK_NOT_READER);
			if (isNotReaderEnabled()) {
				notifReaderPref
						.setSummary(R.string.accessibility_enabled);
				notifReaderPref.setChecked(true);
			} else {
				notifReaderPref
						.setSummary(R.string.accessibility_disabled);
				notifReaderPref.setChecked(false);
			}

			CheckBoxPreference twPref = (CheckBoxPreference) findPreference(SOCIAL_TWITTER);
			// The Twitter checkbox is refreshed from the flag too, picking up a login or logout
			// made while the screen was hidden.
			if (twpref.getBoolean(SOCIAL_TWITTER_AVAIL, false)) {
				twPref.setChecked(true);
			} else {
				twPref.setChecked(false);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saves the SDK's session state so that onCreate can restore it.
			uiHelper.onSaveInstanceState(outState);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp,
				String key) {
			// The first three keys are compared ignoring case, the rest exactly. The fallbacks
			// here are username_default, userphone_default and "911", which differ from the empty
			// defaults used in onCreate.
			if (key.equalsIgnoreCase(USER_NAME)) {
				Preference userName = findPreference(key);

				userName.setSummary(sp.getString(key,
						getString(R.string.username_default)));
			} else if (key.equalsIgnoreCase(USER_NUMBER)) {
				Preference phone_number = findPreference(key);

				phone_number.setSummary(sp.getString(key,
						getString(R.string.userphone_default)));
			} else if (key.equalsIgnoreCase(EMERGENCY_NUMBER)) {
				Preference emergency_number = findPreference(key);

				emergency_number.setSummary(sp.getString(key, "911"));
			} else if (key.equals(MARK_NOT_READER)) {
				// When this key changes, the checkbox gets an intent that opens the system
				// accessibility settings on its next click.
				CheckBoxPreference nrPref = (CheckBoxPreference) findPreference(MARK_NOT_READER);
				// Intent to open accessibility settings
				nrPref.setIntent(new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS));
			} else if (key.equals(MARK_OVER_BUTTON_POSITION)) {
				// Uses the same index-into-array lookup as onCreate, with the same need for a
				// valid numeric index.
				String pos = sp.getString(key, "0");
				Preference markpos = findPreference(key);
				int posint = Integer.parseInt(pos);

				markpos.setSummary((getResources()
						.getStringArray(R.array.air_button_positions_array))[posint]);
			}
		}
	}
	// CheckBox for twitter
	static CheckBoxPreference social_tw;
	// Login twitter request token
	public static RequestToken requestToken;

	public static final String USER_NAME = "UserName";
	public static final String USER_NUMBER = "UserNumber";
	public static final String EMERGENCY_NUMBER = "EmergencyNumber";

	public static final String MARK_SPEECH_RATE = "MarkVoiceSpeed";

	public static final String MARK_OVER_BUTTON = "MarkOverloadButton";
	public static final String MARK_OVER_BUTTON_AVAIL = "MarkOverloadButtonAvailable";
	public static final String MARK_OVER_BUTTON_POSITION = "MarkAirButtonPosition";

	public static final String MARK_LOG_FILES = "MarkLogFiles";
	public static final String MARK_NOT_READER = "MarkNotifyReader";

	public static final String RECAL_URI = "PersistentUri";

	public static final String MAN_ALREADY_READ = "ManualAlreadyRead";
	public static final String FIRST_RUN = "FirstRun";
	private static final String TAG = "ActivityConfNew";
	public static String callbackUrl = "https://social.example/assistant";
	public static final String SOCIAL_FACEBOOK = "SocialFacebook";
	public static final String SOCIAL_TWITTER = "SocialTwitter";
	public static final String SOCIAL_TWITTER_AVAIL = "SocialTwitterAvailable";
	public static final String SOCIAL_TWITTER_OAUTH_TOKEN = "SocialTwitterToken";
	public static final String SOCIAL_TWITTER_OAUTH_SECRET = "SocialTwitterSecret";

	// About
	public static final String SUPPORT_FEEDBACK = "SupportSendFeedback";
	public static final String SUPPORT_ABOUT = "SupportAboutMe";
	public static final String SUPPORT_HELP = "SupportHelp";

	// Twitter object
	public static Twitter twitter;
	// Twitter preferences editor
	public static SharedPreferences.Editor twed;
	// Twitter preferences
	public static SharedPreferences twpref;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The framework fragment manager is used because PreferenceFragment is a platform
		// fragment. The content view is replaced with a new FragmentSettings tagged "Settings".
		getFragmentManager()
		.beginTransaction()
		.replace(android.R.id.content, new FragmentSettings(), "Settings")
		.commit();

		// Publishes this activity through ActivityStart's static context field.
		ActivityStart.context = this;
	}

	@Override
	public void onLoginFailed() {
		// social_tw is the static checkbox assigned in FragmentSettings.onCreate, so these
		// callbacks depend on that fragment having been created first.
		LogMark.d("LogMark", "ActivityConfNewLogin failed. Change icon.");
		social_tw.setChecked(false);

	}
	@Override
	public void onLoginOk() {
		LogMark.d("LogMark", "ActivityConfNewUser logged in. Change icon.");
		social_tw.setChecked(true);
	}
}
