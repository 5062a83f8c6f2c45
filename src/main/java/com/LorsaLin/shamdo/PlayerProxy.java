/*
 * Keeps the service's binder and the UI's listener as static state shared across the process.
 * switchPlayPauseState sends one fixed transaction code with an empty parcel and never reads the
 * reply. Each emit method maps one player event to its SIGNAL_ constant and passes it to the
 * listener. While the binder or the listener is null, the matching path does nothing.
 */
package com.LorsaLin.shamdo;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of PlayerServiceBinder for the activity's process. The UI transacts the binder's
 * codes itself and hears PlayerService's signals through the listener that it sets here.
 */
public class PlayerProxy
{
    /**
     * signal is one of PlayerServiceBroadcastReceiver's SIGNAL_ numbers; trackIndex is set for
     * SIGNAL_TRACK_FINISHED and -1 otherwise.
     */
    public interface Listener
    {
        void onSignal(int signal, int trackIndex);
    }

    /**
     * Written only through setBinder, which MainActivity's connection callbacks call; it is null
     * before the first connection and after a disconnect.
     */
    private static IBinder m_binder = null;
    private static Listener m_listener = null;

    public static IBinder getBinder()
    {
        return m_binder;
    }

    public static void setBinder(IBinder binder)
    {
        m_binder = binder;
    }

    public static void setListener(Listener listener)
    {
        m_listener = listener;
    }

    public static void switchPlayPauseState()
    {
        // Without a bound service the toggle is dropped, not queued for a later connection.
        if(m_binder == null)
            return;
        // Parcels come from a pool, so the finally block returns both even when transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            m_binder.transact(PlayerServiceBinder.SWITCH_PLAY_PAUSE_STATE_CALL_TRANSACTION, data, reply, 0);
        }
        catch(RemoteException e)
        {
            // A failed transaction is only logged; the caller gets no sign that the state did not
            // switch.
            MainActivity.logException(e);
        }
        finally
        {
            data.recycle();
            reply.recycle();
        }
    }

    private static void emit(int signal, int trackIndex)
    {
        // A null listener drops the signal; nothing is kept for a listener set later.
        if(m_listener != null)
            m_listener.onSignal(signal, trackIndex);
    }

    public static void emitServiceStarted()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_SERVICE_STARTED, -1);
    }

    public static void emitBufferProgressChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_BUFFER_PROGRESS_CHANGED, -1);
    }

    public static void emitDurationChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_DURATION_CHANGED, -1);
    }

    public static void emitPositionChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_POSITION_CHANGED, -1);
    }

    public static void emitStatusChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_STATUS_CHANGED, -1);
    }

    public static void emitRepeatModeChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_REPEAT_MODE_CHANGED, -1);
    }

    public static void emitBinauralTrackEnabledChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_BINAURAL_TRACK_ENABLED_CHANGED, -1);
    }

    public static void emitBinVolumeChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_BIN_VOLUME_CHANGED, -1);
    }

    public static void emitBinFreqLeftChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_LEFT_CHANGED, -1);
    }

    public static void emitBinFreqRightChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_RIGHT_CHANGED, -1);
    }

    public static void emitPlayingItemChanged()
    {
        emit(PlayerServiceBroadcastReceiver.SIGNAL_PLAYING_ITEM_CHANGED, -1);
    }

    public static void emitTrackFinished(int trackIndex)
    {
        // This is the only emitter that passes a real track index instead of -1.
        emit(PlayerServiceBroadcastReceiver.SIGNAL_TRACK_FINISHED, trackIndex);
    }
}
