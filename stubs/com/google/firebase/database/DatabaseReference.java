// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    // Push keys: 8 characters of time, then 12 random ones counted up within one millisecond,
    // from an alphabet in ASCII order, so a later key sorts after an earlier one.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path, null, 0);
    }

    /**
     * Keys are not validated here, whereas Firebase rejects paths containing '.', '#', '$', '[' or
     * ']'.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path.isEmpty() ? path : this.path + "/" + path);
    }

    public DatabaseReference push() {
        return child(pushKey());
    }

    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            while (lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.root = put(FirebaseDatabase.root, path.split("/"), 0, toTree(value));
        return written();
    }

    public Task<Void> updateChildren(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String[] keys = child(e.getKey()).path.split("/");
            FirebaseDatabase.root = put(FirebaseDatabase.root, keys, 0, toTree(e.getValue()));
        }
        return written();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * The task is already complete here, whereas Firebase's task completes only once the server
     * accepts the write.
     */
    private static Task<Void> written() {
        Query.changed();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    // A copy of node with value put at keys[i..] ("" is the root); empty nodes are dropped.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length || keys[i].isEmpty()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    // String, Boolean, Long and Double stay; a Map or a model object (by its getters) becomes a
    // TreeMap.
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>();
        // A List is not stored by index here but is read through its getters like a model object,
        // whereas Firebase writes its elements under keys 0, 1, 2.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putIfSet(map, String.valueOf(e.getKey()), toTree(e.getValue()));
            }
        } else {
            // Only getters are read here, whereas Firebase also serializes public fields and skips
            // members marked @Exclude.
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length > 0
                        || Modifier.isStatic(m.getModifiers())
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                try {
                    String key = Character.toLowerCase(name.charAt(prefix))
                            + name.substring(prefix + 1);
                    putIfSet(map, key, toTree(m.invoke(value)));
                } catch (Exception e) {
                    throw new DatabaseException("Could not read " + name + ": " + e);
                }
            }
        }
        // An empty map deletes the node, as in Firebase. So does a model object with no readable
        // getters, for which Firebase throws a DatabaseException instead.
        return map.isEmpty() ? null : map;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
