// Stand-in for Google Tag Manager v3's com.google.tagmanager.DataLayer (the real SDK is not served by Maven Central).
package com.google.tagmanager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the last value pushed for each key. */
public class DataLayer {
    private final Map<String, Object> values = new HashMap<>();

    public void push(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
