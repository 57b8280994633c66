/*
 * Builds the app's settings screen from an XML preference resource and keeps a few of its entries
 * in step with state held elsewhere. The Facebook checkbox follows the active session: clicks
 * either close it or start ActivityFBLogin, and session changes come back through
 * UiLifecycleHelper and onResume. The Twitter checkbox follows a flag in a separate "twitterPrefs"
 * file, reached through the static twpref and twed fields that onCreate sets and loginTwitter and
 * onResume read. The reader checkbox mirrors the system accessibility settings, and text summaries
 * are refreshed by a change listener that is registered only between onResume and onPause.
 */
package com.elvavel.markvirtualassistant;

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
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.elvavel.markvirtualassistant.util.GlobalHandler;
import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class ActivityConfOld extends PreferenceActivity implements
DialogTwitterLogin.LoginListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = "ActivityConfOld";
	private Session session;
	private SharedPreferences.Editor editor;
	private UiLifecycleHelper uiHelper;
	/**
	 * Kept so the anonymous click listeners can build an Intent for this activity, since inside
	 * them "this" is the listener.
	 */
	Activity activity = this;
	public static String callbackUrl = "https://www.facebook.com/MarkVirtualAssistant";
	/**
	 * Both point at the "twitterPrefs" file and are assigned in onCreate, so loginTwitter and
	 * onResume need onCreate to have run first.
	 */
	public static SharedPreferences twpref;
	public static SharedPreferences.Editor twed;
	public static Twitter twitter;
	public static RequestToken requestToken;
    /**
     * Passed to UiLifecycleHelper in onCreate; each session state change it reports goes through
     * onSessionStateChange.
     */
    private Session.StatusCallback fb_callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Returns true only when accessibility is switched on globally and the notification reader
     * service is among the enabled services; otherwise it returns false.
     */
    private boolean isNotReaderEnabled(){

    	// Starting at 0 means a missing setting is treated as disabled.
    	int accessibilityEnabled = 0;
    	try {
    		accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED);
    		LogMark.d("LogMark", "ActivityConfOldACCESSIBILITY: " + accessibilityEnabled);
    	} catch (Settings.SettingNotFoundException e) {
    		LogMark.d("LogMark", "ActivityConfOldError finding setting, default accessibility to not found: " + e.getMessage());
    	}
    	// ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of component names, e.g.
    	// "x/x.A:com.elvavel.markvirtualassistant/...ServiceNotifReader" splits into two
    	// entries and the second one matches.
    	TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
    	
    	// Only the value 1 counts as on; any other value skips the service scan.
    	if (accessibilityEnabled == 1) {
    		LogMark.d("LogMark", "ActivityConfOld***ACCESSIBILIY IS ENABLED***: ");
    		String settingValue = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    		LogMark.d("LogMark", "ActivityConfOldSetting: " + settingValue);
    		if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
    			while (mStringColonSplitter.hasNext()) {
    				String accessabilityService = mStringColonSplitter.next();

    				LogMark.d("LogMark", "ActivityConfOldSetting: " + accessabilityService);
    				// The match ignores case but needs the whole component name, so a partial
    				// entry does not count.
    				if (accessabilityService.equalsIgnoreCase("com.elvavel.markvirtualassistant/com.elvavel.markvirtualassistant.util.ServiceNotifReader")){
    					LogMark.d("LogMark", "ActivityConfOldWe've found the correct setting - accessibility is switched on!");
    					return true;
    				}
    			}
    		}
    		LogMark.d("LogMark", "ActivityConfOld***END***");
		}
    	else {
    		LogMark.d("LogMark", "ActivityConfOld***ACCESSIBILIY IS DISABLED***");
    	}

    	return false;
    }
    
    /**
     * Keeps the SocialFacebook checkbox and the stored flag in step. When the state is neither opened nor closed,
     * nothing changes.
     */
    final void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	
		// Uses the editor set in onCreate, so this must not run before onCreate.
		if (state.isOpened()) {
			//User just logged in.
			((CheckBoxPreference) ActivityConfOld.this.findPreference("SocialFacebook")).setChecked(true);
			
			editor.putBoolean("SocialFacebook", true);
			editor.commit();

		} else if (state.isClosed()) {
			//User just logged off.
			((CheckBoxPreference) ActivityConfOld.this.findPreference("SocialFacebook")).setChecked(false);
			
			editor.putBoolean("SocialFacebook", false);
			editor.commit();
		}
		
    }
    
    public void loginTwitter(){
    	// Works as a toggle: with no stored flag it opens the login host; with the flag set it
    	// logs out by blanking the token and secret and clearing the flag.
    	if (!ActivityConfOld.twpref.getBoolean("SocialTwitterAvailable", false)){
			LogMark.d("LogMark", "ActivityConfOldUser not logged in twitter. Login.");
			// This screen has no support fragment manager: the dialog opens over it in TwitterLoginHost.
			startActivity(new Intent(this, TwitterLoginHost.class));
		}
		else{
			LogMark.d("LogMark", "ActivityConfOldUser already logged in twitter. Logout.");
			ActivityConfOld.twed.putString("SocialTwitterToken", "");
			ActivityConfOld.twed.putString("SocialTwitterSecret", "");
			ActivityConfOld.twed.putBoolean("SocialTwitterAvailable", false);
			ActivityConfOld.twed.commit();
		}
    }
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The session's login flow needs this result forwarded to uiHelper to finish.
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    	
    	// ActivityFBLogin sets RESULT_OK with a "result" extra holding
    	// session.getAccessToken() or "Off".
    	if (resultCode == RESULT_OK){
    		String extra = data.getStringExtra("result");
    		
    		LogMark.d("LogMark", "ActivityConfOldResult: " + extra);
    	}
    }
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because each findPreference call below needs the loaded screen.
		addPreferencesFromResource(R.xml.main_configs);
		final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		
    	// Sends feedback by email, attaching existing log files when MarkLogFiles is true, which
    	// is also the default.
    	getPreferenceScreen().findPreference("SupportSendFeedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@SuppressWarnings("static-access")
			@Override
    		public boolean onPreferenceClick(Preference arg0) {
    			int useAttach = 0;
    			ArrayList<Uri> uris = new ArrayList<Uri>();
    			// Example: logFileList returns three paths and two exist, so useAttach becomes 2,
    			// is reduced to 1, and the mail goes as ACTION_SEND_MULTIPLE with two URIs; if
    			// none exist it goes as ACTION_SEND with no stream.
    			if (sharedPreferences.getBoolean("MarkLogFiles", true)){
    				//Looking if logfiles exists
    				ArrayList<String> logfiles;
    				logfiles = LogMark.logFileList();
    				if (logfiles != null){
    					for(int i = 0; i < logfiles.size(); i++){
    						File f = new File(logfiles.get(i));
    						if (f.exists()){
    							Uri u1 = Uri.fromFile(f);
        	    				uris.add(u1);
        	    				useAttach++;
    						}
    						else{
    							LogMark.w("LogMark", "ActivityConfOld File " + f + "doesn't exist.");
    						}
    					}
    					// Only zero versus nonzero matters below, so the count is folded to 0 or
    					// 1.
    					if (useAttach != 0){
    						useAttach = 1;
    					}
    					else{
    						useAttach = 0;
    					}
    				}
    				else{
    					useAttach = 0;
    					LogMark.w("LogMark", "ActivityConfOld File list is null.");
    				}
    			}
    			Intent emailIntent; 
    			if (useAttach != 0){
    				emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    			}
    			else{
    				emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    			}
    			// The message/rfc822 type asks the chooser for apps that handle email messages.
    			emailIntent.setType("message/rfc822");
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@assistant.example"});
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "User Feedback");
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n-- Sended via Mark v" + getString(R.string.mark_info_version) + GlobalHandler.getDevInfo());
    			startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.about_supportsendfeedback)));
    			// Returning false lets the preference's default click handling go on.
    			return false;
    		}
    	});
		
		ActivityStart.context = this;
		// Must be set before any session callback or onResume reaches onSessionStateChange, which
		// writes through it.
		editor = sharedPreferences.edit();
		
		/**Facebook**/
		LoginButton authButton = new LoginButton(this);
        authButton.setPublishPermissions(Arrays.asList("publish_stream"));
        /**Facebook**/
        
        if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        /**Twitter**/
        //We need to get the first shared preference to return it later
        String previous = this.getPreferenceManager().getSharedPreferencesName();
        //Get a new sharedpreference for twitter
        this.getPreferenceManager().setSharedPreferencesName("twitterPrefs");
        // Read while the name is switched, so twpref is the "twitterPrefs" file and twed is its
        // editor.
        ActivityConfOld.twpref = this.getPreferenceManager().getSharedPreferences();
        ActivityConfOld.twed = ActivityConfOld.twpref.edit();
        
        this.getPreferenceManager().setSharedPreferencesName(previous);
        
        twitter = new TwitterFactory().getInstance();
        // The consumer key and secret come from string resources.
        twitter.setOAuthConsumer(getString(R.string.CONSUMER_KEY), getString(R.string.CONSUMER_SECRET));
        
        /**Twitter**/
				
		EditTextPreference username = (EditTextPreference) this.findPreference("UserName");
		username.setSummary(sharedPreferences.getString("UserName", getString(R.string.user)));
		EditTextPreference usernumber = (EditTextPreference) this.findPreference("UserNumber");
		usernumber.setSummary(sharedPreferences.getString("UserNumber", ""));
		EditTextPreference emernumber = (EditTextPreference) this.findPreference("EmergencyNumber");
		emernumber.setSummary(sharedPreferences.getString("EmergencyNumber", ""));
		Preference markairpos = this.findPreference("MarkAirButtonPosition");
		// The stored value is a string index into the MarkAirReset array, e.g. "2" selects its
		// third entry; a non-numeric value throws NumberFormatException and an index past the
		// array's end throws.
		int markairpossetting = Integer.parseInt(sharedPreferences.getString("MarkAirButtonPosition", "0"));
		markairpos.setSummary(getResources().getStringArray(R.array.MarkAirReset)[markairpossetting]);
		
		CheckBoxPreference fb = (CheckBoxPreference) this.findPreference("SocialFacebook");
		fb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Session session = Session.getActiveSession();
				
				// When the session is open, it is closed and its token cleared. Otherwise login happens in
				// ActivityFBLogin with Option 0, whose result comes back to onActivityResult.
				if (session.isOpened()){
					LogMark.d("LogMark", "ActivityConfOldFacebook on. Log off.");
					session.closeAndClearTokenInformation();
				}
				else{
					Intent i = new Intent(activity, ActivityFBLogin.class);
					i.putExtra("Option", 0);
					// Request code 0; the reply comes back through onActivityResult.
					startActivityForResult(i, 0);
				}
				return false;
			}
		});
		
		// This local shadows the static twitter field for the rest of onCreate.
		CheckBoxPreference twitter = (CheckBoxPreference) this.findPreference("SocialTwitter");
		twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				loginTwitter();
				return false;
			}
		});
		// Sets the starting check state from the stored flag, not from the checkbox's own saved
		// value.
		if (ActivityConfOld.twpref.getBoolean("SocialTwitterAvailable", false)){
			twitter.setChecked(true);
		}
		else{
			twitter.setChecked(false);
		}
		
		// Created after the listeners are set up; the lifecycle overrides below forward to it, so
		// they rely on onCreate having run.
		uiHelper = new UiLifecycleHelper(this, fb_callback);
		uiHelper.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	
    @Override
    public void onDestroy(){
    	uiHelper.onDestroy();
    	super.onDestroy();
    }
    
	@Override
	public void onLoginFailed() {
		// Leaves the stored flag untouched and only unchecks the box.
		LogMark.d("LogMark", "ActivityConfOldLogin failed. Change icon.");
		((CheckBoxPreference) this.findPreference("SocialTwitter")).setChecked(false);
	}
	
	@Override
	public void onLoginOk() {
		//Here the user logged in ok. Twitter credentials has been saved.
		LogMark.d("LogMark", "ActivityConfOldUser logged in. Change icon.");
		((CheckBoxPreference) this.findPreference("SocialTwitter")).setChecked(true);
	}
	
    @Override
    public void onPause(){
    	super.onPause();
    	uiHelper.onPause();
    	// Paired with the registration in onResume, so summaries update only while the screen is
    	// in front.
    	this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	uiHelper.onResume();
    	// The session may have changed while this screen was away, for example in ActivityFBLogin,
    	// so its state is applied again.
    	session = Session.getActiveSession();

        // Sessions that are still opening leave the checkbox and stored flag as they were.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
    	
    	uiHelper.onResume();
    	
    	this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	
    	CheckBoxPreference pref = (CheckBoxPreference) this.findPreference("MarkNotifyReader");
    	
    	// The checkbox shows the real system state and overrides whatever value was saved for it.
    	if (isNotReaderEnabled()){
    		pref.setSummary(R.string.mark_readnotifications_summtrue);
    		pref.setChecked(true);
    	}
    	else{
    		pref.setSummary(R.string.mark_readnotifications_summfalse);
    		pref.setChecked(false);
    	}
    	
    	// Read again here because login and logout finish in TwitterLoginHost, which returns to
    	// this screen.
    	CheckBoxPreference twitter = (CheckBoxPreference) this.findPreference("SocialTwitter");
    	if (ActivityConfOld.twpref.getBoolean("SocialTwitterAvailable", false)){
    		twitter.setChecked(true);
    	}
    	else{
    		twitter.setChecked(false);
    	}
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
    
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		EditTextPreference txtpref;
		// UserName and UserNumber fall back to string resources when unset, and EmergencyNumber to
		// an empty summary.
		if (key.equalsIgnoreCase("UserName")){
			txtpref = (EditTextPreference) this.findPreference(key);
			txtpref.setSummary(sharedPreferences.getString(key, getString(R.string.user)));
		}
		else if(key.equalsIgnoreCase("UserNumber")){
			txtpref = (EditTextPreference) this.findPreference(key);
			txtpref.setSummary(sharedPreferences.getString(key, getString(R.string.usernumber)));
		}
		else if(key.equalsIgnoreCase("EmergencyNumber")){
			txtpref = (EditTextPreference) this.findPreference(key);
			txtpref.setSummary(sharedPreferences.getString(key, ""));
		}
		else if(key.equals("MarkNotifyReader")){
			CheckBoxPreference pref = (CheckBoxPreference) this.findPreference("MarkNotifyReader");
			// After a change, the entry gets an intent that opens the system accessibility
			// settings, where the reader is switched on or off.
			pref.setIntent(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
		}
		else if(key.equals("MarkAirButtonPosition")){
			Preference markairpos = this.findPreference(key);
			// Parsed the same way as in onCreate, with the same failures for non-numeric or
			// out-of-range values.
			int markairpossetting = Integer.parseInt(sharedPreferences.getString(key, "0"));
			markairpos.setSummary(getResources().getStringArray(R.array.MarkAirReset)[markairpossetting]);
		}
	}

	/**
	 * Transparent host of the Twitter login dialog, which is a support fragment; it closes with
	 * the login's outcome, and this screen's onResume reads the stored flag again.
	 */
	public static class TwitterLoginHost extends FragmentActivity implements DialogTwitterLogin.LoginListener {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// On recreation the fragment manager restores the dialog itself, so showing it again
			// would add a second one.
			if (savedInstanceState == null) {
				DialogTwitterLogin.newInstance().show(getSupportFragmentManager(), "dialog");
			}
		}

		@Override
		public void onLoginFailed() {
			// Both outcomes just close the host and set no result.
			finish();
		}

		@Override
		public void onLoginOk() {
			finish();
		}
	}
}
