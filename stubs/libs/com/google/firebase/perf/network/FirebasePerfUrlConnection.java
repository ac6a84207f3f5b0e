package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's network tracing, not rebuilt here: the connection is
 * handed back unchanged.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
