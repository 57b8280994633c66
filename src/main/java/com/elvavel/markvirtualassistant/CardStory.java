package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Card showing the text posted to Facebook. It is retained across recreation.
 */
public class CardStory extends Fragment{
	private final String TAG = "FacebookStoryCard";
	/**
	 * Marker meaning populateData has not been called yet.
	 */
	private String text = "FirstTimeRun";

	public CardStory(){
		//Empty
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// Inflate page layout and return it
		View rootView = inflater.inflate(R.layout.card_story, container, false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Still the initial literal: no post was given, so the placeholder resource is shown.
		if(text == "FirstTimeRun")
			text = (String)getResources().getText(R.string.message_story_null);

		updateView(text);
	}

	/**
	 * Stores the text to show. Always true for non-null text.
	 */
	public boolean populateData(String text){
		this.text = text;

		if(this.text.equals(text)){
			LogMark.d("LogMark", TAG + "Initial value of text updated.");
			return true;
		}
		else
			return false;
	}

	public void updateView(String storytext){
		// update the UI
		TextView view;
		view = (TextView)getActivity().findViewById(R.id.card_story_text);
		LogMark.d("LogMark", TAG + "Updating card in view - " + storytext);
		view.setText(storytext);
	}
}
