package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, a crash-report service that is not rebuilt here: it only
 * keeps the user id that the app gives it.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
