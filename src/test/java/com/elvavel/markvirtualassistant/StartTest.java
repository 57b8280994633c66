/*
 * Drives the app's launch flow through Robolectric. On a fresh install ActivityStart opens the
 * manual, the manual's done button opens setup, and confirming setup's dialog opens ActivityMain
 * and stores FirstRun as false. Once FirstRun is false, ActivityStart opens ActivityMain directly.
 * Each step builds the next activity from the intent that the next helper returns.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Idles the main looper first, so that starts posted from lifecycle callbacks have run, then
	 * checks the target class of the activity's next started intent. If nothing was started the
	 * intent is null, getComponent throws, and the test fails.
	 */
	private Intent next(Activity activity, Class<?> expected) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void firstRunGoesThroughManualAndSetupToMain() {
		// Puts a voicemail number on the shadowed TelephonyManager before any activity is built,
		// so the first-run flow reads "*100" rather than nothing.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setVoiceMailNumber("*100");
		Activity start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		Activity manual = Robolectric.buildActivity(ActivityManualIni.class, next(start, ActivityManualIni.class)).setup().get();
		manual.findViewById(R.id.btManualDone).performClick();
		Activity setup = Robolectric.buildActivity(ActivitySetup.class, next(manual, ActivitySetup.class)).setup().get();
		((EditText) setup.findViewById(R.id.etConfigName)).setText("Ana");
		((EditText) setup.findViewById(R.id.etConfigNumber)).setText("5550001");
		((EditText) setup.findViewById(R.id.etConfigEMNumber)).setText("5550911");
		setup.findViewById(R.id.btConfigDone).performClick();
		// The done click shows a confirmation dialog, so the looper is idled before the latest
		// dialog is fetched; its positive button is what starts ActivityMain.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(setup, ActivityMain.class);
		// The default of true treats a missing key as a first run, so reading false proves the
		// flow wrote the flag.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FirstRun", true));
	}

	@Test
	public void laterRunGoesStraightToMain() {
		// commit writes synchronously, so the flag is stored before ActivityStart reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FirstRun", false).commit();
		Activity start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		next(start, ActivityMain.class);
	}
}
