// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Action (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** A user viewing a page. */
public class Action {
}
