/*
 * Exercises the util helpers under Robolectric: the notification reader's speech and shutdown,
 * LogMark's per-level files and log output, the signature hash logger, the JSSE provider entries,
 * connectivity detection, and the reader's fallback when speech fails. The reader tests share the
 * reader helper, which creates and binds the service and then calls its connect hook. After that
 * they take the newest TextToSpeech instance as the reader's voice.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.elvavel.markvirtualassistant.util.ActionConDetect;
import com.elvavel.markvirtualassistant.util.ActionGetHash;
import com.elvavel.markvirtualassistant.util.LogMark;
import com.elvavel.markvirtualassistant.util.ProviderJSSE;
import com.elvavel.markvirtualassistant.util.ServiceNotifReader;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Binds the reader as Android does once it is enabled in the accessibility settings. */
	private ServiceController<ServiceNotifReader> reader() throws Exception {
		// The SERVICE_INTERFACE action matches the intent the system uses when it binds an
		// accessibility service.
		ServiceController<ServiceNotifReader> reader = Robolectric.buildService(ServiceNotifReader.class, new Intent(AccessibilityService.SERVICE_INTERFACE)).create().bind();
		// onServiceConnected is protected in AccessibilityService, so it is fetched there and made
		// accessible; invoking it on the service instance runs the service's own override.
		Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
		connected.setAccessible(true);
		connected.invoke(reader.get());
		return reader;
	}

	/**
	 * Every event comes from the same package and carries one text item, so only the event type
	 * varies between calls.
	 */
	private AccessibilityEvent event(int type, String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName("host.messages");
		event.getText().add(text);
		return event;
	}

	@Test
	public void readerSpeaksNotificationsAtTheStoredRateAndStopsOnInterruptAndDestroy() throws Exception {
		// The rate is stored before binding, so the reader sees 150 when it sets up its voice.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("MarkVoiceSpeed", 150).commit();
		ServiceController<ServiceNotifReader> reader = reader();
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reads the private params bundle of the voice, where the rate is kept under
		// KEY_PARAM_RATE.
		assertEquals(150, ((Bundle) ReflectionHelpers.getField(voice, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		reader.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "Button"));
		reader.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "New message"));
		// The join would put "|" between several entries, so this proves exactly one utterance:
		// the notification's text list in bracketed form, with nothing from the click event.
		assertEquals("[New message]", String.join("|", shadowOf(voice).getSpokenTextList()));
		reader.get().onInterrupt();
		assertTrue(shadowOf(voice).isShutdown());
		// Binding again makes a new voice, so unbind then destroy can be checked to shut that one
		// down as well.
		reader = reader();
		voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		reader.unbind().destroy();
		assertTrue(shadowOf(voice).isShutdown());
	}

	@Test
	public void logMarkMakesTheFilesWithoutLogcatListsThemAndLogs() throws Exception {
		// mkdirs makes sure the folder exists before setData is given its path.
		File folder = new File(app.getFilesDir(), "logs");
		folder.mkdirs();
		LogMark.setData(folder.getPath(), app);
		String[] levels = {"debug", "error", "info", "verbose", "warn"};
		// setData alone creates one file per level, and logFileList holds their absolute paths.
		assertEquals(5, LogMark.logFileList().size());
		for (String level : levels) {
			assertTrue(LogMark.logFileList().contains(new File(folder, "log." + level).getAbsolutePath()));
			new File(folder, "log." + level + ".1").createNewFile();
		}
		LogMark.d("T", "d");
		LogMark.e("T", "e");
		LogMark.i("T", "i");
		LogMark.v("T", "v");
		LogMark.w("T", "w");
		// After one call at each level its ".1" file no longer exists. ShadowLog lists the tag's
		// entries in call order, so index i matches the i-th level.
		for (int i = 0; i < 5; i++) {
			assertFalse(new File(folder, "log." + levels[i] + ".1").exists());
			assertEquals(new int[] {Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN}[i], ShadowLog.getLogsForTag("T").get(i).type);
		}
		// With MarkLogFiles false, setData on a new folder leaves the file list empty.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MarkLogFiles", false).commit();
		LogMark.setData(app.getCacheDir().getPath(), app);
		assertTrue(LogMark.logFileList().isEmpty());
	}

	@Test
	public void showHashLogsTheBase64Sha1OfEachSignature() throws Exception {
		// These four bytes stand in as the app's only signature, so exactly one hash is logged.
		byte[] cert = {1, 2, 3, 4};
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(cert)};
		new ActionGetHash().ShowHash(Robolectric.setupActivity(Activity.class));
		// Flag 0 is Base64.DEFAULT, so the expected text includes the line terminator it appends,
		// and the logged message must match that exactly.
		String expected = new String(Base64.encode(MessageDigest.getInstance("SHA-1").digest(cert), 0));
		assertEquals(expected, ShadowLog.getLogsForTag("Hash key: ").get(0).msg);
	}

	@Test
	public void providerJsseRegistersItsNameAndServices() {
		Security.addProvider(new ProviderJSSE());
		Provider provider = Security.getProvider("HarmonyJSSE");
		// The provider is removed straight after lookup so later tests don't see it in the
		// JVM-wide list; the looked-up object still answers its properties.
		Security.removeProvider("HarmonyJSSE");
		assertEquals("org.apache.harmony.xnet.provider.jsse.SSLContextImpl", provider.getProperty("SSLContext.TLS"));
		assertEquals("TLS", provider.getProperty("Alg.Alias.SSLContext.TLSv1"));
	}

	@Test
	public void conDetectAnswersFromTheNetworkList() {
		// The default shadow network list reports a connection.
		assertTrue(new ActionConDetect(app).isConnectingToInternet());
		ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every entry is replaced with a DISCONNECTED one of the same type, so the false answer
		// comes from the list itself.
		for (NetworkInfo info : networks.getAllNetworkInfo()) {
			shadowOf(networks).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(new ActionConDetect(app).isConnectingToInternet());
	}

	@Test
	public void readerSpeaksAfterAnInterruptAndAsksForVoiceDataInANewTaskWhenSpeechFails() throws Exception {
		ServiceNotifReader reader = reader().get();
		reader.onInterrupt();
		// Speech still works after an interrupt, so the newest instance is the voice that spoke
		// "After".
		reader.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "After"));
		TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("[After]", String.join("|", shadowOf(voice).getSpokenTextList()));
		// Shutting that voice down makes the next speak attempt fail.
		voice.shutdown();
		reader.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "Failed"));
		// The check-data activity is started from the application context, which is why the
		// new-task flag is asserted.
		Intent check = shadowOf(app).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		assertTrue((check.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
