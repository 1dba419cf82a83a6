// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Action (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** A user viewing a page: the page name and URL. */
public class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
