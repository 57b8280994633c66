/*
 * Checks GlobalHandler's command routing against the app's real string resources. Each test passes
 * one phrase to requestHandler as a one-item list and compares the printed result, whose first
 * item is a numeric code followed by its arguments; for example "send a text message to Ana" gives
 * [12, Ana, 20]. Other tests cover recognition error messages, locale parsing and the range of
 * randInt.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvavel.markvirtualassistant.util.GlobalHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GlobalHandler routes spoken commands with the app's own keyword strings, loaded as ActivityMain does. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private GlobalHandler handler;

	@Before
	public void load() {
		// The context is set statically before the handler is made, so it is shared by every
		// handler in the run.
		GlobalHandler.setContext(app);
		handler = new GlobalHandler();
		// Loads keyword groups 0 to 3 in turn, as ActivityMain does.
		for (int which = 0; which <= 3; which++) {
			handler.populateStrings(which);
		}
	}

	private List route(String said) {
		return handler.requestHandler(new ArrayList<>(Arrays.asList(said)));
	}

	/** Each row: what was said, then the handler's list as printed. */
	private void routes(String[][] table) {
		for (String[] row : table) {
			// The phrase is the assertion message, so a failing row names what was said.
			assertEquals(row[0], row[1], route(row[0]).toString());
		}
	}

	@Test
	public void contactsMessagesAndCallsRoute() {
		routes(new String[][] {
			{"show contact Ana", "[12, Ana, 0]"},
			{"send a text message to Ana", "[12, Ana, 20]"},
			{"send an email to Ana", "[12, Ana, 21]"},
			{"send a text message", "[13]"},
			{"send an email", "[14]"},
			{"read my last message", "[15, 0]"},
			{"read the last message I sent", "[15, 1]"},
			{"read the message I sent", "[15, 1, sent]"},
			{"read my email", "[16]"},
			{"open the manual", "[17]"},
			{"call", "[18, null]"},
			{"call to Ana", "[18, Ana]"},
			{"emergency", "[33]"},
		});
	}

	@Test
	public void musicRoutes() {
		routes(new String[][] {
			{"play the playlist Rock", "[19, Rock]"},
			{"play artist Queen", "[20, Queen]"},
			{"play the album Abbey Road", "[21, Abbey Road]"},
			{"play all songs", "[22]"},
			{"play the song Wonderwall", "[23, Wonderwall]"},
		});
	}

	@Test
	public void phoneTasksRoute() {
		// Empty arguments print as blanks: "set an alarm" gives "[26, ]", and "wake me up for
		// work" keeps the leading space of " work". A bare "hello" falls through to code 0.
		routes(new String[][] {
			{"search the web for cats", "[11, cats]"},
			{"what is the capital of France", "[11, What is the capital of France.]"},
			{"open calculator", "[24, calculator]"},
			{"add an event", "[25]"},
			{"set an alarm", "[26, ]"},
			{"wake me up", "[26, ]"},
			{"wake me up for work", "[26,  work]"},
			{"start a timer", "[27]"},
			{"take a picture", "[28]"},
			{"take a screenshot", "[29]"},
			{"share a picture", "[30]"},
			{"silent mode", "[31, 1]"},
			{"vibrate mode", "[31, 2]"},
			{"normal mode", "[31, 0]"},
			{"show me the map", "[32, 0]"},
			{"where am I", "[32, 0]"},
			{"show places near me", "[37, 0, null, null]"},
			{"clear the cache", "[34]"},
			{"clear the cards", "[35]"},
			{"remove the floating button", "[36]"},
			{"am I connected to the internet", "[103]"},
			{"hello mark", "[101]"},
			{"good morning mark", "[101]"},
			{"hello", "[0]"},
		});
	}

	@Test
	public void prepositionsGoOnlyWhereSpacedAndOnce() {
		// Only the keyword and one spaced "for" are dropped, so "the theory" keeps its leading
		// "the".
		routes(new String[][] {
			{"search the web for the theory", "[11, the theory]"},
			{"search the internet for atoms", "[11, atoms]"},
		});
	}

	@Test
	public void postsAreCapitalisedAndEmptyOnesAskForText() {
		routes(new String[][] {
			{"post on facebook i am home", "[52, I am home.]"},
			{"post on facebook", "[51]"},
			{"tweet good night", "[53, Good night.]"},
			{"publish on twitter", "[51]"},
			{"open twitter", "[24, twitter]"},
		});
	}

	@Test
	public void eachJokeAnswersFromItsArray() {
		String[][] jokes = {
			{"tell me a joke", "jokes_answer_1"},
			{"what is the meaning of life", "jokes_answer_2"},
			{"do you love me", "jokes_answer_3"},
			{"who are you", "jokes_answer_4"},
			{"how old are you", "jokes_answer_5"},
		};
		for (String[] joke : jokes) {
			List result = route(joke[0]);
			// The answer is chosen at random, so the test only checks that it belongs to the
			// joke's resource array.
			assertEquals("102", result.get(0));
			assertEquals(joke[0], result.get(1));
			assertTrue(joke[0], answers(joke[1]).contains(result.get(2)));
		}
	}

	@Test
	public void aJokeAskedThreeTimesGetsTheAnnoyedAnswer() {
		// The same handler answers all three times, and the third answer comes from
		// jokes_answer_annoyed.
		assertTrue(answers("jokes_answer_1").contains(route("tell me a joke").get(2)));
		assertTrue(answers("jokes_answer_1").contains(route("tell me a joke").get(2)));
		assertTrue(answers("jokes_answer_annoyed").contains(route("tell me a joke").get(2)));
	}

	private List<String> answers(String array) {
		// The array is found by name; an unknown name gives id 0 and getStringArray then throws.
		int id = app.getResources().getIdentifier(array, "array", app.getPackageName());
		return Arrays.asList(app.getResources().getStringArray(id));
	}

	@Test
	public void emptyInputGivesEmptyResult() {
		assertTrue(handler.requestHandler(new ArrayList()).isEmpty());
	}

	@Test
	public void recognitionErrorsGiveTheirMessages() {
		// Rows are the error code, then the two expected messages; codes 2 and 4 share the network
		// pair, and 7 repeats the unknown message.
		int[][] expected = {
			{1, R.string.err_reconNetworkTimeout, R.string.tts_reconNetworkTimeout},
			{2, R.string.err_reconNetwork, R.string.err_failed_connectingToInternet},
			{3, R.string.err_reconAudio, R.string.tts_reconAudio},
			{4, R.string.err_reconNetwork, R.string.err_failed_connectingToInternet},
			{5, R.string.err_reconClient, R.string.tts_reconClient},
			{6, R.string.err_reconSpeechTimeout, R.string.tts_reconSpeechTimeout},
			{7, R.string.err_reconUnknown, R.string.err_reconUnknown},
		};
		for (int[] row : expected) {
			assertEquals(Arrays.asList(app.getString(row[1]), app.getString(row[2])), handler.ReconErrorHandler(row[0]));
		}
	}

	@Test
	public void stringToLocaleSplitsLanguageCountryAndVariant() {
		// " pt" is trimmed to "pt", "en_US_a_b" keeps "a_b" as the variant, "DEFAULT" maps to the
		// system locale, and null gives null.
		assertEquals(new Locale("pt", ""), handler.stringToLocale(" pt"));
		assertEquals(new Locale("en", "US"), handler.stringToLocale("en_US"));
		assertEquals(new Locale("en", "US", "a_b"), handler.stringToLocale("en_US_a_b"));
		assertEquals(Locale.getDefault(), handler.stringToLocale("DEFAULT"));
		assertNull(handler.stringToLocale(null));
	}

	@Test
	public void randIntStaysFromMinToBelowMax() {
		// Marks value minus 4 for each draw; across 300 draws, seeing both 4 and 6 shows the
		// minimum is included and max minus one is reachable.
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			int value = GlobalHandler.randInt(4, 7);
			assertTrue(value >= 4 && value < 7);
			seen[value - 4] = true;
		}
		assertTrue(seen[0] && seen[2]);
	}
}
