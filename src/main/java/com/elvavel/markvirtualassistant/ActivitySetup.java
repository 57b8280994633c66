/*
 * Runs first-time setup: it collects the user's name, own phone number and emergency number, and
 * links Facebook and Twitter accounts. The name can be typed or spoken; the in-activity
 * SpeechRecognizer's top result fills the field, and the Facebook profile fills it when a session
 * opens while the field is still empty. Pressing done opens DialogConfirm, and its positive answer
 * runs saveData, which validates the fields, rewrites the default preferences, posts a page like
 * and moves on to ActivityMain. Twitter login state lives in its own preferences file, and this
 * screen only toggles the button label from it. Number fields are checked and stored only on
 * devices that report a voicemail number.
 */
package com.elvavel.markvirtualassistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.GlobalHandler;
import com.elvavel.markvirtualassistant.util.LogMark;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySetup extends FragmentActivity implements DialogConfirm.ConfirmDialogListener, DialogTwitterLogin.LoginListener{
	
	
	private Button btDone, btTwitter;
	private ImageButton btListen;
	private EditText userNumber, emNumber;
	EditText userName;
	/**
	 * Kept in a separate "twitterPrefs" file, so the editor.clear() in saveData leaves the Twitter
	 * token, secret and availability flag untouched.
	 */
	private SharedPreferences twpref;
	private SharedPreferences.Editor twed;      

	GlobalHandler handler = new GlobalHandler();
	private SpeechRecognizer listener;
	/**
	 * Filled by onResults with the recognizer's candidates, of which only element 0 is read.
	 */
	ArrayList textMatchList;
	String textMatch;
	private static final String TAG = "ActivityConfig";
	private static final int TTS_DATA_REQUEST_CODE= 0;
	private UiLifecycleHelper uiHelper;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	String[] savedvalues = new String[2];
	boolean retrieve = false;
	boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		// The static field keeps the application context, not this activity, so a finished setup
		// screen is not held in memory.
		ActivityStart.context = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//referencias
		userName = (EditText) findViewById(R.id.etConfigName);
		userNumber = (EditText) findViewById(R.id.etConfigNumber);
		emNumber = (EditText) findViewById(R.id.etConfigEMNumber);
		btTwitter = (Button) findViewById(R.id.btConfigTwitter);
		btDone = (Button) findViewById(R.id.btConfigDone);
		btListen = (ImageButton)findViewById(R.id.btConfigListen);


		
		// sem numero de correio de voz: nao e um celular
		TelephonyManager mngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		@SuppressWarnings("deprecation")
		String number = mngr.getVoiceMailNumber();

		// A null voicemail number is taken to mean the device is not a phone, so both number
		// fields become non-clickable and non-focusable. saveData repeats the same test to skip
		// validating and storing them.
		if (number == null){
			
			
			LogMark.d("LogMark",TAG+"Not a cellphone.");
			userNumber.setClickable(false);
			userNumber.setFocusable(false);
			emNumber.setClickable(false);
			emNumber.setFocusable(false);
		}
		
		GlobalHandler.setContext(getApplicationContext());
		
		//verifica dados da TTS e entrada de voz

		Intent checkTTSIntent = new Intent();
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The reply to this TTS data check arrives in onActivityResult, which hands every result
		// to uiHelper.
		startActivityForResult(checkTTSIntent, TTS_DATA_REQUEST_CODE);
		// Must come after the findViewById calls above, because checkVoiceRecon may disable
		// btListen.
		checkVoiceRecon();

		// Created once for this activity and released in onDestroy. listen() starts it, and the
		// callbacks below report the outcome here.
		listener = SpeechRecognizer.createSpeechRecognizer(this);
		listener.setRecognitionListener(new RecognitionListener()		
		{
			private String TAG = "ReconListener";
			public void onBeginningOfSpeech()		{
				LogMark.d("LogMark",TAG+"onBeginningOfSpeech");
				// Below API 16 a sound is played as the recording cue. Newer versions get no cue
				// from this code.
				if(Build.VERSION.SDK_INT<16)
				{
					MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
			        mp.start();
				}
			}
			public void onBufferReceived(byte[] buffer)		{
				
			}
			public void onEndOfSpeech()						{
				LogMark.d("LogMark",TAG+"onEndOfSpeech");
			}
			public void onError(int error)					{
				LogMark.d("LogMark",TAG+"error " + error);
				// Turns the numeric recognizer error into a toast through checkVoiceReconError.
				checkVoiceReconError(error);
			}
			public void onEvent(int eventType, Bundle params){	}
			public void onPartialResults(Bundle bundle)		{	}
			@Override
			public void onReadyForSpeech(Bundle params)		{
				LogMark.d("LogMark",TAG+"onReadyForSpeech");
				LogMark.d("LogMark",TAG+"onReadyForSpeech");
				if(Build.VERSION.SDK_INT<16)
				{
					MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beginrecord);
			        mp.start();
				}
			}			
			@Override
			public void onResults(Bundle results)					
			{
				LogMark.d("LogMark",TAG+"onResults " + results);
				LogMark.d("LogMark",TAG+"Getting matches and saving.");
				textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				// Takes the first candidate and upper-cases its first letter, so "mark" becomes
				// "Mark".
				textMatch = (String) textMatchList.get(0);
				char a = Character.toUpperCase(textMatch.charAt(0));
				String name = a + textMatch.substring(1);
				userName.setText(name);
			}
			
			public void onRmsChanged(float rmsdB)			{
				
			}
		});
		
		

		

		//facebook		
	    LoginButton authButton = (LoginButton) findViewById(R.id.btConfigFacebook);
	    authButton.setReadPermissions(Arrays.asList("user_likes", "user_status"));
	    
	    // fb_callback is initialized at its declaration, before onCreate runs, so it is non-null
	    // here. uiHelper routes session changes to it and needs every lifecycle call forwarded
	    // below.
	    uiHelper = new UiLifecycleHelper(this, fb_callback);
	    uiHelper.onCreate(savedInstanceState);

	    
		//Check twitter tokens

		twpref = this.getSharedPreferences("twitterPrefs", MODE_PRIVATE);

		twed = twpref.edit();
		// A login stored by an earlier run shows the unlink label instead of link.
		if (twpref.getBoolean("SocialTwitterAvailable",false))
		{
			LogMark.d("LogMark",TAG+"User already logged in. Change button text.");
			btTwitter.setText(getString(R.string.cmd_unlink));
		}
	}


	/**
	 * Forwards every Facebook session change to onSessionStateChange.
	 */
	private Session.StatusCallback fb_callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};

	/**
	 * An opened session fetches the profile name only while the name field is empty, so a typed or
	 * spoken name is not overwritten. A closed session only shows a toast.
	 */
	final void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		
	    if (state.isOpened()) {
	    	
	    	
			if( userName.getText().toString().isEmpty() || userName.getText().toString().equalsIgnoreCase("")){
				makeMeRequest(session);
			}

	    } else if (state.isClosed()) {
	    	showToastMessage("Logged out!");
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    // Trigger the state change if the session is already open or closed.
	    Session session = Session.getActiveSession();

	    if (session != null &&
	           (session.isOpened() ||
	            session.isClosed())) {
	        onSessionStateChange(session, session.getState(), null);
	    }

	    uiHelper.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
    /**
     * Fetches the profile and puts the first word of user.getName() into the name field. The reply is
     * ignored if Session.getActiveSession() no longer returns the session the request was made with.
     */
    public void makeMeRequest(final Session session) {
 
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {

                if (session == Session.getActiveSession()) {
                if (user != null) {
                	String first = user.getName();
            		String[] firstName;
            		// "Ana Maria Silva" splits into three parts and "Ana" is kept; a one-word name
            		// is kept whole.
            		firstName = first.split(" ");
            		first = firstName[0];
                	userName.setText(first);
                }
                }
                
            }
        });
        // Returns at once, and the name field is set later in onCompleted.
        request.executeAsync();

    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every request code, including the TTS check started in onCreate, goes to uiHelper, so
	    // Facebook login results reach the session.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Button handler. The dialog's answer comes back through onDialogPositiveClick or
	 * onDialogNegativeClick of ConfirmDialogListener.
	 */
	public void confirm (View v){
		confirmDialog(btDone);
	}
	
	public void confirmDialog(View v) {

		DialogConfirm dialog = new DialogConfirm();
		dialog.show(getSupportFragmentManager(), "ConfirmDialog");

	}
    
	public void listen (View v){
		Intent recog_Intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recog_Intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getClass().getPackage().getName());
		
		//We are going to talk, not write
		recog_Intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// Asks for a single candidate, which is all onResults reads.
		recog_Intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

		//Actually let's listen
		listener.startListening(recog_Intent);		
	}
	
	public void loginTwitter (View v){

		{
			// The stored flag, not the button label, decides whether this click logs in or logs
			// out.
			if (!twpref.getBoolean("SocialTwitterAvailable",false))
			{
				LogMark.d("LogMark",TAG+"User not logged in twitter. Login.");
				// Create the fragment and show it as a dialog.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Any dialog already shown under the same tag is removed in the same transaction,
				// so repeated clicks leave only one login dialog.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				DialogTwitterLogin newFragment = DialogTwitterLogin.newInstance();
				newFragment.show(ft, "dialog");
			}
			else
			{
				//desloga twitter
				LogMark.d("LogMark",TAG+"User already logged in twitter. Logout.");
				// Token, secret and flag are cleared together and committed synchronously, so the
				// next click sees the logged-out state.
				twed.putString("SocialTwitterToken","");
				twed.putString("SocialTwitterSecret","");
				twed.putBoolean("SocialTwitterAvailable",false);
				twed.commit();
				btTwitter.setText(getString(R.string.cmd_link));
			}
		}


	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Saving happens only after the user confirms; cancelling leaves the fields and
		// preferences as they are.
		saveData();

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User cancelled the dialog, do nothing
	}
	
	private void saveData (){
		
		
    	//Principal user data
		String EDname = userName.getText().toString();
		String EDnumber = userNumber.getText().toString();
		String EDemnumber = emNumber.getText().toString();
		
		LogMark.d("LogMark",TAG + "User's data: " + EDname +" / " + EDnumber + " / " + EDemnumber);

		// Counts failed checks. Any non-zero value blocks saving, and each failure has already
		// shown its own toast.
		int passed = 0;
		int cellphone;
		
		//find if it's a cellphone
		
		TelephonyManager mngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		@SuppressWarnings("deprecation")
		String number = mngr.getVoiceMailNumber();
		
		// check if user's name is empty
		
		if ((EDname.length()<2 || EDname.length() == 0) && EDname.equals("")){
			// Reached only for an empty name. For "A" the length test is true but equals("") is
			// false, so a single character passes.
			LogMark.d("LogMark",TAG+"Name empty. Notify and return.");
			showToastMessage((String) getResources().getText(R.string.w_emptyconfigcellphone));
			passed ++;
			
		}
		// Same voicemail test as onCreate, so the numbers are validated only where their fields
		// were editable.
		if (number != null){
			LogMark.d("LogMark",TAG+"Its a cellphone.");
			cellphone = 1;
		}
		else
		{
			LogMark.d("LogMark",TAG+"Not a cellphone, ignore number data.");
			cellphone = 0;
		}

		
		if (cellphone == 1){
			

			// The emergency number is checked only when the own number passed, so at most one
			// number toast appears per attempt. As with the name, only an empty string fails.
			if ((EDnumber.length()<2 || EDnumber.length() == 0) && EDnumber.equals(""))
			{
				passed ++;
				LogMark.d("LogMark",TAG+"Number empty. Notify and return.");
				showToastMessage((String) getResources().getText(R.string.w_emptyconfignumber));
			}
			else if ((EDemnumber.length()<2 || EDemnumber.length() == 0) && EDemnumber.equals(""))
			{
				passed ++;
				LogMark.d("LogMark",TAG+"EM Number empty. Notify and return.");
				showToastMessage((String) getResources().getText(R.string.w_emptyconfigemnumber));
			}
			else
			{
				LogMark.d("LogMark",TAG+"All numbers and data okay.");
			}
		}
		
		if (passed == 0){
			showToastMessage((String) getResources().getText(R.string.i_storingUserData));


			
			//notifica de firstrun
			
			boolean FirstManual = false;
			FirstManual = preferences.getBoolean("ManualAlreadyRead", FirstManual);

			
			
			editor.clear();
			editor.putString("UserName", EDname);
			if (cellphone == 1){
				editor.putString("UserNumber", EDnumber);
				LogMark.d("LogMark",TAG+"Saving EM number.");
				editor.putString("EmergencyNumber", EDemnumber);
			}
			else
			{
				// Non-phones store a single space rather than leaving these keys absent.
				editor.putString("UserNumber", " ");
				LogMark.d("LogMark",TAG+"EM Number empty.");
				editor.putString("EmergencyNumber", " ");
			}
			// With FirstRun false, ActivityStart sends later launches straight to ActivityMain.
			editor.putBoolean("FirstRun", false);
			editor.putBoolean("ManualAlreadyRead", FirstManual);
			editor.putBoolean("MarkOverloadButton", false);
			editor.putBoolean("MarkOverloadButtonAvailable", false);
			editor.putBoolean("MarkNotifyReader", false);
			editor.putBoolean("MarkLogFiles", false);
			editor.putString("SupportSendFeedback", "");
			editor.commit();
			
			String pageId = getResources().getString(R.string.notification_placeID);
			// POSTs to pageId + "/likes" with the current Session.getActiveSession() session, and the reply is
			// ignored.
			Request request = new Request (Session.getActiveSession(), pageId + "/likes", null, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					
				}
			  });
			Request.executeBatchAsync(new Request[]{request});
			
			//start main activity
			startActivity(new Intent(getApplicationContext(),ActivityMain.class));
			// Finishing removes setup from the back stack, so Back from ActivityMain does not
			// return here.
			finish();

		}
		else
		{
			LogMark.d("LogMark",TAG+"Error found. Notify and return.");
		}
    	
	}
	
	public void checkVoiceRecon (){	
    	//Check to see if a recognition activity is present
    	PackageManager pm = getPackageManager();
    	List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    	// When no activity answers ACTION_RECOGNIZE_SPEECH, the listen button is disabled and a
    	// warning is shown.
    	if (activities.size() == 0)
    	{
    		btListen.setEnabled(false);
    		showToastMessage((String) getResources().getText(R.string.w_blankrecognition));
    	} 
    	LogMark.d("LogMark",TAG+"Voice recognition is present.");
    }
	
    void showToastMessage(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    public void checkVoiceReconError (int error){
    	// ReconErrorHandler returns a list, and its first element is the text shown.
    	showToastMessage((String) handler.ReconErrorHandler(error).get(0));
    }

	@Override
	public void onDestroy() {
		// Releases the Facebook helper and the recognizer created in onCreate before the
		// superclass tears the activity down.
		uiHelper.onDestroy();

		if (listener != null){
			listener.destroy();

		}
		super.onDestroy();
	}
	
	@Override
	public void onLoginOk() {
		LogMark.d("LogMark",TAG+"User logged in. Change button text.");
		btTwitter.setText(getString(R.string.cmd_unlink));
		
	}
	
	@Override
	public void onLoginFailed() {
		LogMark.d("LogMark",TAG+ "Login failed. Change button text.");
		btTwitter.setText(getString(R.string.cmd_link));		
	}
	
}
