/*
 * Turns each alarm broadcast into a "tick" intent for ForegroundService, copying the "options"
 * bundle from the alarm's extras so the service can reload them, report, rescan and arm the next
 * alarm.
 */
package com.telvitro.cordova.foregroundservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlarmBroadcastReceiver", "onReceive");

        Intent intent_to_service = new Intent(context, ForegroundService.class);
        intent_to_service.setAction("tick");
        intent_to_service.putExtra("options", intent.getExtras().getBundle("options"));
        context.getApplicationContext().startForegroundService(intent_to_service);
    }
}
