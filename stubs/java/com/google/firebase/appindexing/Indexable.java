// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Indexable (the real SDK is not served by Maven Central).
package com.google.firebase.appindexing;

/** A page of the app offered to on-device search. */
public class Indexable {
}
