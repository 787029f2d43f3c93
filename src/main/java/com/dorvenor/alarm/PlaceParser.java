/*
 * Turns a JSON response with a "results" array into NearbyPlace objects, each holding one entry's
 * name and its geometry.location lat and lng.
 */
package com.dorvenor.alarm;

import java.util.ArrayList;
import java.util.List;

import com.dorvenor.app.NearbyPlace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceParser {

    public static List<NearbyPlace> parsePlaces(String response) {
        List<NearbyPlace> places = null;

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            // An empty results array yields an empty list, which callers can tell apart from the
            // null failure value.
            places = new ArrayList<NearbyPlace>();

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                NearbyPlace place = new NearbyPlace();

                String name = item.getString("name");
                place.setName(name);

                JSONObject geometry = item.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                Double latitude = location.getDouble("lat");
                Double longitude = location.getDouble("lng");
                place.setLatitude(latitude);
                place.setLongitude(longitude);

                places.add(place);
            }
        } catch (JSONException json) {
            json.printStackTrace();
            places = null;
        }

        return places;
    }
}
