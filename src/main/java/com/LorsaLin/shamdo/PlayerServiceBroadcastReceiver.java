/*
 * Receives the player service's broadcasts on the app side and forwards each signal to the
 * matching PlayerProxy emit method, passing the track index along for the track-finished signal.
 * The signal numbers must match the ones PlayerService puts in its intents. A missing signal reads
 * as -1 and, like any other unknown number, matches no case and is dropped. register and
 * unregister attach this receiver to MainActivity's instance with a filter on the INTENT_FILTER
 * action, which is also the action of every intent PlayerService sends.
 */
package com.LorsaLin.shamdo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PlayerServiceBroadcastReceiver extends BroadcastReceiver
{
    public static final String INTENT_FILTER = "com.LorsaLin.shamdo.PlayerServiceCallback";
    public static final int SIGNAL_SERVICE_STARTED = 1;
    public static final int SIGNAL_BIN_FREQ_LEFT_CHANGED = 2;
    public static final int SIGNAL_BIN_FREQ_RIGHT_CHANGED = 3;
    public static final int SIGNAL_BIN_VOLUME_CHANGED = 4;
    public static final int SIGNAL_BINAURAL_TRACK_ENABLED_CHANGED = 5;
    public static final int SIGNAL_REPEAT_MODE_CHANGED = 6;
    public static final int SIGNAL_STATUS_CHANGED = 7;
    public static final int SIGNAL_POSITION_CHANGED = 8;
    public static final int SIGNAL_DURATION_CHANGED = 9;
    public static final int SIGNAL_PLAYING_ITEM_CHANGED = 10;
    public static final int SIGNAL_BUFFER_PROGRESS_CHANGED = 11;
    public static final int SIGNAL_TRACK_FINISHED = 12;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        switch(intent.getIntExtra("signal", -1))
        {
        case SIGNAL_SERVICE_STARTED:
            PlayerProxy.emitServiceStarted();
            break;
        case SIGNAL_BUFFER_PROGRESS_CHANGED:
            PlayerProxy.emitBufferProgressChanged();
            break;
        case SIGNAL_DURATION_CHANGED:
            PlayerProxy.emitDurationChanged();
            break;
        case SIGNAL_POSITION_CHANGED:
            PlayerProxy.emitPositionChanged();
            break;
        case SIGNAL_STATUS_CHANGED:
            PlayerProxy.emitStatusChanged();
            break;
        case SIGNAL_REPEAT_MODE_CHANGED:
            PlayerProxy.emitRepeatModeChanged();
            break;
        case SIGNAL_BINAURAL_TRACK_ENABLED_CHANGED:
            PlayerProxy.emitBinauralTrackEnabledChanged();
            break;
        case SIGNAL_BIN_VOLUME_CHANGED:
            PlayerProxy.emitBinVolumeChanged();
            break;
        case SIGNAL_BIN_FREQ_LEFT_CHANGED:
            PlayerProxy.emitBinFreqLeftChanged();
            break;
        case SIGNAL_BIN_FREQ_RIGHT_CHANGED:
            PlayerProxy.emitBinFreqRightChanged();
            break;
        case SIGNAL_PLAYING_ITEM_CHANGED:
            PlayerProxy.emitPlayingItemChanged();
            break;
        case SIGNAL_TRACK_FINISHED:
            // A missing index reads as 0.
            PlayerProxy.emitTrackFinished(intent.getIntExtra("trackIndex", 0));
            break;
        }
    }

    public void register()
    {
        MainActivity.logMessage("PlayerServiceBroadcastReceiver.register()");
        // Uses MainActivity's static instance, so the activity must exist when this is called.
        MainActivity.getInstance().registerReceiver(
            this,
            new IntentFilter(PlayerServiceBroadcastReceiver.INTENT_FILTER));
    }

    /**
     * Must follow register on the same receiver; Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void unregister()
    {
        MainActivity.logMessage("PlayerServiceBroadcastReceiver.unregister()");
        MainActivity.getInstance().unregisterReceiver(this);
    }
}
