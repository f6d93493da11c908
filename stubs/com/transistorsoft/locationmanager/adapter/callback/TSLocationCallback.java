// Part of the stand-in for the phone's location service (com.transistorsoft.locationmanager),
// which no reachable registry serves: the answer to a position request.
package com.transistorsoft.locationmanager.adapter.callback;

import com.transistorsoft.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);

    void onError(Integer error);
}
