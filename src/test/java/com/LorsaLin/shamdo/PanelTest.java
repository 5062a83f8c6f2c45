/*
 * Checks the player service's notification panel against playback under Robolectric. Each check
 * inflates the posted notification's RemoteViews afresh, so the titles and pause icon show the
 * latest post after a play, pause or stop transaction. The tap intent is read from the last
 * foreground notification, clicks are made on the inflated pause button, and removing the task is
 * shown to stop the player, drop it and end the service.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

public class PanelTest extends AppHost
{
    private View panel()
    {
        // The shadow manager keeps posted notifications by id, so this picks up the newest one
        // posted under NotificationPanel.NOTIFICATION_ID; a view inflated earlier goes stale after
        // the next post, which is why the panel is fetched again after each transaction.
        NotificationManager manager = (NotificationManager) m_service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationPanel.NOTIFICATION_ID);
        return notification.contentView.apply(m_activity.get(), new FrameLayout(m_activity.get()));
    }

    private static String text(View panel, int id)
    {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private static int icon(View panel)
    {
        // getCreatedFromResId gives the resource id the button's drawable was built from, so icons
        // compare directly with R.drawable ids.
        return shadowOf(((ImageButton) panel.findViewById(R.id.pause_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelFollowsThePlayerAndOpensTheApp() throws Exception
    {
        start();
        playHeld("http://127.0.0.1:1/a.mp3", 400000);
        View panel = panel();
        // Both expected titles carry the URL's file name, the first one in upper case.
        assertEquals("ALBUM A.MP3", text(panel, R.id.album_title_text_view));
        assertEquals("Track a.mp3", text(panel, R.id.track_title_text_view));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pause_button).getVisibility());
        assertEquals(R.drawable.ic_media_pause, icon(panel));

        call(PlayerServiceBinder.PAUSE_CALL_TRANSACTION, null);
        assertEquals(R.drawable.ic_media_play, icon(panel()));

        call(PlayerServiceBinder.STOP_CALL_TRANSACTION, null);
        panel = panel();
        // After a stop the panel falls back to the app name, an empty track line and a pause
        // button that is invisible rather than gone.
        assertEquals("SHAMDO", text(panel, R.id.album_title_text_view));
        assertEquals("", text(panel, R.id.track_title_text_view));
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.pause_button).getVisibility());

        Notification notification = shadowOf(m_service.get()).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The default of 0 makes a missing extra fail this check instead of passing it.
        assertEquals(1, tap.getIntExtra(NotificationPanel.INTENT_EXTRA, 0));
    }

    @Test
    public void pauseButtonTogglesThePlayer() throws Exception
    {
        start();
        playHeld("http://127.0.0.1:1/a.mp3", 400000);
        panel().findViewById(R.id.pause_button).performClick();
        idle();
        assertEquals(Player.State.Paused.ordinal(), status());
        panel().findViewById(R.id.pause_button).performClick();
        idle();
        assertEquals(Player.State.Playing.ordinal(), status());
    }

    @Test
    public void taskRemovedStopsAndDropsThePlayer() throws Exception
    {
        start();
        playHeld("http://127.0.0.1:1/a.mp3", 400000);
        // Kept before removal so its state can still be read once getPlayer no longer returns it.
        Player player = PlayerService.getPlayer();
        m_service.get().onTaskRemoved(null);
        assertEquals(Player.State.Idle.ordinal(), player.status());
        assertNull(PlayerService.getPlayer());
        assertNull(call(PlayerServiceBinder.STATUS_CALL_TRANSACTION, null));
        assertTrue(shadowOf(m_service.get()).isForegroundStopped());
        assertTrue(shadowOf(m_service.get()).isStoppedBySelf());

        // After removal, a new start command (flags 0, start id 2) leaves status() answering Idle.
        m_service.startCommand(0, 2);
        assertEquals(Player.State.Idle.ordinal(), status());
    }
}
