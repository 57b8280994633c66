package com.elvavel.markvirtualassistant;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.ActionConDetect;
import com.elvavel.markvirtualassistant.util.ActionContactRead;
import com.elvavel.markvirtualassistant.util.ActionPostTwitterStat;
import com.elvavel.markvirtualassistant.util.GlobalHandler;
import com.elvavel.markvirtualassistant.util.LogMark;
import com.elvavel.markvirtualassistant.util.ServiceFloatingButton;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Main Activity.
 *
 */
public class ActivityMain extends FragmentActivity implements TextToSpeech.OnInitListener, // TTS initialization.
										       CardMap.MapUpdateListener, // Result of the Map Card.
										       CardPlace.AirButtonListener, // Place Card details.
											   DialogAskTime.AskDialogListener, // Timer dialog buttons.
											   DialogConfirmMessage.ConfirmDialogListener, // Message confirmation dialog buttons.
											   DialogContact.ChoseDialogListener, // Contact chosen in the dialog.
											   DialogDate.GetDateListener, // Date chosen for an event.
											   DialogTime.GetTimeListener // Time chosen for an alarm.
{
	private static final String TAG = "MainActivity ";

	// Cards
	private static final String photoCardTAG = "Photo Card";
	/**
	 * Card tags are given to the fragment transactions and later compared with ==. A card is
	 * recognised only when it was added with the very same constant, never an equal copy of the
	 * string.
	 */
	private static final String messageCardTAG = "Message Card";
	private static final String textCardTAG = "Text Card";
	private static final String contactCardTAG = "Contact Card";
	private static final String jokeCardTAG = "Joke Card";
	private static final String searchCardTAG = "Search Card";
	private static final String musicCardTAG = "Music Card";
	private static final String timerCardTAG = "Timer Card";
	private static final String mapCardTAG = "Map Card";
	private static final String fbStoryCardTAG = "Facebook Story Card";
	private static final String twTweetCardTAG = "Twitter Tweet Card";
	private static final String placeCardTAG = "Place Card";
	
	private static final int TTS_DATA_REQUEST_CODE = 0; // The request code used for TTS data.
	GlobalHandler handler = new GlobalHandler();
	private ImageButton bt_listen; // Button to start voice listening.
	private boolean saidHello = false; // Used to not speak "Hello" more than once at start.
	private AdView adView; // Holds the ad.
	private TextToSpeech voice; // System TTS.
	private SpeechRecognizer listener; // System STT.
	boolean flagTask; // If there is/isn't a ongoing task.
	int chosenTask; // Task waiting for the next speech input.
	int secondaryTask; // Sub-step of the current task.
	TextView textHint; // TextView located at the top of screen. Show information about what the task is "listening".
	ArrayList<String> textMatchList; // Speech recognition results.
	String textMatch; // Result of the first command. Used to continue execution of the task later.
	String secondTextMatch; // Result of the second command, if needed. Used to continue execution of the task later.
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	boolean airButton = true; // When true, the floating button is started when the activity stops.
	
	// Current card
	private int currentCardID; // The ID of the current Card.
	
	// Facebook
	private UiLifecycleHelper uiHelper;
    private Session.StatusCallback fb_callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	private String pendingPost = "";
	private String pendingPostKey = "PendingPostMessage";
    private boolean postReauth;
    private String pendingPostReauthKey = "PendingPostReauthorization";
    
    // Twitter
	private static Twitter twitter;
	private SharedPreferences twpref;
	static String callbackUrl = "oauth://markvirtualassistant/main";    
	
    
    /**
     * Starts the speech recognition.
     * 
     * <p>The results are handled by {@link ReconListener}.</p>
     */
	final void listen(){
		// Creates the recognizer intent.
		Intent recon = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recon.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		recon.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); 
		// Asks the recognizer for a single result.
		recon.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		
		// Both branches start the same recognition; they differ only in the log line.
		if(chosenTask == 0){
			listener.startListening(recon);
			LogMark.d("LogMark", TAG + "Start listening. Go to reconListener.");
		} else{
			listener.startListening(recon);
			LogMark.d("LogMark", TAG + "Start listening. Go to chosen task - " + chosenTask);
		}
	}
	
	/**
	 * Handles the speech recognition results.
	 * 
	 * <p>Is called by the listener.</p>
	 */
	class BasicReconListener implements RecognitionListener {
		
	    public void onReadyForSpeech(Bundle params)
	    {
	    }
	    public void onBeginningOfSpeech()
	    {
	    }
	    public void onRmsChanged(float rmsdB)
	    {
	    }
	    public void onBufferReceived(byte[] buffer)
	    {
	    }
	    public void onEndOfSpeech()
	    {
	    }
	    public void onError(int error)
	    {
	        checkVoiceReconError(error);
	        LogMark.d("LogMark", TAG + "Voice receiver error: " + error);
	    }
	    public void onResults(Bundle results)	
	    {
	        textMatchList = results
	                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

	        // Checks and handles the returned speech.
	        taskHandler();
	    }
	    public void onPartialResults(Bundle partialResults)
	    {
	    }
	    public void onEvent(int eventType, Bundle params)
	    {
	    }
	}
	
	/**
	 * Handles the checked speech, depending on what was said to the {@link #textMatchList list}.
	 */
	final void taskHandler(){

		// Sends the recognized words to the handler.
		List handlerResult = handler.requestHandler(textMatchList);
		
		// Index 0 of the handler result is a numeric code string, and parseInt throws on anything
		// else. Arguments, where a case needs them, follow at indexes 1 and 2, also as strings.
		switch (Integer.parseInt((String) handlerResult.get(0))) 
		{
			// Unknown task.
			case 0:
					unable();
					clearVariables();
				break;
				
			// Easteregg #1. Speaks and shows the given text.
			case 1:
					speak((String) handlerResult.get(1));
					onInputText((String) handlerResult.get(1));
				break;
				
			// Search Word in web. Shows a Search Card.
			case 11:
					searchWeb((String) handlerResult.get(1));
				break;
				
			// Contact task, with the sub-step given by the handler.
			case 12:
					secondaryTask = Integer.parseInt((String) handlerResult.get(2));
					contact((String) handlerResult.get(1));
				break;
				
			// Text message. Asks for the destination.
			case 13:
					texting();
				break;
				
			// Email. Asks for the destination.
			case 14:
					sendEmail();
				break;
				
			// Read last received/sent SMS.
			case 15:
					readText(Integer.parseInt((String) handlerResult.get(1)));
				break;
				
			// Check Email
			case 16:
					readMail();
				break;
				
			// Open Manual
			case 17:
					openManual();
				break;
				
			// Call a contact.
			case 18:
					call((String) handlerResult.get(1));
				break;
				
			// Play Playlist
			case 19:
					getPlaylist((String) handlerResult.get(1));
				break;
				
			// Play Songs from artist
			case 20:
					getArtist((String) handlerResult.get(1));
				break;
				
			// Play Songs from album
			case 21:
					getAlbum((String) handlerResult.get(1));
				break;
				
			// Play All Songs
			case 22:
					playAllSongs();
				break;
				
			// Search of Songs
			case 23:
					getSong((String) handlerResult.get(1));
				break;
				
			// Open app.
			case 24:
					openApp((String) handlerResult.get(1));
				break;
				
			// Add event to calendar.
			case 25:
					addEvent();
				break;
				
			// Add alarm to clock. Asks for the title if not given.
			case 26:
					if(!((String) handlerResult.get(1)).isEmpty() && handlerResult.get(1) != "" && handlerResult.get(1) != null){
						saveAlarm((String) handlerResult.get(1));
					} else{
						addAlarm();
					}
				break;
				
			// Sets a quick timer.
			case 27:
					setTimer();
				break;
				
			// Open camera to take a Picture. Sends to Camera app.
			case 28:
					takePicture();
				break;
				
			// Take a Screenshot. Shows it on a Photo Card.
			case 29:
					takeScreenshot();
				break;
				
			// Shares a Picture to another app.
			case 30:
					sharePicture();
				break;
				
			// Set phone Mode
			case 31:
					audioMode(Integer.parseInt((String) handlerResult.get(1)));
				break;
				
			// Show Map Card. Option given by "handlerResult.get(1)".
			case 32:
					onInputMap(Integer.parseInt((String) handlerResult.get(1))); 
				break;
				
			// Calls the emergency number.
			case 33:
					emergencyCall();
				break;
				
			// Clear Cache
			case 34:
					clearCache();
				break;
				
			// Clear Cards
			case 35:
					clearCards();
				break;
				
			// Removes MARK's floating Button.
			case 36:
					removeFloatBtn();
				break;
				
			// Opens Places Card
			case 37:
					showPlaces(Integer.parseInt((String) handlerResult.get(1))); 
				break;
				
			// Ask for Post / Story in Facebook
			case 51:
					getPost();
				break;
				
			// Post a Story on Facebook.
			case 52:
					postFacebook((String)handlerResult.get(1));
				break;
				
			// Tweet / Post -> on Twitter
			case 53:
					postTwitter((String)handlerResult.get(1));
				break;
				
			// Does nothing.
			case 54:
					
				break;

			// Greet the user. Simply hello.
			case 101:
					greetUser();
				break;
				
			// Tell me a joke. #Easteregg 2
			case 102:
					jokeShow((String)handlerResult.get(1), (String)handlerResult.get(2));
				break;
				
			// Check if is online.
			case 103:
					checkWeb();
				break;

			// Unknown request.
			default:
					unable();
					clearVariables();
				break;
		}
	}
	
	/**
	 * Reads the last received/sent SMS.
	 * 
	 * @param option 0 for last received SMS, 1 for last sent SMS.
	 */
	private void readText(int option){
		String message = "", contactName = "", contactNumber = "", contactNumberFiltered = "";
		// Received messages are in the inbox, sent ones in the sent box (address: the recipient).
		Cursor cursor =  getContentResolver().query(Uri.parse(option == 1 ? "content://sms/sent" : "content://sms/inbox"), null, null, null,null);
		
		switch (option) {
			case 0:	// Check last received text
					if (cursor.moveToFirst()) { // must check the result to prevent exception
						cursor.moveToPosition(-1); // The loop below starts with moveToNext, so it reads the first row too.
						boolean recovered = false;
						// get telephone number from default SharedPreferences
						TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        String phoneNumber = tManager.getLine1Number();
						// The UserNumber preference wins; the SIM line number is only its default.
						String userPhoneNumber = preferences.getString("UserNumber", phoneNumber); 
				        
						// Runs the cursor until a SMS not from the user is found. 
						while(cursor.moveToNext() && recovered == false){
							// Columns are read by position from the full inbox row (null
							// projection): 2 the address, 3 the person, 12 the body. Another
							// column order would read other fields.
							contactNumber = cursor.getString(2);
					        
					        // A row counts as the user's own when either number contains the
					        // other, e.g. stored "+15550001234" and address "5550001234". Without a
					        // stored or SIM number every row counts as received.
					        if(TextUtils.isEmpty(userPhoneNumber) || !contactNumber.equalsIgnoreCase(userPhoneNumber) && !userPhoneNumber.contains(contactNumber) && !contactNumber.contains(userPhoneNumber)){
								LogMark.d("LogMark",TAG + "Found last recieved.");
								
								// Recover last recieved informations.
								contactNumber = cursor.getString(2);
								message = cursor.getString(12);
						        contactName = cursor.getString(3);
								
						        recovered = true;
							} else{
								LogMark.d("LogMark",TAG + "This one was sent to me.");
							}
						}
						LogMark.d("LogMark",TAG + "Message: " + message + " from contact: " + contactName + " from number: " + contactNumber);

						if(recovered){ // If a message was recovered to be said
							String temp_result = "";
							// Drops the first three characters of the number and try to retrieve some contact data.
							contactNumberFiltered = contactNumber.substring(1);
					        contactNumberFiltered = contactNumberFiltered.substring(1);
					        contactNumberFiltered = contactNumberFiltered.substring(1);
					        
					        ArrayList contactData = new ActionContactRead().queryContactByNumber(this, contactNumberFiltered);
					        
					        if(contactData.get(0) == "0"){ // If get the data.
					        	contactName = (String) contactData.get(2);
					        	temp_result = getString(2131165464) + ": " + contactName + ". ";
					        } else if(contactData.get(0) == "2"){ // If not found a contact data.
					        	// Puts a space after every character but the last, e.g. "5550"
					        	// becomes "5 5 5 0", so the number is spoken digit by digit.
					        	contactNumberFiltered = contactNumberFiltered.replaceAll(".(?!$)", "$0 ");
					        	temp_result = getString(2131165463) + ": " + contactNumberFiltered + ". ";
					        }
							speak(temp_result);
							speak(message);
						} else{ // If not found a recieved SMS.
							// No match and an empty inbox give the same spoken reply.
							speak(getString(2131165508));
						}
					} else{ // If not have any SMS.
						speak(getString(2131165508));
					}					

				break;
				
			case 1: // Check last sent text
					if (cursor.moveToFirst()) { // must check the result to prevent exception
						// Every row of the sent box was sent by the user, so the newest, the first row, is read.
						LogMark.d("LogMark",TAG + "Found last sended.");
						
						// Recover last sent informations.
						contactNumber = cursor.getString(2);
						message = cursor.getString(12);
				        contactName = cursor.getString(3);
						LogMark.d("LogMark",TAG + "Message: " + message + " from contact: " + contactName + " from number: " + contactNumber);

						String temp_result = "";
						// Drops the first three characters of the number and try to retrieve some contact data.
						contactNumberFiltered = contactNumber.substring(1);
				        contactNumberFiltered = contactNumberFiltered.substring(1);
				        contactNumberFiltered = contactNumberFiltered.substring(1);
				        
				        ArrayList contactData = new ActionContactRead().queryContactByNumber(this, contactNumberFiltered);
				        
				        if(contactData.get(0) == "0"){ // If get the data.
				        	contactName = (String) contactData.get(2);
				        	temp_result = getString(2131165465) + " " + getString(2131165322) + " " + contactName + ". ";
				        } else if(contactData.get(0) == "2"){ // If not found a contact data.
				        	contactNumberFiltered = contactNumberFiltered.replaceAll(".(?!$)", "$0 ");
				        	temp_result = getString(2131165465) + " " + getString(2131165322) + " " + contactNumberFiltered + ". ";
				        }
						speak(temp_result);
						speak(message);
					} else{ // If not have any SMS.
						speak(getString(2131165509));
					}					
				break;

			default:
				break;
		}
		cursor.close();
		
		clearVariables();
	}
	
	/**
	 * Reads and handles Mail.
	 * <p>Currently does not read the last mail. Returns Unable.</p>
	 */
	private void readMail() {
		unable();
	}

	/**
	 * Asks to confirm user data. Shows a DialogConfirmMessage.
	 * <p> @param text (String) to be sent.</p>
	 * <p> @param name (String) to whom send.</p>
	 * <p> @param number (String) to whom send.</p>
	 */
	final void confirmMessageDialog(String text, String name, String number){
		DialogConfirmMessage dialog = new DialogConfirmMessage();
		dialog.populateData(text, name, number);
		LogMark.d("LogMark",TAG + "Requested confirmation: " + text + " " + name + " " + number);
		dialog.show(getSupportFragmentManager(), "ConfirmMessageDialog");
	}
	
	/**
	 * Shows DialogContact.
	 * 
	 * <p> @param ArrayList with ID's listed to choose the contact from.</p>
	 */
	private void choseContactDialog(ArrayList fullList){
		DialogContact dialog = new DialogContact();
		dialog.populateData(fullList);
		LogMark.d("LogMark",TAG + "Requested contact choice.");
		dialog.show(getSupportFragmentManager(), "ChoseContactDialog");
	}
	
	/**
	 * Looks for a contact and continues the task given by {@link #secondaryTask}.
	 * 
	 * @param data Contact name.
	 */
	final void contact(String data){
		ActionContactRead action = new ActionContactRead();
		ArrayList answer = new ArrayList<>();

		switch (secondaryTask) {
			case 0:	// Open Contact over a Contact Card
					// Warn the user to wait.
					String phrase = (String) getResources().getText(2131165432);
					textHint.setHint(phrase);
					speak(phrase);
					// Only the Contact Card path trims the name; the other steps look it up as
					// heard.
					data = data.trim();
					LogMark.d("LogMark",TAG + "Starting search for contact: " + data);
					onInputContact(data);
				break;

			case 20: // Text message to contact
					// Warn the user to wait.
					phrase = (String) getResources().getText(2131165433);
					textHint.setHint(phrase);
					speak(phrase);
					
					LogMark.d("LogMark",TAG + "Starting search for number of: " + data);
					waitSpeech();

					// Check if can get contact data.
					answer = action.queryNumber(getApplicationContext(), data);
					// The lookup list holds a status string at index 0 ("0" one contact, "1"
					// several, "2" not found), the name at index 2 and the number at index 3. For
					// "1" the status is removed and the rest goes to the dialog.
					if(answer.isEmpty() || answer == null){
						LogMark.d("LogMark",TAG + "Contact not found.");
						// Warn the user to listen again.
						textHint.setHint(2131165288);
						phrase = (String) getResources().getText(2131165489);
						speak(phrase);
						
						waitSpeech();
						chosenTask = 0;
						secondaryTask = 0;
						
					// Could find the contact.
					} else {
						// Checks if has error with access.
						if(answer.get(0) == "2"){
							LogMark.d("LogMark",TAG + "Contact not found.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn user.
							phrase = (String) getResources().getText(2131165489);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						// Gets number and checks if the contact has a number
						} else if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){ 
							// The contact has a number
							if(answer.isEmpty() || answer == null){
								LogMark.d("LogMark",TAG + "Unknown error.");
								// Clear texts.
								textHint.setHint(2131165288);
								chosenTask = 0;
								secondaryTask = 0;

							} else {
								// The contact is unique.
								if(answer.get(0) == "0"){
									// Saves number and name for the next step.
									textMatch = (String) answer.get(3);
									secondTextMatch = (String) answer.get(2);

									// Warn the user to say something.
									phrase = (String) getResources().getText(2131165436);
									textHint.setHint(phrase);
									speak(phrase);

									LogMark.d("LogMark",TAG + "Requested content to the message.");
									chosenTask = 11; // Sends to the next step. Just text content.
									// Waits for the prompt to finish so that recognition starts
									// only after it.
									waitSpeech();
									listen();		
								}
								// There is more than one contact with the same name.
								else if(answer.get(0) == "1"){
									LogMark.d("LogMark",TAG + "Multiple contacts. Show dialog.");
									// Removes flag "more than one"
									answer.remove(0);
									
									// Goes to the dialog method.
									secondaryTask = 20;
									// secondaryTask must stay at 20 until the dialog answers,
									// because contactListed branches on it. Had it been reset to
									// 0, the chosen contact would update a Contact Card instead.
									speak((String) getResources().getText(2131165445));
									choseContactDialog(answer);
								}
							}
						// The contact does not have a number
						} else{
							LogMark.d("LogMark",TAG + "Contact has no number.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn the user to redo.
							phrase = (String) getResources().getText(2131165496);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						}							
					}
					
				break;
				
			case 21: // Email from Contact
					// Warn the user to wait.
					phrase = (String) getResources().getText(2131165434);
					textHint.setHint(phrase);
					speak(phrase);
					
					LogMark.d("LogMark",TAG + "Starting search for email of: " + data);
					waitSpeech();

					// Check if can get contact data.
					answer = action.queryEmail(getApplicationContext(), data);
					// Same list layout as the text case, with the email address at index 3.
					if(answer.isEmpty() || answer == null){
						LogMark.d("LogMark",TAG + "Contact not found.");
						// Warn the user to listen again.
						textHint.setHint(2131165288);
						phrase = (String) getResources().getText(2131165489);
						speak(phrase);
						
						waitSpeech();
						chosenTask = 0;
						secondaryTask = 0;
						
					// Could find the contact.
					} else {
						// Checks if has error with access.
						if(answer.get(0) == "2"){
							LogMark.d("LogMark",TAG + "Contact not found.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn user.
							phrase = (String) getResources().getText(2131165489);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						// Gets email and checks if the contact has a email
						} else if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){ 
							// The contact has a email
							if(answer.isEmpty() || answer == null){
								LogMark.d("LogMark",TAG + "Unknown error.");
								// Clear texts.
								textHint.setHint(2131165288);
								chosenTask = 0;
								secondaryTask = 0;

							} else {
								// The contact is unique.
								if(answer.get(0) == "0"){
									// Saves the email for the next step.
									textMatch = (String) answer.get(3);

									// Asks for the subject of the email.
									phrase = (String) getResources().getText(2131165441);
									textHint.setHint(phrase);
									speak(phrase);

									LogMark.d("LogMark",TAG + "Requested subject to email.");
									chosenTask = 13; // Sends to the next step.
									waitSpeech();
									listen();		
								}
								// There is more than one contact with the same name.
								else if(answer.get(0) == "1"){
									LogMark.d("LogMark",TAG + "Multiple contacts. Show dialog.");
									// Removes flag "more than one"
									answer.remove(0);
									
									// Goes to the dialog method.
									secondaryTask = 21;
									// secondaryTask stays at 21 so contactListed continues with
									// the email step.
									speak((String) getResources().getText(2131165445));
									choseContactDialog(answer);
								}
							}
						// The contact does not have a email
						} else{
							LogMark.d("LogMark",TAG + "Contact has no email.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn the user to redo.
							phrase = (String) getResources().getText(2131165497);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						}							
					}
					
				break;
				
			case 22: // Direct call
					LogMark.d("LogMark",TAG + "Starting search for number of: " + data);
					waitSpeech();

					// Check if can get contact data.
					answer = action.queryNumber(getApplicationContext(), data);
					if(answer.isEmpty() || answer == null){
						LogMark.d("LogMark",TAG + "Contact not found.");
						// Warn the user to listen again.
						textHint.setHint(2131165288);
						phrase = (String) getResources().getText(2131165489);
						speak(phrase);
						
						waitSpeech();
						chosenTask = 0;
						secondaryTask = 0;
						
					// Could find the contact.
					} else {
						// Checks if has error with access.
						if(answer.get(0) == "2"){
							LogMark.d("LogMark",TAG + "Contact not found.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn user.
							phrase = (String) getResources().getText(2131165489);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						// Gets number and checks if the contact has a number
						} else if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){ 
							// The contact has a number
							if(answer.isEmpty() || answer == null){
								LogMark.d("LogMark",TAG + "Unknown error.");
								// Clear texts.
								textHint.setHint(2131165288);
								chosenTask = 0;
								secondaryTask = 0;

							} else {
								// The contact is unique.
								if(answer.get(0) == "0"){
									// Index 3 contains the number, index 2 the name.
									String number = (String) answer.get(3);
									String name = (String) answer.get(2);
									
									phrase = (String) getResources().getText(2131165444);
									phrase = phrase + " " + name;

									textHint.setHint(phrase);
									speak(phrase);
									
									waitSpeech();
									chosenTask = 0;
									textMatch = "";
									secondTextMatch = "";
									textHint.setHint(2131165288);

									// Calls contact.
									secondaryTask = 0;
									callNumber(number);
								}
								// There is more than one contact with the same name.
								else if(answer.get(0) == "1"){
									LogMark.d("LogMark",TAG + "Multiple contacts. Show dialog.");
									// Removes flag "more than one"
									answer.remove(0);
									
									// Goes to the dialog method.
									secondaryTask = 22;
									// secondaryTask stays at 22 so contactListed continues with
									// the direct call.
									speak((String) getResources().getText(2131165445));
									choseContactDialog(answer);
								}
							}
						// The contact does not have a number
						} else{
							LogMark.d("LogMark",TAG + "Contact has no number.");
							// Clear texts.
					        textHint.setHint(2131165288);
					        // Warn the user to redo.
							phrase = (String) getResources().getText(2131165496);
							speak(phrase);
							
							waitSpeech();
							chosenTask = 0;
							secondaryTask = 0;
						}							
					}
					
				break;
				
			default:
					textHint.setHint(2131165288);
					chosenTask = 0;
					secondaryTask = 0;
				break;
		}
		
	}
	
	/**
	 * Continues the contact task with the contact chosen in the dialog.
	 * 
	 * <p> Called only from {@link #onChoseDialogItem(DialogFragment, String, boolean)}.</p>
	 */
	private void contactListed(String data){
		ActionContactRead action = new ActionContactRead();
		ArrayList answer = new ArrayList<>();
		CardContact card;

		switch (secondaryTask) {
		
		case 0:	// Open Contact in Card
				// Clear texts.
				textHint.setHint(2131165288);
				card = (CardContact) getSupportFragmentManager().findFragmentById(currentCardID);
				
				LogMark.d("LogMark",TAG + "Contact chosen. Update data in card.");
				if(card.populateData(data, getApplicationContext())){
					card.updateView(data, true);
					LogMark.d("LogMark",TAG + "ContactCard updated.");
				}else{
					unable();
				}
			
			break;

		case 20: // Text message
				answer = action.queryNumberID(getApplicationContext(), data);
				// Checks if the contact has a number
				if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){
					// Saves number and name for the next step.
					textMatch = (String) answer.get(3);
					secondTextMatch = (String) answer.get(2);

					// Warn the user to say something.
					String phrase = (String) getResources().getText(2131165436);
					textHint.setHint(phrase);
					speak(phrase);

					LogMark.d("LogMark",TAG + "Requested content to the message.");
					chosenTask = 11; // Sends to the next step. Just content.
					waitSpeech();
					listen();		
				} else {
					// Warn the user about no number.
					String phrase = (String) getResources().getText(2131165496);
					textHint.setHint(phrase);
					speak(phrase);
					clearVariables();
				}
		
			break;

		case 21: // Email from Contact
				answer = action.queryEmailID(getApplicationContext(), data);
				// Checks if the contact has a email
				if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){ 
					// Saves the email for the next step.
					textMatch = (String) answer.get(3);

					// Warn the user to say subject.
					String phrase = (String) getResources().getText(2131165441);
					textHint.setHint(phrase);
					speak(phrase);

					LogMark.d("LogMark",TAG + "Requested subject to email.");
					chosenTask = 13; // Sends to the next step.
					waitSpeech();
					listen();		
				} else {
					// Warn the user about no email.
					String phrase = (String) getResources().getText(2131165497);
					textHint.setHint(phrase);
					speak(phrase);
					clearVariables();
				}
			
			break;

		case 22: // Direct call
				answer = action.queryNumberID(getApplicationContext(), data);
				// Checks if the contact has a number
				if(((String) answer.get(3)).length() != 0 && !((String) answer.get(3)).equals("")){ 
					// Index 3 contains the number, index 2 the name.
					String number = (String) answer.get(3);
					String name = (String) answer.get(2);
					
					String phrase = (String) getResources().getText(2131165444);
					phrase = phrase + " " + name;

					textHint.setHint(phrase);
					speak(phrase);
					
					waitSpeech();
					chosenTask = 0;
					textMatch = "";
					secondTextMatch = "";
					textHint.setHint(2131165288);

					// Calls contact.
					secondaryTask = 0;
					callNumber(number);
				} else {
					// Warn the user about no number.
					String phrase = (String) getResources().getText(2131165496);
					textHint.setHint(phrase);
					speak(phrase);
					clearVariables();
				}
		
			break;
			
		default:
				// Clear texts.
				clearVariables();
			break;
		}
	}
	
	/**
	 * Contact Number call.
	 * 
	 * <p> @param Contact Number to call to.</p>
	 */
	private void callNumber(String contactNumber){
		// ACTION_CALL places the call at once with no dialer confirmation and needs the CALL_PHONE
		// permission.
		final Intent intent = new Intent(Intent.ACTION_CALL);
		String uri = "tel:" + contactNumber.trim();
		intent.setData(Uri.parse(uri));
		startActivity(intent);
		clearVariables();
	}

	/**
	 * Contact call.
	 * <p>Asks for the contact if not given, otherwise looks for its number.</p>
	 * 
	 * <p> @param Contact name to call to.</p>
	 */
	private void call(String contactName){
		String phrase, tempName;
				
		// Checks the information about the contact.
		if(contactName == null){
			// Request the contactName to call to.
			phrase = (String) getResources().getText(2131165443);
			textHint.setHint(phrase);
			speak(phrase);
			
			LogMark.d("LogMark",TAG + "Requested number to the call.");
			
			chosenTask = 15;
			waitSpeech();
			listen();	
			
		} else{
			// Already has the contactName to call to, go to direct call.
			LogMark.d("LogMark",TAG + "Calling to requested number.");
			// 22 sends contact() down the direct-call path, which places the call without asking
			// again.
			secondaryTask = 22;
			// Every occurrence of that resource text is removed from the name before the lookup.
			tempName = contactName.replace((String) getResources().getText(2131165325), "");
			contact(tempName);
		}
	}

	/**
	 * Shows the search word on a Search Card.
	 */
	private void searchWeb(String text){
		// Warns the user.
		String phrase = (String) getResources().getText(2131165431);
		speak(phrase);
		waitSpeech();

		// Starts searcher with given word.
		onInputSearch(text);

		clearVariables();
	}

	/**
	 * Opens the settings activity matching the Android API.
	 */
	private void preferencesSettings(){
		// airButton is cleared so that leaving for the settings screen does not start the floating
		// button in onStop.
		if(Build.VERSION.SDK_INT < 11){
			// For running API < 11
			airButton = false;
			startActivity(new Intent(this, ActivityConfOld.class));
		} else {
			// For running API >= 11
			airButton = false;
			startActivity(new Intent(this, ActivityConfNew.class));
		}
	}

	/**
	 * Sets the ringer mode.
	 * 
	 * @param option 0 normal, 1 silent, 2 vibrate. Default normal.
	 */
	private void audioMode(int option) {
		// Get system audio service.
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		
		switch (option) {
			case 0: // Normal Mode
						LogMark.d("LogMark", TAG + "Audio mode: normal");
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						break;
			
			case 1: // Silent Mode
						LogMark.d("LogMark",TAG + "Audio mode: silent");
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;
			
			case 2: // Vibrate Mode
						LogMark.d("LogMark",TAG + "Audio mode: vibrate");
						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
			
			// Any option other than 0, 1 or 2 falls back to normal.
			default: // Standard - Normal Mode
						LogMark.d("LogMark",TAG + "Audio mode: normal");
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						break;
		}
	}

	/**
	 * Speaks the punchline and shows the joke on a Joke Card.
	 * 
	 * <p> @param String with the request.</p>
	 * <p> @param String with the punchline.</p>
	 */
	private void jokeShow(String request, String punchline) {
		String tempRequest = "";
		
		// Makes the first letter to be capital.
		tempRequest = Character.toUpperCase(request.charAt(0)) + request.substring(1);
		tempRequest = tempRequest + "?";
	
		speak(punchline);
		onInputJoke(tempRequest, punchline);
	}
	
	/**
	 * Launches the first of the given packages that can be started.
	 * 
	 * <p> @param ArrayList of package names.</p>
	 */
	private void launchApp(ArrayList packageNames){
		String item;
		boolean found = false, notfound = false;
		int end = packageNames.size();
		
		// Runs the list of apps to open.
		for(int count=0; count < end; count++){
			item = (String) packageNames.get(count);
			
			// Runs once per listed package; the task state is reset even when nothing launches.
			clearVariables();
			
			Intent intent = getPackageManager().getLaunchIntentForPackage(item);
			// Verify if can launch
			if(intent != null && found == false) {
				try {
					startActivity(intent);
					found = true;
		        } catch (ActivityNotFoundException e) {
		            LogMark.d("LogMark",TAG + "Not this App. / " + e);
		        }
			} else if(found){
				LogMark.d("LogMark",TAG + "App already openned.");
			} else{
				notfound = true;
			}
		}
		
		if (notfound == true && found == false) { // A later package may have been launched.
			LogMark.d("LogMark",TAG + "App not found.");
			speak((String) getResources().getText(2131165499));
		}
	}
	
	/**
	 * Looks for the App in installed apps.
	 * 
	 * <p> @param String matching app label.</p>
	 */
	private void openApp(String data){
		List<ApplicationInfo> packages;
		PackageManager pManager;
		ArrayList packageNames = new ArrayList<>();
		
		data = data.trim();
		LogMark.d("LogMark",TAG + "Asked to open app: " + data);
		
		// Checks if empty text.
		if(data.isEmpty() || data.equalsIgnoreCase("")){
			LogMark.d("LogMark",TAG + "App not found.");
			speak((String) getResources().getText(2131165499));
			clearVariables();
		} else{
			
			// Manual
			if(data.contains(getResources().getText(2131165384))){
				openManual();
				return;
			}
			
			// Drops the first character.
			String shortData = data.substring(1);

			pManager = getPackageManager(); 

			//get a list of installed apps.
			packages = pManager.getInstalledApplications(PackageManager.GET_META_DATA);

			// shortData is the request without its first character, e.g. "maps" gives "aps", and a
			// label "Maps" matches through the case-sensitive contains. A one-character request
			// leaves shortData empty, which every label contains, so every app matches.
			for (ApplicationInfo packageInfo : packages) {
				// Get package label.
				String temp = packageInfo.loadLabel(pManager).toString();
				
				// Keeps the apps whose label matches the asked name.
				if(temp.equalsIgnoreCase(data) || temp.equalsIgnoreCase(shortData) || temp.contains(shortData)){
					LogMark.d("LogMark",TAG + "Installed package :" + packageInfo.packageName);
			        LogMark.d("LogMark",TAG + "Package Label: " + packageInfo.loadLabel(pManager));
			        packageNames.add(packageInfo.packageName);
				}				
			}

			if(packageNames.isEmpty() || packageNames.size() == 0){
				LogMark.d("LogMark",TAG + "App not found.");
				speak((String) getResources().getText(2131165499));
				
			} else{
				launchApp(packageNames);
			}
		}
		
	}
	
	/**
	 * Asks for a new Event.
	 */
	private void addEvent() {
		String text = (String) getResources().getText(2131165449);
		textHint.setHint(text);
		speak(text);
		
		chosenTask = 16;
		
		waitSpeech();
		listen();
	}
	
	/**
	 * Inserts a new Event on calendar.
	 * 
	 * <p> Is called by {@link #onDateSaved(DialogFragment, int, int, int, String, String, String)}.</p>
	 */
	@SuppressLint("InlinedApi")
	private void saveEvent(String name, String desc, String loc, int[] date){
		
		// The event spans the whole chosen day.
		Calendar cal1 = Calendar.getInstance();
		// date is {day, month, year} as built in onDateSaved. Calendar months are 0-based, so the
		// month must be 0..11. Seconds and milliseconds keep the current time's values, e.g.
		// 00:00:ss to 23:59:ss.
		cal1.set(date[2], date[1], date[0], 0, 0);
		Calendar cal2 = Calendar.getInstance();
		cal2.set(date[2], date[1],date[0], 23, 59);
		
		if (Build.VERSION.SDK_INT >= 14) {
			LogMark.d("LogMark",TAG + "Sending event to calendar.");
			Intent i = new Intent(Intent.ACTION_INSERT);
			i.setType("vnd.android.cursor.item/event");
			i.putExtra(CalendarContract.Events.TITLE, name);
		    i.putExtra(CalendarContract.Events.EVENT_LOCATION, loc);
		    i.putExtra(CalendarContract.Events.DESCRIPTION, desc);
		    i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal1.getTimeInMillis());
		    i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal2.getTimeInMillis());
		    i.putExtra(CalendarContract.Events.ACCESS_LEVEL,
		    CalendarContract.Events.ACCESS_PUBLIC);
		    i.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

		    startActivity(i);

		    clearVariables();
		    
		} else { // For API < 14.
			
			// This branch also sets a yearly recurrence and does not reset the task state.
			Intent i = new Intent(Intent.ACTION_EDIT);
			i.setType("vnd.android.cursor.item/event");
			i.putExtra("beginTime", cal1.getTimeInMillis());
			i.putExtra("rrule", "FREQ=YEARLY");
			i.putExtra("endTime", cal2.getTimeInMillis());
			i.putExtra("title", name);
			i.putExtra("description",desc);
			i.putExtra("location", loc);
			startActivity(i);
			
		}
		
	}

	/**
	 * Asks for the date of the event with a DialogDate.
	 */
	final void setDateEvent(String name, String desc, String local){
		
		// Warn the user to wait.
		String phrase = (String) getResources().getText(2131165448);
		speak(phrase);
		waitSpeech();

		LogMark.d("LogMark",TAG + "Requested date to the event.");

		DialogDate dialogDate = new DialogDate();
		dialogDate.setVariables(this, name, desc, local);
		dialogDate.show(getSupportFragmentManager(), "DatePicker");
	}
	
	/**
	 * Asks for the title of a new alarm.
	 */
	private void addAlarm(){
		String phrase = "";
		phrase = (String) getResources().getText(2131165453);
		
		textHint.setHint(phrase);
		speak(phrase);
		
		chosenTask = 19;
		waitSpeech();
		listen();
	}

	/**
	 * <p>Asks for the alarm time with a DialogTime.</p>
	 * <p>The alarm is set in {@link #onTimeSaved(DialogFragment, int, int, String, String, String, int[], int[])}.</p>
	 */
	final void saveAlarm(String alarmTitle){
		String phrase = "";
		phrase = (String) getResources().getText(2131165454);
		speak(phrase);
		waitSpeech();
		
		DialogTime dialogTime = new DialogTime();
		
		// Must be set before the dialog shows, because onTimeSaved acts only when secondaryTask is
		// 10.
		secondaryTask = 10; // Sets next to Alarm
		dialogTime.setVariables(this, null, alarmTitle, null, null, null);

		dialogTime.show(getSupportFragmentManager(), "TimePicker");
	}

	/**
	 * <p>Asks for the timer length with a DialogAskTime.</p>
	 */
	private void setTimer(){
		String phrase = "";
		phrase = (String) getResources().getText(2131165272);
		speak(phrase);
		
		waitSpeech();
		
		DialogAskTime dialogAskTime = new DialogAskTime();
		dialogAskTime.show(getSupportFragmentManager(), "AskTime");
	}
	
	/**
	 * <p>Opens camera to take photos.</p>
	 */
	private void takePicture(){
		String userName;
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
		userName = preferences.getString("UserName", (String) getResources().getText(2131165238)); // User name in string
        // File name is "<UserName>_<current millis>.jpg" in the external storage root.
        String temp = userName + "_" + System.currentTimeMillis() + ".jpg";

		File album_File = new File(Environment.getExternalStorageDirectory(), temp);
		
		Uri path = Uri.fromFile(album_File);
		takePicture.putExtra(MediaStore.EXTRA_OUTPUT, path);
		takePicture.putExtra("return-data", true);
		
		// Saves the path.
		editor.putString("PersistentUri", path.toString());
		editor.commit();
		
		startActivityForResult(takePicture, 1337);
	}

	/**
	 * <p>Takes a screenshot of current view.</p>
	 * <p>Saves it in external storage and shows it on a Photo Card.</p>
	 */
	private void takeScreenshot(){
		String temp_fileName = "Screenshot_" + System.currentTimeMillis() + ".jpg";
		String temp_filePath = Environment.getExternalStorageDirectory().toString() + "/" + temp_fileName;

        // create bitmap screen capture
        View v_screen = this.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        v_screen.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache so the image survives
        // setDrawingCacheEnabled(false), which can drop the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(v_screen.getDrawingCache());
        v_screen.setDrawingCacheEnabled(false);

        OutputStream fout = null;
        File imageFile = new File(temp_filePath);

        try {
        fout = new FileOutputStream(imageFile);
        // JPEG at quality 90 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);

        fout.flush();
        fout.close();
        
        String saved = getString(2131165466);
        showToastMessage(saved + temp_fileName);

        // Sends to card photo
        Uri path = Uri.fromFile(imageFile);
        speak(getString(2131165467));
		onInputPhoto(path);

        } catch (FileNotFoundException e) {
        e.printStackTrace();
        unable();
        } catch (IOException e) {
        e.printStackTrace();
        unable();
        }
	}
	
	/**
	 * <p>Shares the picture of the Photo Card, or asks for one to share.</p>
	 */
	private void sharePicture(){
		Uri path = null; 
		Intent sharePic; 
		String share;
		Fragment card;
		
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if(card != null && card.getTag() == photoCardTAG){ // If photocard is present, get the URI from card.
			path = ((CardPhoto) getSupportFragmentManager().findFragmentById(currentCardID)).path;
			
			share = (String) getResources().getText(2131165275);
	        sharePic = new Intent(Intent.ACTION_SEND);
	        sharePic.setType("image/*");
	        sharePic.putExtra(Intent.EXTRA_STREAM, path);
	        startActivity(Intent.createChooser(sharePic, share));
		} else{				
				if (card == null || card.getTag() != photoCardTAG) { // If not a Photo Card. Send an intent image/*
					// Lets the user pick the image.
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, 100);
				} else{
					unable();
				}
		}
	}

	/**
	 * <p>Shows Places on a Place Card.</p>
	 * <p>Use method {@link #onInputPlace(int) onInputPlace()}.</p>
	 */
	private void showPlaces(int option){
			onInputPlace(option);
	}

	/**
	 * <p>Clears the app cache.</p>
	 */
	private void clearCache() {

	    // Any exception, including one from deleteDir, is swallowed and nothing is spoken. The
	    // reply does not depend on deleteDir's result.
	    try {
	        File dir = getCacheDir();
	        if (dir!= null&&dir.isDirectory())
	        {
	            deleteDir(dir);
	            speak(getString(2131165470));
	        }
	    } catch (Exception e) {}
	}

	/**
	 * <p>Deletes the given file or directory with its content.</p>
	 * 
	 * <p> Is called {@link #clearCache()}.</p>
	 */
	private boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory())
	    {
	        // Children are deleted depth-first. The first failure stops the walk and leaves the
	        // rest, and the directory itself is deleted last, the cache root included.
	        String[] children = dir.list(); 
	        for (int i = 0; i < children.length; i++) 
	        { 
	            boolean success = deleteDir(new File(dir, children[i])); 
	            if (!success) 
	            { 
	                return false; 
	            } 
	        } 
	    }
	    return dir.delete(); 

	}

	/**
	 * <p>Removes the shown card.</p>
	 */
	private void clearCards(){
		CardText temp = new CardText();
		temp.populateData("");
		
		// Puts an empty Text Card in the container and removes it. The removal is a second
		// transaction: removed in the one that adds it, the card stays listed and
		// findFragmentById still finds it.
		FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

		fragTrans.replace(R.id.fragment_container, temp, textCardTAG);
		fragTrans.commit();
		getSupportFragmentManager().beginTransaction().remove(temp).commit();
	}

	/**
	 * Removes the Floating Button if it is present.
	 */
	private void removeFloatBtn() {
		// The Available flag records that this activity started the service, so it is only stopped
		// when it was started.
		if(preferences.getBoolean("MarkOverloadButtonAvailable", false) == true){
			stopService(new Intent(ActivityMain.this, ServiceFloatingButton.class));
			editor.putBoolean("MarkOverloadButtonAvailable", false); // Sets flag to unavailable.
			editor.commit();
		}
	}

	/**
	 * Starts the Floating Button if it is enabled in the settings.
	 */
	private void checkFloatButton() {
		if(!preferences.getBoolean("MarkOverloadButton", false)){
			LogMark.d("LogMark", TAG + "Bot\u00e3o est\u00e1 desabilitado. N\u00e3o criar Bot\u00e3o Flutuante.");
		} else{
			LogMark.d("LogMark", TAG + "Bot\u00e3o est\u00e1 habilitado. Criar Bot\u00e3o Flutuante.");
			startService(new Intent(this, ServiceFloatingButton.class));
			editor.putBoolean("MarkOverloadButtonAvailable", true);
			editor.commit();
		}
	}
	
	/**
	 * Asks for the text to post on Facebook.
	 */
	private void getPost(){
		String phrase = "";
		phrase = (String) getResources().getText(2131165459);
		speak(phrase);
		waitSpeech();
		
		chosenTask = 20;
		
		listen();
	}
	
    /**
     * Posts a Story on Facebook, reauthorizing if necessary, and shows it on a Story Card.
	 * 
	 * <p> @param String text to post as a Story.</p>
     */
    final void postFacebook(String text){
    	pendingPost = text;
    	LogMark.d("LogMark", TAG + "Posting on Facebook: " + pendingPost);
		
		String phrase = "";

		// Verifies if has the necessary permissions.
		Session session = Session.getActiveSession();
		List<String> permissions = Arrays.asList("publish_stream");

		String caption = getResources().getString(2131165235);
		
		// With no open session nothing is posted, but the Story Card is still shown below.
		if(session != null && session.isOpened()){
			// Check for publish permissions.
			if(!isSubsetOf(permissions, session.getPermissions())){
				// Without publish permission nothing is posted now. The text is kept in
				// pendingPost and onSessionStateChange calls postFacebook again once the token is
				// updated.
				postReauth = true;
				textMatch = text;
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions));
				return;
			}

			// Checks if it's empty.
			if(text.isEmpty() || pendingPost.isEmpty()){
				phrase = "The post is empty";
				speak(phrase);
				return;
			} else{ // Proceeds with the story created.			
				
		    	Bundle postParams = new Bundle();
		        postParams.putString("name", caption);
		    	postParams.putString("caption", text);
		    	postParams.putString("description", text);
		    	postParams.putString("message", text);
		        
		        Request.Callback requestCallback = new Request.Callback() {
		            @Override
		            public void onCompleted(Response response) {
		            	speak((String) getResources().getText(R.string.facebook_postDone));
		            }
		        };
		        
		        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, new PostCompletedCallback(this));
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
		        // Cleared once the request is issued so a later session change does not post it
		        // again.
		        pendingPost = "";
			}
		}
		
		// Send to card Facebook.
		onInputStory(text);
		
		clearVariables();
    }

    /**
     * Checks if subset of given collection.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // An empty subset is always a subset, so no permissions asked means none missing.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Posts a new Tweet on user Twitter Account.
	 * <p> Use {@link #onInputTweet(String) onInputTweet()}.</p>
	 */
	private void postTwitter(String text){

		// Checks if it's empty.
		if(text.trim().length() > 0){
	        // Posts the status in background.
	        new ActionPostTwitterStat(this, twpref, twitter).execute(text);
	        // The emptiness test trims only for checking; the text is posted and shown untrimmed.
	        speak(getResources().getString(2131165461));
			onInputTweet(text);
		} else{
			speak(getString(2131165488));
			showToastMessage(getString(2131165487));
			waitSpeech();
		}

		clearVariables();
	}

	/**
	 * Greets the user with a random greeting and the user name.
	 */
	private void greetUser(){

		String[] greetings = getResources().getStringArray(2131492864);
		// The greetings array must hold an item for every index randInt(0, 3) can return.
		int number = GlobalHandler.randInt(0, 3);
		String greet = greetings[number];

		String greetPh = "";
		String user_name = preferences.getString("UserName", (String) getResources().getText(2131165238));

		greetPh = greet + " " + user_name + "?";
		// onInputText ends with clearVariables, so a greeting also ends any pending task.
		onInputText(greetPh);
		speak(greetPh);
	}

	/**
	 * Says if the device is connected to the internet.
	 */
	private void checkWeb(){
		ActionConDetect conDetect = new ActionConDetect(getApplicationContext());
		String phrase = "";
		if(conDetect.isConnectingToInternet() == false){
			phrase = (String)getResources().getText(2131165486);
			speak(phrase);
			LogMark.d("LogMark",TAG + phrase);
		} else{
			phrase = (String)getResources().getText(2131165447);
			speak(phrase);
			LogMark.d("LogMark",TAG + phrase);
		}

	}
	
	/**
	 * Shows a Map Card if there is no Map Card.
	 * 
	 * <p> @param int determine the request option.</p>
	 */
	private void onInputMap(int option) {
		Fragment card;
		
		card = getSupportFragmentManager().findFragmentByTag(mapCardTAG);
		
		if (card == null) { // If the Card does not exists, creates a new.
		    LogMark.d("LogMark", TAG + "card null");
			card = new CardMap();
			((CardMap) card).setOption(option);
			
		    // Add the card to the container and make it visible.
		    FragmentTransaction fragmentFirstTransaction = getSupportFragmentManager().beginTransaction();
		    fragmentFirstTransaction.replace(R.id.fragment_container, card, mapCardTAG);
		    fragmentFirstTransaction.commit();

		} else{
		    LogMark.d("LogMark", TAG + "card not null. do nothing.");
		}
		
		clearVariables();
	}

	/** 
	 * Shows the Manual.
	 * 
	 * <p>Opens the first manual slideshow if the manual was not read yet.</p>
	 */
	private void openManual() {
		boolean markScreen = preferences.getBoolean("ManualAlreadyRead", false); // Checks if already displayed screen before.

		LogMark.d("LogMark", TAG + "Manual alredy read? " + markScreen);
		if(markScreen == true){ // If already displayed shows Second Manual layout.
			startActivity(new Intent(this, ActivityManual.class));
		} else{ // Go to first manual slideshow.
			startActivity(new Intent(this, ActivityManualIni.class));
		}
	}

	/**
	 * Play all songs.
	 * 
	 * <p>Uses {@link #onInputMusic(ArrayList, int) onInputMusic()}.</p>
	 */
	private void playAllSongs(){
		LogMark.d("LogMark", TAG + "  ALL");

		ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();	
		Uri allsongsuri;
		String[] projection = { Media.TITLE, Media.DATA }; // The column to recover.
		String selection;
		Cursor cursor;
		int numOfSongs = 0;

		allsongsuri = Media.EXTERNAL_CONTENT_URI;
		// A null selection returns every audio row in external storage.
		selection = null;
		cursor = getContentResolver().query(allsongsuri, projection, selection, null, null);

		if (cursor != null) {
		    
	        numOfSongs = 0;
		    
		    while (cursor.moveToNext()) {
		    	HashMap<String, String> song_path = new HashMap<String, String>();

	    		// Adds path and name to list.
	    		song_path.put("songTitle", cursor.getString(cursor.getColumnIndex(Media.TITLE)));
	    		song_path.put("songPath", cursor.getString(cursor.getColumnIndex(Media.DATA)));
	    		songsList.add(song_path);
	    		
	    		numOfSongs = numOfSongs + 1;
		    }
		    
		    // numOfSongs always equals songsList.size() here.
		    if(songsList.size() >= 1){
				onInputMusic(songsList, numOfSongs);
			} else{
				String caution = (String) getResources().getText(2131165503);
				speak(caution);
			}
		    
		    if (cursor != null){
		        cursor.close();
		    }
		}else{
			String caution = (String) getResources().getText(2131165503);
			speak(caution);
		}
	}

	/**
	 * Search songs on phone by title.
	 * 
	 * <p> @param String search text.</p>
	 */
	private void getSong(String data){
		LogMark.d("LogMark", TAG + "  SONG : " + data);

		ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();	
		Uri allsongsuri;
		String[] projection = { Media.TITLE, Media.DATA }; // The column to recover.
		String selection;
		Cursor cursor;
		int numOfSongs = 0;

		allsongsuri = Media.EXTERNAL_CONTENT_URI;
		selection = "" + Media.TITLE + " LIKE ?";
		// Matches the text anywhere in the title. A '%' or '_' in the spoken text acts as a
		// wildcard.
		String filter = "%" + data + "%";
		cursor = getContentResolver().query(allsongsuri, projection, selection, new String[] { filter}, Media.TITLE + " ASC");

	    while (cursor.moveToNext()) {
	    	HashMap<String, String> song_path = new HashMap<String, String>();

    		// Adds path and name to list.
    		song_path.put("songTitle", cursor.getString(cursor.getColumnIndex(Media.TITLE)));
    		song_path.put("songPath", cursor.getString(cursor.getColumnIndex(Media.DATA)));
    		songsList.add(song_path);
    		
    		numOfSongs = numOfSongs + 1;
	    }
	    
	    if(songsList.size() >= 1){
			onInputMusic(songsList, numOfSongs);
		} else{
			String caution = (String) getResources().getText(2131165502);
			speak(caution);
		}
	    
	    if (cursor != null){
	        cursor.close();
	    }
	}

	/**
	 * Search songs on phone by album.
	 * 
	 * <p> @param String Album name.</p>
	 */
	private void getAlbum(String data){
		LogMark.d("LogMark", TAG + "  ALBUM");

		ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();	
		Uri allsongsuri;
		String[] projection = { Media.TITLE, Media.DATA }; // The column to recover.
		String selection;
		Cursor cursor;
		int numOfSongs = 0;

		allsongsuri = Media.EXTERNAL_CONTENT_URI;
		selection = "" + Media.ALBUM + " LIKE ?";
		String filter = "%" + data + "%";
		cursor = getContentResolver().query(allsongsuri, projection, selection, new String[] { filter}, Media.ALBUM + " ASC");

	    while (cursor.moveToNext()) {
	    	HashMap<String, String> song_path = new HashMap<String, String>();

    		// Adds path and name to list.
    		song_path.put("songTitle", cursor.getString(cursor.getColumnIndex(Media.TITLE)));
    		song_path.put("songPath", cursor.getString(cursor.getColumnIndex(Media.DATA)));
    		songsList.add(song_path);
    		
    		numOfSongs = numOfSongs + 1;
	    }
	    
	    if(songsList.size() >= 1){
			onInputMusic(songsList, numOfSongs);
		} else{
			String caution = (String) getResources().getText(2131165505);
			speak(caution);
		}
	    
	    if (cursor != null){
	        cursor.close();
	    }
	}
	
	/**
	 * Search songs on phone by artist.
	 * 
	 * <p> @param String Artist name.</p>
	 */
	private void getArtist(String data){
		LogMark.d("LogMark", TAG + "  ARTIST");

		ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();	
		Uri allsongsuri;
		String[] projection = { Media.TITLE, Media.DATA }; // The column to recover.
		String selection;
		Cursor cursor;
		int numOfSongs = 0;

		allsongsuri = Media.EXTERNAL_CONTENT_URI;
		selection = "" + Media.ARTIST + " LIKE ?";
		String filter = "%" + data + "%";
		cursor = getContentResolver().query(allsongsuri, projection, selection, new String[] { filter}, Media.ARTIST  + " ASC");

	    while (cursor.moveToNext()) {
	    	HashMap<String, String> song_path = new HashMap<String, String>();

    		// Adds path and name to list.
    		song_path.put("songTitle", cursor.getString(cursor.getColumnIndex(Media.TITLE)));
    		song_path.put("songPath", cursor.getString(cursor.getColumnIndex(Media.DATA)));
    		songsList.add(song_path);
    		
    		numOfSongs = numOfSongs + 1;
	    }
	    
	    if(songsList.size() >= 1){
			onInputMusic(songsList, numOfSongs);
		} else{
			String caution = (String) getResources().getText(2131165504);
			speak(caution);
		}
	    
	    if (cursor != null){
	        cursor.close();
	    }
	}
	
	/**
	 * Looks for the playlist with the given name and plays it with {@link #playfromPlaylist(long)}.
	 * 
	 * <p> @param String Playlist name to be searched.</p>
	 */
	private void getPlaylist(String data){
		LogMark.d("LogMark", TAG + "  PLAYLIST");
		
	    final Uri PLAYLIST_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		final String[] PLAYLIST_PROJECTION = new String[] { 
				MediaStore.Audio.Playlists._ID, 
				MediaStore.Audio.Playlists.NAME
				};
	    final String[] selectionArgs = new String[1];
	    
	    Cursor playLists = getContentResolver().query(PLAYLIST_URI, PLAYLIST_PROJECTION, 
	    		null, 
	    		null, null);
        if (playLists != null) {
        	LogMark.d("LogMark", TAG + "Playlist escolhida: " + data);
      	    // Looks for the ID of the playlist with the given name.
            for (boolean hasItem = playLists.moveToFirst(); hasItem; hasItem = playLists.moveToNext()) {
            	String currentPlaylist = playLists.getString(playLists.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            	LogMark.d("LogMark", TAG + "Found: " + currentPlaylist);
            	// Compared ignoring case; if several playlists share the name, the last one in the
            	// cursor wins.
            	if(currentPlaylist.equalsIgnoreCase(data)){
                	selectionArgs[0] = playLists.getString(playLists.getColumnIndex(MediaStore.Audio.Playlists._ID));
            	}
            }
            
            // Still null means no name matched.
            if(selectionArgs[0] == null){
            	LogMark.d("LogMark", TAG + "Found no playlists with that name.");
            	
    			String phrase = (String) getResources().getText(2131165506);
            	speak(phrase);
            	showToastMessage(phrase);
            	playLists.close();
        		return;	
            }
        } else{
    		LogMark.d("LogMark",TAG + "Found no playlists.");
    		return;
        }
        
        // Gets the playlist by its ID.
        Cursor cursor = getContentResolver().query(PLAYLIST_URI, PLAYLIST_PROJECTION, 
        		MediaStore.Audio.Playlists._ID + " LIKE ?", 
        		selectionArgs, null);
        
    	cursor.moveToFirst();
    	long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
        playfromPlaylist(id);
        
        if (playLists != null){
        	playLists.close();
        }
        
        if (cursor != null){
        	cursor.close();
        }
	}
	
	/**
	 * Plays a selected playlist.
	 * 
	 * <p> @param num long playlist ID for the playlist.</p>
	 */
	private void playfromPlaylist(long num){
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("vnd.android.cursor.dir/playlist");
        intent.putExtra("playlist", num);
        startActivity(intent);
        
        clearVariables();
	}
	
	/**
	 * Shows the songs on a Music Card.
	 * 
	 * <p> @param ArrayList of HashMaps with "songTitle" and "songPath".</p>
	 */
	private void onInputMusic(ArrayList songsHashMap, int numOfSongs){
		// Splits the maps by their "songTitle" and "songPath" keys into two lists kept in the same
		// order.
		ArrayList<String> songsList = new ArrayList<String>();
		ArrayList<String> pathList = new ArrayList<String>();
		
		// Takes the songs from array of hashMaps.
		for(int i=0; i<songsHashMap.size(); i++){
			HashMap value = (HashMap)songsHashMap.get(i);
			
			songsList.add((String)value.get("songTitle"));
			pathList.add((String) value .get("songPath"));
		}
		
		Fragment card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			CardMusic musicCard = new CardMusic();
			if(musicCard.populateData(songsList, pathList)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        	fragmentTransaction.replace(R.id.fragment_container, musicCard, musicCardTAG);
				fragmentTransaction.commit();
				LogMark.d("LogMark", TAG + "Commited card.");
			} else{
				unable();
			}
	    } else if(card.getTag() == musicCardTAG){ // If it's a Music Card, updates it.
	        CardMusic musicCard = (CardMusic) getSupportFragmentManager().findFragmentById(currentCardID);
	        if (musicCard != null) {
	        	musicCard.populateData(songsList, pathList);
	        	musicCard.updateView(songsList);
	        } else {
	        	unable();
	        }
	    } else {
			CardMusic musicCard = new CardMusic();
			if(musicCard.populateData(songsList, pathList)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        	fragmentTransaction.replace(R.id.fragment_container, musicCard, musicCardTAG);
				fragmentTransaction.commit();
			} else{
				unable();
			}
	    }

		clearVariables();
	}

	/**
	 * Shows the search text on a Search Card.
	 */
	private void onInputSearch(String text){
		Fragment card = getSupportFragmentManager().findFragmentById(currentCardID); // Gets the current card.

		if (card == null) { // If the card does not exists, creates a new.
			card = new CardSearch();
			
			if(((CardSearch) card).populateData(text)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, searchCardTAG);
				fragmentTransaction.commit();
			} else{
				unable();
			}
	    	
	    } else { // If a Card exists, do the requested task.
	    	if(card.getTag() == searchCardTAG){ // If it's a search card.
				card = (CardSearch) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardSearch) card).updateView(text);
				} else{
					unable();
				}
	    	} else{
				card = new CardSearch();
				if(((CardSearch) card).populateData(text)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, searchCardTAG);
					fragmentTransaction.commit();
					
					textMatch = text;
				} else{
					unable();
				}
	    	} // end else if it's not a search card.
			
	    }

		clearVariables();
	}

	/**
	 * Shows the Facebook post on a Story Card.
	 */
	private void onInputStory(String text){		
		Fragment card;
		LogMark.d("LogMark", TAG + "Finding Card by Id.");

		card = getSupportFragmentManager().findFragmentById(currentCardID);

		if (card == null) { // If the card does not exists, creates a new.
			LogMark.d("LogMark", TAG + "Facebook - Story Card not present, create.");
			card = new CardStory();
			if(((CardStory) card).populateData(text)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, fbStoryCardTAG);
				fragmentTransaction.commit();
				LogMark.d("LogMark", TAG + "Facebook - Story Card added.");
			} else{
				LogMark.d("LogMark", TAG + "Did not update card parameter.");
				unable();
			}
	    } else { // If a Card exists, do the requested task.
	    	LogMark.d("LogMark", TAG + "Card is present.");
	    	if(card.getTag() == fbStoryCardTAG){ // If it's a story card.
	    		LogMark.d("LogMark", TAG + "Card is a Facebook - Story Card.");
				card = (CardStory) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardStory) card).updateView(text);
				} else{
					LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
				
	    	} else{
				card = new CardStory();
				if(((CardStory) card).populateData(text)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, fbStoryCardTAG);
					fragmentTransaction.commit();
					
					textMatch = text;
					LogMark.d("LogMark", TAG + "Facebook - Story Card added.");
				} else{
					LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	}
	    }

		clearVariables();
	}

	/**
	 * Shows the tweet on a Tweet Card.
	 */
	private void onInputTweet(String textMatch){		
		Fragment card;
		LogMark.d("LogMark", TAG + "Finding Card by Id.");

		card = getSupportFragmentManager().findFragmentById(currentCardID);

		if (card == null) { // If the card does not exists, creates a new.
			LogMark.d("LogMark", TAG + "Twitter - Tweet Card not present, create.");
			card = new CardTweet();
			if(((CardTweet) card).populateData(textMatch)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, twTweetCardTAG);
				fragmentTransaction.commit();
				LogMark.d("LogMark", TAG + "Twitter - Tweet Card added.");
			} else{
				LogMark.d("LogMark", TAG + "Did not update card parameter.");
				unable();
			}
	    } else { // If a Card exists, do the requested task.
	    	LogMark.d("LogMark", TAG + "Card is present.");
	    	if(card.getTag() == twTweetCardTAG){ // If it's a tweet card.
	    		LogMark.d("LogMark", TAG + "Card is a Twitter - Tweet Card.");
				card = (CardTweet) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardTweet) card).updateView(textMatch);
				} else{
					LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	} else{
				card = new CardTweet();
				if(((CardTweet) card).populateData(textMatch)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, twTweetCardTAG);
					fragmentTransaction.commit();
					
					this.textMatch = textMatch;
					LogMark.d("LogMark", TAG + "Twitter - Tweet Card added.");
				} else{
					LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	}
	    }

		clearVariables();
	}

	/**
	 * Creates or updates the Place Card.
	 */
	private void onInputPlace(int option){
		Fragment card;
		LogMark.d("LogMark", TAG + "Finding Card by Id.");
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		// If the Card does not exists, creates a new. Or just updates.
		if (card == null) {
			LogMark.d("LogMark", TAG + "Place Card not present, create.");
			card = new CardPlace();
			
			// Tries to set the option and if it succeeded shows the card.
			if(((CardPlace) card).setOption(option)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, placeCardTAG);
				fragmentTransaction.commit();
				
		        LogMark.d("LogMark", TAG + "Place Card added.");
			} else{
				LogMark.d("LogMark", TAG + "Did not update card parameter.");
				unable();
			}
	    } else { // If a Card exists, do the requested task.
	        LogMark.d("LogMark", TAG + "Card is present.");
	    	if(card.getTag() == placeCardTAG){ // If it's a Place card.
		        LogMark.d("LogMark", TAG + "Card is a Place Card.");
		        card = (CardPlace) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardPlace) card).FindPlace();
				} else{
			        LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    		
	    	} else{ // Not a Place Card, creates a new.
				card = new CardPlace();
				
				// Tries to set the option and if it succeeded shows the card.
				if(((CardPlace) card).setOption(option)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, placeCardTAG);
					fragmentTransaction.commit();
					
			        LogMark.d("LogMark", TAG + "Place Card added.");
				} else{
					LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	}

	    }

		clearVariables();
	}

	/**
	 * Creates or updates the Photo Card.
	 */
	private void onInputPhoto(Uri data){
		Fragment card;
		LogMark.d("LogMark", TAG + "Finding Card by Id.");
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			LogMark.d("LogMark", TAG + "Photo Card not present, create.");
			card = new CardPhoto();
	
			if(((CardPhoto) card).populateData(data)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, photoCardTAG);
				fragmentTransaction.commit();
				
		        LogMark.d("LogMark", TAG + "Photo Card added.");
			} else{
				LogMark.d("LogMark", TAG + "Did not update card parameter.");
				unable();
			}
	    } else { // If a Card exists, do the requested task.
	        LogMark.d("LogMark", TAG + "Card is present.");
	    	if(card.getTag() == photoCardTAG){ // If it's a PhotoCard.
		        LogMark.d("LogMark", TAG + "Card is a Photo Card.");
				card = (CardPhoto) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardPhoto) card).updateView(data);
				} else{
			        LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	} else{ // If not a PhotoCard.
				card = new CardPhoto();
				if(((CardPhoto) card).populateData(data)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, photoCardTAG);
					fragmentTransaction.commit();
					
			        LogMark.d("LogMark", TAG + "Photo Card added.");
				} else{
			        LogMark.d("LogMark", TAG + "Did not update card parameter.");
					unable();
				}
	    	}

	    }

		clearVariables();
	}

	/**
	 * Creates or updates the Message Card with the sent message.
	 */
	private void onInputMessage(String question, String name, String number){
		Fragment card;
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			card = new CardMessage();

			if(((CardMessage) card).populateData(question, number, name)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, messageCardTAG);
				fragmentTransaction.commit();
			} else{
				unable();
			}
			
	    } else { // If a Card exists, do the requested task.
	    	if(card.getTag() == messageCardTAG){ // If it's a messageCard.
				card = (CardMessage) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardMessage) card).populateData(question, number, name);
					((CardMessage) card).updateView(question, number, name);
				}else{
					unable();
				}
	    	} else{
				card = new CardMessage();
				if(((CardMessage) card).populateData(question, number, name)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, messageCardTAG);
					fragmentTransaction.commit();
				} else{
					unable();
				}
	    	} // end else not messageCard
	    } // end else if instance of messageCard exists.

		clearVariables();
	}

	/**
	 * Creates or updates the Text Card.
	 */
	private void onInputText(String textMatch){
		Fragment card;
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			card = new CardText();

			if(((CardText) card).populateData(textMatch)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, textCardTAG);
				fragmentTransaction.commit();
			} else{
				unable();
			}
			
	    } else { // If a Card exists, do the requested task.
	    	if(card.getTag() == textCardTAG){ // If it's textCard.
				card = (CardText) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){
					((CardText) card).updateView(textMatch);
				}else{
					unable();
				}
	    	} else{
				card = new CardText();

				if(((CardText) card).populateData(textMatch)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, textCardTAG);
					fragmentTransaction.commit();
					this.textMatch = textMatch;
				} else{
					unable();
				}
	    	} // end else not textCard
	    } // end else if instance of textCard exists.

		clearVariables();
	}

	/**
	 * Creates or updates the Joke Card.
	 */
	private void onInputJoke(String title, String punchline){
		Fragment card;
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			card = new CardJoke();

			if(((CardJoke) card).populateData(title, punchline)){ // Tries to update the card.
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, jokeCardTAG);
				fragmentTransaction.commit();
			} else{ // Else something went wrong.
				unable();
			}
			
	    } else { // If a Card exists, do the requested task.
	    	if(card.getTag() == jokeCardTAG){ // If it's jokeCard.
				card = (CardJoke) getSupportFragmentManager().findFragmentById(currentCardID);
				if(card != null){ // Tries to update the card.
					((CardJoke) card).updateView(title, punchline);
				}else{ // Else something went wrong.
					unable();
				}
	    	} else{
				card = new CardJoke();
				
				if(((CardJoke) card).populateData(title, punchline)){ // Tries to update the card.
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, jokeCardTAG);
					fragmentTransaction.commit();
					textMatch = punchline;
				} else{ // Else something went wrong.
					unable();
				}
	    	} // end else not jokeCard
	    } // end else if instance of jokeCard exists.

		clearVariables();
	}

	/**
	 * Creates or updates the Timer Card.
	 * 
	 * <p> @param float timer length in minutes.</p>
	 */
	private void onInputTimer(float time){
		Fragment card;
		LogMark.d("LogMark", TAG + "Finding Card by Id. Time: " + time);
		card = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if (card == null) { // If the Card does not exists, creates a new.
			card = new CardTimer();

			if(((CardTimer) card).populateData(time)){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, card, timerCardTAG);
				fragmentTransaction.commit();
			} else{
				unable();
			}
			
	    } else { // If a Card exists, do the requested task.
	    	if(card.getTag() == timerCardTAG){ // If it's timerCard.
				card = (CardTimer) getSupportFragmentManager().findFragmentById(currentCardID);
				// updateView takes milliseconds: minutes × 60 × 1000, so 1.5 gives 90000. The
				// float-to-int cast saturates, so more than about 35791 minutes becomes
				// Integer.MAX_VALUE instead of wrapping.
				if(card != null){
					((CardTimer) card).updateView((int) (60.0F * time * 1000.0F));
				} else{
					unable();
				}
	    	} else{
				card = new CardTimer();

				if(((CardTimer) card).populateData(time)){
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, card, timerCardTAG);
					fragmentTransaction.commit();
				} else{
					unable();
				}
	    	} // end else not timerCard
	    } // end else if instance of timerCard exists.

		clearVariables();
	}

	/**
	 * <p>Creates or updates the Contact Card.</p>
	 */
	private void onInputContact(String contactData){
		Fragment preCard;
		CardContact contactcard; 
		// Check if has any other card.
		preCard = getSupportFragmentManager().findFragmentById(currentCardID);
		
		if(preCard == null){ // If do not have any card.
			contactcard = new CardContact();
			
			if(contactcard.populateData(contactData, getApplicationContext())){
				// Starts the fragment
				FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			    tr.replace(R.id.fragment_container, contactcard, contactCardTAG);
			    tr.commit();
			} else{
				unable();
			}
			
		} else{ // If the are a card on the screen.
			if(preCard.getTag() == contactCardTAG){ // If it's a contactCard
		
				contactcard = (CardContact) getSupportFragmentManager().findFragmentById(currentCardID);
				if(contactcard != null){
					if(contactcard.populateData(contactData, getApplicationContext())){
						contactcard.updateView(contactData, false);
					} else{
						unable();
					}
				} else{
					unable();
				}
			} else{ // Not a contactCard
				contactcard = new CardContact();
				
				if(contactcard.populateData(contactData, getApplicationContext())){
					// Starts the fragment
					FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
				    tr.replace(R.id.fragment_container, contactcard, contactCardTAG);
				    tr.commit();
				} else{
					unable();
				}
			}
		}
			
		clearVariables();
	}

	/**
	 * Resets the task state and the hint.
	 */
	final void clearVariables(){
		// Every onInput* card method ends here, so showing a card also ends any pending task.
		// textMatch becomes "" rather than null.
		textHint.setHint(2131165288);
		chosenTask = 0;
		secondaryTask = 0;
		textMatch = "";
		secondTextMatch = "";
	}

	/**
	 * Sends an email with a chooser of email apps.
	 * 
	 * <p> @param String destination, String subject, String text.</p>
	 */
	final void compose(String to, String subject, String text){
		Intent email = new Intent(Intent.ACTION_SEND);
		LogMark.d("LogMark", TAG + "Email intent created.");
		String[] recipients = {to};
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, text);
		LogMark.d("LogMark", TAG + "Starting email send request.");
		clearVariables();
		try {
			startActivity(Intent.createChooser(email, (String) getResources().getText(2131165442)));
		} catch (ActivityNotFoundException e) {
			showToastMessage((String) getResources().getText(2131165498));
		}
	}

	/**
	 * Calls the emergency number in silent mode.
	 */
	private void emergencyCall(){
		// The ringer is switched to silent before dialing and stays silent afterwards; nothing
		// here restores it.
		audioMode(1);
		String uri = "tel:" + "911".trim();
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
		clearVariables();
	}

	/**
	 * Asks for the destination of an email.
	 */
	private void sendEmail(){
		String phrase = (String) getResources().getText(2131165435);
		textHint.setHint(phrase);
		speak(phrase);
		LogMark.d("LogMark", TAG + "Requested subject to email.");
		chosenTask = 12;
		waitSpeech();
		listen();
	}

	/**
	 * Asks for the destination of a text message.
	 */
	private void texting(){
		String phrase = (String) getResources().getText(2131165435);
		textHint.setHint(phrase);
		speak(phrase);
		LogMark.d("LogMark", TAG + "Requested destination to the message.");
		chosenTask = 10;
		waitSpeech();
		listen();
	}

	/**
	 * Sends a SMS and stores it in the SMS provider.
	 */
	private void sendMessage(String text, String number){
		// No sent or delivery intents are given, so no status comes back.
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
		textHint.setHint(2131165288);
		speak((String) getResources().getText(2131165439));
		// On API 19 and above a row is also written with the current time.
		if(Build.VERSION.SDK_INT > 18){
			ContentValues values = new ContentValues();
			values.put("date", Long.valueOf(System.currentTimeMillis()));
			values.put("address", number);
			values.put("body", text);
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		}
		waitSpeech();
		clearVariables();
	}

	/**
	 * Sets the TTS language to the device locale.
	 */
	private void setLocale(){
		Locale locale = Locale.getDefault();
		int result = voice.setLanguage(locale);
		if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
			LogMark.d("LogMark", TAG + "Language available and setted.");
		} else{
			LogMark.d("LogMark", TAG + "Language is not available.");
		}
	}

	private void showToastMessage(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Speaks the text. On error checks the TTS data and tries again.
	 */
	final void speak(String text){
		HashMap<String, String> params = new HashMap<>();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// QUEUE_ADD appends behind whatever is still being spoken, so consecutive speak() calls
		// play in order; readText relies on this to say the sender before the message.
		// voice is null until the TTS data check has passed; that counts as an error here.
		int result = voice == null ? TextToSpeech.ERROR : voice.speak(text, TextToSpeech.QUEUE_ADD, params);
		if(result == TextToSpeech.SUCCESS){
			LogMark.d("LogMark", TAG + "Spoke: " + text);
		} else if(result == TextToSpeech.ERROR){
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The check result comes back to onActivityResult, which builds a new engine later;
			// the retry just below still uses the current one, if there is one.
			startActivityForResult(checkIntent, TTS_DATA_REQUEST_CODE);
			if(voice != null){
				setLocale();
				result = voice.speak(text, TextToSpeech.QUEUE_ADD, params);
			}
			if(result == TextToSpeech.SUCCESS){
				LogMark.d("LogMark", TAG + "Spoke: " + text);
			} else if(result == TextToSpeech.ERROR){
				LogMark.d("LogMark", TAG + "Unnable to speak " + text + " .");
			} else{
				LogMark.d("LogMark", TAG + "Unkown error.");
			}
		} else{
			LogMark.d("LogMark", TAG + "Unkown error.");
		}
	}

	/**
	 * Warns the user that the request can't be performed.
	 */
	private void unable(){
		speak(getString(2131165511));
		LogMark.d("LogMark", TAG + "Request unable to be performed. Throws exeption.");
	}

	/**
	 * Blocks until the TTS stops speaking.
	 */
	final void waitSpeech(){
		// Spins on the calling thread with no pause. Returns at once when nothing is being spoken,
		// so it only waits for text already handed to the engine, and at once when there is none yet.
		while(voice != null && voice.isSpeaking()){}
	}

	/**
	 * Disables the listen button if there is no voice recognition.
	 */
	public void checkVoiceRecon(){
		// With no activity for ACTION_RECOGNIZE_SPEECH the listen button is disabled.
		if(getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0){
			bt_listen.setEnabled(false);
			showToastMessage((String) getResources().getText(2131165476));
		}
		LogMark.d("LogMark", TAG + "Voice recognition is present.");
	}

	/**
	 * Shows and speaks the voice recognition error.
	 */
	public void checkVoiceReconError(int error){
		List errorMessages = handler.ReconErrorHandler(error);
		showToastMessage((String) errorMessages.get(0));
		speak((String) errorMessages.get(1));
		// A recognition error also ends any pending multi-step task. The handler's list gives the
		// toast text at index 0 and the spoken text at index 1.
		clearVariables();
	}

	/**
	 * Reacts to Facebook session changes. Posts the pending post after reauthorization.
	 */
	final void onSessionStateChange(Session session, SessionState state, Exception exception){
		if(state.isOpened()){
			if(postReauth && state.equals(SessionState.OPENED_TOKEN_UPDATED)){
				// postReauth is cleared before posting; postFacebook sets it again if the
				// permission is still missing, so one update triggers at most one attempt.
				postReauth = false;
				postFacebook(pendingPost);
			}
		}
	}

	/**
	 * Handles the results of the TTS check, the camera and the picture picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		Uri resultData = null;
		
		// After the activity finishes, the result code is checked out.
		switch(requestCode){
	        // Request codes: 0 is the TTS data check from onCreate and speak(), 1337 the camera
	        // from takePicture(), 100 the picker from sharePicture().
	        case TTS_DATA_REQUEST_CODE:
	            // The engine is created only once the data check passes, so voice stays null until
	            // then and onInit follows this construction.
	            if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
	    			// Create the Text-To-Speech (TTS) engine.
	                if(voice != null){ // A check started by a failed speak() replaces the engine.
	                	voice.shutdown();
	                }
	                voice = new TextToSpeech(this, this);
	    	        
	    			// Get the speakers Speed.
	    			int speakRate = preferences.getInt("MarkVoiceSpeed", 100);
	    			// MarkVoiceSpeed is a percentage. 100 gives a rate of 1.0f and 150 gives 1.5f;
	    			// the float divisor keeps 150/100 from truncating to 1.
	    			float fspeed = speakRate/100.0f;
	    			LogMark.d("LogMark", TAG + "Velocidade de fala: " + fspeed);
	    			voice.setSpeechRate(fspeed);
	    			LogMark.d("LogMark", TAG + "Engine: " + voice.getDefaultEngine());
	            }
	            else {
	                // Missing data, install it
	                Intent installIntent = new Intent();
	                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	                startActivity(installIntent);
	    			LogMark.d("LogMark", TAG + "Starts TTS process.");
	            }
	            break;
			
			case 1337: // When a photograph is taken.
			    // Reads back the path stored by takePicture().
			    String retrievedUri = preferences.getString("PersistentUri", null);
			    
			    if (retrievedUri == null){
			    	speak("N\u00e3o recuperou a URI");
			    } else if(resultCode == RESULT_OK){ // A cancelled camera wrote no picture.
				    onInputPhoto(Uri.parse(retrievedUri));
			    }
			break;

		case 100: // When a picture is picked to be shared.
			if(resultCode == RESULT_OK){
				resultData = data.getData();
				speak(getString(2131165462));
		    	
				Intent sendPicture = new Intent(Intent.ACTION_SEND);
		        sendPicture.setType("image/*");
		        sendPicture.putExtra(Intent.EXTRA_STREAM, resultData);
		        startActivity(Intent.createChooser(sendPicture, (String)getResources().getText(2131165275)));
			}
			break;
	    }// end switch
	} // end onActivityResult

	/** 
	 * Communication with DialogContact.
	 * <p>Continues the task with the chosen contact.</p>
	 * 
	 * <p> @param String ID of the chosen contact.</p>
	 */
	@Override
	public void onChoseDialogItem(DialogFragment contactDialog,
			String data, boolean multi) {
		LogMark.d("LogMark", TAG + "User chosed contact.");
		// The dialog is dismissed before the task continues, so any new dialog opened by
		// contactListed is not covered by it.
		contactDialog.dismiss();

		contactListed(data);
	}

	/** 
	 * Communication with DialogConfirmMessage.
	 * <p>If the user confirm the values, saves them and sends the message.</p>
	 */
	@Override
	public void onMessagePositiveClick(DialogFragment confirmMessageDialog, String text,
			String number, String name) {
		LogMark.d("LogMark", TAG + "User confirmed the values.");

		SharedPreferences messagPreferences = getSharedPreferences("MessageHistory", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = messagPreferences.edit();
		
		// Saves the last message.
		editor.clear();
		editor.putString("MessageNumber", number);
		editor.putString("MessageName", name);
		editor.putString("MessageText", text);
		editor.commit();
		
		sendMessage(text, number);
		onInputMessage(text, name, number);
	}

	/** 
	 * Communication with DialogConfirmMessage.
	 * <p>If the user didn't confirm the values, does nothing.</p>
	 */
	@Override
	public void onMessageNegativeClick(DialogFragment confirmMessageDialog) {
		LogMark.d("LogMark", TAG + "User did not confirmed the values. Return.");
		clearVariables();
	}

	/** 
	 * Communication with CardPlace.
	 */
	@Override
	public void onDetailChosen() {
		// Same as for settings: opening a place detail must not start the floating button in
		// onStop.
		airButton = false;
	}

	/** 
	 * Removes the cards when a dialog is dismissed.
	 */
	@Override
	public void onDismissDialog() {
		clearCards();
	}

	/** 
	 * Communication with CardMap.
	 * 
	 * <p> @param boolean result of the operation.</p>
	 */
	@Override
	public void onMapResult(int option, boolean result) {
		
		switch (option) {
			case 0:	if(result == true){
						speak(getString(2131165471));
					} else{
						speak(getString(2131165510));
					}
					
				break;
	
			default:
				if(result == true){
					speak(getString(2131165471));
				} else{
					speak(getString(2131165510));
				}
				break;
		}
	}

	/** 
	 * Communication with DialogAskTime. Shows the Timer Card.
	 * <p>Is called from {@link #setTimer()}.</p>
	 */
	@Override
	public void onAskPositiveClick(DialogFragment dialog, float minutes) {
		LogMark.d("LogMark", TAG + "User confirmed the values.");

		onInputTimer(minutes);
	}

	/** 
	 * Communication with DialogAskTime. Cancels the timer.
	 * <p>Is called from {@link #setTimer()}.</p>
	 */
	@Override
	public void onAskNegativeClick(DialogFragment dialog) {
		LogMark.d("LogMark", TAG + "User did not confirmed the values. Return.");
		clearVariables();
	}
	
	/** 
	 * Communication with DialogDate. Sends to calendar after date is saved.
	 * <p>Uses {@link #saveEvent(String, String, String, int[])}.</p>
	 */
	@Override
	public void onDateSaved(DialogFragment dialog, int day, int month, int year, String name,
			String desc, String place) {
		// The array order here must match the indexes read in saveEvent.
		saveEvent(name, desc, place, new int[] {day, month, year});
	}

	/** 
	 * Communication with DialogTime. Runs the step given by {@link #secondaryTask}.
	 * <p>Is called from {@link #saveAlarm(String)}.</p>
	 */
	@Override
	public void onTimeSaved(DialogFragment dialog, int hour, int minute, String name, String title,
			String place, int[] date, int[] time) {
		
		// Any other secondaryTask value leaves the dialog's result unused and the task state
		// untouched.
		switch (secondaryTask) {
			case 10: // Save alarm
						Intent setAlarm = new Intent(AlarmClock.ACTION_SET_ALARM);
						setAlarm.putExtra(AlarmClock.EXTRA_MESSAGE, title);
						setAlarm.putExtra(AlarmClock.EXTRA_HOUR, hour);
						setAlarm.putExtra(AlarmClock.EXTRA_MINUTES, minute);
						startActivity(setAlarm);
						clearVariables();
				break;

			default:
				break;
		}
	}	
    
	/** 
	 * Keeps the ID of the attached card.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Every attached fragment passes through here, dialogs included, so this holds the id of
		// whatever was attached last. A card added into fragment_container gets that container's
		// id, and the card lookups below depend on it. A dialog shown without a container sets it
		// to 0.
		currentCardID = fragment.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903091);
		RelativeLayout layout = (RelativeLayout) findViewById(2131623948);
		textHint = (TextView) findViewById(2131623945);
		bt_listen = (ImageButton) findViewById(2131623946);
		ActivityStart.context = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad at the bottom of the screen.
		adView = new AdView(this);
		adView.setAdUnitId(getString(2131165525));
		adView.setAdSize(AdSize.BANNER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adView, params);
		// An ad is requested only when connected; otherwise the view stays empty.
		if(new ActionConDetect(getApplicationContext()).isConnectingToInternet()){
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("wDD18LceLvzvjDYDcmegFBfkHPY=").addTestDevice("P9qUm5sFx0R3cZNh0VDuCqu8C78=")
					.addTestDevice("P9qUm5sFx0R3cZNh0VDuCqu8C78=").build();
			adView.loadAd(adRequest);
		} else{
			LogMark.w("LogMark", TAG + "Not connected to the internet.");
		}
		
		// Checks the TTS data. The TTS is created in onActivityResult.
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The TTS engine is not built here; it is created in onActivityResult once this check
		// passes.
		startActivityForResult(checkIntent, TTS_DATA_REQUEST_CODE);
		checkVoiceRecon();
		
		listener = SpeechRecognizer.createSpeechRecognizer(this);
		listener.setRecognitionListener(new ReconListener(this));
		flagTask = false;
		chosenTask = 0;
		secondaryTask = 0;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		GlobalHandler.setContext(getApplicationContext());
		// The command words are loaded here, not in onInit, which runs only once a TTS engine
		// exists (and again for each rebuilt one).
		handler.populateStrings(0);
		handler.populateStrings(1);
		handler.populateStrings(2);
		handler.populateStrings(3);
		
		if(findViewById(R.id.fragment_container) != null){
			if(savedInstanceState == null){
				LogMark.d("LogMark", TAG + "Starting.");
			} else{
				// A recreated activity does not greet again and restores the Facebook post waiting
				// for reauthorization.
				saidHello = true;
				LogMark.d("LogMark", TAG + "Recovering from configuration change.");
				postReauth = savedInstanceState.getBoolean(pendingPostReauthKey, false);
				pendingPost = savedInstanceState.getString(pendingPostKey);
				secondaryTask = savedInstanceState.getInt("secondaryTask");
			}
		}
		
		// Facebook
		uiHelper = new UiLifecycleHelper(this, new SessionStateCallback(this));
		uiHelper.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT > 9){
			// Lifts every thread policy check, so disk or network access on the main thread is
			// neither reported nor blocked.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		
		// Twitter
		twpref = getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(getString(2131165519), getString(2131165520));
		if(twpref.getBoolean("SocialTwitterAvailable", false)){
			String token = twpref.getString("SocialTwitterToken", null);
			String secret = twpref.getString("SocialTwitterSecret", null);
			// The stored access token is applied only when both token and secret are present.
			if(token != null && secret != null){
				AccessToken accessToken = new AccessToken(token, secret);
				twitter.setOAuthAccessToken(accessToken);
				LogMark.d("LogMark", TAG + "Retrieved twitter auth data. Access token OK.");
			} else{
				LogMark.d("LogMark", TAG + "Twitter auth data null. Twitter off.");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(2131558400, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2131624079: // Settings
				preferencesSettings();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		uiHelper.onDestroy();
		// voice is null until the TTS data check has passed, so it may not exist yet.
		if(voice != null){
			if(voice.isSpeaking()){
				voice.stop();
			}
			voice.shutdown();
			voice = null;
		}
		if(listener != null){
			listener.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Handles the data sent by other components, then greets the user.
	 */
	@Override
	public void onInit(int status) {
		// onInit runs for every TextToSpeech built with this listener, including the one rebuilt
		// in onActivityResult after a failed speak(). saidHello keeps the launch intent below
		// from being handled again then, and the greeting from repeating.
		Intent callIntent = getIntent();
		if(!saidHello && callIntent.getStringExtra("TAG") != null){
			if(callIntent.getStringExtra("TAG").equals(contactCardTAG)){
				String query = callIntent.getStringExtra("Query");
				saidHello = true;
				onInputContact(query);
			} else if(callIntent.getStringExtra("TAG").equals(musicCardTAG)){
				ArrayList songsList = new ArrayList<>();
				// ListSize is passed on as the count, defaulting to 1, and is not checked against
				// the list length.
				int listSize = callIntent.getIntExtra("ListSize", 1);
				ArrayList songs = callIntent.getStringArrayListExtra("List");
				// Each item is "title#path".
				for(int count = 0; count < songs.size(); count++){
					HashMap song_path = new HashMap<>();
					LogMark.d("LogMark", TAG + (String) songs.get(count));
					// Each item must be "title#path", e.g. "Song#/sdcard/Music/song.mp3" gives
					// title "Song" and that path. An item without '#' throws here, and a '#'
					// inside the title shifts the pieces.
					String[] parts = ((String) songs.get(count)).split("#");
					song_path.put("songTitle", parts[0]);
					song_path.put("songPath", parts[1]);
					songsList.add(song_path);
				}
				saidHello = true;
				onInputMusic(songsList, listSize);
			} else if(callIntent.getStringExtra("TAG").equals("AddEvent")){
				String title = callIntent.getStringExtra("Title");
				String desc = callIntent.getStringExtra("Desc");
				String local = callIntent.getStringExtra("Local");
				saidHello = true;
				setDateEvent(title, desc, local);
			} else if(callIntent.getStringExtra("TAG").equals("AddAlarm")){
				String message = callIntent.getStringExtra("Message");
				saidHello = true;
				saveAlarm(message);
			} else if(callIntent.getStringExtra("TAG").equals("SetTimer")){
				saidHello = true;
				setTimer();
			} else if(callIntent.getStringExtra("TAG").equals(mapCardTAG)){
				int option = Integer.parseInt(callIntent.getStringExtra("Data"));
				saidHello = true;
				onInputMap(option);
			} else if(callIntent.getStringExtra("TAG").equals(placeCardTAG)){
				int option = Integer.parseInt(callIntent.getStringExtra("Option"));
				saidHello = true;
				onInputPlace(option);
			}
		}
		
		if(status == TextToSpeech.SUCCESS){
			setLocale();
			if(!saidHello){
				greetUser();
				saidHello = true;
			}
		} else if(status == TextToSpeech.ERROR){
			showToastMessage((String) getResources().getText(2131165495));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		if(session != null && (session.isOpened() || session.isClosed())){
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
		// Settings and place details clear airButton only for their own stop.
		airButton = true;
		removeFloatBtn();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a pending post, and the alarm step of an open time
		// picker, survive recreation.
		outState.putBoolean(pendingPostReauthKey, postReauth);
		outState.putInt("secondaryTask", secondaryTask);
		outState.putString(pendingPostKey, pendingPost);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The floating button exists only while this screen is hidden. It is started here when
		// allowed and stopped again in onResume.
		if(airButton){
			checkFloatButton();
		}
	}

	/**
	 * Listen button click.
	 */
	public void task(View view){
		listen();
		flagTask = true;
		// textMatch is null only until the first clearVariables, which sets it to "".
		if(textMatch == null){
			LogMark.d("LogMark", TAG + "Waiting speech input.");
		}
	}
}
