/*
 * Links the UI to the player service over a started-and-bound connection. onCreate publishes the
 * instance, registers the broadcast receiver, then starts and binds PlayerService. The connection
 * callbacks store or clear the binder in PlayerProxy, and onDestroy undoes the receiver and the
 * binding. The static log helpers write to the platform log under one tag.
 */
package com.LorsaLin.shamdo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * The program's start: registers the receiver of PlayerService's signals, starts the service with
 * the idle panel's text and binds it, handing the binder to PlayerProxy. The last created
 * instance stays reachable through getInstance() for the player's side.
 */
public class MainActivity extends Activity
{
    private static final String TAG = "Shamdo";

    /**
     * Set in onCreate and not cleared in onDestroy, so it refers to the last created activity.
     */
    private static MainActivity m_instance = null;

    private PlayerServiceBroadcastReceiver m_playerServiceBroadcastReceiver = new PlayerServiceBroadcastReceiver();

    private ServiceConnection m_playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            logMessage("MainActivity.onServiceConnected");
            PlayerProxy.setBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            logMessage("MainActivity.onServiceDisconnected");
            // A null binder turns PlayerProxy's calls into no-ops until the service connects
            // again.
            PlayerProxy.setBinder(null);
        }
    };

    public static MainActivity getInstance()
    {
        return m_instance;
    }

    public static void logMessage(String message)
    {
        Log.d(TAG, message);
    }

    public static void logError(String message)
    {
        Log.e(TAG, message);
    }

    public static void logException(Exception e)
    {
        // String.valueOf turns a null message into the text "null", so an exception without a
        // message still logs; the stack trace goes in as the throwable.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, so code reached from the steps below finds this activity through
        // getInstance().
        m_instance = this;
        logMessage("MainActivity.onCreate");

        m_playerServiceBroadcastReceiver.register();

        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra(PlayerService.START_SERVICE_INTENT_EXTRA1, getString(R.string.app_name));
        // The service is both started and bound with the same intent: starting keeps it running
        // after this binding ends, and BIND_AUTO_CREATE creates it if it is not already there.
        startService(intent);
        bindService(intent, m_playerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        logMessage("MainActivity.onDestroy");
        // Unregistering and unbinding happen before super.onDestroy, in the order that onCreate
        // set them up.
        m_playerServiceBroadcastReceiver.unregister();
        unbindService(m_playerServiceConnection);
        super.onDestroy();
    }
}
