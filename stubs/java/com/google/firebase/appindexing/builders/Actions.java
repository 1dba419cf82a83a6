// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.builders.Actions (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action();
    }
}
