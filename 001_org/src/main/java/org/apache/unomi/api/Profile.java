package org.apache.unomi.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A visitor's profile: its item id and its properties.
 */
public class Profile {

    private final String itemId;

    private final Map<String, Object> properties = new HashMap<>();

    public Profile(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
