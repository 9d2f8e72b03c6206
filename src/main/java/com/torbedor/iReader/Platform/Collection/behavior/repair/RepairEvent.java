/*
 * Builds one JSON object at construction, with id, scene, name and either "value" or "values";
 * toJson renders it, and RepairEventQueue reads name to label the packet.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import org.json.JSONObject;

import java.util.Map;

/** One realtime-repair event: a name with one value or a key/value map, in a scene. */
public class RepairEvent {
    final String name;
    private final JSONObject record = new JSONObject();

    public RepairEvent(String id, int scene, String name, String value) {
        this(id, scene, name);
        put("value", value);
    }

    public RepairEvent(String id, int scene, String name, Map<String, String> values) {
        this(id, scene, name);
        put("values", values == null ? null : new JSONObject(values));
    }

    private RepairEvent(String id, int scene, String name) {
        this.name = name;
        put("id", id);
        put("scene", scene);
        put("name", name);
    }

    private void put(String key, Object value) {
        try {
            // A null is stored as JSONObject.NULL so that the key still appears, with null, in the
            // JSON; org.json's put with a plain null would remove the key instead.
            record.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
            // only non-finite numbers are refused; none are put
        }
    }

    /** The event's record as JSON. */
    public String toJson() {
        return record.toString();
    }
}
