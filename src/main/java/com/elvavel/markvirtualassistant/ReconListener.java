/*
 * Turns speech-recognizer callbacks into steps of a spoken dialogue run by ActivityMain. The
 * activity's chosenTask field decides which step a final result belongs to; each step resets
 * chosenTask and secondaryTask to 0, reads the candidate list into the shared textMatchList and
 * acts on the first candidate. Multi-step flows chain by setting the next chosenTask and calling
 * listen(), so the next onResults lands in the following case: 13 then 14, and 16 then 17 then 18.
 * Values collected along the way are carried in textMatch and secondTextMatch.
 */
package com.elvavel.markvirtualassistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.elvavel.markvirtualassistant.util.LogMark;

class ReconListener implements RecognitionListener {
	
	private String TAG = "ReconListener";
	
	/**
	 * Empties the activity's shared list; each step calls it after taking the first candidate and
	 * before handing control back to the activity.
	 */
	private void clearList(){
		activity.textMatchList.clear();
	}
	
	/**
	 * Every value this listener reads or writes lives on this activity; the listener keeps no
	 * dialogue state of its own.
	 */
	final private ActivityMain activity;

	ReconListener(ActivityMain act) {
		this.activity = act;
	}
	
	@Override
	public void onBeginningOfSpeech() {
		LogMark.d("LogMark", TAG + "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		LogMark.d("LogMark", TAG + "onEndOfSpeech");
	}

	@Override
	public void onError(int error) {
		LogMark.d("LogMark", TAG + "error " + error);
		// The raw SpeechRecognizer error code goes to the activity unchanged; how each code is
		// handled is decided there.
		activity.checkVoiceReconError(error);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {

	}

	/**
	 * Partial results are ignored; only the final list delivered to onResults drives the dialogue.
	 */
	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		LogMark.d("LogMark", TAG + "onReadyForSpeech");
		// A 300 ms vibration, with the int widened to the long that vibrate takes, marks the
		// moment the recognizer starts accepting speech.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		int milliseconds = 300;
		vibrator.vibrate(milliseconds);
	}

	@Override
	public void onResults(Bundle results) {
		
		LogMark.d("LogMark", TAG + "onResults " + results);
		
		
		// A chosenTask value with no matching case leaves the result unread and the task fields
		// untouched.
		switch(activity.chosenTask) {
		
		//default value; hands the recognized speech to the task handler when a task is flagged
		case 0:
			// RESULTS_RECOGNITION is the key for the list of candidate
			// transcriptions, with the best candidate first.
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			// Case 0 does not reset chosenTask; when no task is flagged the candidates simply stay
			// in textMatchList for the activity.
			if (activity.flagTask == true) {
				LogMark.d("LogMark", TAG + "Saved values to variables.");
				LogMark.d("LogMark", TAG + "Task detected. Sending to taskHandler().");
				activity.taskHandler();
			} else {
				LogMark.d("LogMark", TAG + "Not a task. Retrieve match.");	
			}
			break;
		
		//message recipient
		case 10:
			//check if the list with the recognized speech is not empty, then get the first match
			activity.chosenTask = 0;
			// Both task fields are reset before the result is read, so an empty result leaves the
			// dialogue back at case 0.
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				String contact = (String) activity.getResources().getText(R.string.talk2me);
				
				String firstMatch = activity.textMatchList.get(0);
				// Every occurrence of the talk2me text is removed and nothing is trimmed, so any
				// spaces left around the name are passed on to contact().
				String gotPerson = firstMatch.replace(contact, "");
				
				// The contact lookup for a message recipient is started with secondaryTask 20; the
				// email and call steps use 21 and 22 for the same call.
				activity.secondaryTask = 20;
				
				clearList();
				activity.contact(gotPerson);
				
			//or else, reset the hint and send back to the beginning
			} else if (results == null || activity.textMatchList.size() == 0) {
				// With nothing recognized the hint returns to the main text and, with chosenTask
				// already 0, the next result goes to case 0.
				activity.textHint.setHint(R.string.hint_main);
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
			}
			
			break;
			
		//message content
		case 11:
			activity.chosenTask = 0;
				activity.secondaryTask = 0;
			
			String messageRequest = activity.secondTextMatch;
			String messageReciptient = activity.textMatch;
			
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading content.");
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				String firstMatch = activity.textMatchList.get(0);
				// Upper-cases the first character and adds a period, so "see you soon" becomes
				// "See you soon.".
				String capitalized = Character.toUpperCase(firstMatch.charAt(0)) + firstMatch.substring(1);
				String period = ".";
				String messageContent = capitalized + period;
				
				LogMark.d("MainActivity", "Starting message send request.");
				
				String letme1 = (String) activity.getResources().getText(R.string.letme_1);
				String letme2 = (String) activity.getResources().getText(R.string.letme_2);
				
				// The hint reads letme1, the content, letme2, the request text and a trailing "
				// ?", separated by single spaces.
				activity.textHint.setHint(letme1 + " " + messageContent + " " + letme2 + " " + messageRequest + " ?");
						
				activity.secondTextMatch = messageContent;
				
				clearList();
				String sendMSG = (String) activity.getResources().getText(R.string.sendMSG);
				// The prompt is spoken and waitSpeech runs before the confirmation dialog opens
				// with content, request and recipient.
				activity.speak(sendMSG);
				activity.waitSpeech();
				clearList();				
				
				activity.confirmMessageDialog(messageContent,messageRequest,messageReciptient);
				
			}else if (results == null || activity.textMatchList.size() == 0) {
				activity.textHint.setHint(R.string.hint_main);
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
			}
			
			break;
			
		//email destination
		case 12:
		
		activity.chosenTask = 0;
			activity.secondaryTask = 0;
				
		LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading email destination.");
		
		activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (activity.textMatchList.size() > 0) {
			String contact = (String) activity.getResources().getText(R.string.talk2me);
			
			String firstMatch = activity.textMatchList.get(0);
			String gotPerson = firstMatch.replace(contact, "");
		
			activity.secondaryTask = 21;
			
			clearList();
			activity.contact(gotPerson);
			
		//return to the beginning if no translation might be found	
		} else if (results == null || activity.textMatchList.size() == 0) {
			// Unlike the message-recipient step, an empty result here does not reset the hint.
			LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
		}
		
		break;
		
		//email subject
		case 13:
		
		activity.chosenTask = 0;
			activity.secondaryTask = 0;
		
		LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading email subject.");
		
		activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (activity.textMatchList.size() > 0) {
			// The subject is kept in secondTextMatch, where case 14 reads it back as the email
			// subject.
			activity.secondTextMatch = activity.textMatchList.get(0);
			
			String requestEmail = (String) activity.getResources().getText(R.string.requestEmail);
			activity.textHint.setHint(requestEmail);
			
			activity.speak(requestEmail);
			
			LogMark.d("Email", "Requested content to email.");
			
			//listen again for the email content
			activity.chosenTask = 14;
			// waitSpeech sits between the spoken prompt and listen(), the same order every
			// prompting step uses.
			activity.waitSpeech();
			
			clearList();
			// With chosenTask set to 14 just above, the next final result is handled as the email
			// body.
			activity.listen();
			
		} else if (results == null || activity.textMatchList.size() == 0) {
			LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
		}
		
		break;
		
		//email content
		case 14:
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading email content.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				String smsContent = activity.textMatchList.get(0);
				String eMailSubject = activity.secondTextMatch;
				// The recipient is taken from textMatch, which this class does not write in the
				// email flow, so its value comes from the activity.
				String eMailTo = activity.textMatch;
				
				String emailNotification = (String) activity.getResources().getText(R.string.emailNotification);
				activity.speak(emailNotification);
				activity.textHint.setHint(R.string.hint_main);
				
				clearList();
				// compose receives recipient, subject and body in that order; the body is the
				// first candidate unchanged.
				activity.compose(eMailTo, eMailSubject, smsContent);
				
			} else if (results == null || activity.textMatchList.size() == 0) {
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
			}
			
			break;
			
		//call request
		case 15:
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading calling request.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				//name of the contact to be called
				String toRemove = (String) activity.getResources().getText(R.string.talk2me);
				// Same name extraction as the message-recipient step: the talk2me text is stripped
				// from the first candidate.
				String contact = activity.textMatchList.get(0).replace(toRemove, "");
				String calling = (String) activity.getResources().getText(R.string.calling);
				
				activity.speak(calling);
				activity.textHint.setHint(R.string.hint_main);
				
				// The calling notice is spoken before contact() runs with secondaryTask 22.
				activity.secondaryTask = 22;
				
				clearList();
				
				activity.contact(contact);
									
			} else if (results == null || activity.textMatchList.size() == 0) {
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
			}
			
			break;			
			
		case 16:
			
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading event title.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				// The event title goes into textMatch and is passed as the first argument to
				// setDateEvent in case 18.
				activity.textMatch = activity.textMatchList.get(0);
				
				String dateContent = (String) activity.getResources().getText(R.string.datecontent1);
				activity.speak(dateContent);
				activity.textHint.setHint(dateContent);
				
				clearList();
				activity.waitSpeech();	
				activity.chosenTask = 17;
				activity.listen();
										
			}else if (results == null || activity.textMatchList.size() == 0) {

				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
				// From this step on, an empty result also calls clearVariables, unlike the
				// message, email and call steps above.
				activity.clearVariables();
			}
			
			break;
			
		case 17:
			
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading event description.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				// The event description is stored in secondTextMatch for case 18.
				activity.secondTextMatch = activity.textMatchList.get(0);
				
				String dateContent = (String) activity.getResources().getText(R.string.datecontent2);
				activity.speak(dateContent);
				activity.textHint.setHint(dateContent);
				
				clearList();
				activity.waitSpeech();	
				activity.chosenTask = 18;
				activity.listen();
										
			}else if (results == null || activity.textMatchList.size() == 0) {
				
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
				activity.clearVariables();
			}
			
			break;
			
		case 18:
			
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading event local.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			if (activity.textMatchList.size() > 0) {
				
				String tertiaryTextMatch = activity.textMatchList.get(0);
				
				clearList();
				
				// setDateEvent gets title, description and the location just heard, in that order;
				// the location is never stored on the activity.
				activity.setDateEvent(activity.textMatch,activity.secondTextMatch,tertiaryTextMatch);
										
			} else if (results == null || activity.textMatchList.size() == 0) {
				
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
				activity.clearVariables();
			}
			
			break;	

		case 19:
			
			LogMark.d("LogMark", TAG + "chosenTask rebooted. Reading alarm message.");
			
			activity.chosenTask = 0;
			activity.secondaryTask = 0;
			
			activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (activity.textMatchList.size() > 0) {
				
				String alarmNotification = activity.textMatchList.get(0);

				clearList();
				
				// The first candidate is passed to saveAlarm unchanged, without capitalization or
				// trailing period.
				activity.saveAlarm(alarmNotification);
										
			} else if (results == null || activity.textMatchList.size() == 0) {
				
				LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
				activity.clearVariables();
			}
			
			break;
			
			case 20:
					
					LogMark.d("LogMark", TAG + "chosenTask rebooted. Listening to facebook post.");
															
					activity.chosenTask = 0;
					activity.secondaryTask = 0;
					
					//Gets string from conversion and makes first letter upper case, then adds a dot
					activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					if (activity.textMatchList.size() > 0) {
						
						String firstMatch = activity.textMatchList.get(0);
						
						// Same capitalization as message content, so "hello world" is posted as
						// "Hello world.".
						String capitalThis = Character.toUpperCase(firstMatch.charAt(0)) + firstMatch.substring(1);
						String toPost = capitalThis + ".";
						
						clearList();
						activity.postFacebook(toPost);
						
					//If list is empty, return without value	
					} else if (results == null || activity.textMatchList.size() == 0) {
						LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
						activity.clearVariables();
					}
					
					break;
					
					case 99:
					
						LogMark.d("LogMark", TAG + "chosenTask rebooted. Listening yes or no answer.");
																
						activity.chosenTask = 0;
						activity.secondaryTask = 0;
						
						activity.textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
						
						if (activity.textMatchList.size() > 0) {
							// Both words come from resources, so the comparison follows the app's
							// language.
							String yesWord = (String) activity.getResources().getText(R.string.yes);
							String noWord = (String) activity.getResources().getText(R.string.no);
							
							String firstMatch = activity.textMatchList.get(0);
							
							//removes leading and trailing whitespace
							firstMatch = firstMatch.trim();
							
							//If the answer is neither yes nor no, say so and listen again
							if (!firstMatch.equalsIgnoreCase(yesWord) 
							&& !firstMatch.contains(yesWord)
							&& !firstMatch.equalsIgnoreCase(noWord)
							&& !firstMatch.contains(noWord)) {
								// The test below mixes equalsIgnoreCase with a case-sensitive
								// contains, so with yesWord "yes" the answer "Yes" passes but "Yes
								// please" does not; any answer that fails gets this fixed English
								// sentence and a new listen on case 99.
								String understand = "Sorry. That's not a yes or no answer";
								activity.speak(understand);
								activity.chosenTask = 99;
								activity.listen();
								
								// This break leaves the switch at once, so chosenTask stays 99 for
								// the repeated question.
								break;
							}
							
						} else if (results == null || activity.textMatchList.size() == 0) {
							LogMark.d("LogMark", TAG + "Unable to read. Return to begin.");
							activity.clearVariables();
						}
						
						// A recognized yes or no ends here with both task fields at 0 and the
						// candidates left in textMatchList; nothing more is done with the answer
						// in this class.
						break;
						
			}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}
}
