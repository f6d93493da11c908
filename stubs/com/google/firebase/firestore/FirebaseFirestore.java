// In-memory replacement for Cloud Firestore, which no reachable registry serves: one database for
// the life of the process, holding each collection by name.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private final Map<String, CollectionReference> collections = new ConcurrentHashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new CollectionReference());
    }

    /** The collections by name, for a reader of what the stand-in holds. */
    public Map<String, CollectionReference> getCollections() {
        return new TreeMap<>(collections);
    }
}
