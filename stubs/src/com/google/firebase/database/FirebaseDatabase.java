package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase Realtime Database, which no registry here serves. It serves the JSON
 * tree of the file that the system property "firebase.data" names (default
 * stubs/firebase-data.json), read afresh for each listener and delivered once.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** Listeners added and not removed; a removed one gets no pending value. */
    final Set<ValueEventListener> listening = ConcurrentHashMap.newKeySet();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    JsonElement readTree() throws IOException {
        try (Reader reader = new FileReader(System.getProperty("firebase.data", "stubs/firebase-data.json"))) {
            return JsonParser.parseReader(reader);
        }
    }
}
