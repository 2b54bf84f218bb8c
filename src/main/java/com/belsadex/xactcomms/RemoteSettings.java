/*
 * Lazily creates one shared FirebaseDatabase instance and turns on disk persistence the first time
 * it is requested.
 */
package com.belsadex.xactcomms;

import com.google.firebase.database.FirebaseDatabase;

class RemoteSettings {

    private static FirebaseDatabase appDatabase;

    public static FirebaseDatabase getDatabase(){

        if( appDatabase == null ) {

            appDatabase = FirebaseDatabase.getInstance();
            appDatabase.setPersistenceEnabled(true);

        }
        return appDatabase;
    }

}
