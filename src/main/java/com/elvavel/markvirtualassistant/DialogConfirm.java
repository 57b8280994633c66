package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Dialog that asks whether to save the data typed on the setup screen. The values are read from
 * the host's fields when the dialog is built.
 */
public class DialogConfirm extends DialogFragment{
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    
    // Use this instance of the interface to deliver action events
    ConfirmDialogListener listener;
    
    // Override the Fragment.onAttach() method to instantiate the ConfirmDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmDialogListener so we can send events to the host
            listener = (ConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmDialogListener");
        }
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        //Variables
        String question = (String) getResources().getText(R.string.dialog_confirm_setup);
        String user = (String) getResources().getText(R.string.user);
        String number = (String) getResources().getText(R.string.usernumber);
        String emergency = (String) getResources().getText(R.string.pref_emergency_number);
	    String line = System.getProperty("line.separator");
	    
	    // The setup fields, as typed or spoken.
	    String name = ((EditText) getActivity().findViewById(R.id.etConfigName)).getText().toString();
	    String num = ((EditText) getActivity().findViewById(R.id.etConfigNumber)).getText().toString();
	    String emNum = ((EditText) getActivity().findViewById(R.id.etConfigEMNumber)).getText().toString();
	    
	    //Create dialog
        builder.setMessage(question+line+
        		user+": "+name+line+
        		number+": "+num+line+
        		emergency+": "+emNum).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       listener.onDialogPositiveClick(DialogConfirm.this);
                   }
               })
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       listener.onDialogNegativeClick(DialogConfirm.this);
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
