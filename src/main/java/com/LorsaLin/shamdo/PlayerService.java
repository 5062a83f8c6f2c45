/*
 * Runs the audio player inside a foreground Android service and relays the player's state changes
 * to the app through broadcasts. The first start command that carries an intent creates the
 * Player, the notification channel and the panel, enters the foreground and broadcasts the started
 * signal. Later start commands change nothing while the player exists. Clients bind to get one
 * shared PlayerServiceBinder, whose handlers reach the player through getPlayer. All state is
 * static, so the emit methods, the binder and updateNotification reach it without a service
 * reference, and removing the app's task stops the player, clears the player and panel, and stops
 * the service.
 */
package com.LorsaLin.shamdo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayerService extends Service
{
    /**
     * Intent extra keys, read only in onStartCommand, for the two text lines the notification
     * shows while the player is idle.
     */
    public static final String START_SERVICE_INTENT_EXTRA1 = "firstLine";
    public static final String START_SERVICE_INTENT_EXTRA2 = "secondLine";

    /**
     * Set in onCreate; the emit methods send broadcasts through it and, all but emitTrackFinished,
     * do nothing while it is still null.
     */
    private static PlayerService m_instance = null;
    private static PlayerServiceBinder m_binder = null;
    /**
     * Null until the first start command that has an intent, and again after onTaskRemoved; every
     * binder handler checks it and skips its work while it is null.
     */
    private static Player m_player = null;
    private static NotificationPanel m_notificationPanel = null;
    /**
     * Idle-panel texts, empty until a start intent supplies them; a start intent lacking one of
     * the extras keeps the earlier value of that line.
     */
    private static String m_idlePanelFirstString = "";
    private static String m_idlePanelSecondString = "";
    /**
     * One Intent is reused for every broadcast, so extras accumulate: after emitTrackFinished,
     * later signals still carry the last "trackIndex". Each broadcast sends a copy, since
     * delivery comes later and must see the signal of its own call.
     */
    private static Intent m_broadcastIntent = new Intent(PlayerServiceBroadcastReceiver.INTENT_FILTER);

    /**
     * Called at the end of the first onStartCommand setup, after the player and panel exist, so
     * receivers reacting to this signal find the player already set.
     */
    public static void emitServiceStarted()
    {
        // Each emit method overwrites only the "signal" extra and then sends a snapshot of the
        // shared intent.
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_SERVICE_STARTED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitBufferProgressChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_BUFFER_PROGRESS_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitDurationChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_DURATION_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitPositionChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_POSITION_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitStatusChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_STATUS_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitRepeatModeChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_REPEAT_MODE_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitBinauralTrackEnabledChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_BINAURAL_TRACK_ENABLED_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitBinVolumeChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_BIN_VOLUME_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitBinFreqLeftChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_LEFT_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitBinFreqRightChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_RIGHT_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    public static void emitPlayingItemChanged()
    {
        if(m_instance != null)
        {
            m_broadcastIntent.putExtra(
                    "signal",
                    PlayerServiceBroadcastReceiver.SIGNAL_PLAYING_ITEM_CHANGED);
            m_instance.sendBroadcast(new Intent(m_broadcastIntent));
        }
    }

    /**
     * Stores the track number next to the signal; the receiver reads it back as "trackIndex", with
     * 0 when the extra is absent.
     */
    public static void emitTrackFinished(int trackIndex)
    {
        m_broadcastIntent.putExtra(
                "signal",
                PlayerServiceBroadcastReceiver.SIGNAL_TRACK_FINISHED);
        m_broadcastIntent.putExtra(
                "trackIndex",
                trackIndex);
        m_instance.sendBroadcast(new Intent(m_broadcastIntent));
    }

    public static Player getPlayer()
    {
        return m_player;
    }

    /**
     * In the Idle state the given lines are ignored and the idle strings from the start intent are
     * shown; any other state shows the caller's lines. Nothing happens before onStartCommand
     * creates the panel or after onTaskRemoved clears it.
     */
    public static void updateNotification(String firstLine, String secondLine, Player.State state)
    {
        if(m_notificationPanel != null)
        {
            if(state != Player.State.Idle)
                m_notificationPanel.update(firstLine, secondLine, state);
            else
                m_notificationPanel.update(
                        m_idlePanelFirstString,
                        m_idlePanelSecondString,
                        state);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        MainActivity.logMessage("PlayerService.onBind");
        // Created lazily and kept in a static field, so every bind gets the same binder object for
        // as long as the process lives.
        if(m_binder == null)
            m_binder = new PlayerServiceBinder();
        return m_binder;
    }

    @Override
    public void onCreate()
    {
        // Stored at creation so the static emit methods can broadcast through this instance from
        // then on.
        m_instance = this;
        super.onCreate();
        MainActivity.logMessage("PlayerService.onCreate");
    }

    @Override
    public void onDestroy()
    {
        MainActivity.logMessage("PlayerService.onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MainActivity.logMessage(
                "PlayerService.onStartCommand flags = " +
                flags +
                " startId = " +
                startId);
        // Setup runs only while no player exists. When the system restarts a START_STICKY service
        // it delivers a null intent, and this block is then skipped.
        if(m_player == null && intent != null)
        {
            String firstLine = intent.getStringExtra(START_SERVICE_INTENT_EXTRA1);
            if(firstLine != null)
                m_idlePanelFirstString = firstLine;
            String secondLine = intent.getStringExtra(START_SERVICE_INTENT_EXTRA2);
            if(secondLine != null)
                m_idlePanelSecondString = secondLine;
            MainActivity.logMessage(
                    "PlayerService.onStartCommand m_idlePanelFirstString = " + 
                    m_idlePanelFirstString);
            MainActivity.logMessage(
                    "PlayerService.onStartCommand m_idlePanelSecondString = " + 
                    m_idlePanelSecondString);

            m_player = Player.getInstance(this);

            // The channel is created before the panel builds the notification that startForeground
            // posts right away.
            NotificationPanel.createNotificationChannel(this);
            m_notificationPanel = new NotificationPanel(
                                              this,
                                              m_idlePanelFirstString,
                                              m_idlePanelSecondString);
            // Both startForeground and the panel's updates use this notification under one id.
            startForeground(NotificationPanel.NOTIFICATION_ID, m_notificationPanel.getNotification());
            
            emitServiceStarted();
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        MainActivity.logMessage("PlayerService.onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Clearing the panel turns later updateNotification calls into no-ops. Clearing the player
        // makes binder calls no-ops and lets a later start command rebuild everything.
        m_notificationPanel = null;
        if(m_player != null)
        {
            m_player.stop();
            m_player = null;
        }
        // Passing true to stopForeground also removes the notification before stopSelf ends the
        // service.
        stopForeground(true);
        stopSelf();
    }
}
