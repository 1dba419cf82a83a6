// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseUserActions (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** The user's actions; there is no on-device search here, so they are not kept. */
public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
