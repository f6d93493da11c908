// Stand-in for Firebase's FirebaseApp, which no reachable registry serves. It goes with the
// in-memory Firestore replacement in com.google.firebase.firestore, which needs no configuration.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
