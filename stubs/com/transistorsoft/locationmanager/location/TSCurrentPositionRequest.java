// Part of the stand-in for the phone's location service (com.transistorsoft.locationmanager),
// which no reachable registry serves. The stand-in answers with one last known fix, so samples,
// accuracy and persistence are accepted and play no part.
package com.transistorsoft.locationmanager.location;

import android.content.Context;

import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback;

public class TSCurrentPositionRequest {
    private final TSLocationCallback callback;

    private TSCurrentPositionRequest(TSLocationCallback callback) {
        this.callback = callback;
    }

    public TSLocationCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private TSLocationCallback callback;

        public Builder(Context context) {
        }

        public Builder setPersist(boolean persist) {
            return this;
        }

        public Builder setSamples(int samples) {
            return this;
        }

        public Builder setDesiredAccuracy(int desiredAccuracy) {
            return this;
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(callback);
        }
    }
}
