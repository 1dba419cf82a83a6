// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseAppIndex (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

import java.util.LinkedHashMap;
import java.util.Map;

/** The on-device index, kept in memory: one entry per URL, the latest update winning. */
public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized void update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            index.put(indexable.url, indexable);
        }
    }
}
