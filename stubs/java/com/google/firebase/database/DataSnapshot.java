// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// An unchanging copy of the value at one location of the stand-in's tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Values.at(node, Values.join("", path)));
    }

    public boolean hasChild(String path) {
        return Values.at(node, Values.join("", path)) != null;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double, Boolean, HashMap or ArrayList; null when nothing is stored. */
    public Object getValue() {
        return Values.toJava(node);
    }

    /** The value read into valueType: app classes through a no-argument constructor and their
     *  setters or fields, enums by name, numbers converted. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(node, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : Values.map(node).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
