/*
 * Stand-in for Firebase Analytics, whose remote reporting can't be had here: only the members that
 * FirebaseProxy calls, writing each event and its parameters to the device log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics m_instance = null;

    public static FirebaseAnalytics getInstance(Context context)
    {
        if(m_instance == null)
            m_instance = new FirebaseAnalytics();
        return m_instance;
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder line = new StringBuilder(name);
        if(params != null)
            for(String key : params.keySet())
                line.append(' ').append(key).append('=').append(params.get(key));
        Log.i(TAG, line.toString());
    }
}
