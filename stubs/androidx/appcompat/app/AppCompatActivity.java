// Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves. Cordova's
// CordovaInterface.getActivity() returns it; a plain Activity is all the plugin uses of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
