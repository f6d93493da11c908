// Stand-in for the phone's location service (com.transistorsoft.locationmanager), which no reachable
// registry serves. It answers a position request asynchronously, on the main thread, with the newest
// location that Android's own LocationManager last knew, or with an error when it knows none.
package com.transistorsoft.locationmanager.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback;
import com.transistorsoft.locationmanager.location.TSCurrentPositionRequest;
import com.transistorsoft.locationmanager.location.TSLocation;

public class BackgroundGeolocation {
    /** The error code given when no position is known. */
    private static final int LOCATION_UNKNOWN = 0;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The stand-in keeps no state, so each caller may have its own. */
    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context);
    }

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TSLocationCallback callback = request.getCallback();
            Location newest = null;
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            } catch (SecurityException e) {
                newest = null;
            }
            if (newest != null) {
                callback.onLocation(new TSLocation(newest));
            } else {
                callback.onError(LOCATION_UNKNOWN);
            }
        });
    }
}
