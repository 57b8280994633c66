/*
 * Checks the Photo card's picture flow: camera capture, screenshots, sharing and the default
 * image. start() registers a fake media store, saves the user name that the stored picture's file
 * name is built from, and opens ActivityMain through MainHost. takePicture() acts as the camera
 * app: it writes a small JPEG to the output URI in the capture intent and returns RESULT_OK under
 * request code 1337. shown() reads the URI back from the ImageView, so tests can compare what the
 * card displays with what was stored or sent.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.MediaStoreProvider;

/**
 * Native graphics makes bitmap compression produce real JPEG bytes, which the screenshot test
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	/** The URI of the picture the Photo card's view shows (null when it shows none). */
	private static Uri shown(ActivityMain main) {
		ImageView view = (ImageView) main.findViewById(R.id.photo_view);
		// ImageView keeps the URI given to setImageURI in its private mUri field, which is read
		// here by reflection; a view with no drawable counts as showing nothing.
		return view.getDrawable() == null ? null : (Uri) ReflectionHelpers.getField(view, "mUri");
	}

	/** Asks for a picture; the host camera writes one to the output it is given and returns. */
	private static Intent takePicture(ActivityMain main) throws Exception {
		MainHost.say(main, "take a picture");
		Intent camera = shadowOf(main).getNextStartedActivity();
		// Writes an 8 by 8 JPEG at quality 90 to the URI the screen put in EXTRA_OUTPUT.
		try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Returns no data intent, because the picture is already at the output URI.
		shadowOf(main).callOnActivityResult(1337, Activity.RESULT_OK, null);
		MainHost.idle();
		return camera;
	}

	private static ActivityMain start() {
		// The fake media store is registered under the media authority before the screen starts.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UserName", "Ana").commit();
		return MainHost.start(new Intent());
	}

	@Test
	public void cameraPictureShowsOnThePhotoCardUnlessCancelled() throws Exception {
		ActivityMain main = start();
		MainHost.say(main, "take a picture");
		shadowOf(main).getNextStartedActivity();
		// A cancelled capture must leave no Photo card behind.
		shadowOf(main).callOnActivityResult(1337, Activity.RESULT_CANCELED, null);
		MainHost.idle();
		assertNull(main.findViewById(R.id.photo_view));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, takePicture(main).getAction());
		String stored = main.preferences.getString("PersistentUri", null);
		// The stored URI is a file URI whose name is the saved user name, an underscore and
		// digits, ending in .jpg; the card shows that same URI.
		assertTrue(stored, stored.matches("file://.*/Ana_\\d+\\.jpg"));
		assertEquals(stored, String.valueOf(shown(main)));
	}

	@Test
	public void screenshotIsSavedAndReplacesThePictureShown() throws Exception {
		ActivityMain main = start();
		takePicture(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MainHost.say(main, "take a screenshot");
		// The card now shows the saved screenshot, whose file name starts with Screenshot_ and
		// also appears at the end of the toast text.
		File saved = new File(shown(main).getPath());
		assertTrue(saved.getName().startsWith("Screenshot_"));
		assertEquals(main.getString(R.string.i_screenshotSaved) + saved.getName(), ShadowToast.getTextOfLatestToast());
		assertEquals((byte) 0xFF, Files.readAllBytes(saved.toPath())[0]); // a JPEG
	}

	@Test
	public void shareSendsThePictureOfThePhotoCard() throws Exception {
		ActivityMain main = start();
		takePicture(main);
		MainHost.say(main, "share a picture");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent whose stream is the URI the card shows.
		assertEquals(shown(main), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareWithoutPhotoCardSendsThePickedPicture() {
		ActivityMain main = start();
		MainHost.say(main, "share a picture");
		// With no Photo card shown, the screen first asks to pick an image under request code 100,
		// then shares the URI that comes back.
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void photoCardWithoutPictureShowsTheDefault() {
		ActivityMain main = start();
		// A Photo card placed without a picture falls back to the mark drawable, shown as an
		// android.resource URI.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CardPhoto()).commit();
		MainHost.idle();
		assertEquals("android.resource://" + main.getPackageName() + "/" + R.drawable.mark, String.valueOf(shown(main)));
	}
}
