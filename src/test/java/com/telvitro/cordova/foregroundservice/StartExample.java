/*
 * Plays a script of steps in file order through one Host, printing what each step did, and at the
 * end dumps every Firestore collection. Cordova calls go to Host.execute, which also delivers
 * started service intents. After each call the script prints the return value, the callback and
 * the current foreground notification. Waits go to Host.advance, so scheduled ticks run only
 * during a wait. Advertisements and positions feed the devices and location that later ticks
 * report.
 */
package com.telvitro.cordova.foregroundservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: runs the calls in the JSON file named by -Dcalls through the plugin
 * as a Cordova app would, with Host doing the app's, Android's and the devices' part. Each item is
 * a Cordova call ["action", [args]], {"wait": ms}, {"advertise": {"address", "name", "rssi",
 * "bytes"}} or {"position": [lat, lng]}. At the end it prints the documents that Firestore holds.
 *
 * mvn -B test -Dtest=StartExample -Dcalls=src/test/resources/calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // The whole file is one JSON array; with -Dcalls unset, getProperty gives null and
        // Paths.get throws.
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        // One Host serves the whole script, so the service, alarms and scans carry over from step
        // to step.
        Host host = new Host();
        for (int i = 0; i < items.length(); i++) {
            // For an array item only call is set, and for an object item only item is set, since
            // the opt getters return null for the other kind.
            JSONArray call = items.optJSONArray(i);
            JSONObject item = items.optJSONObject(i);
            if (call != null) {
                String action = call.getString(0);
                JSONArray args = call.optJSONArray(1);
                // A call without an argument array is sent with an empty one, [].
                boolean known = host.execute(action, args == null ? "[]" : args.toString());
                PluginResult result = host.result;
                // The line tells apart an unknown action, a call that never answered its callback,
                // and a callback's status name and message; StatusMessages is indexed by the
                // status ordinal.
                System.out.println(action + ": " + (!known ? "execute returned false"
                        : result == null ? "no callback"
                        : "callback " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()));
                // host.service is null after stop, and then no notification is printed.
                Notification notification = host.service == null ? null : shadowOf(host.service.get()).getLastForegroundNotification();
                if (notification != null) {
                    System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            } else if (item.has("wait")) {
                System.out.println("wait " + item.getLong("wait") + " ms");
                // Alarms that fall due during the wait fire in order, and each tick runs before
                // time moves on.
                host.advance(item.getLong("wait"));
            } else if (item.has("advertise")) {
                JSONObject ad = item.getJSONObject("advertise");
                // The bytes are whitespace-separated hex, so "02 01 FF" gives {0x02, 0x01, (byte)
                // 0xFF}; parseInt gives 255 for FF, and the cast wraps it to -1.
                String[] hex = ad.getString("bytes").trim().split("\\s+");
                byte[] bytes = new byte[hex.length];
                for (int j = 0; j < hex.length; j++) {
                    bytes[j] = (byte) Integer.parseInt(hex[j], 16);
                }
                System.out.println("advertise " + ad);
                // The name is optional; without it the device has no name, and its report entry
                // uses its address.
                host.advertise(ad.getString("address"), ad.optString("name", null), ad.getInt("rssi"), bytes);
            } else if (item.has("position")) {
                JSONArray position = item.getJSONArray("position");
                System.out.println("position " + position);
                // This becomes the last known GPS location, which the reports pick up only from a
                // later tick on.
                host.position(position.getDouble(0), position.getDouble(1));
            }
        }
        // getCollections sorts the collections by name, and each collection lists its documents
        // oldest first.
        for (Map.Entry<String, CollectionReference> collection : FirebaseFirestore.getInstance().getCollections().entrySet()) {
            System.out.println("Firestore collection " + collection.getKey() + ":");
            for (Map<String, Object> document : collection.getValue().getDocuments()) {
                // toString(2) indents each nesting level by two spaces.
                System.out.println(new JSONObject(document).toString(2));
            }
        }
    }
}
