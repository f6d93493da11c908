/*
 * Exposes the foreground service to JavaScript through Cordova: execute turns "start",
 * "setOptions" and "stop" into intents for ForegroundService, converting the JSON options with
 * fromJson, while two helpers read a global setting and launch another installed app by package
 * name. Returning false for any other action tells Cordova the action is unknown.
 */
package com.telvitro.cordova.foregroundservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundServicePlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("ForegroundServicePlugin", "execute invoked");

        Activity context = this.cordova.getActivity();

        if (action.equals("checkDuraspeed")) {
            this.checkDuraspeed(context, callbackContext);
            return true;
        }
        if (action.equals("openDuraspeed")) {
            this.openDuraspeed(context, callbackContext);
            return true;
        }
        if (action.equals("start")) {
            // Only the first argument is read; if it is not a JSON object, getJSONObject throws
            // JSONException out of execute.
            Bundle options = fromJson(args.getJSONObject(0));
            Intent intent = new Intent(context, ForegroundService.class);
            intent.setAction("start").putExtra("options", options);
            context.getApplicationContext().startForegroundService(intent);
            return true;
        }
        if (action.equals("setOptions")) {
            Bundle options = fromJson(args.getJSONObject(0));
            Intent intent = new Intent(context, ForegroundService.class);
            intent.setAction("setOptions").putExtra("options", options);
            context.getApplicationContext().startForegroundService(intent);
            return true;
        } else if (action.equals("stop")) {
            Intent intent_to_service = new Intent(context, ForegroundService.class);
            //create action
            intent_to_service.setAction("stop");
            // The service handles "stop" in its catch-all branch; if it is not running, this
            // creates it only for it to stop again.
            context.getApplicationContext().startService(intent_to_service);
            return true;
        }
        return false;
    }

    private void checkDuraspeed(Context context, CallbackContext callbackContext) {
        try {
            // A missing setting reads as 0, so the callback reports enabled false; only the value
            // 1 counts as enabled.
            int isDuraspeedEnabled = Settings.Global.getInt(context.getContentResolver(), "setting.duraspeed.enabled", 0);

            JSONObject returnObj = new JSONObject();
            returnObj.put("enabled", isDuraspeedEnabled == 1);

            callbackContext.success(returnObj);
        } catch (Exception e) {
            Log.e("ForegroundServicePlugin", e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    private void openDuraspeed(Context context, CallbackContext callbackContext) {

        // Null when no app with that package is installed; then nothing opens but success is still
        // reported.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.mediatek.duraspeed");

        if(intent != null) {
            // Opens the DuraSpeed app if it is installed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }

        callbackContext.success();
    }

    /**
     * Converts each top-level key into a Bundle entry, trying array, int, double and string in
     * that order. E.g. {"interval": 60000, "tenantId": "t1", "tags": []} gives int 60000, string
     * "t1" and an empty String[].
     */
    public static Bundle fromJson(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> iter = json.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            JSONArray array = json.optJSONArray(key);
            String str = json.optString(key);
            int i = json.optInt(key, -1);
            double d = json.optDouble(key, -1);
            if (array != null && array.length() <= 0) {
                // Empty array
                bundle.putStringArray(key, new String[] {});
            } else if (array != null && !Double.isNaN(array.optDouble(0))) {
                double[] arr = new double[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    arr[j] = array.optDouble(j);
                }
                bundle.putDoubleArray(key, arr);
            } else if (array != null && array.optString(0) != null) {
                String[] arr = new String[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    arr[j] = array.optString(j);
                }
                bundle.putStringArray(key, arr);
            }
            else if (i != -1) {
                bundle.putInt(key, i);
            } else if (d != -1) {
                bundle.putDouble(key, d);
            } else if (str != null) {
                bundle.putString(key, str);
            }
        }
        return bundle;
    }
}
