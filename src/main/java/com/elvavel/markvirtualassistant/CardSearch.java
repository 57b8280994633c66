package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.LogMark;

/**
 * Card showing the searched words. The web search for them is started once per request.
 */
public class CardSearch extends Fragment{
	private final String TAG = "SearchCard";

	private String text = "";

	/**
	 * True once the search for text was started, so coming back to the card does not search again.
	 */
	private boolean searched = false;

	public CardSearch(){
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
		View rootView = inflater.inflate(R.layout.card_search, container, false);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart also runs when the user comes back from the search app; only a new request
		// starts a search.
		if(!searched)
			updateView(text);
		else
			((TextView)getActivity().findViewById(R.id.card_search_text)).setText(text);
	}

	/**
	 * Stores the words to search. Always true for non-null text.
	 */
	public boolean populateData(String text){
		this.text = text;
		searched = false;

		if(this.text.equals(text)){
			LogMark.d("LogMark", TAG + "Initial value of text updated.");
			return true;
		}
		else
			return false;
	}

	/**
	 * Shows the words and searches the web for them.
	 */
	public void updateView(String searchtext){
		// update the UI
		text = searchtext;
		TextView search;
		search = (TextView)getActivity().findViewById(R.id.card_search_text);
		search.setText(searchtext);

		LogMark.d("LogMark", TAG + "Searching the web for: " + searchtext);
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, searchtext);
		searched = true;
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogMark.d("LogMark", TAG + "No app to search the web.");
		}
	}
}
