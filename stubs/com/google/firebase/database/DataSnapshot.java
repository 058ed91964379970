// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
// A snapshot holds a part of the tree, which later writes don't change.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    static Object walk(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
            }
        }
        return node;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return walk(node, path) != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), walk(node, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (String key : ((Map<String, Object>) node).keySet()) {
                children.add(child(key));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    // A node comes back as a new HashMap, so the caller can't change the tree.
    public Object getValue() {
        if (!(node instanceof Map)) {
            return node;
        }
        // Integer-like keys still give a Map here, whereas Firebase returns a List for mostly
        // sequential integer keys.
        Map<String, Object> map = new HashMap<>();
        for (String key : ((Map<String, Object>) node).keySet()) {
            map.put(key, child(key).getValue());
        }
        return map;
    }

    public <T> T getValue(Class<T> type) {
        if (node == null || type == Object.class) {
            return (T) getValue();
        }
        Object value = node;
        if (node instanceof Number) {
            Number n = (Number) node;
            value = type == Integer.class ? (Object) n.intValue()
                    : type == Double.class ? (Object) n.doubleValue() : (Object) n.longValue();
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (!(node instanceof Map)) {
            throw new DatabaseException("Can't convert object of type "
                    + node.getClass().getName() + " to type " + type.getName());
        }
        // A model object: its no-arg constructor, then setX(..) or a field named like the key.
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (String key : ((Map<String, Object>) node).keySet()) {
                // Annotations such as @PropertyName are ignored here, unlike in Firebase's mapper.
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        method = m;
                    }
                }
                if (method != null) {
                    method.invoke(object, child(key).getValue(method.getParameterTypes()[0]));
                } else {
                    try {
                        // Private fields are set here too, whereas Firebase maps only public
                        // fields and setters.
                        Field field = type.getDeclaredField(key);
                        field.setAccessible(true);
                        field.set(object, child(key).getValue(field.getType()));
                    } catch (NoSuchFieldException e) {
                        // Neither: the key is left out.
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new DatabaseException("Could not make a " + type.getName() + ": " + e);
        }
    }
}
