/*
 * Stand-in for Firebase Performance's URL connection wrapper (not served by any registry).
 * The real one only measures the request; this one hands the connection back unchanged, so the
 * caller's HTTP request runs for real.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static Object instrument(URLConnection connection) {
        return connection;
    }
}
