/*
 * Runs a voice assistant as a background service that draws a draggable floating button over other
 * apps; a short tap starts speech recognition and the recognizer's callbacks drive everything
 * else. onCreate calls checkVariables to build the text-to-speech engine, the speech recognizer,
 * the string tables and the Twitter client, and onStartCommand inflates and places the button.
 * Recognized speech reaches onResults: in the idle state the phrase goes to taskHandler, which
 * asks GlobalHandler for a request code and dispatches it, while multi-step dialogues (text
 * message, email, call, event, alarm, post) are carried between callbacks in chosenTask,
 * secondaryTask, textMatch and secondTextMatch. A step that needs another answer speaks its
 * prompt, waits for speech to end, sets the next chosenTask and only then calls listen;
 * clearVariables returns the service to the idle state.
 */
package com.elvavel.markvirtualassistant.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.ActivityMain;
import com.elvavel.markvirtualassistant.ActivityManual;
import com.elvavel.markvirtualassistant.ActivityManualIni;
import com.elvavel.markvirtualassistant.ActivityStart;
import com.elvavel.markvirtualassistant.R;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * A started, unbound service that is also the text-to-speech init listener, so onInit runs once
 * the engine created in checkVariables is ready and then sets the speech language.
 */
@SuppressWarnings("ucd")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ServiceFloatingButton extends Service implements TextToSpeech.OnInitListener{

	
	//USER VARIABLES
	private SharedPreferences preferences; //Get to read users preferences
	/**
	 * Editor of the default preferences; takePicture uses it to save PersistentUri, while the
	 * text-message step in onResults declares its own local editor for a different preferences
	 * file.
	 */
	private SharedPreferences.Editor editor; //Put to save last URI
	/**
	 * Holds SocialTwitterAvailable, SocialTwitterToken and SocialTwitterSecret, read in
	 * checkVariables and handed to ActionPostTwitterStat when posting.
	 */
	private SharedPreferences twpref; //Prefences for twitter token and secret
	/**
	 * Set true at the end of checkVariables; task() reruns the whole setup when it is still false
	 * before starting to listen.
	 */
	private boolean variablesOK = false;
	
	//ACTION HANDLER
	GlobalHandler handler = new GlobalHandler(); //Executes handler logic
	
	//OPERATIONAL VARIABLES
	private SpeechRecognizer listener; //Speech recognizer
	/**
	 * Created in checkVariables and shut down and set to null in onDestroy; speak and waitSpeech
	 * both use it directly.
	 */
	private TextToSpeech voice; //TTS Engine Global Access
	/**
	 * Every view added through addFloatButton is recorded here so removeAirBtn and onDestroy can
	 * take it off the window again.
	 */
	private List floatButtons; //Initially declared in onCreate(). Used in onDestroy() to clear floating button
	/**
	 * Fetched in onCreate; used to add, move and remove the floating button views.
	 */
	WindowManager windowManager;
	private LayoutInflater inflater; //Your graphic framework.
	/**
	 * Kept so the touch listener can call performClick on it after a short tap.
	 */
	ImageButton btListen; //Item named of the XML button
	/**
	 * Shared between dialogue steps: the first recognized phrase in the idle state, then the found
	 * phone number in the message flow, the email address in the email flow and the event title in
	 * the event flow.
	 */
	String textMatch; //First matches list text receiver
	/**
	 * Second slot of dialogue state: the contact name in the message flow, the email subject, the
	 * event description, and finally the formatted text of a sent message.
	 */
	String secondTextMatch; 
	/**
	 * Filled from each recognizer result; taskHandler reads the whole list rather than textMatch,
	 * and the dialogue steps clear it once the first entry is taken.
	 */
	ArrayList textMatchList; //data type list for caught speech match
	/**
	 * Dialogue state read by onResults: 0 is a new command, 10 and 11 message destination and
	 * content, 12 to 14 email destination, subject and content, 15 contact to call, 16 to 18 event
	 * title, description and place, 19 alarm name, 20 post text, 99 a yes or no answer.
	 */
	int chosenTask; //Assign what request will be sent to here.
	/**
	 * Chooses the branch in contact(): 0 shows a contact card, 20 looks up a number for a message,
	 * 21 looks up an email address, 22 looks up a number and calls it; any other value just clears
	 * the dialogue state.
	 */
	int secondaryTask; //Secondary variable to case when action diverge
	/**
	 * Set true by task() after a tap; in the idle state onResults only dispatches a command while
	 * this is true. clearVariables leaves it unchanged, and checkVariables resets it to false.
	 */
	boolean flagTask; //Assign if system is waiting request input
	
	//TWITTER
	static String callbackUrl = "oauth://markvirtualassistant/main"; //OAuth callback
	/**
	 * Rebuilt on every checkVariables run with the consumer key and secret from resources; the
	 * access token is attached only when stored credentials exist.
	 */
	private static Twitter twitter;
	
	//DEBUG
	private static final String TAG = "Util.ServiceFloatingButton "; //Service identificator on logs.

	/**
	 * Starts the alarm dialogue: after the prompt finishes, state 19 makes the next recognized
	 * phrase the alarm name, which onResults passes to saveAlarm. chosenTask is set before listen
	 * because onResults reads it when the result arrives.
	 */
	private void addAlarm(){
		speak((String) getResources().getText(2131165453));
		chosenTask = 19;
		waitSpeech();
		listen();
	}

	/**
	 * Starts the three-step event dialogue: state 16 takes the title, 17 the description and 18
	 * the place, after which setDateEvent opens the event screen with all three.
	 */
	private void addEvent(){
		speak((String) getResources().getText(2131165449));
		chosenTask = 16;
		waitSpeech();
		listen();
	}
	
	//General & auxiliar methods
    private void checkVariables(){
        // Resets the dialogue so a fresh setup always begins waiting for a new command.
        flagTask = false; //Rebooting flag task
        chosenTask = 0; //Rebooting chosenTask
        secondaryTask = 0; //Rebooting secondaryTask
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this); //Method to read users preferences
        editor = preferences.edit(); //Used to save last URI
        GlobalHandler.setContext(getApplicationContext()); //Set context to all Handler methods
        // The engine initializes asynchronously and reports through onInit; speak handles the case
        // where it is called before the language is ready.
        voice = new TextToSpeech(this, this); //Turn on TTS
        
        // MarkVoiceSpeed is stored as a whole percentage and turned into a rate multiplier, e.g.
        // 150 gives 1.5f and the default 100 gives 1.0f, the normal rate.
        float speechRate = preferences.getInt("MarkVoiceSpeed", 100) / 100f;
        LogMark.d("LogMark",TAG+"Velocidade de fala: "+speechRate); 
        voice.setSpeechRate(speechRate);
        // Only shows a toast when no recognizer activity is found; the setup continues either way.
        checkVoiceRecon(); //Method to check if speech recognition is available
        // One recognizer instance is created here and reused by every listen call until onDestroy
        // destroys it.
        listener = SpeechRecognizer.createSpeechRecognizer(this); //Only starts listening with the listen command.
        
		//SPEECH RECOGNITION ENGINE
        listener.setRecognitionListener(new RecognitionListener() { //Method to set the action when a speech is recognized
        	// Shadows the service's TAG, so the listener's log lines carry this prefix instead.
        	String TAG = "ReconListener";
        	MediaPlayer audio;
        	
            
            public void onBeginningOfSpeech() {
                LogMark.d("LogMark",TAG+"onBeginningOfSpeech"); //Return listener status at log file 
            }
            public void onBufferReceived(byte[] buffer) {
            	//Empty method.
            }
            public void onEndOfSpeech() {
                LogMark.d("LogMark",TAG+"onEndOfSpeech"); //Return listener status at log file
            }
            // Any recognizer error ends the current dialogue, since checkVoiceReconError shows and
            // speaks the error and then clears the dialogue state.
            public void onError(int error) {
            	LogMark.d("LogMark",TAG+"error " + error);
            	checkVoiceReconError(error);
            }
            public void onEvent(int eventType, Bundle params) {
            	//Empty method.
            }
            public void onPartialResults(Bundle partialResults) {
            	//Empty method. Only the final results are used.
            	
            }
            
            /**
             * Set the action when the system is ready.
             * Vibrates to tell the user that the system is listening.
             */
            public void onReadyForSpeech(Bundle arg0) {
                LogMark.d("LogMark",TAG+"onReadyForSpeech"); //Event for System on Ready to listen.

            	// A 300 ms vibration marks the moment the recognizer is ready, so the user knows
            	// when to start talking.
            	Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    		    //Vibrate.
    		    vibrator.vibrate(300);
            }
            
            /**
             * <p>
             * Called when recognition results are ready.
             * @category Where all the action are defined. One mark call for every task is here.
             * @param results
             *            the recognition results. To retrieve the results in
             *            {@code ArrayList<String>} format use
             *            {@link Bundle#getStringArrayList(String)} with
             *            {@link SpeechRecognizer#RESULTS_RECOGNITION} as a parameter
             * <p>
             */
            public void onResults(Bundle results) {
                LogMark.d("LogMark",TAG+"onResults "+results); //Return debug information in case of errors
                String word;
                String s;
				// Each non-zero case first sets chosenTask and secondaryTask back to 0, so an
				// empty answer or an early exit leaves the service ready for a new command; a step
				// that needs another answer sets chosenTask again before calling listen.
				switch (chosenTask) { //Choose what request to reply to MarK based on what was the last action. Makes continuous conversation possible.
				case 0:

					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); //Retrieve matches from speech recognition
					// flagTask is only true after a tap went through task(), so results of a
					// listen started some other way are ignored here.
					if (flagTask){
						textMatch = (String) textMatchList.get(0);
						LogMark.d("LogMark",TAG+"Task detected. Sending to taskHandler().");
						LogMark.d("LogMark",TAG+(String) textMatchList.get(0));
						// taskHandler works on textMatchList as a whole; textMatch only keeps the
						// first phrase for the log and later steps.
						taskHandler(); //Sent to detect what request is inside the retrieved speech command.
					}
					else{
						LogMark.d("LogMark",TAG+"Not a task. Retrieve match."); //This was not a task.
					}
					break;
				// Destination of a new text message: the tag_myVoice text is removed from the
				// phrase and contact() with secondaryTask 20 looks up the number, then asks for
				// the message content.
				case 10: //Message destination
					chosenTask = 0;
					secondaryTask = 0;
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						word = (String) getResources().getText(R.string.tag_myVoice);
						// replace removes every occurrence of the tag text but leaves the
						// surrounding spaces in place.
						word = ((String) textMatchList.get(0)).replace(word,"");
						secondaryTask = 20;
						textMatchList.clear();
						contact(word);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Message content: the number and name were stored by contact() in textMatch and
				// secondTextMatch, so they are copied out before secondTextMatch is overwritten
				// below.
				case 11: //Message content
					chosenTask = 0;
					secondaryTask = 0;
					String number = textMatch;
					String name = secondTextMatch;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading content.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String sms = (String) textMatchList.get(0);
						// Capitalizes the first letter and adds a full stop, e.g. "see you soon"
						// becomes "See you soon.".
						s = Character.toUpperCase(sms.charAt(0)) + sms.substring(1);
						s += ".";
						LogMark.d("MainActivity", "Starting message send request.");
						secondTextMatch = s;
						textMatchList.clear();
						word = (String) getResources().getText(R.string.tts_sendingMessage);
						speak(word);
						waitSpeech();
						textMatchList.clear();
						
						// The MessageHistory file is cleared and rewritten each time, so it holds
						// only the most recent message's number, name and text.
						SharedPreferences messageHistory = getSharedPreferences("MessageHistory", MODE_PRIVATE);
						SharedPreferences.Editor editor = messageHistory.edit();
						editor.clear();
						editor.putString("MessageNumber", number);
						editor.putString("MessageName",name );
						editor.putString("MessageText", s);
						editor.commit();
						// sendMessage sends the SMS, speaks the confirmation and clears the
						// dialogue state.
						sendMessage(s,number);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Contact to call: the spoken name goes to contact() with secondaryTask 22, which
				// looks up the number and places the call, or asks again when several contacts
				// match.
				case 15: //Contact to call
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading calling request.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						word = (String) getResources().getText(R.string.tag_myVoice);
						word = ((String) textMatchList.get(0)).replace(word,"");
						s = (String) getResources().getText(R.string.tts_searchingForYour);
						speak(s);
						textMatchList.clear();
						secondaryTask = 22;
						contact(word);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Email destination: contact() with secondaryTask 21 looks up the address, stores
				// it in textMatch and moves on to state 13 for the subject.
				case 12: //Email destination
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading email destination.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						word = (String) getResources().getText(R.string.tag_myVoice);
						word = ((String) textMatchList.get(0)).replace(word,"");
						secondaryTask = 21;
						textMatchList.clear();
						contact(word);		
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Email subject: stored in secondTextMatch, then state 14 is set before listen so
				// the next answer is read as the body.
				case 13: //Email subject
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading email subject.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						secondTextMatch = (String) textMatchList.get(0);
						s = (String) getResources().getText(R.string.tts_emailContent);
						speak(s);
						LogMark.d("LogMark", TAG+"Requested content to email.");
						chosenTask = 14;
						waitSpeech();
						textMatchList.clear();
						listen();
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Email body: compose receives the address from textMatch and the subject from
				// secondTextMatch collected in the two earlier steps.
				case 14: //Email content
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading email content.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String content = (String) textMatchList.get(0);
						String subject = secondTextMatch;
						String email = textMatch; 
						s = (String) getResources().getText(R.string.tts_sendingEmail);
						speak(s);
						textMatchList.clear();
						compose(email,subject, content);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
					}
					break;
				// Event title: kept in textMatch while the description and place are asked for in
				// states 17 and 18.
				case 16: //Event title
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading event title.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						textMatch = (String) textMatchList.get(0);
						s = (String) getResources().getText(R.string.tts_addEventDescription);
						speak(s);
						textMatchList.clear();
						waitSpeech();
						chosenTask = 17;
						listen();
					}
					else if (results == null || textMatchList.size() == 0) {
						// From here on, an empty answer also runs clearVariables, which empties
						// textMatch and secondTextMatch as well as resetting the codes.
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				case 17: //Event description
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading event description.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						secondTextMatch = (String) textMatchList.get(0);
						s = (String) getResources().getText(R.string.tts_addEventLocal);
						speak(s);
						textMatchList.clear();
						waitSpeech();
						chosenTask = 18;
						listen();
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				// Event place: the last answer completes the event, which is opened with the title
				// and description saved by the two earlier steps.
				case 18: //Event local
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading event local.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String local = (String) textMatchList.get(0);
						textMatchList.clear();
						setDateEvent(textMatch, secondTextMatch, local);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				// Alarm name: the spoken phrase is passed unchanged to saveAlarm.
				case 19: //Alarm message
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Reading alarm message.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String alarm = (String) textMatchList.get(0);
						textMatchList.clear();
						saveAlarm(alarm);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				// Post text: formatted like a text message, with a capital first letter and a
				// final full stop, before postFacebook sends it.
				case 20: //Facebook post
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Listening to facebook post."); 
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String status = (String) textMatchList.get(0);
						status = Character.toUpperCase(status.charAt(0)) + status.substring(1);
						status += ".";
						textMatchList.clear();
						postFacebook(status);
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				// Yes or no answer: a phrase matches when it equals the tag text ignoring case or
				// contains it; contains is case-sensitive.
				case 99: //Yes or no answer
					chosenTask = 0;
					secondaryTask = 0;
					LogMark.d("LogMark", TAG+"chosenTask rebooted. Listening yes or no answer.");
					textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (textMatchList.size() > 0) {
						String yes = (String) getResources().getText(R.string.tag_yesAnswer);
						String no = (String) getResources().getText(R.string.tag_noAnswer);
						String result = (String) textMatchList.get(0);
						result.trim();
						// The breaks inside these branches leave the switch with chosenTask still
						// 0.
						if (result.equalsIgnoreCase(yes) || result.contains(yes)) {
							//TODO: goto yes answer
							break;
						}
						else if (result.equalsIgnoreCase(no) || result.contains(no)) {
							//TODO: goto no answer
							break;
						}
						else{
							// Any other answer keeps state 99 and listens again, so the question
							// repeats until a yes or no is heard or recognition fails.
							speak("Sorry. That's not a yes or no answer");
							chosenTask = 99;
							listen();
						}	
						
						
					}
					else if (results == null || textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG+"Unable to read. Return to begin.");
						clearVariables();
					}
					break;
				}
            }
    		
            public void onRmsChanged(float rmsdB) {
            	//Empty method.
            	
            }
        });
        
        //STRINGS HANDLER
        handler.populateStrings(0);
        // The string tables with indices 0 to 3 are loaded here, during setup, before the first
        // taskHandler call uses handler.requestHandler.
        handler.populateStrings(1);
        handler.populateStrings(2);
        handler.populateStrings(3);
        
        //TWITTER
        if (android.os.Build.VERSION.SDK_INT > 9) {
			// On SDK levels above 9 the thread policy is replaced with one that permits all
			// operations, so the Twitter client's network calls made on this thread are not
			// stopped by StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		} //Make system to access the twitter4j API.
        twpref = getSharedPreferences("twitterPrefs", MODE_PRIVATE); //twitter preferences shared by all activities.
        twitter = new TwitterFactory().getInstance();

		// Consumer credentials come from string resources; without the access token set below, the
		// client has only these.
		twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));

		// The access token is attached only when the availability flag is set and both token and
		// secret are stored; otherwise the missing data is logged and the client stays
		// unauthenticated.
		if (twpref.getBoolean("SocialTwitterAvailable", false)){
			String token = twpref.getString("SocialTwitterToken", null);
			String tokenSecret = twpref.getString("SocialTwitterSecret", null);
			if (token != null && tokenSecret != null){
				AccessToken TWaccess = new AccessToken(token, tokenSecret);
				twitter.setOAuthAccessToken(TWaccess);
				LogMark.d("LogMark",TAG+"Retrieved twitter auth data. Access token OK.");
			}
			else{
				LogMark.d("LogMark",TAG+"Twitter auth data null. Twitter off.");
			}
		} 
		//Finally turns on the system is ready!
        variablesOK=true;
    }
    
    /**
     * Deletes the app's cache directory, including the directory itself, and speaks a
     * confirmation; any exception is swallowed, so no confirmation is spoken in that case.
     */
    private void clearCache(){
		try{
			File cacheDir = getCacheDir();
			if (cacheDir !=null && cacheDir.isDirectory()){
				deleteDir(cacheDir);
				speak(getString(2131165470));
			}
		}
		catch (Exception e){}
    }
    /**
     * Deletes depth first: every child of a directory is removed before the directory, and the
     * first failed delete stops the walk and returns false, e.g. cache/a/b.txt is deleted as
     * b.txt, then a, then cache.
     */
    private boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()){
			String[] childrens = dir.list();
			for (int i=0;i < childrens.length; i++){
				boolean success = deleteDir(new File(dir, childrens[i]));
				if (!success){
					return false;
				}
			}
		}
		// A plain file skips the loop and is deleted here; a directory reaches this line only
		// after all its children were deleted.
		return dir.delete();
	}
    public void checkVoiceRecon(){
    	PackageManager pm = getPackageManager();
        // Counts the activities that can handle a speech-recognition intent; a count of zero means
        // no recognizer is installed.
        List activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
        	showToastMessage((String) getResources().getText(R.string.err_noVoiceRecogn));
        }
        LogMark.d("LogMark",TAG+"Voice recognition is present.");
    }
    
    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }
    
    
    /**
     * The view is recorded before it is added so removeFloatButton and onDestroy can find it
     * later.
     */
    public void addFloatButton(final View floatButton,final WindowManager.LayoutParams params)
    {
        floatButtons.add(floatButton);
        windowManager.addView(floatButton, params);
    }

    private void checkWeb(){
    	// ActionConDetect reports whether a connection is available; either result is spoken and
    	// logged.
    	ActionConDetect cd = new ActionConDetect(getApplicationContext());
        boolean isInternetPresent = cd.isConnectingToInternet(); //Check if is connecting to internet. 
        if(isInternetPresent){
        	String s = (String) getResources().getText(R.string.tts_success_connectingToInternet);
        	speak(s);
        	LogMark.d("LogMark", TAG+s);
        }else{
        	String s = (String) getResources().getText(R.string.err_failed_connectingToInternet);
        	speak(s);
        	LogMark.d("LogMark", TAG+s);
        }
    }

    /**
     * Speaks the confirmation and resets only the dialogue state held in this service.
     */
    private void clearCards(){
    	speak(getString(R.string.tts_cardsCleaned));
    	clearVariables();
    }
    
    /**
     * Returns to the idle state: both codes go to 0 and both text slots to empty strings; flagTask
     * and textMatchList are left as they are.
     */
    final void clearVariables(){
    	chosenTask=0;
		secondaryTask=0;
		textMatch="";
		secondTextMatch="";
    }
    
    /**
     * Builds an email send intent with the message/rfc822 type and wraps it in a chooser so the
     * user picks the mail app.
     */
    final void compose(String email, String subject, String message){
    	Intent emailApp = new Intent(android.content.Intent.ACTION_SEND);
    	LogMark.d("LogMark", TAG+"Email intent created.");
		String[] emails = {email};
		emailApp.setType("message/rfc822");
		emailApp.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		emailApp.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailApp.putExtra(android.content.Intent.EXTRA_TEXT, message);
		LogMark.d("LogMark", TAG+"Starting email send request.");
		// State is cleared before the activity starts, so it is reset even when no mail app is
		// found.
		clearVariables(); //TODO: Implement some memory. To remember how to ask for repeat email sending
		try{
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service,
			// not from an activity.
			startActivity(Intent.createChooser(emailApp, (String) getResources().getText(R.string.tts_chooseEmailApp)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch(android.content.ActivityNotFoundException ex){
			showToastMessage((String) getResources().getText(R.string.err_emailAppNotFound));
		}
    }

    /**
    * Read (and call if requested) the contacts.
    * If a number is found for messaging, it will request the content of the message.
    * @param passed_query: query to be searched in contacts 
    */
    final void contact(String passed_query){
    	// As used here, queryNumber and queryEmail return a list whose item 0 is a status string
    	// ("0" one match, "1" several, "2" none), item 2 the contact name and item 3 the number or
    	// address.
    	ActionContactRead contactHandler = new ActionContactRead();
    	@SuppressWarnings("rawtypes")
		ArrayList newList = new ArrayList();
    	
    	switch (secondaryTask) {
		case 0: //Show the contact card for the query.
			String s = (String) getResources().getText(2131165432);
	    	speak(s);
	    	// Only the contact-card branch trims the query; the lookup branches pass it as given.
	    	passed_query=passed_query.trim(); //Trim white spaces on query
	    	LogMark.d("LogMark", TAG+"Starting search for contact: "+ passed_query);
        	// The contact card is shown by ActivityMain, which reads the TAG extra to choose the
        	// card and Query for the search text.
        	Intent contactApp = new Intent(this, ActivityMain.class);
    		contactApp.putExtra("TAG", "Contact Card"); //Tag for navigation inside activity command handle
    		contactApp.putExtra("Query", passed_query);
    		contactApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Make new task in this activity case ActivityMain was not started yet.
        	startActivity(contactApp);
			break;
		// Call branch: on a single match the name is spoken, the state cleared and callNumber
		// dials the number.
		case 22: //Search the number and call it.
        	LogMark.d("LogMark", TAG+"Starting search for number of: "+ passed_query);
			waitSpeech();
    		newList = contactHandler.queryNumber(getApplicationContext(), passed_query); //Handler for return query
			if (newList.isEmpty() || newList == null){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (newList.get(0) == "2"){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (((String) newList.get(3)).length() != 0 && !((String) newList.get(3)).equals("")){ //Check if result contains some number.
				if (newList != null && !newList.isEmpty()) {
					if (newList.get(0) == "0") {
						String number = (String) newList.get(3);
						String name = (String) newList.get(2);
						s = (String) getResources().getText(R.string.tts_callingTo);
						speak(s+" "+name);
						waitSpeech();
						textMatch = "";
						secondTextMatch = "";
						chosenTask = 0;
						secondaryTask = 0;
						callNumber(number);
					}
					else if (newList.get(0) == "1") {
						LogMark.d("LogMark", TAG+ "Multiple contacts. Re-request contact.");
						newList.remove(0); //Remove first term to confirm multiple contacts requests cycle
						chosenTask = 15;
						secondaryTask = 22;
						s = (String) getResources().getText(R.string.tts_contactSpellOut);
						speak(s);
						listen();
					}
				}
				else {
					LogMark.d("LogMark", TAG+"Unknown error.");
					chosenTask = 0;
		    		secondaryTask = 0;
				}
			}
			else{
				LogMark.d("LogMark", TAG+"Contact has no number.");
				s = (String) getResources().getText(R.string.err_noNumberContact);
				speak(s);
				waitSpeech();
				chosenTask = 0;
	    		secondaryTask = 0;
			}
			break;
		// Message branch: on a single match the number and name are saved for the content step and
		// state 11 is set before listening.
		case 20: //Search the number to send a message.
			s = (String) getResources().getText(R.string.tts_searchingForYour); 
	    	speak(s);
	    	LogMark.d("LogMark", TAG+"Starting search for number of: "+ passed_query);
	    	waitSpeech();
    		newList = contactHandler.queryNumber(getApplicationContext(), passed_query); //Handler for spoken query
			if (newList.isEmpty() || newList == null){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (newList.get(0) == "2"){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (((String) newList.get(3)).length() != 0 && !((String) newList.get(3)).equals("")){ //Check if result contains some number.
				if (newList != null && !newList.isEmpty()) {
					if (newList.get(0) == "0") {
						textMatch = (String) newList.get(3); //saves last number to TextMatch
						secondTextMatch = (String) newList.get(2); //saves last name to secondTextMatch
						s = (String) getResources().getText(R.string.tts_emailContent);
						speak(s); //Request for message content.
						LogMark.d("LogMark", TAG+"Requested content to the message.");
						chosenTask = 11;
						waitSpeech();
						listen();
					}
					else if (newList.get(0) == "1") {
						LogMark.d("LogMark", TAG+ "Multiple contacts. Re-request contact.");
						newList.remove(0); //Remove first term to confirm multiple contacts requests cycle
						chosenTask = 10;
						secondaryTask = 20;
						s = (String) getResources().getText(R.string.tts_contactSpellOut);
						speak(s);
						listen();
					}
				}
				else {
					LogMark.d("LogMark", TAG+"Unknown error.");
					chosenTask = 0;
		    		secondaryTask = 0;
				}
			}
			else{
				LogMark.d("LogMark", TAG+"Contact has no number.");
				s = (String) getResources().getText(R.string.err_noNumberContact);
				speak(s);
				waitSpeech();
				chosenTask = 0;
	    		secondaryTask = 0;
			}
			break;
		// Email branch: on a single match the address is saved in textMatch and state 13 asks for
		// the subject.
		case 21: //Search the email of the contact.
			s = (String) getResources().getText(R.string.tts_searchingMail);
	    	speak(s);
	    	LogMark.d("LogMark", TAG+"Starting search for email of: "+ passed_query);
	    	waitSpeech();
    		newList = contactHandler.queryEmail(getApplicationContext(), passed_query); //Handler for spoken query
			if (newList.isEmpty() || newList == null){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (newList.get(0) == "2"){
				LogMark.d("LogMark", TAG+"Contact not found.");
				s = (String) getResources().getText(R.string.err_contactNotFound);
	    		speak(s);
	    		waitSpeech();
	    		chosenTask = 0;
	    		secondaryTask = 0;
			}
			else if (((String) newList.get(3)).length() != 0 && !((String) newList.get(3)).equals("")){ //Check if result contains some email.
				if (newList != null && !newList.isEmpty()) {
					if (newList.get(0) == "0") {
						textMatch = (String) newList.get(3);
						s = (String) getResources().getText(R.string.tts_sayTheSubject);
						speak(s);
						LogMark.d("LogMark", TAG+"Requested subject to email.");
						chosenTask = 13;
						waitSpeech();
						listen();
					}
					else if (newList.get(0) == "1") {
						LogMark.d("LogMark", TAG+ "Multiple contacts. Re-request contact.");
						newList.remove(0); //Remove first term to confirm multiple contacts requests cycle
						chosenTask = 12;
						secondaryTask = 21;
						s = (String) getResources().getText(R.string.tts_contactSpellOut);
						speak(s);
						listen();
					}
				}
				else {
					LogMark.d("LogMark", TAG+"Unknown error.");
					chosenTask = 0;
		    		secondaryTask = 0;
				}
			}
			else{
				LogMark.d("LogMark", TAG+"Contact has no email.");
				s = (String) getResources().getText(R.string.err_noEmailContact);
				speak(s);
				waitSpeech();
				chosenTask = 0;
	    		secondaryTask = 0;
			}
			break;
		// Any other secondaryTask value just resets the dialogue.
		default: //TODO: Refactor to set default case to a error MarK speech apologizing that there is some error.
			clearVariables();
			break;
		}
    }
    
    /**
     * Create a list assembling song data through
     * {@link HashMap} generics. Puts each item into the list
     * pairing Title and Path
     * @param global_data Songs data from {@link ArrayList}
     * @return list of "title#path" items
     */
    private ArrayList convertSongData(ArrayList global_data){
    	// Flattens each map into one "title#path" string, e.g. songTitle "Intro" and songPath
    	// "/music/intro.mp3" become "Intro#/music/intro.mp3", the list form the Music Card
    	// receives.
    	ArrayList song = new ArrayList();
    	HashMap<String,String> selection = new HashMap<String,String>();
    	for(int i=0;i<global_data.size();i++){
    		selection = (HashMap) global_data.get(i);
    		song.add(selection.get("songTitle")+"#"+selection.get("songPath")); //Populate String array
    	}
    	return song;
    }
    
    /**
     * Used to trigger the emergency call.
     * Sets the ringer to silent before calling.
     */
    private void emergencyCall(){
    	// The ringer is switched to silent before dialing.
    	audioMode(1); //Turn the unwanted audio answer to silent
    	String number = "911"; //Emergency number of U.S.A. / Canada / Mexico
    	String dial = "tel:" + number.trim();
		// ACTION_CALL dials straight away without showing the dialer, which needs the call
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(dial));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		clearVariables();
    }
    
   
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void getAlbum(String album_name){
		// Finds songs whose album name contains the spoken text: the LIKE pattern is wrapped in %
		// on both sides, and SQLite LIKE ignores ASCII case, so "love" matches an album named
		// "Lovesongs".
		LogMark.d("LogMark", TAG+ " ALBUM");
		String[] projection = {MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,};
		ArrayList songsList = new ArrayList();
		Cursor cursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                projection,
                MediaStore.Audio.Media.ALBUM + " LIKE ?",
                new String[]{"%"+album_name+"%"},
                MediaStore.Audio.Media.ALBUM +" ASC");
		
		// Counts the rows read; it always equals songsList.size() and is sent as ListSize.
		int numOfSongs =0;
		while (cursor.moveToNext()) {
			HashMap<String, String> song = new HashMap<String, String>();
			song.put("songTitle",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			song.put("songPath",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			songsList.add(song);
			numOfSongs ++;
		}
		LogMark.d("LogMark", TAG+ "Found on album "+album_name+" : " + songsList);
		// At least one song opens ActivityMain's Music Card with the title#path list; none makes
		// the assistant speak the no-song message.
		if (songsList.size()>=1){
			ArrayList convertedSongsList = convertSongData(songsList);
			Intent app = new Intent(this, ActivityMain.class);
			app.putExtra("TAG", "Music Card");
			app.putExtra("List", convertedSongsList);
			app.putExtra("ListSize", numOfSongs);
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(app);
		}
		else{
			String s = (String) getResources().getText(R.string.err_noSongWithRequest);
			speak(s);
		}
		if (cursor!=null)
			cursor.close();
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void getArtist(String artist_name){
		LogMark.d("LogMark", TAG+ " ARTIST");
		String[] projection = {MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,};
		ArrayList songsList = new ArrayList();
		Cursor cursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                projection,
                MediaStore.Audio.Media.ARTIST + " LIKE ?",
                new String[]{"%"+artist_name+"%"},
                MediaStore.Audio.Media.ARTIST + " ASC");
		
		int numOfSongs =0;
		while (cursor.moveToNext()) {
			HashMap<String, String> song = new HashMap<String, String>();
			song.put("songTitle",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			song.put("songPath",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			songsList.add(song);
			numOfSongs ++;
			LogMark.d("LogMark", TAG+ "Files found: "+numOfSongs);
		}
		LogMark.d("LogMark", TAG+ "Found on artist "+artist_name+" : " + songsList);
		if (songsList.size()>=1){
			ArrayList convertedSongsList = convertSongData(songsList);
			Intent app = new Intent(this, ActivityMain.class);
			app.putExtra("TAG", "Music Card");
			app.putExtra("List", convertedSongsList);
			app.putExtra("ListSize", numOfSongs);
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(app);
		}
		else{
			String s = (String) getResources().getText(R.string.err_noSongArtistRequest);
			speak(s);
		}
		if (cursor!=null)
			cursor.close();
    }
    
    @SuppressWarnings("deprecation")
    private void getPlaylist(String passed_playlistName){
    	LogMark.d("LogMark", TAG+ " PLAYLIST");
    	Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    	String[] mProjection = new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
    	// mArgs[0] stays null unless a name matched, which is the not-found test below.
    	String[] mArgs = new String[1];
    	Cursor cursor = getContentResolver().query(playlistUri, mProjection, null, null, null);
    	
    	if (cursor != null) {
    		LogMark.d("LogMark", TAG+ "Playlist escolhida: "+ passed_playlistName);
    		for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
    			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
    			LogMark.d("LogMark", TAG+ "Found: "+ title);
    			if (title.equalsIgnoreCase(passed_playlistName)){
	    			mArgs[0] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
    			}
    		}
    		// No match is both spoken and shown as a toast, and the cursor is closed before
    		// returning.
    		if (mArgs[0] == null){
        		LogMark.d("LogMark", TAG+ "Found no playlists with that name.");
        		String s = (String) getResources().getText(R.string.err_noPlaylist);
        		speak(s);
        		showToastMessage(s);
        		cursor.close();
    			return;
    		}
    		//Get the playlist!

        	String selection = MediaStore.Audio.Playlists._ID+" LIKE ?";
        	// A second query selects the row by the matched id so it can be read back as a long
        	// for the player.
        	Cursor audio = getContentResolver().query(playlistUri, mProjection, selection, mArgs, null);
        	
        	audio.moveToFirst();
        	long id = audio.getLong(audio.getColumnIndex(MediaStore.Audio.Playlists._ID));
        	playfromPlaylist(id);
    		if (cursor!=null)
    			cursor.close();
    		if (audio!=null)
    			audio.close();
    		return;
    	}
    	LogMark.d("LogMark", TAG+ "Found no playlists.");
    }
    
    /**
     * Simple method to start post request activity
     */
    private void getPost(){
    	String post_again = (String) getResources().getText(R.string.tts_whatTheHellYouWantToPost);
    	speak(post_again);
    	waitSpeech();
    	chosenTask = 20;
    	listen();
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void getSong(String song_name){
		LogMark.d("LogMark", TAG+ " SONG : "+song_name);
		String[] projection = {MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,};
		ArrayList songsList = new ArrayList();
		Cursor cursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                projection,
                MediaStore.Audio.Media.TITLE + " LIKE ?",
                new String[]{"%"+song_name+"%"},
                MediaStore.Audio.Media.TITLE + " ASC");
		
		int numOfSongs =0;
		while (cursor.moveToNext()) {
			HashMap<String, String> song = new HashMap<String, String>();
			song.put("songTitle",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			song.put("songPath",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			songsList.add(song);
			numOfSongs ++;
			LogMark.d("LogMark", TAG+ "Files found: "+numOfSongs);
		}
		LogMark.d("LogMark", TAG+ "Found by title "+ song_name+ " : " + songsList);
		if (songsList.size()>=1){
			ArrayList convertedSongsList = convertSongData(songsList);
			Intent app = new Intent(this, ActivityMain.class);
			app.putExtra("TAG", "Music Card");
			app.putExtra("List", convertedSongsList);
			app.putExtra("ListSize", numOfSongs);
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(app);
		}
		else{
			String s = (String) getResources().getText(R.string.err_noSongRequest);
			speak(s);
		}
		if (cursor!=null)
			cursor.close();
    }
    
    
    /**
    * Greets the active user.
    * This method speaks a random greeting and the saved user name.
     */
    private void greetUser(){
    	// Builds "greeting name?" from a greeting chosen by GlobalHandler.randInt(0, 3) and the
    	// saved UserName, falling back to the tts_greetingName resource.
    	String[] greetings = getResources().getStringArray(R.array.tts_greetingsArray); //Populate greetings from assets
    	int meuNumero = GlobalHandler.randInt(0, 3); //Pick one to a MarK answer
    	String greetingName = preferences.getString("UserName", (String) getResources().getText(R.string.tts_greetingName));
    	String s = greetings[meuNumero];
    	s += " "+greetingName+"?";
		speak(s);
    	
    }
    
    /**
     * taskHandler passes request items 1 and 2 as joke and answer; the answer is what gets spoken.
     */
    private void jokeShow(String joke, String answer){
    	String s = joke;
    	s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
		s += "?";
		speak(answer);
		
    }
    
    /**
    * Launch the selected app.
    * @param found_app_list: list of apps.
	 */
    private void launchApp(ArrayList found_app_list){
    	// Opens only the first package that has a launch intent; notFound records a package
    	// without one seen before any launch, and the error is spoken only when nothing was
    	// launched.
    	boolean foundFirstApp = false;
    	boolean notFound = false;
    	// Example: for a package without a launch intent followed by a launchable one, notFound
    	// becomes true, the second package starts, and no error is spoken.
    	for (int i=0;i<found_app_list.size();i++){
    		String packageName = (String) found_app_list.get(i);
    		clearVariables();
    		Intent activityIntent = getPackageManager().getLaunchIntentForPackage(packageName);
    		if (activityIntent != null){
    			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		}
    		try {
    			if (activityIntent != null && foundFirstApp == false){
		    		startActivity(activityIntent);
		    		foundFirstApp = true;
    			}
    			else if (foundFirstApp == true){
    				LogMark.d("LogMark", TAG+"App already openned.");
    			}
    			else {
    				notFound = true;
    			}
    		}
    		catch (ActivityNotFoundException e){
    			LogMark.d("LogMark", TAG+"Not this App. / "+e);
    		}
    	}
    	if (notFound == true && foundFirstApp == false){ //A later package may have been launched.
    		LogMark.d("LogMark", TAG+"App not found.");
			String s = (String) getResources().getText(R.string.err_appNotFound);
			speak(s);
    	}
    }
    
    
    /**
    * Method used to turn MarK FloatButton into listening mode.
    * The recognized speech is saved to {@link #textMatchList}
    * a {@link ArrayList} that brings strings with possible speech meanings
     */
    final void listen(){
    	// A free-form recognition intent asking for one result, so the returned list normally
    	// holds a single phrase; results arrive later in the listener's onResults.
    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		// Both branches start the recognizer the same way; only the log line differs, naming the
		// pending step when one is set.
		if(chosenTask==0){
			listener.startListening(intent); //Call voice recognition to begin.
			LogMark.d("LogMark", TAG+"Start listening. Go to reconListener.");
		}
		else {
			listener.startListening(intent);
			LogMark.d("LogMark", TAG+"Start listening. Go to chosen task - "+chosenTask);
		}
    }
    
    /**
    * Launches the installed apps whose label matches the spoken name.
    * 
    * @param word passes the data to compare to the apps names
     */
    private void openApp(String word){
    	// Trims the spoken name; an empty name is answered at once with the not-found message.
    	final String word1 = word.trim();
    	LogMark.d("LogMark", TAG+"Asked to open app: "+word1);
    	
    	if (word1.isEmpty() || word1.equalsIgnoreCase("")){
        	LogMark.d("LogMark", TAG+"App not found.");
    		String s = (String) getResources().getText(R.string.err_appNotFound);
			speak(s);
			clearVariables();
			return;
    	}
    	//Check MarK release manual
    	if (word1.contains(getResources().getText(R.string.tag_mark))){
    		openManual();
    	}
    	// word2 drops the first character, e.g. "Camera" gives "amera", so a label such as "Camera
    	// Pro" matches through contains while "Camera" matches through equalsIgnoreCase.
    	String word2 = word1.substring(1); //Name without its first character.
		//Load all apps
		final PackageManager pm = this.getPackageManager();
	
		//Fill apps specification list
		ArrayList packages = new ArrayList();
		// Scans every installed application and compares its visible label, not its package name.
		List<ApplicationInfo> appInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);

	    for (ApplicationInfo packageInfo : appInfo) {
	        String appName = packageInfo.loadLabel(pm).toString();
	        if (appName.equalsIgnoreCase(word1) || appName.equalsIgnoreCase(word2) || appName.contains(word2)) {
	            LogMark.d("LogMark", TAG+"Installed package :" + packageInfo.packageName);
	            LogMark.d("LogMark", TAG+"Package Label: " + packageInfo.loadLabel(pm));	  
	            packages.add(packageInfo.packageName);
	        }
	    }
		// Any matched package goes to launchApp, which opens the first one that can be launched.
		if (!packages.isEmpty() && packages.size()!=0){
			launchApp(packages);
		}
		else{
            LogMark.d("LogMark", TAG+"App not found.");
			String s = (String) getResources().getText(R.string.err_appNotFound);
			speak(s);
		}
    }
    
    private void openManual(){
		// ManualAlreadyRead chooses between the manual screen and its introduction screen.
		Boolean manualAlreadyRead = preferences.getBoolean("ManualAlreadyRead", false);
		LogMark.d("LogMark", TAG+"Manual alredy read? "+manualAlreadyRead);
		if (manualAlreadyRead){
			Intent manualRead = new Intent(this, ActivityManual.class);
			manualRead.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(manualRead);
		}
		else{
			Intent manualMsg = new Intent(this, ActivityManualIni.class);
			manualMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(manualMsg);
		}
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void playAllSongs(){
		LogMark.d("LogMark", TAG+ " ALL");
		String[] projection = {MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,};
		ArrayList songsList = new ArrayList();
		Cursor cursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                projection,
                null,
                null,
                null);
		
		int numOfSongs =0;
		while (cursor.moveToNext()) {
			HashMap<String, String> song = new HashMap<String, String>();
			song.put("songTitle",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			song.put("songPath",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			songsList.add(song);
			numOfSongs ++;
			LogMark.d("LogMark", TAG+ "Files found: "+numOfSongs);
		}
		LogMark.d("LogMark", TAG+ "Found all songs: " + songsList);
		if (songsList.size()>=1){
			ArrayList convertedSongsList = convertSongData(songsList);
			Intent app = new Intent(this, ActivityMain.class);
			app.putExtra("TAG", "Music Card");
			app.putExtra("List", convertedSongsList);
			app.putExtra("ListSize", numOfSongs);
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(app);
		}
		else{
			String s = (String) getResources().getText(R.string.err_noSongRequest);
			speak(s);
		}
		if (cursor!=null)
			cursor.close();
    }
    
    
    /**
     * Asks any player registered for the playlist MIME type to open the playlist with the given
     * id.
     */
    private void playfromPlaylist(long passed_id) {
    	Intent playlist = new Intent(Intent.ACTION_VIEW);
    	playlist.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	playlist.setType("vnd.android.cursor.dir/playlist");
		playlist.putExtra("playlist", passed_id);

		//Open player to play the playlist
		startActivity(playlist);
		clearVariables();
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final void postFacebook(String passed_message){
		LogMark.d("LogMark", TAG+"Posting on Facebook: "+passed_message);
		Session session = Session.getActiveSession();	
		String name = getResources().getString(R.string.tag_appName);
		if (session != null){
			
            if (passed_message.isEmpty() || passed_message.isEmpty()) {
                String s = "The post is empty";
                speak(s);
                return;
            }

            // Prepare the status of facebook post event.  
            Bundle bundle = new Bundle();
            // The message is used as caption, description and message of the feed post, with the
            // app name from resources as its name.
            bundle.putString("name", name); 
            bundle.putString("caption", passed_message);
            bundle.putString("description", passed_message);
            bundle.putString("message", passed_message);

            // Make the Facebook post request.  
            Request request = new Request(session, "me/feed", bundle, HttpMethod.POST, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
            		LogMark.d("LogMark", TAG+"Response: "+response);
                    String id = null;
                    // The new post's id is read from the response JSON; failure to read it is
                    // spoken as a posting error.
                    JSONObject obj = response.getGraphObject().getInnerJSONObject();
                    String s;
                    try {    
                    	id = obj.getString("id");  
                    } catch (JSONException e) {  
                		LogMark.d("LogMark", TAG+"JSON error "+e.getMessage());
						s = getResources().getString(R.string.err_failed_posting);
						speak(s);
                    }
                    
                    
                    // A request error from the response is also spoken as a posting failure;
                    // otherwise the success message is spoken.
                    final FacebookRequestError error = response.getError();
                    if (error != null){
                		LogMark.d("LogMark", TAG+"ID recovery error: "+error.getErrorMessage());
						s = getResources().getString(R.string.err_failed_posting);
						speak(s);
                    }else{
                		LogMark.d("LogMark", TAG+"Posted with user ID: "+id);
						s = getResources().getString(R.string.facebook_post_success);
						speak(s);
                    }
                }
            });
            //Sending post
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }		
		// Runs whether or not a session existed: the message is read aloud and the dialogue state
		// cleared.
		speak(passed_message);
		clearVariables();
	}

    /**
     * A message with text left after trimming is handed to ActionPostTwitterStat together with the
     * preferences and client; an empty one gets a spoken notice and a toast.
     */
    private void postTwitter(String passed_message){
    	String s;
    	if (passed_message.trim().length()>0) {
	    	ActionPostTwitterStat postTwitter = new ActionPostTwitterStat(this, twpref, twitter);
	        postTwitter.execute(passed_message);
	        s = getResources().getString(R.string.facebook_post_success);
	        speak(s);
    	}
    	else {
			s = getString(R.string.tts_emptyPost);
			speak(s);
			showToastMessage(getString(R.string.err_emptyPost));
			waitSpeech();
    	}
        clearVariables();
    }
    
    private void readMail(){
    	/**
    	 * TODO: Finish readMail()!
    	 */
		unable();
	}
    
    /**
     * option 1 reads the sent box, any other value the inbox; only 0 and 1 have a case below, so
     * other values close the cursor and clear the state without speaking.
     */
    private void readText(int option){
		ContentResolver cr = getContentResolver();
		// Received messages are in the inbox, sent ones in the sent box (address: the recipient).
		Cursor c = cr.query(Uri.parse(option == 1 ? "content://sms/sent" : "content://sms/inbox"), null, null, null, null);
		String fromNumber = "";
		

		switch (option){

		case 0: //Last received
		 	if (c.moveToFirst()) {
				// Moving back to before the first row lets the while loop's moveToNext read every
				// row starting with the first.
				c.moveToPosition(-1); // The loop below starts with moveToNext, so it reads the first row too.

				String messageBody ="";
				String fromCName = "";
				
				//Load phone number
				String myPhoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number(); 
				String myPhoneNumber2 = preferences.getString("UserNumber", myPhoneNumber); //Retrive the phone number saved by the user
				
				boolean UnreadMessage = false;
				while (c.moveToNext()){
					// Once a row from another number has been found, the remaining rows are
					// skipped over.
					if (UnreadMessage == false){ //Stop comparing once a message was found
						fromNumber = c.getString(2);
						// Numbers match when equal or when one contains the other, e.g. "11999"
						// matches "+5511999"; without a saved or SIM number none matches.
						if (!TextUtils.isEmpty(myPhoneNumber2) && (fromNumber.equalsIgnoreCase(myPhoneNumber2) || myPhoneNumber2.contains(fromNumber) || fromNumber.contains(myPhoneNumber2))){
							//checking if messages was sent from this phone.
							//If true, continue looking for lastMessage
							LogMark.d("LogMark", TAG+"This one was sent to me.");
						}
						else{
							LogMark.d("LogMark", TAG+"Found last recieved.");
							fromNumber = c.getString(2);
							messageBody = c.getString(12);
							fromCName = c.getString(3);
							UnreadMessage = true;
						}
					}
				}
				LogMark.d("LogMark", TAG+"Message: "+messageBody+" from contact: "+fromCName+" from number: "+fromNumber);
				if (UnreadMessage == true){
					String sentence = "";
					String auxLocalNumber = fromNumber;
					// Three leading characters are cut before the contact lookup, e.g.
					// "+5511999998888" becomes "11999998888".
					auxLocalNumber = auxLocalNumber.substring(1);
					auxLocalNumber = auxLocalNumber.substring(1);
					auxLocalNumber = auxLocalNumber.substring(1);
					ActionContactRead contactHandler = new ActionContactRead();
					@SuppressWarnings("rawtypes")
					ArrayList newList = new ArrayList();
					newList = contactHandler.queryContactByNumber(this,auxLocalNumber); //Search for name contact of the number
					if (newList.get(0)=="0"){ //just found a name
						String contactName = (String) newList.get(2);
						sentence = getString(R.string.tts_lastMessage_readMessage_from)+": "+contactName+". ";
					}
					else if (newList.get(0)== "2"){ //is not an contactMark.
						// Inserts a space after every character except the last, e.g. "1234"
						// becomes "1 2 3 4", so the speech engine reads the digits one by one.
						fromCName = auxLocalNumber.replaceAll(".(?!$)", "$0 ");
						sentence = getString(R.string.tts_lastMessage_numberNotCont)+": "+fromCName+". ";

					}
					// Both lines are queued, so the sender sentence is spoken before the message
					// body.
					speak(sentence);
					speak(messageBody);
				}
				else {
			        String s = getString(R.string.err_lastMessage_noneReceived);
			        speak(s);
				}
		 	}
			else{
		        String s = getString(R.string.err_lastMessage_noneReceived);
		        speak(s);
			}
		 	break;
		 	
		// Rows in the sent box were all sent by the user, so the first row is taken directly with
		// no number comparison.
		case 1: //Last sent
			 	if (c.moveToFirst()) {
					String messageBody ="";
					String fromCName = "";
					
					//Every row of the sent box was sent by the user: the newest, the first row, is read.
					LogMark.d("LogMark", TAG+"Found last sended.");
					fromNumber = c.getString(2);
					messageBody = c.getString(12);
					fromCName = c.getString(3);
					LogMark.d("LogMark", TAG+"Message: "+messageBody+" from contact: "+fromCName+" from number: "+fromNumber);
					String sentence = "";
					String auxLocalNumber = fromNumber;
					auxLocalNumber = auxLocalNumber.substring(1);
					auxLocalNumber = auxLocalNumber.substring(1);
					auxLocalNumber = auxLocalNumber.substring(1);
					ActionContactRead contactHandler = new ActionContactRead();
					@SuppressWarnings("rawtypes")
					ArrayList newList = new ArrayList();
					newList = contactHandler.queryContactByNumber(this,auxLocalNumber);
					if (newList.get(0)=="0"){ //just found a name
						String contactName = (String) newList.get(2);
						sentence = getString(R.string.tts_lastMessage_readMessage_to)+" "+getString(2131165322)+" "+contactName+". ";
					}
					else if (newList.get(0)== "2"){ //is not an contactMark.
						fromCName = auxLocalNumber.replaceAll(".(?!$)", "$0 ");
						sentence = getString(R.string.tts_lastMessage_readMessage_to)+" "+getString(2131165322)+" "+fromCName+". ";

					}
					speak(sentence);
					speak(messageBody);
			 	}
				else{
			        String s = getString(R.string.err_lastMessage_noneSent);
			        speak(s);
				}
				break;
		}
		// Closed for every option, including the ones with no matching case.
		c.close();
		clearVariables();
	}
    
	/**
	 * Removes the first tracked button from the screen; the service itself keeps running.
	 */
	private void removeAirBtn(){
		removeFloatButton((View)floatButtons.get(0));
	}
	
    /**
    * Open the alarm setup with the alarm name.
    * @param alarmName User request for Alarm
    */
    final void saveAlarm(String alarmName){
    	
      	// The alarm screen is shown by ActivityMain, chosen through the AddAlarm tag, with the
      	// spoken name as its message.
      	Intent alarmApp = new Intent(this, ActivityMain.class);
		alarmApp.putExtra("TAG", "AddAlarm");
		alarmApp.putExtra("Message", alarmName);
		alarmApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(alarmApp);
    	
    }
    
    /**
     * Speaks the loading prompt and waits for it to finish before the web search activity takes
     * over.
     */
    private void searchWeb(String passed_query){
		Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
		search.putExtra(SearchManager.QUERY, passed_query);
		search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    String s = (String) getResources().getText(R.string.tts_loadingMenu);
		speak(s);
		waitSpeech();
		startActivity(search);
		clearVariables();
    	
    }
    
    /**
     * Starts the email dialogue in state 12, where the next answer is the name whose address is
     * looked up.
     */
    private void sendEmail(){
    	speak((String) getResources().getText(R.string.tts_phoneNumberMessage));
    	LogMark.d("LogMark", TAG+"Requested subject to email.");
    	chosenTask = 12;
    	waitSpeech();
    	listen();
    }
    
    /**
    * Actual method to send the message to some cellphone.
    * Used after the message content was requested.
     * @param message contains message body
     * @param number contains the phone number to send the message
     */
	final void sendMessage(String message, String number){
	   	// Sends without sent or delivery intents, so no result of the send comes back to this
	   	// service.
	   	SmsManager smsManager = SmsManager.getDefault();
	   	smsManager.sendTextMessage(number, null, message, null, null);
	   	
	   	speak((String) getResources().getText(R.string.tts_messageSent));
	   	// On SDK levels above 18 a copy with the current time, number and text is inserted into
	   	// the sent box as well.
	   	if (android.os.Build.VERSION.SDK_INT > 18) { //API level above 18
		   	// The copy is stored in the sent box with the current time in milliseconds.
		   	ContentValues values = new ContentValues();
			values.put("date", System.currentTimeMillis());
			values.put("address", number);
			values.put("body", message);
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	   	}
	   	waitSpeech();
	   	// Resets the dialogue state after the confirmation has been spoken.
	   	clearVariables();
		return;
	}
	
	/**
	 * The event is created in ActivityMain through the AddEvent tag with the three answers as
	 * Title, Desc and Local.
	 */
	final void setDateEvent(String title, String description, String location){
		Intent calendarApp = new Intent(this,ActivityMain.class);
		calendarApp.putExtra("TAG", "AddEvent"); //Tag for navigation inside activity command handle
		calendarApp.putExtra("Title", title);
		calendarApp.putExtra("Desc", description);
		calendarApp.putExtra("Local", location);
		calendarApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Make new task in this activity case ActivityMain was not started yet.
    	startActivity(calendarApp);
	}
	
	private void setLocale(){
		Locale deviceLocale = Locale.getDefault(); //Load user device locale language
    	// Uses the device's default locale; an unavailable or data-less language is only logged,
    	// so speech may keep failing afterwards.
    	int result = voice.setLanguage(deviceLocale);
    	if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        	LogMark.d("LogMark", TAG+"Language is not available.");
    	} else {
           	LogMark.d("LogMark", TAG+"Language available and setted.");
    	}
	}

	private void setTimer(){
		// The timer is set up by ActivityMain through the SetTimer tag; nothing is passed with it.
		Intent timerApp = new Intent(this, ActivityMain.class);
		timerApp.putExtra("TAG", "SetTimer");
		timerApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(timerApp);
	}

	//CAMERA
	private void sharePicture() {
		//TODO: Make changes for picture sharing.  
		Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK);
		// Opens an image picker with startActivity, so the chosen picture is not returned to this
		// service.
		selectPhotoIntent.setType("image/*");
		selectPhotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(selectPhotoIntent);
	}

	
    private void showMap(String passed_data){
    	// The map card gets the spoken text as its Data extra; showPlace below does the same
    	// through Place Card with an Option.
    	Intent mapApp = new Intent(this, ActivityMain.class);
    	mapApp.putExtra("TAG", "Map Card");
    	mapApp.putExtra("Data", passed_data);
    	mapApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(mapApp);
    }

    private void showPlace(String option){
    	Intent mapApp = new Intent(this, ActivityMain.class);
    	mapApp.putExtra("TAG", "Place Card");
    	mapApp.putExtra("Option", option);
    	mapApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(mapApp);
    }

    /**
    * Shows a toast message to user in case of speech problems or voice recognition 
    * @param text Instructions to the user in case of some speech error
     */
    private void showToastMessage(String text){
        // Short toasts are used for recognition errors and failed lookups that are also spoken.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    

    /**
     * Speech system used to perform TTS method.
     * Used on the entire process to speak as the assistants
     * answers to user requests. On some thread that just load 
     * a speech process is needed to perform {@link #waitSpeech() waitSpeech} as 
     * last method after {@link #speak(String) speak}
     * @param wordToSpeak Retrieves string what to be read by system
     */
    final void speak(String wordToSpeak) {
    	// The stream parameter sends speech through the music channel, so its volume follows the
    	// media volume.
    	HashMap<String, String> params = new HashMap<String, String>(); //Makes the reading to be done by media sound channel
    	params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
    	// QUEUE_ADD appends instead of interrupting, so consecutive speak calls play in the order
    	// they were made.
    	int queueMode = TextToSpeech.QUEUE_ADD; //Adds to the speech queue
		int result = voice.speak(wordToSpeak, queueMode, params);
		if (result == TextToSpeech.SUCCESS){ //Speech success.
        	LogMark.d("LogMark", TAG+"Spoke: "+wordToSpeak); //log what was read by MarK
		}
		else if (result == TextToSpeech.ERROR){ //Unknown error. Maybe language not set.
	    	// On ERROR the engine's data check screen is opened, the language is set again and the
	    	// same text is tried once more.
	    	Intent installIntent = new Intent();
	        installIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA); //Lead to check the engine
	        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Started from a service
	        startActivity(installIntent);
			
			setLocale();
			if ((result = voice.speak(wordToSpeak, queueMode, params)) == TextToSpeech.SUCCESS){
				LogMark.d("LogMark", TAG+"Spoke: "+wordToSpeak);
			}
			else if (result == TextToSpeech.ERROR){
				LogMark.d("LogMark", TAG+"Unnable to speak "+wordToSpeak+" .");
			}
			else {
				LogMark.d("LogMark", TAG+"Unkown error.");
			}
		}
		else{ //Unknown speech error.
			LogMark.d("LogMark", TAG+"Unkown error.");
		}
		
	}
    
    /**
    * Opens the camera to take a picture.
    * The picture is saved to external storage with a unique time name reference   
    */
	private void takePicture() {
	
		// Asks a camera app to save the photo to a given file instead of returning it.
		Intent openCameraMenu = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		String userName = preferences.getString("UserName", (String) getResources().getText(R.string.tts_greetingName));
		// File names combine the saved user name and the current time in milliseconds, e.g.
		// "Ana_1500000000000.jpg", in the external storage root.
		String fileName = userName+"_"+System.currentTimeMillis()+".jpg";
		
		File folder = Environment.getExternalStorageDirectory();
		File file = new File(folder, fileName);
		Uri outputFileUri = Uri.fromFile(file);
		openCameraMenu.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
		openCameraMenu.putExtra("return-data", true);
		openCameraMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The file URI is saved before the camera starts because a service gets no result back
		// from startActivity.
		editor.putString("PersistentUri", outputFileUri.toString());
		editor.commit();
		startActivity(openCameraMenu);

	}
	
	/**
	 * TODO: Finish Screenshot taking
	 */
    private void takeScreenshot(){
    	unable();
    }

	/**
	 * Method used for audio turning mode. <p>
	 * <b>Modes:</b> <p>
	 * <b>0</b>: Normal Audio<p>
	 * <b>1</b>: Silent Audio<p>
	 * <b>2</b>: Vibration Audio<p>
	 * @param mode: 0 => NORMAL | 1 => SILENT | 2 => VIBRATION
	 */
	private void audioMode(int mode){
		// Any mode other than 1 or 2 sets the normal ringer.
		AudioManager myAudioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		switch (mode) {
		case 0:
			LogMark.d("LogMark", TAG+"Audio mode: normal");
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
			
		case 1:
			LogMark.d("LogMark", TAG+"Audio mode: silent");
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
			
		case 2:
			LogMark.d("LogMark", TAG+"Audio mode: vibrate");
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
			
		default:
			LogMark.d("LogMark", TAG+"Audio mode: normal");
			myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		}
	}
	
	/**
	 * Calls the given number.
	 * @param number
	 */
    private void callNumber(String number){
    	// Trims the number, builds a tel: URI and dials straight away, then resets the dialogue.
    	String dial = "tel:" + number.trim();
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(dial));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		clearVariables();
		return;
    }
    
    /**
    * Used to call a contact. Requests the contact to the user
    * when none was given, else searches the given contact's number and calls it.
    * @param number can come with some contact to call
     */
    private void call(String number){
    	// With no contact given, asks for one and waits in state 15; with one, strips the
    	// tag_myVoice text and looks up the number to call with secondaryTask 22.
    	if (number == null){
    		String s = (String) getResources().getText(R.string.tts_phoneNumberCall);
    		speak(s);
    		LogMark.d("LogMark", TAG+"Requested number to the call.");
    		chosenTask = 15;
    		waitSpeech();
    		listen();
    	}
    	else{
    		LogMark.d("LogMark", TAG+"Calling to requested number.");
    		secondaryTask = 22;
    		String wantedContact = (String) getResources().getText(R.string.tag_myVoice);
    		number = number.replace(wantedContact,"");
    		contact(number);
    	}
    	return;
    }

    /**
     * Picks the request found in the speech and runs it.
     */
    final void taskHandler(){
    	// Item 0 of the request list is a numeric code in string form, parsed here; later items
    	// are its arguments. A code that is not a number throws NumberFormatException.
    	List request = handler.requestHandler(textMatchList);
    	switch (Integer.parseInt((String) request.get(0))) {
		// Code 0 and unknown codes speak the can't-do message and reset the dialogue.
		case 0:
			unable();
			clearVariables();
			break;
		// Code 1 simply speaks the text in item 1.
		case 1:
			speak((String) request.get(1));
			break;
		case 11:
			searchWeb((String) request.get(1));
			break;
		case 12:
			// Item 2 selects the branch contact() will take.
			secondaryTask = Integer.parseInt((String) request.get(2));
			contact((String) request.get(1));
			break;
		case 13:
			texting();
			break;
		case 14:
			sendEmail();
			break;
		case 15:
			// Item 1 chooses the mailbox, 0 for received and 1 for sent.
			readText(Integer.parseInt((String) request.get(1)));
			break;
		case 16:
			readMail();
			break;
		case 17:
			openManual();
			break;
		case 18:
			call((String) request.get(1));
			break;
		case 19:
			getPlaylist((String) request.get(1));
			break;
		case 20:
			getArtist((String) request.get(1));
			break;
		case 21:
			getAlbum((String) request.get(1));
			break;
		case 22:
			playAllSongs();
			break;
		case 23:
			getSong((String) request.get(1));
			break;
		case 24:
			openApp((String) request.get(1));
			break;
		case 25:
			addEvent();
			break;
		case 26: //Alarm with name goes straight to setup, else asks for the name
			// A non-empty alarm name goes straight to saveAlarm; otherwise addAlarm asks for one.
			if (!((String) request.get(1)).isEmpty() && request.get(1) != "" && request.get(1) != null) {
				saveAlarm((String) request.get(1));
				break;
			}
			addAlarm();
			break;
		case 27:
			setTimer();
			break;
		case 28:
			takePicture();
			break;
		case 29:
			takeScreenshot();
			break;
		case 30:
			sharePicture();
			break;
		case 31:
			// Item 1 is the ringer mode: 0 normal, 1 silent, 2 vibrate.
			audioMode(Integer.parseInt((String) request.get(1)));
			break;
		case 32:
			showMap((String) request.get(1));
			break;
		case 33:
			emergencyCall();
			break;
		case 34:
			clearCache();
			break;
		case 35:
			clearCards();
			break;
		case 36:
			removeAirBtn();
			break;
		case 37:
			showPlace((String) request.get(1));
			break;
		// Code 51 asks for the post text first; codes 52 and 53 post item 1 straight away.
		case 51:
			getPost();
			break;
		case 52:
			postFacebook((String) request.get(1));
			break;
		case 53:
			postTwitter((String) request.get(1));
			break;
		// Code 54 is accepted and does nothing.
		case 54:
			break;
		case 101:
			greetUser();
			break;
		case 102:
			jokeShow((String) request.get(1), (String) request.get(2));
			break;
		case 103:
			checkWeb();
			break;
		default:
			unable();
			clearVariables();
			break;
		}
    }

	/**
    * Requests the destination of a new text message.
     */
	private void texting(){
    	// Starts the text-message dialogue in state 10, where the next answer is the contact whose
    	// number is looked up.
    	String s = (String) getResources().getText(R.string.tts_phoneNumberMessage);
    	speak(s);
    	LogMark.d("LogMark", TAG+"Requested destination to the message.");
    	chosenTask = 10;
    	waitSpeech();
    	listen();
    	return;
	}
	
	private void unable(){
		// Spoken answer for requests with no handler; callers decide whether to reset the state.
		String s = getString(R.string.err_doesNotKnowHowToDo);
		speak(s);
    	LogMark.d("LogMark", TAG+"Request unable to be performed. Throws exeption.");
	}
    
    /**
    * Busy-waits until the TTS engine stops speaking.
     */
    final void waitSpeech(){
		while(voice.isSpeaking());
    }
	
    public void checkVoiceReconError(int errorCode){
    	// ReconErrorHandler returns the toast text in item 0 and the spoken text in item 1 for the
    	// recognizer error code.
    	List assetsList = handler.ReconErrorHandler(errorCode);
    	String showMenssage = (String) assetsList.get(0);
    	String speakAlert = (String) assetsList.get(1);
    	showToastMessage(showMenssage);
    	speak(speakAlert);
    	clearVariables();
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
        // The window manager, inflater and button list must exist before checkVariables and
        // onStartCommand use them.
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        floatButtons = new ArrayList();
        // Publishes this service through ActivityStart's static context field.
        ActivityStart.context=this;
        checkVariables();
    }

    @Override
    public void onDestroy() {
        //
        // Shutdown TTS
        //
		if (voice != null) {
			// Speech is stopped before shutdown, and the engine is set to null after release.
			if(voice.isSpeaking()){
				voice.stop();
		    }
			voice.shutdown();
			voice = null;
		}
		
        //
        // Shutdown SpeechRecognizer
        //
        if (listener != null) {
        	listener.destroy();
        }
        
        super.onDestroy();
        // Iterates over a copy because removeFloatButton removes from floatButtons, which would
        // break a loop over the list itself.
        for(Object floatButton : new ArrayList(this.floatButtons))
        {
            removeFloatButton((View)floatButton);        
        }
    }
    
    @Override
    public void onInit(int status) {
    	// Only a successful init sets the language; an init error is only logged.
    	if (status == TextToSpeech.SUCCESS) {
    		setLocale();
		} 
    	else if (status == TextToSpeech.ERROR) {
        	LogMark.d("LogMark", TAG+(String) getResources().getText(R.string.err_noTextToSpeech));
        }
    }
    
	@SuppressLint({ "InflateParams", "RtlHardcoded"}) @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command inflates and adds another button, since floatButtons can hold more
		// than one.
		final View floatButton = inflater.inflate(R.layout.air_button_widget, null);
		
        //This button.
    	btListen = (ImageButton)floatButton.findViewById(R.id.bt_fb_air_listen);
    	// A click, also produced by a short tap through performClick, goes to task(), which starts
    	// listening.
    	floatButton.findViewById(R.id.bt_fb_air_listen).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
        		LogMark.d("LogMark", TAG+"Cliquei no botão. Ouvindo.");
                task(v);
            }
        });
    	
    	// MarkAirButtonPosition is stored as a string: 0 top, 1 bottom, 2 right and 3 left, while
    	// 4 and any other value use the top; the button is always centred on the other axis.
    	int floatButtonGravity = Integer.parseInt(preferences.getString("MarkAirButtonPosition","0"));
        final LayoutParams params;
        switch (floatButtonGravity) {
		case 0:
	        // TYPE_PHONE draws over other apps, and FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL
	        // lets keys and touches outside the button reach the app underneath.
	        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.TOP|Gravity.CENTER;
			break;
		case 1:
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.BOTTOM|Gravity.CENTER;
			break;
		case 2:
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.RIGHT|Gravity.CENTER;
			break;
		case 3:
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.LEFT|Gravity.CENTER;
			break;
		case 4:
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.TOP|Gravity.CENTER;
			break;
		default:
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
	                LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	        params.gravity = Gravity.TOP|Gravity.CENTER;
			break;
		}
        
        floatButton.findViewById(R.id.bt_fb_air_listen).setOnTouchListener(new View.OnTouchListener()
        {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long startTouch = 0;
            private static final int MAX_TOUCH = 200;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean isMoved = false;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    	// Records when the touch began and where the window and finger were, as
                    	// the base for dragging and for telling a tap from a drag.
                    	startTouch = Calendar.getInstance().getTimeInMillis();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isMoved = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    	// A release within 200 ms of the press counts as a tap and triggers the
                    	// click listener; a longer press only moves the button.
                    	if(Calendar.getInstance().getTimeInMillis()-startTouch<MAX_TOUCH){ //Short touch is a click
                    		btListen.performClick();
                        }
                        isMoved = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger's raw movement, e.g. starting at offset
                        // (0, 0) with the finger at (100, 500) and moving it to (130, 520) gives
                        // offset (30, 20).
                        params.x = initialX + (int)(event.getRawX() - initialTouchX);
                        params.y = initialY + (int)(event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatButton, params);
                        isMoved = true;
                        break;
                    default:
                        break;
                }
                // Returns true for down, up and move, so the view's own click handling does not
                // run and taps reach the listener only through performClick.
                return isMoved;
            }
        });
        
        addFloatButton(floatButton, params);
		
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
	}
    
    public void removeFloatButton(final View floatingButton)
    {
        // Drops the view from the list and from the window; the same view must have been added
        // through addFloatButton.
        floatButtons.remove(floatingButton);
        windowManager.removeView(floatingButton);
    }
    
    /**
     * Air button used to activate MarK by voice.
     * Starts listening to the user.
     * @param v: generic view derived from the built view
     */
    public void task(View v){
    	// Reruns the full setup when checkVariables has not finished, so a tap always has an
    	// engine and a recognizer to use.
    	if (!variablesOK){
    		checkVariables();
    	}
		listen(); //Starts speech recognition
		// Set right after listen; the result comes back later through the listener, so the flag is
		// already true when onResults checks it.
		flagTask = true;
		if (textMatch==null){
			LogMark.d("LogMark", TAG+"Waiting speech input.");
		}
    }

}
