/*
 * Receives the broadcast from the player panel's pause button and toggles between play and pause
 * through PlayerProxy's static switchPlayPauseState.
 */
package com.LorsaLin.shamdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayerPanelPauseButtonBroadcastReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        MainActivity.logMessage("PlayerPanelPauseButtonBroadcastReceiver.onReceive");

        PlayerProxy.switchPlayPauseState();
    }
}
