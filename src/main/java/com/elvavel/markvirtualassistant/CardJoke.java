/*
 * Provides a retained card that shows a question as the title hint and a joke as text.
 * populateData can set both before the card starts. Otherwise onStart swaps the "FirstTimeRun"
 * placeholders for the joke_asked and joke_noJoke string resources.
 */
package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.LogMark;

public class CardJoke extends Fragment {

	private final String TAG = "JokeCard";

	String asked = "FirstTimeRun";
	String joke = "FirstTimeRun";

	//Class's methods
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
 
        View mainView = inflater.inflate(R.layout.card_joke, container, false);
    
        return mainView;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		// Compares by reference against the literal, so only the untouched initial value is
		// replaced.
		if (asked == "FirstTimeRun") 
			asked = (String) getResources().getText(R.string.joke_asked);
		if (joke == "FirstTimeRun")
			joke = (String) getResources().getText(R.string.joke_noJoke);
		
			updateView(asked, joke);		
	}

	/**
	 * Assigns before comparing, so it returns true for any non-null arguments.
	 */
	public boolean populateData(String askedP, String jokeP){
		boolean same;
		asked = askedP;
		joke = jokeP;
		if (asked.equals(askedP) && joke.equals(jokeP)){
			same = true;
		}
		else
		{
			same = false;
		}
		
		return same;
	}
	
	public void updateView(String ask, String jkeF){
		
		TextView hint;
		TextView jokes;
		
		// Looked up through the activity, so the card's layout must already be attached, as it is
		// in onStart.
		hint = (TextView) getActivity().findViewById(R.id.card_jk_title);
		jokes = (TextView) getActivity().findViewById(R.id.card_jk_joke);
		
		LogMark.d("LogMark",TAG+"Updating card in view - " +ask+ " - " + jkeF);
		
		hint.setHint(ask);
		jokes.setText(jkeF);
	}
	
	
}
