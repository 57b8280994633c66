/*
 * Drives ActivityMain under Robolectric with a fake GPS provider to check the Map and Place cards,
 * and tests the place JSON parser on its own. Each card test seeds a last known fix and builds the
 * screen through start(), which also answers the speech engine's data check and init so spoken
 * replies can be read back with lastSpoken(). The test then speaks a command or passes a card
 * intent. Location updates are pushed with simulateLocation and only reach the card once the main
 * looper is idled. Place tests first call places() so the card's search URL setting points at a
 * local PlacesServer, which stopServer shuts down after each test.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ParserPlaceJSON;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import places.PlacesServer;

@RunWith(RobolectricTestRunner.class)
public class MapPlaceCardTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadowed system LocationManager: tests set its last known fix and push updates through
	 * it, and its listener list shows whether the map card still listens.
	 */
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Set only by places(), so it stays null in the other tests; that is why stopServer checks for
	 * null.
	 */
	private PlacesServer server;
	/**
	 * Kept so a test can recreate, pause or resume the same screen that start() built.
	 */
	private ActivityController<ActivityMain> controller;
	/**
	 * The engine from the last start(); lastSpoken() reads from it, so start() must run first.
	 */
	private TextToSpeech voice;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/**
	 * Stamps both the wall-clock time and the elapsed-realtime nanos, so the fix carries a full
	 * timestamp as well as its coordinates.
	 */
	private Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** ActivityMain as the app starts it (with the given intent), TTS check passed and engine ready. */
	private ActivityMain start(Intent intent) {
		MainHost.recognizer();
		controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		// Answers the voice data check with a pass; the request code 0 is passed through
		// unchanged.
		shadowOf(controller.get()).callOnActivityResult(0, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		// Takes the newest TextToSpeech instance, the one the screen made, and its init listener
		// is then told the engine is ready.
		voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Runs what setup and engine init posted to the main looper before the test acts.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Throws if nothing was spoken yet, because it indexes size() - 1 of the list.
	 */
	private String lastSpoken() {
		List<String> spoken = shadowOf(voice).getSpokenTextList();
		return spoken.get(spoken.size() - 1);
	}

	@Test
	public void mapMarksTheFixZoomsInAndFollowsUpdatesUntilLeft() {
		// A fix already in the last-known slot lets the map card place a marker as soon as it is
		// shown.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.72, -9.14));
		ActivityMain main = start(new Intent());
		MainHost.say(main, "show me the map");
		assertEquals(app.getString(R.string.tts_mapLocationFound), lastSpoken());
		CardMap card = (CardMap) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals("You are here (Your current location) at lat/lng: (38.72,-9.14)", card.currentmarker.toString());
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// A point one degree of latitude north of the fix is outside the visible region, which
		// shows that the map is zoomed in around the fix.
		assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(39.72, -9.14)));

		// A move inside the visible region keeps the view; one outside it pans there.
		shadowOf(locations).simulateLocation(fix(38.79, -9.14));
		// Five seconds of looper time let the posted update reach the card.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("lat/lng: (38.79,-9.14)", card.currentplace.toString());
		// The point 38.64 is 0.08 south of the first fix and 0.15 south of the new one, so finding
		// it still visible shows the view stayed put and did not centre on 38.79.
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(38.64, -9.14)));
		// (41.15,-8.61) lies far outside the current region, so both the marker and the view must
		// move there.
		shadowOf(locations).simulateLocation(fix(41.15, -8.61));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(card.currentmarker.toString().endsWith("(41.15,-8.61)"));
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(41.15, -8.61)));

		MainHost.say(main, "clear the cards");
		// Clearing the cards must unregister every location listener and remove the map fragment.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.map));
	}

	@Test
	public void mapFollowsTheUserAfterARotationAndAPause() {
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.72, -9.14));
		// Option 1 tells the host nothing at start, so the recreated screen needs no speech engine yet.
		start(new Intent().putExtra("TAG", "Map Card").putExtra("Data", "1"));
		// recreate() rebuilds the screen as a rotation would, so the card and the map are looked
		// up again on the new instance.
		ActivityMain main = controller.recreate().get();
		CardMap card = (CardMap) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		shadowOf(locations).simulateLocation(fix(41.15, -8.61));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(41.15, -8.61)));
		// After a pause and a resume the card must still get updates, shown by the marker moving
		// back to the first fix.
		controller.pause().resume();
		shadowOf(locations).simulateLocation(fix(38.72, -9.14));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(card.currentmarker.toString().endsWith("(38.72,-9.14)"));
	}

	@Test
	public void mapCardIntentWithoutFixMarksZeroZoomsOutAndSaysNotFound() {
		// There is no last known fix here, so the card opened with Data 0 reports that no location
		// was found.
		ActivityMain main = start(new Intent().putExtra("TAG", "Map Card").putExtra("Data", "0"));
		assertEquals(app.getString(R.string.err_mapLocation), lastSpoken());
		CardMap card = (CardMap) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The place falls back to (0.0,0.0).
		assertEquals("lat/lng: (0.0,0.0)", card.currentplace.toString());
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// (5,10) lies far from (0,0), so seeing it in the region shows the map is zoomed out.
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(5, 10)));
	}

	/** The places search answers from four places and the setting points at it. */
	private void places() throws Exception {
		// Each added row is name|vicinity|lat|lng|reference, separated by pipes.
		server = new PlacesServer();
		server.add("Cafe Aurora|Rua Augusta 10|38.7101|-9.1366|ref-aurora");
		server.add("Livraria|Rua do Carmo 5|38.7114|-9.1404|ref-livraria");
		server.add("Torre|Belem|38.6916|-9.2160|ref-torre");
		server.add("Ribeira|Porto|41.1407|-8.6110|ref-ribeira");
		// commit() writes at once, so the card finds the server URL when its search starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CardPlace.URL_PREF, server.url()).commit();
	}

	/** Waits for the search, then gives the list rows as "name / vicinity". */
	private List<String> listed(ActivityMain main) throws Exception {
		CardPlace card = (CardPlace) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		TextView status = (TextView) card.getView().findViewById(R.id.card_place_status);
		// Polls at most 100 times at 50 ms, about five seconds, while the status still shows the
		// searching text; the real sleep gives the search time to finish and each idle runs
		// whatever it posted to the main looper.
		for (int i = 0; i < 100 && status.getText().toString().equals(app.getString(R.string.places_searching)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = (ListView) card.getView().findViewById(R.id.card_place_list);
		List<String> rows = new ArrayList<>();
		// Each row view is built straight from the adapter, so no layout pass is needed, and the
		// two standard text fields are joined.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	@Test
	public void placeCardIntentListsNearPlacesAndSearchesAgainWhenShown() throws Exception {
		places();
		// The fix sits on the first place, so only the two nearby places are listed and the places
		// at (38.69,-9.22) and (41.14,-8.61) are left out.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.7101, -9.1366));
		ActivityMain main = start(new Intent().putExtra("TAG", "Place Card").putExtra("Option", "0"));
		assertEquals(Arrays.asList("Cafe Aurora / Rua Augusta 10", "Livraria / Rua do Carmo 5"), listed(main));

		// After the fix moves and the request is repeated, a new search must run; only Torre lies
		// near the new fix.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.6950, -9.2100));
		MainHost.say(main, "show places near me");
		assertEquals(Arrays.asList("Torre / Belem"), listed(main));
	}

	@Test
	public void choosingAPlaceOpensItWithoutStartingTheFloatingButton() throws Exception {
		places();
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.7101, -9.1366));
		// The floating button setting is turned on so the test can check that stopping the screen
		// after a place was opened starts no service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MarkOverloadButton", true).commit();
		ActivityMain main = start(new Intent());
		MainHost.say(main, "show places near me");
		listed(main);
		ListView list = (ListView) main.findViewById(R.id.card_place_list);
		// Clicks row 1, the second place; the geo URI that opens carries that place's coordinates
		// and its name.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("geo:38.7114,-9.1404?q=38.7114,-9.1404(Livraria)", opened.getDataString());
		controller.pause().stop();
		// No service may start when the screen stops after the place view opened, even with the
		// setting on.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void parserFillsMissingNameAndVicinityAndEmptiesPlacesWithoutGeometryOrReference() throws Exception {
		// JSONObject accepts this lenient text with unquoted keys and values. The first place has
		// a null name and no vicinity, the second has no geometry, and the third has no reference.
		List parsed = new ParserPlaceJSON().parse(new JSONObject("{results: ["
				+ "{name: null, geometry: {location: {lat: 1.5, lng: 2}}, reference: r1},"
				+ "{name: A, vicinity: V, reference: r2},"
				+ "{name: B, vicinity: V, geometry: {location: {lat: 1, lng: 2}}}]}"));
		assertEquals(3, parsed.size());
		HashMap first = (HashMap) parsed.get(0);
		// A missing name or vicinity comes back as -NA-, and numbers come back as strings, so lng
		// 2 reads "2" and not "2.0".
		assertEquals(Arrays.asList("-NA-", "-NA-", "1.5", "2", "r1"), Arrays.asList(first.get("place_name"), first.get("vicinity"), first.get("lat"), first.get("lng"), first.get("reference")));
		// A place without geometry or reference still takes a slot in the list, as an empty map,
		// so the size stays 3.
		assertTrue(((HashMap) parsed.get(1)).isEmpty());
		assertTrue(((HashMap) parsed.get(2)).isEmpty());
	}

	@Test
	public void parserGivesNullForAnErrorReplyWithoutResults() throws Exception {
		// A reply that has a status and an error message but no results array gives null, not an
		// empty list.
		assertNull(new ParserPlaceJSON().parse(new JSONObject("{status: REQUEST_DENIED, error_message: denied}")));
	}
}
