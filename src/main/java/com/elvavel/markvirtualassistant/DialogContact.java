package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.elvavel.markvirtualassistant.util.LogMark;

import java.util.ArrayList;

/**
 * Dialog that lists contact names and reports the ID of the chosen one to the host activity.
 */
public class DialogContact extends DialogFragment {
	/**
	 * Flat list of alternating ID and name, e.g. [id0, name0, id1, name1].
	 */
	ArrayList contactlist = new ArrayList();
	ArrayList listID = new ArrayList();
	ArrayList listName = new ArrayList();
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ChoseDialogListener {
    	void onChoseDialogItem(DialogFragment dialog, String id, boolean fromList);
    	void onDismissDialog();
    }
    
    // Use this instance of the interface to deliver action events
    ChoseDialogListener listener;
    
    // Override the Fragment.onAttach() method to instantiate the ChoseDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ChoseDialogListener so we can send events to the host
            listener = (ChoseDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ChoseDialogListener");
        }
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	for(int i = 0; i < contactlist.size(); i+=2){
        	listID.add((String)contactlist.get(i));
        	listName.add((String)contactlist.get(i+1));
   	    }
    	
    	for(int i = 0; i < listID.size(); i++){
    		LogMark.d("ChoseContactDialog", "Contact saved: "+ listID.get(i)+
    			" / ID: "+ listName.get(i)+" / index: "+i);
    	}
    	
    	// names keeps the order of listName, so the index of a clicked item is also its index in
    	// listID.
    	CharSequence[] names = (CharSequence[]) listName.toArray(new CharSequence[listName.size()]);

    	String title = (String) getResources().getText(R.string.contact_alert);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
	    builder.setTitle(title);
	    
	    // Back is consumed, so the default back-key cancel never runs; it is instead reported to
	    // the host through onDismissDialog. Other keys go on to the list.
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) 
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) { 
                    listener.onDismissDialog();
                    
                    return true;
                }
                return false;
            }
        });
	    builder.setItems(names, new DialogInterface.OnClickListener() {
		    // The 'which' argument contains the index position
		    // of the selected item
	    	public void onClick(DialogInterface dialog, int which) {
	    		String id = (String)listID.get(which);
				listener.onChoseDialogItem(DialogContact.this, id, true);
	    	}
	    });
	    return builder.create();
    }
    
    /**
     * Appends to whatever is already stored. The equals check is true only when the list was empty
     * before this call. A non-String element throws ClassCastException.
     */
    public boolean populateData(ArrayList data){
    	// Populate with contacts
    	
    	for(int i = 0; i < data.size(); i++){
	    	contactlist.add((String)data.get(i));
	    }
    	
    	if(contactlist.equals(data))
    		return true;
    	else
    		return false;
    }
}
