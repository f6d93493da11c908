/*
 * Drives ForegroundServicePlugin through Host as a Cordova app would: a test calls execute with a
 * JSON array, Host delivers the started service intents, advance lets alarms fire in time order,
 * and advertise or position feeds in devices and location. The expected flow begins with start,
 * which shows a foreground notification, arms one wake-up alarm at interval and runs a filtered
 * BLE scan that ends after scanInterval. Each alarm tick writes a report of the seen devices to a
 * Firestore collection, then re-arms and scans again. Each test gets a new Host, but
 * FirebaseFirestore.getInstance() is shared for the whole process.
 */
package com.telvitro.cordova.foregroundservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Each job of the plugin, called as a Cordova app calls it, and the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServicePluginTest {
    /**
     * Raw advertisement bytes for two devices; Host.advertise parses them with
     * ScanRecord.parseFromBytes, and both pass the filters that start sets up, since both devices
     * reach the report in scanKeepsDevicesAndStopsAfterScanInterval.
     */
    private static final byte[] BEACON = {0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x4F, 0x06, 0x0A, (byte) 0xBC};
    private static final byte[] TAG = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xE1, (byte) 0xFF};
    /**
     * Matches a UTC time to whole seconds with a Z suffix, in the form yyyy-MM-ddTHH:mm:ssZ; the
     * backslashes are doubled for the Java string.
     */
    private static final String UTC = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ";

    /**
     * JUnit builds a new test instance per test method, so every test gets its own Host, with
     * Bluetooth enabled, a launcher activity registered and the plugin initialized.
     */
    private final Host host = new Host();

    /**
     * A complete, valid set of start options: interval 60000 puts the first tick at 60000 ms and
     * scanInterval 10000 ends each scan after 10000 ms. Each test passes its own collection name
     * because the shared Firestore instance keeps every collection's documents from test to test.
     */
    private static JSONObject options(String collectionName) throws Exception {
        return new JSONObject().put("tenantId", "t1").put("userId", "u1").put("projectId", 11).put("activityId", 22)
                .put("title", "Logging").put("text", "Scanning").put("interval", 60000).put("scanInterval", 10000)
                .put("collectionName", collectionName);
    }

    /**
     * Cordova hands a plugin its arguments as a JSON array, so the options object goes in as its
     * only element; Host.execute then delivers any started service intent before returning.
     */
    private boolean call(String action, JSONObject options) throws Exception {
        return host.execute(action, "[" + options + "]");
    }

    private static List<Map<String, Object>> documents(String collectionName) {
        return FirebaseFirestore.getInstance().collection(collectionName).getDocuments();
    }

    /**
     * The state that every refused or stopped call must leave behind: no alarm scheduled and no
     * BLE scan running.
     */
    private void assertIdle() {
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
        assertTrue(host.scans().isEmpty());
    }

    @Test
    public void startShowsNotificationArmsAlarmAndScans() throws Exception {
        // Read before start so that the alarm's trigger time can be checked as now + interval,
        // here now + 60000.
        long now = SystemClock.elapsedRealtime();
        call("start", options("start"));

        // The service must have called startForeground with notification id 1 and with the title
        // and text from the options.
        assertEquals(1, shadowOf(host.service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Logging", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Scanning", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = host.alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).type);
        assertEquals(now + 60000, alarms.get(0).triggerAtTime);
        assertEquals(1, host.scans().size());
        List<ScanFilter> filters = host.scans().get(0).scanFilters();
        // The three filters in order: manufacturer id 1615 first, then the two service UUIDs;
        // Host.advertise delivers a result when any one filter matches it.
        assertEquals(1615, filters.get(0).getManufacturerId());
        assertEquals(ParcelUuid.fromString("00001985-0000-1000-8000-00805F9B34FB"), filters.get(1).getServiceUuid());
        assertEquals(ParcelUuid.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), filters.get(2).getServiceUuid());
    }

    @Test
    public void scanKeepsDevicesAndStopsAfterScanInterval() throws Exception {
        call("start", options("scan"));
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        host.advertise("11:22:33:44:55:66", "WL-7", -70, TAG);
        // 10001 ms is 1 ms past scanInterval, so the scan begun by start must already be stopped,
        // while the first alarm at 60000 has not fired yet.
        host.advance(10001);
        assertTrue(host.scans().isEmpty());

        // 10001 + 50000 = 60001 ms passes the first alarm, whose tick writes the devices seen
        // during the scan as the collection's first document.
        host.advance(50000);
        List<Map<String, Object>> devices = (List<Map<String, Object>>) documents("scan").get(0).get("Devices");
        assertEquals(2, devices.size());
        // A device with no name is listed under its address with the colons removed,
        // AC:23:3F:01:02:03 becoming AC233F010203; a named device is listed under its name.
        Map<String, Object> beacon = devices.stream().filter(d -> d.get("Name").equals("AC233F010203")).findFirst().get();
        Map<String, Object> tag = devices.stream().filter(d -> d.get("Name").equals("WL-7")).findFirst().get();
        // The raw advertisement is written as two upper-case hex digits per byte, each followed by
        // a space, including the last.
        assertEquals("02 01 06 05 FF 4F 06 0A BC ", beacon.get("AdvertisingDataRaw"));
        assertEquals(-60, beacon.get("Rssi"));
        assertTrue(((String) beacon.get("LastSeen")).matches(UTC));
        // The named device's entry is expected to carry no raw advertisement data.
        assertNull(tag.get("AdvertisingDataRaw"));
    }

    @Test
    public void tickReportsThroughAlarmAndRearms() throws Exception {
        long now = SystemClock.elapsedRealtime();
        call("start", options("tick"));
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        // Advancing exactly 60000 reaches the trigger time, because Host.advance fires each alarm
        // due at or before the end.
        host.advance(60000);

        assertEquals(1, documents("tick").size());
        Map<String, Object> report = documents("tick").get(0);
        assertEquals("t1", report.get("TenantId"));
        assertEquals("u1", report.get("UserId"));
        // Numeric options come back as integers, not as strings or doubles.
        assertEquals(11, report.get("ProjectId"));
        assertEquals(22, report.get("ActivityId"));
        assertTrue(((String) report.get("Timestamp")).matches(UTC));
        assertEquals(1, ((List<?>) report.get("Devices")).size());
        // The tick re-arms one interval after it fired, 60000 + 60000 = now + 120000, and starts a
        // new scan.
        assertEquals(now + 120000, host.alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(1, host.scans().size());
    }

    @Test
    public void tickWithoutDevicesWritesNothingAndDefaultCollectionIsDeviceReports() throws Exception {
        // With collectionName removed, reports go to the default collection, deviceReports.
        JSONObject options = options("unused");
        options.remove("collectionName");
        call("start", options);
        // Counted first because other code in the same process may already have written to
        // deviceReports.
        int before = documents("deviceReports").size();
        // The first tick has seen no device, so it must add no document.
        host.advance(60000);
        assertEquals(before, documents("deviceReports").size());

        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        // The second tick has one device and adds exactly one document.
        host.advance(60000);
        assertEquals(before + 1, documents("deviceReports").size());
    }

    @Test
    public void positionReachesTheReportOfALaterTick() throws Exception {
        // Set before start, yet the first report is expected to carry 0.0 and only the second the
        // given position, so a position becomes part of the reports only from a later tick
        // onwards.
        host.position(59.9, 10.7);
        call("start", options("position"));
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        host.advance(60000);
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        host.advance(60000);

        assertEquals(0.0, documents("position").get(0).get("Lat"));
        assertEquals(59.9, documents("position").get(1).get("Lat"));
        assertEquals(10.7, documents("position").get(1).get("Lng"));
    }

    @Test
    public void setOptionsMergesIntoTheNextTick() throws Exception {
        call("start", options("setOptionsBefore"));
        // The system keeps its own copy of the armed alarm's intent, not the service's Bundle.
        Intent armed = shadowOf(host.alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // Copying the Bundle into the saved intent means the new collection name can only arrive
        // through what the alarm delivers, not through a Bundle the service still holds.
        armed.putExtra("options", new Bundle(armed.getBundleExtra("options")));
        call("setOptions", new JSONObject().put("collectionName", "setOptionsAfter"));
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        host.advance(60000);

        // Nothing may go to the old collection: the first tick after setOptions already writes to
        // the new one.
        assertTrue(documents("setOptionsBefore").isEmpty());
        // ActivityId 22 from the start options is still present, so setOptions merges the given
        // keys instead of replacing all options.
        assertEquals(22, documents("setOptionsAfter").get(0).get("ActivityId"));
    }

    @Test
    public void startWithBluetoothOffScansOnceItIsOn() throws Exception {
        // Both the adapter and BLE scanning while Bluetooth is off are disabled, so at first no
        // scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        call("start", options("bluetoothOff"));
        // start asks the user to turn Bluetooth on by launching the enable-request activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.app).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is on, the tick at 60000 ms starts the scan.
        host.advance(60000);
        assertEquals(1, host.scans().size());
    }

    @Test
    public void startWithoutBluetoothStillCreatesTheNotificationChannel() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call("start", options("noBluetooth"));
        // Even with no Bluetooth support, start must still create the ForegroundServiceChannel
        // notification channel.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("ForegroundServiceChannel"));
    }

    @Test
    public void setOptionsBeforeStartChangesNothing() throws Exception {
        // With no service running, setOptions has nothing to change: no alarm is armed and no scan
        // starts.
        call("setOptions", options("setOptionsFirst"));
        assertIdle();
    }

    @Test
    public void startAfterStopTicksWithTheNewOptions() throws Exception {
        call("start", options("restart"));
        // stop comes between the two starts; the second start's projectId 33 and activityId 44
        // must replace the first start's values.
        host.execute("stop", "[]");
        call("start", options("restart").put("projectId", 33).put("activityId", 44));
        host.advertise("AC:23:3F:01:02:03", null, -60, BEACON);
        host.advance(60000);

        assertEquals(33, documents("restart").get(0).get("ProjectId"));
        assertEquals(44, documents("restart").get(0).get("ActivityId"));
    }

    @Test
    public void startWithoutARequiredOptionArmsAndScansNothing() throws Exception {
        // Each required text option is tried twice, once missing and once empty; then projectId
        // and activityId are tried as 0, ten refused starts in all, none of which may arm an alarm
        // or scan.
        for (String key : new String[] {"tenantId", "userId", "title", "text"}) {
            JSONObject missing = options("invalid");
            missing.remove(key);
            call("start", missing);
            call("start", options("invalid").put(key, ""));
        }
        call("start", options("invalid").put("projectId", 0));
        call("start", options("invalid").put("activityId", 0));
        assertIdle();
    }

    @Test
    public void stopEndsTheServiceWithNoAlarmOrScanLeft() throws Exception {
        call("start", options("stop"));
        // Kept before stop, because Host.deliver destroys the service and sets host.service to
        // null once it has stopped itself.
        ForegroundService service = host.service.get();
        host.execute("stop", "[]");

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(host.service);
        assertIdle();
    }

    @Test
    public void checkDuraspeedAnswersTheSetting() throws Exception {
        host.execute("checkDuraspeed", "[]");
        // With the global setting absent, the callback's JSON message has enabled set to false.
        assertFalse(new JSONObject(host.result.getMessage()).getBoolean("enabled"));

        // Setting setting.duraspeed.enabled to 1 turns the answer to true.
        Settings.Global.putInt(host.app.getContentResolver(), "setting.duraspeed.enabled", 1);
        host.execute("checkDuraspeed", "[]");
        assertTrue(new JSONObject(host.result.getMessage()).getBoolean("enabled"));
    }

    @Test
    public void openDuraspeedStartsTheAppOnlyWhenInstalled() throws Exception {
        // No launcher for the package is registered yet, so the call still succeeds but starts
        // nothing.
        host.execute("openDuraspeed", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), host.result.getStatus());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        host.registerLauncher(new ComponentName("com.mediatek.duraspeed", "com.mediatek.duraspeed.Main"));
        host.execute("openDuraspeed", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), host.result.getStatus());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.mediatek.duraspeed", started.getPackage());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An unknown action makes execute return false, which Cordova reports as an invalid
        // action.
        assertFalse(host.execute("nope", "[]"));
    }

    @Test
    public void bindHandsOutTheRunningService() throws Exception {
        call("start", options("bind"));
        ForegroundService service = host.service.get();
        // onBind hands out a ForegroundBinder whose getService returns the very instance that is
        // running.
        assertSame(service, ((ForegroundService.ForegroundBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void fromJsonTypesValuesByItsRules() throws Exception {
        // fromJson types each value by its JSON form: an empty array gives an empty String[], an
        // all-number array a double[] (1 becomes 1.0), a string array a String[], and an int an
        // Integer.
        Bundle bundle = ForegroundServicePlugin.fromJson(new JSONObject(
                "{\"empty\":[],\"numbers\":[1,2.5],\"words\":[\"a\",\"b\"],\"int\":7,\"word\":\"abc\",\"minusOne\":-1,\"numeric\":\"12\"}"));
        assertArrayEquals(new String[0], bundle.getStringArray("empty"));
        assertArrayEquals(new double[] {1, 2.5}, bundle.getDoubleArray("numbers"), 0);
        assertArrayEquals(new String[] {"a", "b"}, bundle.getStringArray("words"));
        assertEquals(7, bundle.get("int"));
        assertEquals("abc", bundle.get("word"));
        // -1 is stored as the string "-1", while the string "12" is stored as the Integer 12.
        assertEquals("-1", bundle.get("minusOne"));
        assertEquals(12, bundle.get("numeric"));
    }
}
