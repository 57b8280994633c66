/*
 * Shows a single tweet text on a card, taking the text from populateData and writing it into the
 * activity's message_tweet view when the fragment starts. Until populateData is called, onStart
 * replaces the initial marker text with a string resource, and the retained instance keeps the
 * last text across activity recreation.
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

public class CardTweet extends Fragment{
	private final String TAG = "TwitterTweetCard";
	private String text = "FirstTimeRun";

	public CardTweet(){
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
        View rootView = inflater.inflate(R.layout.tweet_card, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	// == compares references; it matches while the field still holds the literal it was
    	// initialized with.
    	if(text == "FirstTimeRun")
    		text = (String)getResources().getText(R.string.message_tweet_null);
    	
    	updateView(text);
    }
    
    public boolean populateData(String text){
    	// set tweet data
    	
    	this.text = text;
    	
    	// Always true for non-null text; a null argument throws NullPointerException here.
    	if(this.text.equals(text)){
    		LogMark.d("LogMark", "TwitterTweetCardInitial value of text updated.");
    		return true;
    	}
    	else
    		return false;
    }
    
    public void updateView(String tweettext){
    	// update the UI
    	
    	TextView tweet;
    	// Looked up in the activity, not in the fragment's own view, so the card layout must
    	// already be attached.
    	tweet = (TextView)getActivity().findViewById(R.id.message_tweet);
		tweet.setText(tweettext);	 	
    }
}
