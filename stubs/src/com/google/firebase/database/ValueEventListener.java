package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database listener (see FirebaseDatabase in this folder).
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
