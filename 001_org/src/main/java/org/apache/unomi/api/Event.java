package org.apache.unomi.api;

import java.util.Map;

/**
 * An event sent by an application: the scope it belongs to and its properties.
 */
public class Event {

    private final String scope;

    private final Map<String, Object> properties;

    public Event(String scope, Map<String, Object> properties) {
        this.scope = scope;
        this.properties = properties;
    }

    public String getScope() {
        return scope;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
