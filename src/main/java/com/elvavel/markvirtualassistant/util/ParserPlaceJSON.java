package com.elvavel.markvirtualassistant.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserPlaceJSON {

	/** Receives a JSONObject and returns a list, or null when it has no 'results' array */
	public List parse(JSONObject jObject){	

		JSONArray jPlaces = null;
		try {
			/** Retrieves all the elements in the 'results' array */
			jPlaces = jObject.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		return getPlaces(jPlaces);
	}

	private List getPlaces(JSONArray jPlaces){
		int placesCount = jPlaces.length();
		// Each entry is a HashMap of Strings keyed place_name, vicinity, lat, lng and reference.
		List placesList = new ArrayList();
		HashMap place = null;

		/** Taking each place, parses and adds to list object */
		for(int i=0; i<placesCount;i++){
			try {
				/** Call getPlace with place JSON object to parse the place */
				place = getPlace((JSONObject)jPlaces.get(i));
				// Added even when getPlace failed partway; such a place comes back as an empty
				// map.
				placesList.add(place);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return placesList;
	}

	/** Parsing the Place JSON object */
	private HashMap getPlace(JSONObject jPlace){

		HashMap place = new HashMap();
		// Name and vicinity fall back to "-NA-" when absent or null. Geometry and reference are
		// required, and if one is missing no key is stored.
		String placeName = "-NA-";
		String vicinity = "-NA-";
		String lati = "";
		String longi = "";
		String refe="";

		try {
			// Extracting Place name, if available
			if(!jPlace.isNull("name")){
				placeName = jPlace.getString("name");
			}

			// Extracting Place Vicinity, if available
			if(!jPlace.isNull("vicinity")){
				vicinity = jPlace.getString("vicinity");
			}

			// getString returns the numeric coordinate as text.
			lati = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");
			longi = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");
			refe = jPlace.getString("reference");

			place.put("place_name", placeName);
			place.put("vicinity", vicinity);
			place.put("lat", lati);
			place.put("lng", longi);
			place.put("reference", refe);

		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return place;
	}

}
