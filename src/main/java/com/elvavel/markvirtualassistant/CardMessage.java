package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Card for messages. Displays information of the last message received.
 * 
 *
 */
public class CardMessage extends Fragment {

	//Tag for debugging
	private final String TAG = "MessageCard";
	
	//Message display
	String message	= "Message";
	
	//Who sent it
	String number	= "Number";
	//Name of the person that sent it
	String name		= "Contact";
	
	
	/**
	 * Constructor
	 */
	public CardMessage(){};
	
	/**
	 * On attach
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
	}
	
	/**
	 * Creating view.
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the view and return
		return inflater.inflate(R.layout.card_message, container, false);	
	}
	
	/**
	 * On start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		//Fetch shared preferences
		SharedPreferences storedData = getActivity().getSharedPreferences("MessageHistory", Context.MODE_PRIVATE);
		
		//Load into variables
		this.message= storedData.getString("MessageText", "");
		// onStart reloads all three fields from the "MessageHistory" preferences, overwriting
		// anything passed to populateData. Missing keys read as empty strings.
		this.number = storedData.getString("MessageNumber", "");
		this.name= storedData.getString("MessageName", "");
		
		//update view
		updateView(this.message, this.number, this.name);
	}
	
	///
	/// CUSTOM METHODS
	///
		
	/**
	 * Sets data for the view
	 * returns true if data has been populated.
	 */
	public boolean populateData(String message, String number, String name)
	{
		this.message= message;
		this.number = number;
		this.name	= name;
		
		// This only stores values; updateView changes the screen. A null argument throws
		// NullPointerException in the equals check below.
		boolean result	= false;
		
		//Check consistency
		if( this.message.equals(message) && this.number.equals(number)
				&& this.name.equals(name) )
		{
			result = true;
		
			LogMark.d("LogMark", TAG + "Initial values of the message updated.");
		}
		
		return result;
	}
	
	/**
	 * Update view
	 */
	public void updateView(String message, String number, String name)
	{
		// Views are looked up through the host activity, so the card layout must already be in its
		// hierarchy. A missing id fails at setText.
		TextView vtxt		= (TextView) getActivity().findViewById(R.id.msg_text_view);
		TextView vName		= (TextView) getActivity().findViewById(R.id.msg_name_view);
		TextView vNumber	= (TextView) getActivity().findViewById(R.id.msg_num_view); 
		
		LogMark.d("LogMark", TAG + "Updating message card.");
		
		//Update text
		vNumber.setText( number );
		vName.setText(name);
		vtxt.setText(message);		
	}
}
