// Stand-in for Google Tag Manager v3's com.google.tagmanager.TagManager (the real SDK is not served by Maven Central).
package com.google.tagmanager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** One per process: holds the data layer and the containers opened by id. */
public class TagManager {
    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();
    private final Map<String, Container> containers = new HashMap<>();

    public static TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /** Opening an id that is already open returns the same container. */
    public Container openContainer(String containerId) {
        Container container = containers.get(containerId);
        if (container == null) {
            container = new Container();
            containers.put(containerId, container);
        }
        return container;
    }
}
