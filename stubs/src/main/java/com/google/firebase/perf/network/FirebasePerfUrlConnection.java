// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which needs
// firebase-config, which the registry doesn't serve. Nothing is measured here: instrument hands
// back the connection it is given.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static Object instrument(Object connection) {
        return connection;
    }
}
