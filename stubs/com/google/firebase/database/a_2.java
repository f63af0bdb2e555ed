// Stands for the Realtime Database's DataSnapshot under its mangled name. It cannot extend DataSnapshot: the two
// names' getChildren differ in element type. m's listeners get it made from the same copied value.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {

    private final String key;
    private final Object value;

    a_2(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** getValue(Class): a node becomes the type through its setters. */
    public <T> T a(Class<T> type) {
        return LocalTree.toObject(value, type);
    }

    /** getKey */
    public String c() {
        return key;
    }

    /** getChildren, in key order */
    public Iterable<a_2> d() {
        List<a_2> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : LocalTree.children(value)) {
            children.add(new a_2(child.getKey(), child.getValue()));
        }
        return children;
    }
}
