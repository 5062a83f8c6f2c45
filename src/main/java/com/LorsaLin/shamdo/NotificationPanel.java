/*
 * Builds and refreshes a custom-layout notification that shows album and track titles with a
 * pause/play button. The constructor fills one RemoteViews, wires the button to a broadcast and
 * the body to reopening MainActivity, then builds the Notification once. getNotification hands
 * that object out, and update rewrites the same RemoteViews and posts it again under
 * NOTIFICATION_ID. createNotificationChannel is static and must run before posting on Android 8.0
 * and later, because the builder names CHANNEL_ID.
 */
package com.LorsaLin.shamdo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationPanel {

    /**
     * Fixed id, so each update replaces the single posted notification instead of adding another.
     */
    public static final  int     NOTIFICATION_ID = 4040310;
    /**
     * Key of the extra, set to 1, that marks the MainActivity intent as coming from the panel.
     */
    public static final  String  INTENT_EXTRA = "com.LorsaLin.shamdo.openApp";

    private static final boolean NOTIFICATION_PANEL_ENABLED = true;
    /**
     * The builder and the channel registration must both use this id for posts to land in the
     * channel.
     */
    private static final String  CHANNEL_ID = "com.LorsaLin.shamdo channel ID";

    private Context                   m_context = null;
    private PendingIntent             m_contentPendingIntent;
    private RemoteViews               m_remoteView;
    private Notification              m_notification;
    /**
     * Assigned last in the constructor; update skips posting while it is null.
     */
    private NotificationManagerCompat m_notificationManager;

    public NotificationPanel(Context context, String albumTitle, String trackTitle) {
        m_context = context;
        m_remoteView = new RemoteViews(m_context.getPackageName(), R.layout.player_panel);
        // Pause button.
        Intent pauseIntent = new Intent(m_context, PlayerPanelPauseButtonBroadcastReceiver.class);
        pauseIntent.setAction("com.LorsaLin.shamdo.PlayerPanelPauseButton");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(m_context, 0, pauseIntent, 0);
        m_remoteView.setOnClickPendingIntent(R.id.pause_button, pausePendingIntent);

        m_remoteView.setTextViewText(R.id.album_title_text_view, albumTitle.toUpperCase());
        m_remoteView.setTextViewText(R.id.track_title_text_view, trackTitle);
        // The button starts hidden because no playback state is known yet; update shows it for any
        // state other than Idle.
        m_remoteView.setViewVisibility(R.id.pause_button, View.INVISIBLE);

        Intent hostActivityIntent = new Intent(m_context, MainActivity.class);
        hostActivityIntent.putExtra(INTENT_EXTRA, 1);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // reused one still carries INTENT_EXTRA.
        m_contentPendingIntent = PendingIntent.getActivity(m_context, 0, hostActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Must come after the setup above, because the builder takes m_remoteView and
        // m_contentPendingIntent as they are at this point.
        createNotification();

        m_notificationManager = NotificationManagerCompat.from(m_context);
    }

    private void createNotification() {
        MainActivity.logMessage("NotificationPanel.createNotification()");
        // Not ongoing, so the user can swipe it away; setShowWhen(false) hides the timestamp.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(m_context, NotificationPanel.CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setShowWhen(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(false)
                        .setCustomContentView(m_remoteView)
                        .setContentIntent(m_contentPendingIntent);

        m_notification = notificationBuilder.build();
    }

    public static void createNotificationChannel(Context context) {
        MainActivity.logMessage("NotificationPanel.createNotificationChannel");
        // Channels exist only from API 26, so there is nothing to register on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        CharSequence name = "Shamdo";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setShowBadge(false);
        // A null sound keeps the channel silent, so frequent refreshes of the panel make no noise.
        channel.setSound(null,null);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    Notification getNotification() {
        return m_notification;
    }

    /**
     * Null titles keep the current text; for example update(null, "Song B", Paused) keeps the
     * album line, sets the track to Song B and shows the play icon.
     */
    public void update(String albumTitle, String trackTitle, Player.State playerState) {
        MainActivity.logMessage("NotificationPanel.update(" + albumTitle + ", " + trackTitle + ", " + playerState + ")");

        if (albumTitle != null) {
            m_remoteView.setTextViewText(R.id.album_title_text_view, albumTitle.toUpperCase());
        }
        if (trackTitle != null) {
            m_remoteView.setTextViewText(R.id.track_title_text_view, trackTitle);
        }
        if (playerState == Player.State.Idle) {
            m_remoteView.setViewVisibility(R.id.pause_button, View.INVISIBLE);
        }
        else {
            m_remoteView.setViewVisibility(R.id.pause_button, View.VISIBLE);
            // Paused shows the play icon, since a tap resumes; any other non-Idle state shows the
            // pause icon.
            int drawableResource = (playerState == Player.State.Paused ? R.drawable.ic_media_play : R.drawable.ic_media_pause);
            m_remoteView.setImageViewResource(R.id.pause_button, drawableResource);
        }

        // Posting again under the same id updates the visible panel in place.
        if (m_notificationManager != null && m_notification != null) {
            m_notificationManager.notify(NotificationPanel.NOTIFICATION_ID, m_notification);
        }
    }


}
