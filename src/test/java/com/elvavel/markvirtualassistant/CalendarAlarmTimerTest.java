/*
 * Drives ActivityMain through spoken event, alarm and timer commands, answers the date, time or
 * amount dialog each one opens, and checks the calendar insert intent, the alarm intent or the
 * timer header that results. Each test starts a fresh activity through MainHost, which taps listen
 * only while no task is pending, so a follow-up say() answers the current question. Dialogs are
 * found by their fragment tags "DatePicker", "TimePicker" and "AskTime". The main looper's idleFor
 * advances the clock so the timer card ticks without real waiting. A rotation is simulated with
 * recreate(), and the rebuilt instance is read back from ActivityStart.context.
 */
package com.elvavel.markvirtualassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarAlarmTimerTest {

	/**
	 * Formats epoch milliseconds to the minute in the default time zone, so the begin and end
	 * extras can be compared as readable strings instead of zone-dependent longs.
	 */
	private static String minute(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * Gives the add-event command, then answers the title, description and location questions in
	 * that order; swapping the answers would swap the extras they land in.
	 */
	private static void askEvent(ActivityMain main) {
		MainHost.say(main, "add an event");
		MainHost.say(main, "Party");
		MainHost.say(main, "Birthday");
		MainHost.say(main, "Home");
	}

	@Test
	public void eventAsksItsFieldsThenSendsTheChosenDayToTheCalendar() {
		ActivityMain main = MainHost.start(new Intent());
		askEvent(main);
		DatePickerDialog picker = (DatePickerDialog) MainHost.dialog(main, "DatePicker");
		// DatePicker months are zero-based, so month index 11 picks the twelfth month of the year.
		picker.updateDate(2026, 11, 24);
		MainHost.press(picker, AlertDialog.BUTTON_POSITIVE);
		Intent insert = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Party", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Birthday", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
		assertEquals("Home", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The event spans the whole picked day: it begins at 00:00 and ends at 23:59 of the same
		// day, one minute short of the next day.
		assertEquals("2026-12-24 00:00", minute(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));
		assertEquals("2026-12-24 23:59", minute(insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)));
	}

	@Test
	public void alarmWithoutTitleAsksForItThenSetsTheChosenTime() {
		ActivityMain main = MainHost.start(new Intent());
		MainHost.say(main, "set an alarm");
		// A command with no title puts the alarm-title prompt into the hint and leaves a task
		// pending, so the next say() is taken as the title rather than as a new command.
		assertEquals(main.getString(R.string.tts_addAlarmTitle), main.textHint.getHint().toString());
		MainHost.say(main, "Wake up");
		TimePickerDialog picker = (TimePickerDialog) MainHost.dialog(main, "TimePicker");
		picker.updateTime(7, 30);
		MainHost.press(picker, AlertDialog.BUTTON_POSITIVE);
		Intent alarm = shadowOf(main).getNextStartedActivity();
		assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
		assertEquals("Wake up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
		// The -1 defaults make a missing hour or minute extra fail the check instead of matching
		// zero.
		assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
	}

	/** The screen turned: the host recreates ActivityMain, which keeps the open dialog. */
	private static ActivityMain rotate(ActivityMain main) {
		// recreate() rebuilds the activity and idling lets the rebuild finish; the old reference
		// then points at the destroyed instance, so the caller must use the returned one.
		main.recreate();
		MainHost.idle();
		return (ActivityMain) ActivityStart.context;
	}

	@Test
	public void dateAndTimePickersRecreatedByARotationStillAnswer() {
		ActivityMain main = MainHost.start(new Intent());
		askEvent(main);
		main = rotate(main);
		// The picker is confirmed without changing its date, so the test only checks that the
		// title and location answered before the rotation still reach the insert intent.
		MainHost.press(MainHost.dialog(main, "DatePicker"), AlertDialog.BUTTON_POSITIVE);
		Intent insert = shadowOf(main).getNextStartedActivity();
		assertEquals("Party", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Home", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The alarm path gets the same check: the activity starts with the floating-button extras
		// and is rotated before the time dialog is answered.
		main = rotate(MainHost.start(new Intent().putExtra("TAG", "AddAlarm").putExtra("Message", "Gym")));
		MainHost.press(MainHost.dialog(main, "TimePicker"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Gym", shadowOf(main).getNextStartedActivity().getStringExtra(AlarmClock.EXTRA_MESSAGE));
	}

	private static String header(ActivityMain main) {
		// Joins the three header fields with colons; for example, fields 00, 01 and 15 give
		// "00:01:15".
		return ((TextView) main.findViewById(R.id.header_timer_left)).getText() + ":"
				+ ((TextView) main.findViewById(R.id.header_timer_middle)).getText() + ":"
				+ ((TextView) main.findViewById(R.id.header_timer_right)).getText();
	}

	/**
	 * Types the minutes as raw text, so fractional and empty values reach the activity's own
	 * parsing.
	 */
	private static void askTimer(ActivityMain main, String minutes) {
		MainHost.say(main, "start a timer");
		AlertDialog ask = MainHost.dialog(main, "AskTime");
		((EditText) ask.findViewById(R.id.dialog_amount_edittext)).setText(minutes);
		MainHost.press(ask, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void timerCardCountsTheElapsedTimeAndTellsTheEnd() {
		ActivityMain main = MainHost.start(new Intent());
		askTimer(main, "2");
		// After 75 seconds of a 2-minute timer, one whole minute has passed, so only the prefix is
		// checked because the seconds depend on when the ticks fall.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		assertTrue(header(main).startsWith("00:01:"));
		// Another 60 seconds runs past the 120-second end, yet the header holds at 00:02:00 and
		// the end toast is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("00:02:00", header(main));
		assertEquals(main.getString(R.string.timer_end), ShadowToast.getTextOfLatestToast());
		// A later timer counts on its own card.
		askTimer(main, "1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Thirty seconds into the new 1-minute timer the header reads 00:00:3x, so the count
		// restarted from zero and did not go on from the previous timer.
		assertTrue(header(main).startsWith("00:00:3"));
		// A fraction of a minute counts; an empty field is refused.
		askTimer(main, "1.5");
		// 1.5 minutes is 90 seconds, so after idling exactly 90 seconds the header reads 00:01:30.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals("00:01:30", header(main));
		askTimer(main, "");
		// An empty amount starts no timer; the activity answers aloud with the unable-to-do
		// message.
		assertEquals(main.getString(R.string.err_doesNotKnowHowToDo), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void floatingButtonIntentsOpenTheDialogsAtOnce() {
		// The TAG "AddEvent" extra, together with Title, Desc and Local, skips the spoken
		// questions, so the date picker is already open when the activity starts.
		ActivityMain main = MainHost.start(new Intent().putExtra("TAG", "AddEvent").putExtra("Title", "Party")
				.putExtra("Desc", "Birthday").putExtra("Local", "Home"));
		MainHost.press(MainHost.dialog(main, "DatePicker"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Party", shadowOf(main).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
		main = MainHost.start(new Intent().putExtra("TAG", "AddAlarm").putExtra("Message", "Gym"));
		MainHost.press(MainHost.dialog(main, "TimePicker"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Gym", shadowOf(main).getNextStartedActivity().getStringExtra(AlarmClock.EXTRA_MESSAGE));
		// With TAG "SetTimer" the amount dialog opens at start; cancelling it returns the hint to
		// the main hint, which shows that no task is left pending.
		main = MainHost.start(new Intent().putExtra("TAG", "SetTimer"));
		MainHost.press(MainHost.dialog(main, "AskTime"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.hint_main), main.textHint.getHint().toString());
	}
}
