package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Card for showing a photo requested by the user.
 * 
 * 
 *
 */

public class CardPhoto extends Fragment {

	//Tag for debugging
	private final String TAG = "PhotoCard";
	
	//Photo uri
	Uri path	= null;
	
	// Data type
	String MIME_TYPE 	= "image/jpeg";
	
	/**
	 * Constructor
	 */
	public CardPhoto(){};
	
	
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
	 * on create
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance keeps path, so a photo passed to populateData survives rotation.
		setRetainInstance(true);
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
		return inflater.inflate(R.layout.card_photo, container, false);	
	}
	
	/**
	 * On start create the view
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// A null path falls back to the default drawable URI. Later starts reuse whatever path
		// holds.
		if(path == null)
		{
			//set the default path
			this.path = Uri.parse("android.resource://" + getString(R.string.package_location) +"/"+R.drawable.mark);
		}

		
		//update view
		updateView(this.path);
	}
	
	///
	/// CUSTOM METHODS
	///
		
	/**
	 * Sets data for the view
	 * returns true if data has been populated.
	 */
	public boolean populateData(Uri path)
	{
		// A null path throws NullPointerException at the equals check. Any other value returns
		// true.
		this.path	= path;
		
		boolean result	= false;
		
		//Check consistency
		if( this.path.equals( path) )
		{
			result = true;
		
			LogMark.d("LogMark", TAG + "data populated");
		}
		
		
		return result;
	}
	
	/**
	 * Update view
	 */
	public void updateView(Uri uri)
	{
		// The uri becomes the stored path and is shown. photo_view must exist in the host
		// activity's layout.
		ImageView img	= ((ImageView) getActivity().findViewById(R.id.photo_view));
		this.path = uri;
		
		//Update the view with the stored path
		img.setImageURI(this.path);
		
	}
}
