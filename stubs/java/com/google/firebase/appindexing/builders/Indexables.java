// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.builders.Indexables (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
    public static Indexable newSimple(String name, String url) {
        return new Indexable();
    }
}
