package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker that defaults to the current time and forwards the chosen time along with the note
 * fields and arrays from setVariables.
 */
public class DialogTime extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	Activity activity;
	String title, desc, local;
	int[] date = new int[3];
	int[] time = new int[2];
	
	public interface GetTimeListener {
        public void onTimeSaved(DialogFragment dialog, int hour, int minute, String titleNote, String descNote, String local, int[] date, int[] time);
    }
    
    // Use this instance of the interface to deliver action events
    GetTimeListener listener;
    
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default time in the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        
        // The listener comes from the activity passed to setVariables, so setVariables must run
        // before the dialog is created. A dialog recreated after e.g. a rotation runs it here
        // with the new activity and the note fields and arrays from its saved state.
        if(savedInstanceState != null)
        	setVariables(getActivity(), savedInstanceState.getString("title"), savedInstanceState.getString("desc"), savedInstanceState.getString("local"),
        			savedInstanceState.getIntArray("date"), savedInstanceState.getIntArray("time"));
        try {
            // Instantiate the GetTimeListener so we can send events to the host
            listener = (GetTimeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
        
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
    	// The hour is 0-23 whatever display mode was used.
    	listener.onTimeSaved(DialogTime.this, hour, minute, title, desc, local, date, time);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("title", title);
    	outState.putString("desc", desc);
    	outState.putString("local", local);
    	outState.putIntArray("date", date);
    	outState.putIntArray("time", time);
    }
    
    public void setVariables(Activity act, String title, String desc, String local, int[] date, int[] time){
    	activity = act;
    	this.title = title;
    	this.desc = desc;
    	this.local = local;
    	// Stores the caller's array references, not copies, so changes made by either side show up
    	// in the other.
    	this.date = date;
    	this.time = time;
    }
}
