package com.elvavel.markvirtualassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.elvavel.markvirtualassistant.util.NotificationMusicCard;
import com.elvavel.markvirtualassistant.util.ServiceMusicCard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment 
 * 
 * 
 *
 */
public class CardMusic extends Fragment {

	//tag for debugging
	private static final String TAG = "MusicCard";
	
	//Our players menu
	ListView trackList;	
	
	//Control buttons
	ImageButton btnPlay;
	private ImageButton btnNext;
	private ImageButton btnPrev;
	
	//Audio service
	ServiceMusicCard audioservice;
	SongUpdatesReceiver songCompReceiver;
	
	//Boolean for service binding
	boolean bound = false;
	
	//Is recovering from saved state
	private boolean savedState	= false;
	
	//Lists of songs and their paths
	private ArrayList songTitles;
	private ArrayList songPaths;
	
	//Track counter
	private int tracknum	= 0;
	
	
	
	//Constructor
	public CardMusic(){};
	
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
		LogMark.d("LogMark", TAG + " onAttach");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		LogMark.d( "LogMark", TAG+" onCreate");
		
		//Add elements to track list
		fillTracks();
		
		//Bind to audio service
		Intent audioIntent = new Intent(getActivity(), ServiceMusicCard.class);
		// Binding is asynchronous. audioservice stays null until onServiceConnected, which is why
		// the button handlers check bound. The retained card outlives its activity, so it binds
		// through the application.
		getActivity().getApplicationContext().bindService(audioIntent,audioConnection,Context.BIND_AUTO_CREATE);
		
		//Initialize Receiver
		songCompReceiver = new SongUpdatesReceiver(null);
		// With no handler, results run on whichever thread the service sends from. The receiver
		// touches views, so sends must happen on the main thread.
		ServiceMusicCard.compReceiver	= songCompReceiver;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		//Check if we're recovering.
		// Restore from saved instance.
		if (savedInstanceState != null) 
		{   
		    // savedState is also set in onSaveInstanceState, which covers the retained instance.
		    savedState = true;
		}

		LogMark.d( "LogMark", TAG+" onCreateView");
		
		//Inflating the view 
		return inflater.inflate(R.layout.card_music, container, false);
	}
	
	/**
	 * Init View
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		LogMark.d( "LogMark", TAG+" onStart");
		
		//Get the controls
		btnPlay = (ImageButton) getActivity().findViewById(R.id.music_play_button);
		btnNext = (ImageButton) getActivity().findViewById(R.id.music_next_button);
		btnPrev = (ImageButton) getActivity().findViewById(R.id.music_prev_button);
		
		//get Track list
		trackList = (ListView) getActivity().findViewById(R.id.player_listview);
		
		
		// With exactly one track, previous and next are disabled. Any other count leaves them as
		// they are.
		if(tracknum == 1)
		{
			btnPrev.setEnabled(false);
			btnNext.setEnabled(false);
			
		}		
		//Set appropriate mode
		LogMark.d("LogMark", TAG + " Setting track list config.");
		
		trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		//Listener for song choosing
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) 
			{
				// position is the row index, in the order of songTitles.
				audioservice.playSelected(position);
			}
		});
		
		//Listener for play / pause
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{				
				// playPause returning true means playing, shown as the pause image. false shows
				// the play image.
				if(bound)
				{
					//Manipulate the service
					if( audioservice.playPause() )	// Playing
					{
						Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_pause );
						btnPlay.setImageDrawable(img);
					    btnPlay.invalidate();
					}
					else
					{
						Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_play );
						btnPlay.setImageDrawable(img);
					    btnPlay.invalidate();
					}
				}			}
		});
		
		//Listener for Next
		btnNext.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				if(bound)
				{
					//Get the next and play it
					int current	= audioservice.next();
					
					//Set as checked and smooth scroll to that item
					trackList.setItemChecked(current, true);
					trackList.smoothScrollToPosition(current);
					
					//Log the index
					LogMark.d("LogMark", TAG + " Current song index is: " + current);
				}
			}
		});
		
		//Listener for Prev
		btnPrev.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				if(bound)
				{
					//Get the previous and play it
					int current	= audioservice.prev();
				
					//Set as checked and smooth scroll to that item
					trackList.setItemChecked(current, true);
					trackList.smoothScrollToPosition(current);
					
					//Log the index
					LogMark.d("LogMark", TAG + " Current song index is: " + current);
				}
			}
		});
		
		if(savedState)
		{
			LogMark.d("LogMark", TAG + " Returning from saved state. correct button");

			// Restoring assumes the retained instance still holds a connected audioservice. The
			// list view may be a new one, so the adapter is set again and the playing track reselected.
			this.bound	= true;
			updateView(songTitles);
			
			if(audioservice.isPlaying())
			{
				Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_pause );
				btnPlay.setImageDrawable(img);
			    btnPlay.invalidate();
			}
			else
			{
				Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_play );
				btnPlay.setImageDrawable(img);
			    btnPlay.invalidate();
			}
			
			//Get playing item
			int current	= audioservice.getPosition();
			
			//Set as checked and smooth scroll to that item
			trackList.setItemChecked(current, true);
			trackList.smoothScrollToPosition(current);	
		}
		else
		{
			LogMark.d("LogMark", TAG + " Not returning from saved state. update view.");

			//Update the track list
			updateView(songTitles);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
			
		// The service is told to stop before unbinding, while the reference is still valid.
		if(bound)
			audioservice.onDestroy();
		getActivity().getApplicationContext().unbindService(audioConnection);
		
		LogMark.d("LogMark", TAG + " Running onDestroy()");
	}
	
	/**
	 * Save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		LogMark.d("LogMark", TAG + " onSaveInstance");
		
		super.onSaveInstanceState(outState);
		// The next onStart of this retained instance will restore the button and selection instead
		// of resetting the list.
		this.savedState = true;
	}
	
	/**
	 * On stop, sets the music notification if music is playing.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStop()
	{
		LogMark.d("LogMark", TAG + " onStop");
		
		// A notification is created only if music is still playing when the card stops.
		super.onStop();
		
		//Set it
		setMusicNotification(audioservice);
	}
	
	///
	/// PRIVATE CUSTOM METHODS
	///

	/**
	 * Audio connection is what will allow both
	 * bound service and its activity to share data
	 * and methods.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{			
			LogMark.d("LogMark", TAG+" onServiceConnected");
			//We've binded to LocalService, cast the IBinder and get LocalService instance
			ServiceMusicCard.LocalBinder binder = (ServiceMusicCard.LocalBinder) service;
			audioservice 	= binder.getService();		
			// trackList and btnPlay must already be set by onStart. The image shows whether the
			// card's first track, started here, plays.
			bound			= true;
			
			//set the music track as default
			trackList.setItemChecked(0, true);
			
			LogMark.d("LogMark", TAG + " audio service = " + audioservice);
			//play the card's first track and update the play / pause image
			audioservice.playSelected(0);
			if( audioservice.isPlaying() )	// Playing
			{
				Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_pause );
		    	btnPlay.setImageDrawable(img);
		    	btnPlay.invalidate();

			}
			else
			{
				Drawable img = getActivity().getResources().getDrawable( R.drawable.btn_play_play );
		    	btnPlay.setImageDrawable(img);
		    	btnPlay.invalidate();

			}
		}
		
		public void onServiceDisconnected(ComponentName arg0) 
		{
			// Only called on an unexpected disconnect. Clicks are ignored afterwards.
			bound = false;
		}
	};
	
	
	///
	/// CUSTOM METHODS
	///
	
	/**
	 * Puts this card's songs in the service's track list, in place of any others.
	 */
	private void fillTracks()
	{
		ServiceMusicCard.tracks.clear();
		for(int i = 0; i < songTitles.size(); i++)
		{
			// populateData must run before onCreate. Otherwise songTitles is null. songPaths is
			// read by the same index, so it needs at least as many entries as songTitles.
			HashMap<String,String> song = new HashMap<String,String>();
			song.put("songTitle", (String) songTitles.get(i));
			song.put("songPath", (String) songPaths.get(i));
			// tracks is static on ServiceMusicCard, emptied above, so it holds this card's songs.
			ServiceMusicCard.tracks.add(song);
			
			LogMark.d("LogMark", TAG+" added song " 
					+ (String) songTitles.get(i)+" to "+ServiceMusicCard.tracks);	
		}
	}
	
	/**
	 * method used to populate all necessary data
	 * for this fragment to work properly
	 * 
	 * @param songTitles			Titles of the songs that will be used by the music player
	 * @param songPaths 			Paths for each one of the songs
	 * 
	 * @return						boolean indicating if data has been set
	 */
	public boolean populateData(ArrayList songTitles, ArrayList songPaths)
	{
		// tracknum is read in onStart to disable previous and next when there is one song.
		this.tracknum	= songTitles.size();
	
		this.songPaths	= songPaths;
		this.songTitles	= songTitles;
		boolean result	= true;
		
		//Updating a bound card: the service takes the new songs and plays the first one
		if(bound)
		{
			fillTracks();
			audioservice.playSelected(0);
		}
		
		//Check it
		if( this.songPaths.equals(songPaths) && this.songTitles.equals(songTitles))
		{
			result	= true;
			LogMark.d("LogMark", TAG + " Populated data.");
		}
		else
		{
			result	= false;
			LogMark.d("LogMark", TAG + " Inconsistent data.");
		}
		
		return result;
	}
	
	/**
	 * Set the notification 
	 */
	public void setMusicNotification(ServiceMusicCard audioservice)
	{
		LogMark.d("LogMark", TAG + " onSetNotif");
		
		//Set it as necessary
		if(bound && this.audioservice.isPlaying())
			new NotificationMusicCard(getActivity(), audioservice);
	}
	
	/**
	 * updated view
	 */
	public void updateView(ArrayList songTitles)
	{
		LogMark.d( "LogMark", TAG+" onUpdate");
	
		LogMark.d( "LogMark", TAG+" Tamanho da Lista: "+songTitles.size());
		
		// The adapter shows songTitles directly, and the first row is selected after each rebuild.
		trackList.setAdapter( 
				new ArrayAdapter(getActivity(), R.layout.playlist_item, songTitles));
		//Select the first one
		trackList.setItemChecked(0, true);
		trackList.smoothScrollToPosition(0);
	}
	
	/**
	 * Receiver to change the details of the music card
	 * 
	 * 
	 *
	 */
	public class SongUpdatesReceiver extends ResultReceiver
	{
		
	    public SongUpdatesReceiver(Handler handler)
	    {
	        super(handler);
	    }

	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData)
	    {
	    	Drawable img;
	        // Code 0 carries "index", the row to select. Code 1 sets the pause image while
	        // isPlaying is true and the play image otherwise. Other codes are ignored.
	        switch (resultCode)
	        {
	        default:
	        	break;
	        case 0:
	        	LogMark.d( "LogMark", TAG+" Song updater, opt 0");
	        	//Get int and execute
	        	int index = resultData.getInt("index");
	        	
	        	//Set checked and scroll
	        	trackList.setItemChecked(index, true);
	    		trackList.smoothScrollToPosition(index);
	        	break;
	        case 1:
	        	LogMark.d( "LogMark", TAG+" Song updater, opt 1");
	
	        	//get the button.
	        	if(audioservice.isPlaying())
	        	{
	        		img = getActivity().getResources().getDrawable(R.drawable.btn_play_pause);
	        		btnPlay.setImageDrawable(img);
	        	    btnPlay.invalidate();
				}
				else
				{
					img = getActivity().getResources().getDrawable(R.drawable.btn_play_play);
					btnPlay.setImageDrawable(img);
					btnPlay.invalidate();
				}
	        	break;
	        	
	        	}
	    }
	}
}
