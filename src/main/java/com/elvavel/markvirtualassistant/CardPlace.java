package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.elvavel.markvirtualassistant.util.ParserPlaceJSON;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Card listing the places near the device. Choosing one tells the host and opens it.
 * 
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CardPlace extends Fragment{

	//Tag for debugging
	private final String TAG = "PlaceCard";
	
	//Setting holding the search address, default R.string.places_search_url
	public static final String URL_PREF = "MarkPlacesSearchUrl";
	
	//Search radius in meters
	private static final int RADIUS = 5000;
	
	//What will it do
	private int option	= 0;
	
	//Places found, each a map from ParserPlaceJSON. Null until a search answered.
	List places;
	
	//Activity callback
	AirButtonListener callback;
	
	/**
	 * Constructor
	 */
	public CardPlace()
	{
		//Empty
	}

	/**
	 * On attach
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
		
		try 
        {
            callback = (AirButtonListener) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement AirButtonListener");
        }
	}
	
	/**
	 * On create
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	/**
	 * Creating the view
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.card_place, container, false);
		
		//Choosing a place opens it
		((ListView) view.findViewById(R.id.card_place_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				openPlace((HashMap) places.get(position));
			}
		});
		
		return view;
	}
	
	/**
	 * On start
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Searches only the first time; coming back from a place shows the same list.
		if(places == null)
			FindPlace();
		else
			showPlaces(places);
	}
	
	///
	/// CARD METHODS
	///
	
	/**
	 * Searches the places around the last known location of the device.
	 */
	public void FindPlace()
	{
		LogMark.d("LogMark", TAG + "Finding places, option " + option);
		TextView status = (TextView) getView().findViewById(R.id.card_place_status);
		
		//Get the last known location
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		if(manager != null)
		{
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location == null)
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		if(location == null)
		{
			LogMark.d("LogMark", TAG + "Location unavaliable.");
			status.setText(R.string.places_no_location);
			return;
		}
		
		//Build the request
		String base = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(URL_PREF, getString(R.string.places_search_url));
		String url;
		try {
			url = base + "?location=" + location.getLatitude() + "," + location.getLongitude()
					+ "&radius=" + RADIUS
					+ "&key=" + URLEncoder.encode(getString(R.string.places_api_key), "UTF-8");
		} catch (Exception e) {
			// UTF-8 is always supported.
			return;
		}
		
		status.setText(R.string.places_searching);
		new PlacesTask().execute(url);
	}
	
	/**
	 * Shows the places in the list, name and vicinity.
	 * @param list
	 */
	private void showPlaces(List list)
	{
		// The card may have been replaced while the search ran.
		if(getView() == null)
			return;
		
		TextView status = (TextView) getView().findViewById(R.id.card_place_status);
		ListView listView = (ListView) getView().findViewById(R.id.card_place_list);
		
		if(list == null)
		{
			status.setText(R.string.places_error);
			return;
		}
		places = list;
		status.setText(list.isEmpty() ? getString(R.string.places_none) : "");
		
		listView.setAdapter(new SimpleAdapter(getActivity(), list, android.R.layout.simple_list_item_2,
				new String[]{"place_name", "vicinity"}, new int[]{android.R.id.text1, android.R.id.text2}));
	}
	
	/**
	 * Tells the host and opens the place at its coordinates.
	 * @param place
	 */
	private void openPlace(HashMap place)
	{
		String lat = (String) place.get("lat");
		String lng = (String) place.get("lng");
		
		// ParserPlaceJSON leaves the map empty when a place had no geometry.
		if(lat == null || lng == null)
		{
			LogMark.d("LogMark", TAG + "Place without location.");
			return;
		}
		LogMark.d("LogMark", TAG + "Opening place " + place.get("place_name"));
		
		callback.onDetailChosen();
		
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode((String) place.get("place_name")) + ")"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogMark.d("LogMark", TAG + "No app to show the place.");
		}
	}
	
	/**
	 * Sets the option used when searching.
	 * 
	 * @param option
	 */
	public boolean setOption(int option)
	{
		this.option	= option;
		
		// Return value to ensure setting has worked.
		return (this.option == option);
	}
	
	/**
	 * Asks the search address and parses the answer on a background thread.
	 */
	private class PlacesTask extends AsyncTask<String, Void, List>
	{
		@Override
		protected List doInBackground(String... url)
		{
			LogMark.d("LogMark", TAG + "Request: " + url[0]);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder answer = new StringBuilder();
					String line;
					while((line = reader.readLine()) != null)
						answer.append(line);
					reader.close();
					
					return new ParserPlaceJSON().parse(new JSONObject(answer.toString()));
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				LogMark.d("LogMark", TAG + "Error: " + e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List result)
		{
			showPlaces(result);
		}
	}
	
	/**
	 * Interface to tell the host a place was chosen
	 * 
	 *
	 */
	public interface AirButtonListener {
		
		/**
		 * A place is about to be opened.
		 */
		void onDetailChosen();
		
	}
}
