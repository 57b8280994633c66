package com.elvavel.markvirtualassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** ActivityMain as the app starts it, with the host's recognizer and TTS engine answering. */
class MainHost {
	/** The host's speech recognizer: an activity answers RecognizerIntent.ACTION_RECOGNIZE_SPEECH. */
	static void recognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "host.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	static ActivityMain start(Intent intent) {
		recognizer();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		shadowOf(main).getNextStartedActivity(); // the TTS data check
		shadowOf(main).callOnActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return main;
	}

	/** Taps the listen button (unless the app is listening for the next step), then hands over the words. */
	static void say(ActivityMain main, String words) {
		if (main.chosenTask == 0) main.findViewById(R.id.bt_listen).performClick();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		idle();
	}

	/** The dialog of the dialog fragment shown under the tag. */
	static AlertDialog dialog(ActivityMain main, String tag) {
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
