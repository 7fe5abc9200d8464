// Stand-in for Firebase's FirebaseDatabase (the real service can't be had here): an in-memory
// database, one per process, with nothing in it at start. It holds the data and the listeners;
// every access is synchronized on it, so a test thread and the main thread can share it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The database. The tree is null when empty; otherwise a node is a String, Long, Double, Boolean
 * or a non-empty TreeMap of child nodes in key order. Nodes are never changed once stored: a
 * write builds new maps along its path, so an old tree (and any snapshot of it) stays as it was.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    /** Registered listeners in the order they were added; single-value ones until delivered. */
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new String[0], path));
    }

    // ---- used by DatabaseReference ----

    /** A new key that sorts after every key made before it in this process. */
    synchronized String nextPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount++;
        return String.format(Locale.ROOT, "-%012x%08x", lastPushTime, pushCount);
    }

    /** Writes each value at base + its key (a relative path; "" is base itself), then notifies. */
    void update(String[] base, Map<String, ?> values) {
        List<String[]> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            paths.add(split(base, e.getKey()));
            nodes.add(toNode(e.getValue())); // may throw, before anything is written
        }
        synchronized (this) {
            Object before = root;
            for (int i = 0; i < paths.size(); i++) {
                root = put(root, paths.get(i), 0, nodes.get(i));
            }
            for (Registration r : registrations) {
                if (r.once) continue;
                Object now = get(root, r.path);
                if (!Objects.equals(get(before, r.path), now)) post(r, now);
            }
        }
    }

    synchronized void addListener(String[] path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        registrations.add(r);
        post(r, get(root, path));
    }

    synchronized void removeListener(String[] path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && Arrays.equals(r.path, path)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    // ---- delivery ----

    private static final class Registration {
        final String[] path;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true; // guarded by the database

        Registration(String[] path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    /** Posts the value of the node, as it is now, to the listener on the main thread. */
    private void post(Registration r, Object node) {
        DataSnapshot snapshot = new DataSnapshot(node);
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!r.active) return;
                if (r.once) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
            r.listener.onDataChange(snapshot);
        });
    }

    // ---- paths and nodes, shared with DataSnapshot ----

    /** base followed by the non-empty parts of path, so "a/b", "/a/b" and "a//b/" are the same. */
    static String[] split(String[] base, String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(base));
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    /** The node at path below node, or null. */
    static Object get(Object node, String[] path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path from index i (null removes; emptied maps go too). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        if (!(node instanceof Map) && value == null) return node; // nothing there to remove
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** The stored form of a written value: strings, numbers, booleans and maps of them. */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = d == Math.rint(d) && Math.abs(d) < 9.0e18;
            return whole ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (key.isEmpty() || key.contains("/")) {
                    throw new DatabaseException("Invalid key in a written map: '" + key + "'");
                }
                Object child = toNode(e.getValue());
                if (child != null) map.put(key, child);
            }
            return map.isEmpty() ? null : map;
        }
        throw new DatabaseException("The in-memory database cannot store a "
                + value.getClass().getName());
    }

    /** A plain copy of a node for callers: the value itself, or a new Map for a node with children. */
    static Object copyOut(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) e.getKey(), copyOut(e.getValue()));
        }
        return copy;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}
