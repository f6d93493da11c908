package com.telvitro.cordova.foregroundservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Does the host's part under Robolectric, for the start example and the tests: the Cordova app's
 * (its launcher activity, the CordovaInterface and a CallbackContext), Android's (delivering
 * service intents and due alarms) and the devices' (advertisements and the phone's position).
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ForegroundServicePlugin plugin = new ForegroundServicePlugin();
    /** The running service, or null. */
    ServiceController<ForegroundService> service;
    /** What the last call's callback received, or null. */
    PluginResult result;
    private int startId;

    Host() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        registerLauncher(new ComponentName(app, AppCompatActivity.class));
        plugin.privateInitialize("ForegroundService", new CordovaInterfaceImpl(activity), null, null);
    }

    void registerLauncher(ComponentName component) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Calls the plugin as Cordova does, with the arguments as a JSON array, and runs what follows. */
    boolean execute(String action, String args) throws JSONException {
        result = null;
        boolean known = plugin.execute(action, args, new CallbackContext("ForegroundService1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        deliver();
        return known;
    }

    /** Hands each started-service intent to ForegroundService, as Android would. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, delivering each alarm that falls due through AlarmBroadcastReceiver. */
    void advance(long ms) {
        long end = SystemClock.elapsedRealtime() + ms;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms().peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= end) {
            idleUntil(alarm.triggerAtTime);
            alarms().getNextScheduledAlarm();
            new AlarmBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
            deliver();
        }
        idleUntil(end);
    }

    private void idleUntil(long elapsed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, elapsed - SystemClock.elapsedRealtime())));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /** A device advertises: each running scan whose filters match it receives the result. */
    void advertise(String address, String name, int rssi, byte[] bytes) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sets the position that Android's LocationManager last knew. */
    void position(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
