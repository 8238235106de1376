// Stand-in for Firebase Crashlytics, which is not served as a library here: it keeps what the app
// reports (exceptions, log lines, user id) in memory so that tests can read it.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<Throwable> exceptions = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();
    public String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** Forgets everything recorded. */
    public synchronized void reset() {
        exceptions.clear();
        logs.clear();
        userId = null;
    }
}
