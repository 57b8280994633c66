package com.elvavel.markvirtualassistant;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvavel.markvirtualassistant.util.LogMark;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

/**
 * card for map view
 * 
 *
 */
public class CardMap extends Fragment implements LocationListener{

	//Tag for debugging
	private final String TAG = "MapCard";
	
	//What will it do
	private int option	= 0;
	
	//View
	private View view;
	//Map
	private GoogleMap map;
	
	// Current location 
	LatLng currentplace;
	Location currentlocation;
	
	//Markers
	Marker currentmarker;	
	
	//Location
	LocationManager manager;
		
	//Activity callback
	MapUpdateListener callback;
	
	//Followup
	boolean follow	= false;
	
	/**
	 * Constructor
	 */
	public CardMap()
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
		// Attaching fails unless the host activity implements MapUpdateListener. onStart reports
		// results to it through callback when option is 0.
		super.onAttach(activity);
		
		try 
        {
            callback = (MapUpdateListener) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement MapUpdateListener");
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
		// The instance survives configuration changes; onDestroyView drops view, map and
		// currentmarker, so onCreateView inflates again and finds the new activity's map.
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
		//Inflate the layout		
		//If not yet
		if(view == null)
		{
			// view is cleared in onDestroyView, so inflation and the map lookup happen once per
			// view of the retained instance.
			view = inflater.inflate(R.layout.card_map, container, false);			
			
			//If map is null
			if(map == null)
				map = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			
		}	
		
		//Obtain the location manager
		manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		return view;			
	}
	
	/**
	 * On Destroy View
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		//Grab the map fragment
		SupportMapFragment frag = ( (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map) );
		//Ensure not null and the card is removed, then remove it; else it goes with the activity
		if(frag != null && isRemoving())
			getFragmentManager().beginTransaction().remove(frag).commit();
		view = null;
		map = null;
		currentmarker = null;
	}
	
	/**
	 * On location changed
	 * @param location
	 */
	@Override
	public void onLocationChanged(Location location) {
		
		// Option 0 and every other value run the same steps.
		switch(option)
		{
		// A null location is ignored. This relies on currentmarker having been created by
		// setCurrentLocation in onStart.
		default:
			if(location != null)
			{			
				//Update the location 
				currentlocation	= location;			
				
				//Grab the location of the user
				currentplace	= new LatLng(currentlocation.getLatitude(),currentlocation.getLongitude());
				
				//Update the location with marker
				currentmarker.setPosition(currentplace);
				
				//If the location is outside the visible region
				if( !map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(location.getLatitude(), location.getLongitude())) )
					//Pan to location
					map.animateCamera( CameraUpdateFactory.newLatLng( new LatLng(location.getLatitude(), location.getLongitude())));
			}
			break;
		case 0:
			if(location != null)
			{
				//Update the location 
				currentlocation	= location;			
				
				//Grab the location of the user
				currentplace	= new LatLng(currentlocation.getLatitude(),currentlocation.getLongitude());
				
				//Update the location with marker
				currentmarker.setPosition(currentplace);
				
				//If the location is outside the visible region
				if( !map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(location.getLatitude(), location.getLongitude())) )
					//Pan to location
					map.animateCamera( CameraUpdateFactory.newLatLng( new LatLng(location.getLatitude(), location.getLongitude())));
			
			}
			break;
		
		}
		
	}

	/**
	 * Provider turned on
	 * @param provider
	 */
	@Override
	public void onProviderEnabled(String provider) {
		
	}

	/**
	 * Provider turned off
	 * @param provider
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	/**
	 * On status changer
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * On start
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// result stays true unless option is 0.
		boolean result	= true;
		
		// Any option other than 0 places the marker without notifying the host. Option 0 reports
		// whether a cached fix was found.
		switch(option)
		{
		default:
			setCurrentLocation();	
			break;
		
		case 0:
			result	= setCurrentLocation();
		
			//Call the callback
			callback.onMapResult(option, result);
			break;
		}
	}
	
	/**
	 * On Pause
	 */
	@Override
	public void onPause()
	{
		//Stop using location
		if(manager!=null)
			manager.removeUpdates(this);
		
		// Removing this listener covers both the periodic updates from onResume and the
		// one-shot GPS request from setCurrentLocation. onResume asks for the updates again.
		super.onPause();
	}
	
	/**
	 * On Resume
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// GPS is preferred over network. Either way updates come at most every 5000 ms and only
		// after 10 m of movement.
		if(manager != null)
		{
			boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if(gpsEnabled)
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 10, this);
			else if(networkEnabled)
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000, 10, this);
			else
			{
				// No provider is registered here, but onStart has called setCurrentLocation, which
				// places the fallback marker.
				LogMark.d("LogMark", TAG + "GPS and network location disabled.");
			}
		}
		else
		{
			LogMark.d("LogMark", TAG + "Weird error.");
		}
	}
	
	///
	/// CARD METHODS
	///
	
	/**
	 * Gets current location of the user, converts it and
	 * centers the map.
	 */
	public boolean setCurrentLocation()
	{		
		//Get the last known GPS location
		currentlocation	= manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// With no cached GPS fix, updates are requested with 0 ms and 0 m thresholds so the first
		// fix arrives as soon as possible. The fallback marker below stands in until then.
		if(currentlocation == null)
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		
		//If data has arrived
		if(currentlocation != null)
		{
			//Grab the location of the user
			currentplace	= new LatLng(currentlocation.getLatitude(),currentlocation.getLongitude());
			
			//Update the location with marker
			if(currentmarker == null)
				currentmarker 	= map.addMarker(new MarkerOptions().position(currentplace)
					.title(getActivity().getString(R.string.you_are_here_title))
					.snippet(getActivity().getString(R.string.you_are_here_snippet)));
			else
				currentmarker.setPosition(currentplace);
						
			//Show the user's current loc
			map.setMyLocationEnabled(true);
			
			//Animate the map
			map.moveCamera( CameraUpdateFactory.newLatLngZoom( currentplace, 15.0F ) );
			map.animateCamera( CameraUpdateFactory.zoomTo( 10.0F ), 2000, null );
			// true means a cached GPS fix was used.
			return true;
		}
		else
		{
			// Fallback: the marker sits at latitude 0, longitude 0 with a wider view. Returning
			// false tells option-0 callers that no fix existed.
			LogMark.d("LogMark", "MapCard" + "Location unavaliable.");
			
			//Default empty values
			currentplace			= new LatLng( 0, 0);
			
			//Add marker
			if(currentmarker == null)
				currentmarker 	= map.addMarker(new MarkerOptions().position(currentplace)
					.title(getActivity().getString(R.string.you_are_here_title))
					.snippet(getActivity().getString(R.string.you_are_here_snippet)));
			else
				currentmarker.setPosition(currentplace);

			//Animate the map
			map.moveCamera( CameraUpdateFactory.newLatLngZoom( currentplace, 2.0F ) );
			map.animateCamera( CameraUpdateFactory.zoomTo( 4.0F ), 2000, null );
			return false;
		}
	}
	
	
	/**
	 * Sets then type of location that should be used when 
	 * updating the map. In case it has changed.
	 * 
	 * @param option
	 */
	public boolean setOption(int option)
	{
		// The return value compares the field with the value just stored, so it is always true.
		// Set the option before onStart for it to affect the start callback.
		this.option	= option;
		
		// Return value to ensure setting has worked.
		return (this.option == option);
	}
	
	/**
	 * Display a short toast message
	 * @param msg
	 */
	public void showToastMessage(String msg)
	{
		// The host activity is the toast context, so the fragment must be attached.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Interface to return results after location
	 * 
	 *
	 */
	public interface MapUpdateListener {
		
		/**
		 * Results received
		 * 
		 * @param option
		 * @param result
		 */
		void onMapResult(int option, boolean result);
		
	}
}
