/*
 * Walks the path through a freshly read JSON tree and posts one value or error to the main thread,
 * whereas Firebase keeps calling the listener after every later change until it is removed.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

/**
 * Stand-in for a Firebase Realtime Database reference: a path into the JSON tree that
 * FirebaseDatabase in this folder serves.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String[] childPath = java.util.Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = pathString;
        return new DatabaseReference(database, childPath);
    }

    /** Reads the tree now and delivers the value at this path on the main thread. */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        database.listening.add(listener);
        JsonElement node;
        try {
            node = database.readTree();
            for (String name : path) {
                node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(name) : null;
            }
        } catch (Exception e) {
            final DatabaseError error = new DatabaseError(e.toString());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (database.listening.contains(listener)) listener.onCancelled(error);
            });
            return listener;
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (database.listening.contains(listener)) listener.onDataChange(snapshot);
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listening.remove(listener);
    }
}
