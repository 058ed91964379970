// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
// Children are ordered by key. Each listener call is posted to the main thread, so it comes
// after the call that caused it, and sees the data as it is when it runs.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class Query {
    private static final List<Registration> registrations = new ArrayList<>();

    final String path;
    private final String start;
    private final int limit;

    Query(String path, String start, int limit) {
        this.path = path;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Returns this unchanged, since every query here is ordered by key, and keys compare as plain
     * strings, whereas Firebase sorts keys that parse as 32-bit integers first, numerically.
     */
    public Query orderByKey() {
        return this;
    }

    public Query startAt(String key) {
        return new Query(path, key, limit);
    }

    /**
     * A count of zero or less means no limit here, where Firebase's limitToFirst throws
     * IllegalArgumentException.
     */
    public Query limitToFirst(int count) {
        return new Query(path, start, count);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        post(() -> listener.onDataChange(new DataSnapshot(getRef(), view())));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener, true);
    }

    // The node at this path, its children cut by startAt and limitToFirst.
    private Object view() {
        Object node = DataSnapshot.walk(FirebaseDatabase.root, path);
        if (!(node instanceof TreeMap) || (start == null && limit == 0)) {
            return node;
        }
        TreeMap<String, Object> children = (TreeMap<String, Object>) node;
        TreeMap<String, Object> result =
                new TreeMap<>(start == null ? children : children.tailMap(start, true));
        while (limit > 0 && result.size() > limit) {
            result.pollLastEntry();
        }
        return result.isEmpty() ? null : result;
    }

    private void register(Object listener, boolean child) {
        Registration r = new Registration();
        r.query = this;
        r.listener = listener;
        r.child = child;
        registrations.add(r);
        post(() -> deliver(r, true));
    }

    /**
     * Removes the listener from every query it was added to, not only from this one as Firebase
     * does.
     */
    private static void unregister(Object listener, boolean child) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).listener == listener && registrations.get(i).child == child) {
                registrations.remove(i);
            }
        }
    }

    // Called after every write: each listener whose data changed hears about it.
    static void changed() {
        post(() -> {
            for (Registration r : new ArrayList<>(registrations)) {
                deliver(r, false);
            }
        });
    }

    private static void deliver(Registration r, boolean first) {
        if (!registrations.contains(r)) {
            return;
        }
        Object now = r.query.view();
        Object before = r.last;
        r.last = now;
        DatabaseReference ref = r.query.getRef();
        // onCancelled is never called here, where Firebase calls it when a read is denied.
        if (!r.child) {
            if (first || (before == null ? now != null : !before.equals(now))) {
                ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(ref, now));
            }
            return;
        }
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> none = new TreeMap<>();
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : none;
        Map<String, Object> current = now instanceof Map ? (Map<String, Object>) now : none;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!current.containsKey(e.getKey())) {
                listener.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : current.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            if (!old.containsKey(e.getKey())) {
                listener.onChildAdded(snapshot, previous);
            } else if (!old.get(e.getKey()).equals(e.getValue())) {
                listener.onChildChanged(snapshot, previous);
            }
            previous = e.getKey();
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Registration {
        Query query;
        Object listener;
        boolean child;
        Object last;
    }
}
