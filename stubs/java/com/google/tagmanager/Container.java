// Stand-in for Google Tag Manager v3's com.google.tagmanager.Container (the real SDK is not served by Maven Central).
package com.google.tagmanager;

/** A container opened by id; there is no tag server here, so a refresh has nothing to fetch. */
public class Container {

    Container() {
    }

    public void refresh() {
    }
}
