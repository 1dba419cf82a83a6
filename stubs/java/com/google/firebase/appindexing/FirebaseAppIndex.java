// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseAppIndex (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** The on-device index; there is no on-device search here, so updates are not kept. */
public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update(Indexable... indexables) {
    }
}
