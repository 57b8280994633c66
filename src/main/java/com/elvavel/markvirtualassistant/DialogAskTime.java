package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog that asks for a number of minutes and reports it to the host activity.
 */
public class DialogAskTime extends DialogFragment {
	View layout;
	EditText timeToUse;
	/**
	 * Holds the last value entered, e.g. 1.5. An empty or non-numeric entry gives NaN, which the
	 * timer card refuses.
	 */
	public float minutes;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface AskDialogListener {
        public void onAskPositiveClick(DialogFragment dialog, float amount);
        public void onAskNegativeClick(DialogFragment dialog);
    }
    
    // Use this instance of the interface to deliver action events
    AskDialogListener listener;
    
    // Override the Fragment.onAttach() method to instantiate the AskDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AskDialogListener so we can send events to the host
            listener = (AskDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement AskDialogListener");
        }
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Inflated with no parent because the dialog, not a container, holds the view.
        layout = getActivity().getLayoutInflater().inflate(R.layout.amount_dialog, null);
		timeToUse = (EditText)layout.findViewById(R.id.dialog_amount_edittext);
		
		builder.setView(layout);

        builder.setMessage(R.string.dialog_time_amount_message)
               .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   String minute = timeToUse.getText().toString();
                	   try {
                	       minutes = Float.parseFloat(minute);
                	   } catch (NumberFormatException e) {
                	       minutes = Float.NaN;
                	   }
                	   
                       // Send the positive button event back to the host activity
                       listener.onAskPositiveClick(DialogAskTime.this, minutes);
                   }
               })
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       listener.onAskNegativeClick(DialogAskTime.this);
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
