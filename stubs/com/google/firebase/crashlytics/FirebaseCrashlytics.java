/*
 * Stand-in for Firebase Crashlytics, whose remote crash reporting can't be had here: only the
 * members that FirebaseProxy calls, writing what they receive to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics m_instance = null;

    public static FirebaseCrashlytics getInstance()
    {
        if(m_instance == null)
            m_instance = new FirebaseCrashlytics();
        return m_instance;
    }

    public void log(String message)
    {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable)
    {
        Log.e(TAG, "recordException", throwable);
    }
}
