/*
 * Checks the contact commands of ActivityMain against providers registered under the contacts
 * authority and "sms". Before each test these providers are seeded with four contacts: one
 * complete entry, two that share a first name (one of them without e-mail), and one with no number
 * or e-mail. Multi-step jobs ask follow-up questions that further say() calls answer, and an
 * ambiguous name opens a list dialog that pick() answers by index. Results are read from the
 * started intents, the SmsManager shadow, the sent box, shared preferences, the card views and the
 * last spoken text. The last test calls ActionContactRead directly to fix the shape of the lists
 * it returns.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.ActionContactRead;

import java.util.Arrays;
import java.util.List;

import host.ContactsStandIn;
import host.SmsInboxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Contacts, text messages, e-mail, calls and the last message, through ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Content URIs of the received and sent boxes, which the tests insert into and query directly.
	 */
	private final Uri inbox = Uri.parse("content://sms/inbox"), sent = Uri.parse("content://sms/sent");
	private ContactsStandIn contacts;
	private ActivityMain main;
	private TextToSpeech tts;
	/**
	 * Row ids returned by seeding, used where a lookup goes by contact id instead of by name.
	 */
	private long ana, bruno2;

	@Before
	public void start() {
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsInboxStandIn.class, "sms");
		ana = contacts.add("Ana Lima", "5551234", "ana@mail.org");
		contacts.add("Bruno Alves", "5552001", "");
		bruno2 = contacts.add("Bruno Costa", "5552002", "bruno@mail.org");
		contacts.add("Carla Dias", "", "");
		// The user's own number in settings; the later inbox message from this number is expected
		// not to be the one read as the last received.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserNumber", "5550001").commit();
		main = MainHost.start(new Intent());
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Drops intents started during startup, so getNextStartedActivity sees only what each
		// command starts.
		shadowOf(main).clearNextStartedActivities();
	}

	/** Says the command, then answers each question in turn. */
	private void say(String command, String... answers) {
		MainHost.say(main, command);
		// Each answer is spoken in its own call; while a task is pending MainHost skips the listen
		// tap, so every answer goes to the open question.
		for (String answer : answers) MainHost.say(main, answer);
	}

	private String lastSpoken() {
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// Requires at least one utterance; on an empty list get(-1) throws.
		return spoken.get(spoken.size() - 1);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void pick(int item) {
		// Clicks an entry of the newest list dialog by zero-based index, and idling then lets the
		// click's handling run before any assertion.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showContactFillsTheCardOrAsksWhichOrRemovesIt() {
		say("show contact Ana");
		// A single match fills the contact card at once with name, phone and e-mail.
		assertEquals("Ana Lima 5551234 ana@mail.org", text(R.id.card_ct_name2) + " " + text(R.id.card_ct_phone) + " " + text(R.id.card_ct_email));
		say("show contact Zed");
		// An unknown name leaves no contact card at all: the view is absent, not blank.
		assertNull(main.findViewById(R.id.card_ct_name2));
		say("show contact Bruno");
		// Two matches open a choice list, and item 1 is the second contact with that first name.
		pick(1);
		assertEquals("Bruno Costa 5552002 bruno@mail.org", text(R.id.card_ct_name2) + " " + text(R.id.card_ct_phone) + " " + text(R.id.card_ct_email));
		say("show contact Bruno");
		// Backing out of the choice list also leaves no contact card.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.findViewById(R.id.card_ct_name2));
	}

	@Test
	public void textContactConfirmedIsSentStoredAndShown() {
		say("send a text", "Ana", "see you soon");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation quotes the body after it is capitalized and given a closing period, so
		// "see you soon" becomes 'See you soon.'.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("'See you soon.'"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming sends to the contact's number, stores the name under MessageName in
		// MessageHistory, writes the message to the sent box and shows name, number and body on
		// the message card.
		assertEquals("5551234 See you soon.", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
				+ " " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("Ana Lima", main.getSharedPreferences("MessageHistory", Context.MODE_PRIVATE).getString("MessageName", null));
		Cursor stored = app.getContentResolver().query(sent, new String[] {"address", "body"}, "body = ?", new String[] {"See you soon."}, null);
		assertTrue(stored.moveToFirst());
		assertEquals("5551234", stored.getString(0));
		assertEquals("Ana Lima 5551234 See you soon.", text(R.id.msg_name_view) + " " + text(R.id.msg_num_view) + " " + text(R.id.msg_text_view));
	}

	@Test
	public void textContactAmongSeveralCancelledOrWithoutNumberOrUnknown() {
		say("send a text to Bruno");
		pick(0);
		// Once a contact is picked, the next words become the body, and the confirmation names the
		// picked contact.
		MainHost.say(main, "later");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Bruno Alves"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling sends nothing: the sent box stays empty and chosenTask returns to 0.
		assertEquals(0, app.getContentResolver().query(sent, null, null, null, null).getCount());
		assertEquals(0, main.chosenTask);
		say("send a text", "Carla");
		// A contact without a number is refused with err_noNumberContact.
		assertEquals(main.getString(R.string.err_noNumberContact), lastSpoken());
		say("send a text", "Zed");
		// A name with no match ends with err_contactNotFound.
		assertEquals(main.getString(R.string.err_contactNotFound), lastSpoken());
	}

	@Test
	public void emailContactOpensTheMailChooser() {
		// Name, subject and body are asked in turn; the mail intent comes wrapped in a chooser
		// under EXTRA_INTENT and carries the address as a one-element array.
		say("send an email", "Ana", "Lunch", "at noon");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"ana@mail.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Lunch at noon", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		say("send an email to Bruno");
		pick(0);
		// Item 0 is the contact whose e-mail is empty, so the request ends with the no-email
		// message.
		assertEquals(main.getString(R.string.err_noEmailContact), lastSpoken());
	}

	@Test
	public void callWithANameOrAskingWhom() {
		// A name in the command calls at once with ACTION_CALL on a tel: URI; without a name, the
		// name is asked next.
		say("call to Ana");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:5551234", call.getAction() + " " + call.getData());
		say("call", "Bruno");
		pick(1);
		call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:5552002", call.getAction() + " " + call.getData());
	}

	private void sms(Uri box, String address, String body) {
		// Writes a row with only the address and body columns, the two that these tests rely on.
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		app.getContentResolver().insert(box, values);
	}

	@Test
	public void readLastReceivedAndSentMessage() {
		say("read the last received text");
		// Empty boxes give separate none-received and none-sent answers.
		assertEquals(main.getString(R.string.err_lastMessage_noneReceived), lastSpoken());
		// The inbox address is a prefixed form of the saved number and still resolves to the
		// contact's name.
		sms(inbox, "+555551234", "Lunch?");
		sms(inbox, "+555550001", "Note to self");
		say("read the last sent text");
		assertEquals(main.getString(R.string.err_lastMessage_noneSent), lastSpoken());
		sms(sent, "+555552002", "On my way");
		say("read the last received text");
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// Reading speaks two utterances: a header with the contact name, then the body. A received
		// header is the "from" string plus ": name. ", and a sent header is the "to" string plus "
		// to name. ".
		assertEquals(Arrays.asList(main.getString(R.string.tts_lastMessage_readMessage_from) + ": Ana Lima. ", "Lunch?"), spoken.subList(spoken.size() - 2, spoken.size()));
		say("read the last sent text");
		spoken = shadowOf(tts).getSpokenTextList();
		assertEquals(Arrays.asList(main.getString(R.string.tts_lastMessage_readMessage_to) + " to Bruno Costa. ", "On my way"), spoken.subList(spoken.size() - 2, spoken.size()));
	}

	@Test
	public void contactReaderOneSeveralNoneAndMissingNumberOrEmail() {
		ActionContactRead read = new ActionContactRead();
		// Single match: status "0", then id, name and number; the id is taken from the result
		// itself because it is assigned when seeding.
		assertEquals(Arrays.asList("0", read.queryNumber(app, "Ana").get(1), "Ana Lima", "5551234"), read.queryNumber(app, "Ana"));
		// Several matches: status "1" followed by the count "2" and then the entries in the order
		// this list fixes.
		assertEquals(Arrays.asList("1", "2", "Bruno Alves", "" + bruno2, "Bruno Costa"), read.queryEmail(app, "Bruno"));
		// No match gives only the status "2".
		assertEquals(Arrays.asList("2"), read.queryNumber(app, "Zed"));
		// A match without the value still gives status "0", but with an empty id and an empty
		// value.
		assertEquals(Arrays.asList("0", "", "Carla Dias", ""), read.queryNumber(app, "Carla"));
		assertEquals(Arrays.asList("0", "", "Carla Dias", ""), read.queryEmail(app, "Carla"));
		assertEquals("5552002", read.queryNumberID(app, "" + bruno2).get(3));
		assertEquals("ana@mail.org", read.queryEmailID(app, "" + ana).get(3));
		// Lookup by number accepts a longer number that ends in the saved digits, while an unknown
		// number gives only "2".
		assertEquals("Ana Lima", read.queryContactByNumber(app, "995551234").get(2));
		assertEquals(Arrays.asList("2"), read.queryContactByNumber(app, "5559999"));
	}
}
