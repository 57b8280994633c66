package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that defaults to today and forwards the chosen date together with the note fields
 * given in setVariables.
 */
public class DialogDate extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	Activity activity;
	String title, desc, local;
	
	public interface GetDateListener {
        public void onDateSaved(DialogFragment dialog, int day, int month, int year, String titleNote, String descNote, String local);
    }
    
    // Use this instance of the interface to deliver action events
    GetDateListener listener;
    
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        // The listener comes from the activity passed to setVariables, so setVariables must run
        // before the dialog is created. A dialog recreated after e.g. a rotation runs it here
        // with the new activity and the note fields from its saved state.
        if(savedInstanceState != null)
        	setVariables(getActivity(), savedInstanceState.getString("title"), savedInstanceState.getString("desc"), savedInstanceState.getString("local"));
        try {
            // Instantiate the GetDateListener so we can send events to the host
            listener = (GetDateListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
    	// Month is zero-based as the picker reports it (January is 0). The arguments go out in
    	// day, month, year order.
    	listener.onDateSaved(DialogDate.this, day, month, year, title, desc, local);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("title", title);
    	outState.putString("desc", desc);
    	outState.putString("local", local);
    }
    
    public void setVariables(Activity act, String title, String desc, String local){
    	activity = act;
    	this.title = title;
    	this.desc = desc;
    	this.local = local;
    }
}
