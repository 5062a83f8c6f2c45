/*
 * Three static pass-throughs to the Firebase singletons that check none of their input; only the
 * analytics call needs a Context, which it reads from MainActivity.getInstance().
 */
package com.LorsaLin.shamdo;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Forwards log lines and exceptions to Firebase's crash log and custom events to its analytics.
 */
public class FirebaseProxy
{
    public static void logMessage(String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logException(Exception e)
    {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void analyticsCustomEvent(String event, String paramName, String paramValue)
    {
        // The single name and value are wrapped in a Bundle, the form logEvent takes;
        // getInstance() is null until MainActivity.onCreate has run, so events belong after the
        // activity is created.
        Bundle params = new Bundle();
        params.putString(paramName, paramValue);
        FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent(event, params);
    }
}
