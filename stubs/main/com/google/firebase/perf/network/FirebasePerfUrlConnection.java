package com.google.firebase.perf.network;

/** Stand-in for Firebase Performance's connection instrumentation: hands the connection on. */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
