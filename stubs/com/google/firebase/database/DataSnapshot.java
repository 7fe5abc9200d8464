// Stand-in for Firebase's DataSnapshot (the real service can't be had here): an immutable copy of
// a node of the in-memory FirebaseDatabase of this package, one database per process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The value of a location when an event was raised. */
public class DataSnapshot {

    /** A node of the database's tree; stored nodes are never changed, so no copy is needed. */
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    /** The snapshot of the node at path below this one (with a null value if there is none). */
    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.get(node, FirebaseDatabase.split(new String[0], path)));
    }

    /** Whether there is a value at path below this node. */
    public boolean hasChild(String path) {
        return child(path).node != null;
    }

    /** The children in key order; none for a node without children. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Object child : ((Map<?, ?>) node).values()) children.add(new DataSnapshot(child));
        }
        return Collections.unmodifiableList(children);
    }

    /** The value: null, a String, Long, Double or Boolean, or a new Map for a node with children. */
    public Object getValue() {
        return FirebaseDatabase.copyOut(node);
    }

    /**
     * The value as type: null stays null; a value of that type as it is; Integer from any number
     * in range (fractions are dropped). Anything else throws DatabaseException.
     */
    public <T> T getValue(Class<T> type) {
        if (node == null) return null;
        if (type.isInstance(node)) return type.cast(node);
        if (type == Integer.class && node instanceof Number) {
            double d = ((Number) node).doubleValue();
            if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) return type.cast(((Number) node).intValue());
        }
        String kind = node instanceof Map ? "a node with children" : node.getClass().getName();
        throw new DatabaseException("Failed to convert a value of type " + kind
                + " to " + type.getName());
    }
}
