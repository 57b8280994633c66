package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog that asks whether to send a message to a contact. populateData must run before the dialog
 * is built, because its fields feed both the text and the callback.
 */
public class DialogConfirmMessage extends DialogFragment{
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmDialogListener {
        public void onMessagePositiveClick(DialogFragment dialog, String message, String dest, String name);
        public void onMessageNegativeClick(DialogFragment dialog);
    }
    
    String message, destination, name;
    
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
                    + " must implement NoticeDialogListener");
        }
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        //Variables
	    String menssage = (String) getResources().getText(R.string.job_menssage);
	    String contact = (String) getResources().getText(R.string.contact_contact);
	    // Uses the platform line separator, so the message, the quoted text and the contact line
	    // each start on their own line.
	    String line = System.getProperty("line.separator");
	    
	    //Create dialog
        builder.setMessage(menssage+": "+line+" '"+ 
	    		message + "' "+line+
	    		contact+": "+ 
        		name + " ?").setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       listener.onMessagePositiveClick(DialogConfirmMessage.this,message,destination,name);
                   }
               })
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       listener.onMessageNegativeClick(DialogConfirmMessage.this);
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /**
     * Each reference check runs right after its assignment, so this always returns true.
     */
    public boolean populateData(String message, String name, String destination){
    	this.message = message;
    	this.destination = destination;
    	this.name = name;
    	
    	if(this.message == message && this.destination == destination)
    		return true;
    	else
    		return false;
    }
}
