// Stands for the Realtime Database's DataSnapshot: a copy of a place in the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** String, Long, Double, Boolean, a Map for a node, or null. */
    public Object getValue() {
        return value;
    }

    /** A node becomes the type through its setters. */
    public <T> T getValue(Class<T> type) {
        // Only setters are used, not public fields, which Firebase's mapper also fills.
        return LocalTree.toObject(value, type);
    }

    public String getKey() {
        return key;
    }

    /** In key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : LocalTree.children(value)) {
            children.add(new DataSnapshot(child.getKey(), child.getValue()));
        }
        return children;
    }
}
