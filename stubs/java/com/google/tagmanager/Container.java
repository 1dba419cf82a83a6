// Stand-in for Google Tag Manager v3's com.google.tagmanager.Container (the real SDK is not served by Maven Central).
package com.google.tagmanager;

/** A container opened by id; there is no tag server here, so a refresh only records its time. */
public class Container {
    private final String containerId;
    private long lastRefreshTime;

    Container(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }

    /** Milliseconds since the epoch of the last refresh, 0 before the first one. */
    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void refresh() {
        lastRefreshTime = System.currentTimeMillis();
    }
}
