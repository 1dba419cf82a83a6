// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Indexable (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** A page of the app offered to on-device search: its name and URL. */
public class Indexable {
    public final String name;
    public final String url;

    public Indexable(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
