// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseUserActions (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

import java.util.LinkedHashSet;
import java.util.Set;

/** Tracks the actions started and not yet ended. */
public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private final Set<Action> started = new LinkedHashSet<>();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Action action) {
        started.add(action);
    }

    public synchronized void end(Action action) {
        started.remove(action);
    }
}
