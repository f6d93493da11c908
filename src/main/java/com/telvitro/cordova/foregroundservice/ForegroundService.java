/*
 * Runs a foreground service that repeatedly scans for nearby BLE devices, requests the position
 * and adds a report of what it saw to a Firestore collection. A "start" intent checks the options,
 * shows the notification, arms an exact alarm and begins a scan; each alarm comes back through
 * AlarmBroadcastReceiver as a "tick" that rearms the alarm, reports, requests a position and scans
 * again. The scan callback fills reportedDevices and the location callback sets lastLocation;
 * sendReport reads both and empties the map. Each scan stops itself after "scanInterval"
 * milliseconds, and isScanning keeps scans from overlapping.
 */
package com.telvitro.cordova.foregroundservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation;
import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback;
import com.transistorsoft.locationmanager.location.TSCurrentPositionRequest;
import com.transistorsoft.locationmanager.location.TSLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ForegroundService extends Service {
    private final static String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Set when a scan starts and cleared by stopScanRunnable, so startScan skips ticks that arrive
     * while a scan is still running.
     */
    private boolean isScanning = false;
    /**
     * Devices seen since the last report, keyed by colon-free MAC or by advertised name; a newer
     * sighting under the same key replaces the older one.
     */
    private Map<String, BLEDevice> reportedDevices;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private Context context;
    /**
     * Bundle from the last "start" or "tick" intent, null until one arrives; startTimer,
     * startScan, getPosition and sendReport all read it.
     */
    private Bundle options;
    private final IBinder binder = new ForegroundBinder();
    private ScanCallback mScanCallback;
    /**
     * Latest fix from getPosition's callback; while it is null, reports carry 0,0 coordinates.
     */
    private TSLocation lastLocation;
    private Handler scanHandler;
    private FirebaseFirestore mFirestore;

    /**
     * Ends the scan window that startScan scheduled; with a null scanner it still resets
     * isScanning so the next tick can scan.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mBluetoothLeScanner != null && isScanning) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                    Log.i("ForegroundService", "BLE scan stopped");
                }
                isScanning = false;
            } catch (Exception e) {
                Log.e("ForegroundService", "BLE scan stopped failed: " + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        Log.i("ForegroundService", "onCreate");
        super.onCreate();
        context = this;
        // Handler() binds to the calling thread's looper; onCreate runs on the main thread, so
        // stopScanRunnable runs there too.
        scanHandler = new Handler();
        // A concurrent map, since the scan callback and sendReport both touch it and iterating it
        // while it is written does not throw.
        reportedDevices = new ConcurrentHashMap<>();

        // The default Firebase app must exist before FirebaseFirestore.getInstance below can
        // return an instance.
        FirebaseApp.initializeApp(this);

        mFirestore = FirebaseFirestore.getInstance();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                Log.i("ForegroundService - BLEScanCallback", "Found Worklogger device: " + result.toString());

                BluetoothDevice device = result.getDevice();
                // Colons are stripped so the key is plain hex, e.g. "AC:23:3F:01:02:03" becomes
                // "AC233F010203", which passes the prefix test below.
                String mac = device.getAddress().replace(":", "");
                Log.i("ForegroundService - BLEScanCallback", "Found Worklogger device mac: " + mac);

                // Devices matched by MAC prefix also report their raw advertising data
                if (mac != null && mac.startsWith("AC233F")) {
                    byte[] advertising = result.getScanRecord().getBytes();
                    StringBuilder hexString = new StringBuilder();
                    // Each byte becomes two uppercase hex digits and a space, so bytes 0x02 0x01
                    // 0x06 give "02 01 06 " with a trailing space.
                    for (byte b: advertising) {
                        hexString.append(String.format("%02X ", b));
                    }

                    String advertisingHex = hexString.toString();

                    Log.i("ForegroundService - BLEScanCallback", "Found Worklogger device: " + advertisingHex);

                    // The formatter is pinned to UTC so the literal Z the pattern appends matches
                    // the time it prints.
                    TimeZone utcTime = TimeZone.getTimeZone("UTC");
                    DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    gmtFormat.setTimeZone(utcTime);

                    String lastSeen = gmtFormat.format(new Date());
                    BLEDevice deviceEntry = new BLEDevice(mac, result.getRssi(), result.getTxPower(), lastSeen);
                    deviceEntry.AdvertisingDataRaw = advertisingHex;
                    // Keyed by MAC, so repeated sightings within one report period keep only the
                    // latest signal, power and time.
                    reportedDevices.put(mac, deviceEntry);
                }

                // Checked independently of the MAC test, so a device passing both is stored twice,
                // once under its MAC and once under its name.
                String deviceName = device.getName();
                // Devices matched by name prefix
                if (deviceName != null && (deviceName.startsWith("WL") || deviceName.startsWith("GP"))) {
                    Log.i("ForegroundService - BLEScanCallback", "Found Worklogger device: " + deviceName);

                    TimeZone utcTime = TimeZone.getTimeZone("UTC");
                    DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    gmtFormat.setTimeZone(utcTime);

                    String lastSeen = gmtFormat.format(new Date());
                    BLEDevice deviceEntry = new BLEDevice(deviceName, result.getRssi(), result.getTxPower(), lastSeen);
                    reportedDevices.put(deviceName, deviceEntry);
                }
            }
        };
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the scanner stays null, so startScan never scans. The placeholder
        // notification below is skipped as well, but the channel that "start" posts to is created.
        if (mBluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            createNotificationChannel();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Asks the user to enable Bluetooth.
            intentBtEnabled.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request does not block; onCreate carries on at once while Bluetooth may still be
            // off.
            context.getApplicationContext().startActivity(intentBtEnabled);
        }

        // getBluetoothLeScanner returns null while Bluetooth is off. startScan fetches it again
        // then, so scans begin once Bluetooth is on.
        this.mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        try {
            createNotificationChannel();
            int iconId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            int color = 0x00FF9800;

            Notification notification = new Notification.Builder(context, ForegroundService.CHANNEL_ID)
                    .setContentText("Initializing")
                    .setOngoing(true).setColor(color)
                    .setSmallIcon(iconId == 0 ? android.R.drawable.btn_radio : iconId)
                    .setContentIntent(pendingIntent)
                    .build();

            // Puts the service in the foreground at once with an "Initializing" notification,
            // before any options are known; "start" later replaces it by reusing id 1.
            startForeground(1, notification);

            Log.i("ForegroundService", "Notication sticky");
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ForegroundService", "onStartCommand");

        try {
            // A missing or empty action falls back to "start".
            String action = intent != null ? intent.getAction() : null;

            if (action == null || action.equals("")) {
                action = "start";
            }

            if ("start".equals(action)) {
                // Stored before validation, so even a rejected start replaces the loaded options.
                options = intent.getExtras().getBundle("options");

                String tenantId = options.getString("tenantId");
                String userId = options.getString("userId");
                if (tenantId == null || tenantId.isEmpty() || userId == null || userId.isEmpty()) {
                    // Rejected starts return without arming the alarm or scanning, and
                    // START_NOT_STICKY means the system does not recreate the service after it is
                    // killed.
                    return START_NOT_STICKY;
                }

                // Bundle.getInt returns 0 for a missing key, so an absent projectId or activityId
                // is rejected just like an explicit 0.
                int projectId = options.getInt("projectId");
                int activityId = options.getInt("activityId");
                if (projectId == 0 || activityId == 0) {
                    return START_NOT_STICKY;
                }

                String title = options.getString("title");
                String text = options.getString("text");
                if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
                    return START_NOT_STICKY;
                }

                int iconId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                Notification notification = new Notification.Builder(context, ForegroundService.CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(true)
                        .setColor(0x00FF9800) // Android orange
                        .setSmallIcon(iconId == 0 ? android.R.drawable.btn_radio : iconId)
                        .setContentIntent(pendingIntent)
                        .build();

                startForeground(1, notification);

                // The alarm is armed before the first scan, so the first report is only sent at
                // the first tick, one interval later.
                startTimer();
                startScan();
            } else if ("tick".equals(action)) {
                // Reloads options from the alarm's extras, which hold the bundle last written into
                // the pending intent, setOptions merges included.
                options = intent.getExtras().getBundle("options");

                // Rearms first, since each exact alarm fires only once.
                startTimer();
                // The report goes out before the new position is requested, so it uses a location
                // from an earlier tick, or 0,0 if none has arrived.
                sendReport();
                getPosition();
                startScan();
            } else if ("setOptions".equals(action)) {
                Bundle o = intent.getExtras().getBundle("options");

                // putAll overwrites same-named keys; nothing happens before a start or tick has
                // loaded options. A changed interval applies from the next tick, since the armed
                // alarm keeps its time.
                if (options != null && o != null) {
                    options.putAll(o);
                    // The armed alarm holds a copy of the options that the next tick reloads.
                    // FLAG_UPDATE_CURRENT puts the merged ones into it without moving the alarm.
                    PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class).putExtra("options", options), PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                // Stop
                this.stopForeground(true);
                // Reached by "stop" and by any other unknown action; stopSelf leads to onDestroy,
                // which stops the scan and cancels the alarm.
                this.stopSelf();

                Log.i("ForegroundService", "Service stopped");
            }

            // START_STICKY ensures your service is restarted after it is killed.
            return START_STICKY;
        } catch (Exception e) {
            Log.e("ForegroundService", e.getMessage());
        }

        return START_STICKY;
    }

    /**
     * Arms a one-shot exact alarm that may fire in idle mode and broadcasts to
     * AlarmBroadcastReceiver with the current options attached. The delay is the "interval" option
     * in milliseconds on the elapsed-realtime clock, e.g. 60000 fires about a minute later; a
     * missing key reads as 0 and makes the alarm due at once.
     */
    private void startTimer() {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        //bundle the data to be sent to receiver
        intent.putExtra("options", options);
        // Request code 0 with the same receiver component lets onDestroy rebuild a matching
        // PendingIntent, as extras are ignored in matching. FLAG_UPDATE_CURRENT puts the current
        // options into an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + options.getInt("interval"),
                pendingIntent);
        Log.i("ForegroundService", "Timer scheduled");
    }

    /**
     * Starts a scan that reports advertisements matching any of three filters to mScanCallback and
     * posts stopScanRunnable after "scanInterval" milliseconds, e.g. 10000 scans for ten seconds
     * per cycle. Nothing starts while a scan runs, without a scanner, or when scanInterval is 0,
     * missing or negative.
     */
    private void startScan() {
        Log.i("ForegroundService", "ScanBLE - start");

        // Low-latency mode with a zero report delay delivers each matching advertisement to the
        // callback as it is heard rather than in batches.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0)
                .build();

        try {
            if (mBluetoothLeScanner == null && mBluetoothAdapter != null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            int scanInterval = options.getInt("scanInterval");
            if (mBluetoothLeScanner != null && !isScanning && scanInterval > 0) {

                List<ScanFilter> filters = new ArrayList<ScanFilter>();

                // Match by manufacturer id
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                // An empty data array sets no byte pattern, so any advertisement carrying
                // manufacturer data under this id matches.
                scanFilterBuilder.setManufacturerData(1615, new byte[0]);
                filters.add(scanFilterBuilder.build());

                // Match by service UUID
                scanFilterBuilder = new ScanFilter.Builder();
                // An all-ones mask makes the service UUID match only exactly.
                scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("00001985-0000-1000-8000-00805F9B34FB"), ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
                filters.add(scanFilterBuilder.build());

                // Match by service UUID
                scanFilterBuilder = new ScanFilter.Builder();
                scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
                filters.add(scanFilterBuilder.build());

                mBluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);

                isScanning = true;
                // Posted only after startScan returned, so a throwing start leaves isScanning
                // false and no stop pending.
                scanHandler.postDelayed(stopScanRunnable, scanInterval);
            }
        } catch (Exception e) {
            Log.e("ForegroundService", "Start scan failed: " + e.getMessage());
        }
    }

    /**
     * Requests one fix from the geolocation library, using the "samples" and "desiredAccuracy"
     * options or 5 and 20 when absent. The result arrives later in onLocation and replaces
     * lastLocation; errors are ignored, leaving the previous location.
     */
    private void getPosition() {
        TSCurrentPositionRequest request = new TSCurrentPositionRequest.Builder(context)
                .setPersist(true)
                .setSamples(options.getInt("samples", 5))
                .setDesiredAccuracy(options.getInt("desiredAccuracy", 20))
                .setCallback(new TSLocationCallback() {
                    @Override
                    public void onLocation(TSLocation tsLocation) {
                        lastLocation = tsLocation;
                        Log.i("ForegroundService", "onLocation");
                    }

                    @Override
                    public void onError(Integer error) {}
                })
                .build();

        BackgroundGeolocation.getInstance(context).getCurrentPosition(request);
    }

    /**
     * Adds one report to the collection named by "collectionName", or "deviceReports" when it is
     * missing or empty, then empties reportedDevices. Nothing is written when no device was seen
     * since the last report; the timestamp is the send time, not the sighting time.
     */
    private void sendReport() {
        try {
            String collectionName = options.getString("collectionName");
            if (collectionName == null || collectionName.isEmpty()) {
                collectionName = "deviceReports";
            }
            CollectionReference collection = mFirestore.collection(collectionName);

            if (!reportedDevices.isEmpty()) {

                double lat = 0;
                double lng = 0;
                if (lastLocation != null) {
                    // Coordinates come from the "coords" object of the location's JSON form; a
                    // JSON error here jumps to the catch before clear(), so the devices stay for
                    // the next tick.
                    JSONObject jsonLocation = (JSONObject) lastLocation.toJson().get("coords");
                    lat = jsonLocation.getDouble("latitude");
                    lng = jsonLocation.getDouble("longitude");
                }

                TimeZone utcTime = TimeZone.getTimeZone("UTC");
                DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                gmtFormat.setTimeZone(utcTime);

                String timestamp = gmtFormat.format(new Date());

                BLEDeviceReport report = new BLEDeviceReport(options.getString("tenantId"), options.getString("userId"), options.getInt("projectId"), options.getInt("activityId"), timestamp, lat, lng, toArray(reportedDevices.values()));

                // collection.add returns without waiting for the write, and the map is cleared
                // right after, whatever the write's outcome.
                collection.add(report);
                reportedDevices.clear();
            }
            Log.i("ForegroundService", "Delivered report to Firebase");
        } catch (Exception e) {
            Log.e("ForegroundService", "send report failed: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops the scan if Bluetooth is still on, then cancels the alarm so no further ticks reach
     * the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ForegroundService", "onDestroy");

        // The scanner is only ever fetched from a non-null adapter, so a non-null scanner implies a
        // non-null adapter.
        if (mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // Cancelling this rebuilt intent removes any alarm startTimer armed, ending the tick
        // chain.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Registers the high-importance channel both notifications use; registering the same channel
     * id again does not create a second channel.
     */
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                ForegroundService.CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    /**
     * Copies the values into a new ArrayList, the type BLEDeviceReport.Devices needs, so
     * reportedDevices.clear() does not empty the report's list.
     */
    private static ArrayList<BLEDevice> toArray(Iterable<BLEDevice> iterable) {
        ArrayList<BLEDevice> list = new ArrayList<>();
        for (BLEDevice item : iterable) {
            list.add(item);
        }
        return list;
    }

    /**
     * Returned by onBind; getService gives clients bound in the same process this running service
     * object.
     */
    class ForegroundBinder extends Binder {
        ForegroundService getService() {
            return ForegroundService.this;
        }
    }
}
