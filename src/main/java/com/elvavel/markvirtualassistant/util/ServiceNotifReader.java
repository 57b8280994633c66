/*
 * Reads incoming notifications aloud as an accessibility service. onServiceConnected builds the
 * text-to-speech engine once, sets its speech rate from the stored "MarkVoiceSpeed" preference,
 * and limits the events it receives to notification changes. onInit applies the device locale once
 * the engine is ready. Each notification event is wrapped in a NotificationObject, and its text is
 * queued for speech. onDestroy and onInterrupt stop and release the engine, and onInterrupt builds
 * a new one at once.
 */
package com.elvavel.markvirtualassistant.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import com.elvavel.markvirtualassistant.ActivityStart;
import com.elvavel.markvirtualassistant.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ServiceNotifReader extends AccessibilityService implements TextToSpeech.OnInitListener {

    private static final String TAG = "Util.ServiceNotifReader ";

    /**
     * Null after onDestroy or onInterrupt until onServiceConnected creates a new engine.
     */
    private TextToSpeech voice;
    SharedPreferences preferences;

    /**
     * Keeps onServiceConnected from building a second engine while one exists.
     */
    private boolean isInit = false;

    /**
     * Uses the device's default locale. A missing or unsupported language is only logged, and the
     * engine keeps its previous language.
     */
    private void setLocale()
    {
        Locale locale = Locale.getDefault();
        int result = voice.setLanguage(locale);
        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED)
            LogMark.d("LogMark", TAG + "Language is not available.");
        else
            LogMark.d("LogMark", TAG + "Language available and setted.");
    }

    private void speak(String text)
    {
        // Speaking on the music stream makes the volume follow the media volume, and QUEUE_ADD
        // reads notifications one after another instead of cutting off the current one.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));
        int result = voice.speak(text, TextToSpeech.QUEUE_ADD, params);

        if (result == TextToSpeech.SUCCESS)
            LogMark.d("LogMark",TAG + "Spoke: " + text);
        else if (result == TextToSpeech.ERROR) {
            // On error this opens the speech-data check as a new task, since it starts from a
            // service. It reapplies the locale and retries once, but without waiting for the check
            // to finish.
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(checkIntent);
            setLocale();

            result = voice.speak(text, TextToSpeech.QUEUE_ADD, params);
            if (result == TextToSpeech.SUCCESS)
                LogMark.d("LogMark",TAG + "Spoke: " + text);
            else if (result == TextToSpeech.ERROR)
                LogMark.d("LogMark",TAG + "Unnable to speak " + text + " .");
            else
                LogMark.d("LogMark",TAG + "Unkown error.");
        }
        else
            LogMark.d("LogMark",TAG + "Unkown error.");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if(event.getEventType()==AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            // Publishes this service in a static field on each notification event.
            ActivityStart.context = this;

            LogMark.d("LogMark", TAG + "Reading event.");

            NotificationObject obj = new NotificationObject();

            obj.setNoficationPackage(String.valueOf(event.getPackageName()));
            // The event text is a list, so its string form is bracketed and comma-joined, e.g.
            // "[New message, Hi]", and that whole string is spoken.
            obj.setNotificationText(String.valueOf(event.getText().toString()));
            obj.setNotificationDTM(new Date());

            speak(obj.getNotificationText());
        }
    }

    @Override
    public void onDestroy() {
        if (voice != null) {
            if (voice.isSpeaking())
                voice.stop();
            voice.shutdown();
            voice = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            setLocale();
        } else
        if (status == TextToSpeech.ERROR) {
            LogMark.d("LogMark",TAG + (String) getResources().getText(R.string.textToSpeechInitError));
        }
    }

    @Override
    public void onInterrupt() {
        // Clearing isInit makes onServiceConnected build a new engine for the next notification,
        // as the system does not reconnect the service after an interrupt.
        isInit = false;
        if (voice != null) {
            if (voice.isSpeaking())
                voice.stop();
            voice.shutdown();
            voice = null;
        }
        onServiceConnected();
    }

    @Override
    protected void onServiceConnected() {
        if (!isInit)
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            voice = new TextToSpeech(this, this); //Generate TextToSpeech Variable

            LogMark.d("LogMark", TAG + preferences.getInt("MarkVoiceSpeed", 100) );

            // The preference holds a percentage: the default of 100 gives 1.0, the normal rate,
            // and 150 gives 1.5.
            float vSpeed = (float) preferences.getInt("MarkVoiceSpeed", 100) / 100f;

            LogMark.d("LogMark", TAG + "Velocidade de fala: " + vSpeed);

            voice.setSpeechRate(vSpeed);

            //Configure
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // Replaces the service configuration so that only notification state changes arrive,
            // and declares spoken feedback.
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
            this.setServiceInfo(info);

            isInit = true;
        }
    }
}
