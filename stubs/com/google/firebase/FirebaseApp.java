// Stand-in for Firebase's FirebaseApp, which no reachable registry serves. It goes with the
// in-memory Firestore replacement in com.google.firebase.firestore, which needs no configuration,
// so an app holds nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
