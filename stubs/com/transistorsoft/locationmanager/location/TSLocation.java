// Part of the stand-in for the phone's location service (com.transistorsoft.locationmanager),
// which no reachable registry serves: one position, read through its JSON form.
package com.transistorsoft.locationmanager.location;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        return new JSONObject().put("coords", coords);
    }
}
