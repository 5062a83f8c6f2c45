/*
 * Checks that launching the app starts and binds the player service. It checks that MainActivity
 * becomes the current instance, that a player exists, that PlayerProxy holds a
 * PlayerServiceBinder, that exactly one service-started signal arrives, and that the foreground
 * panel shows its idle look.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppHost
{
    @Test
    public void launchStartsBindsAndAnnouncesThePlayerService()
    {
        List<Integer> signals = new ArrayList<>();
        // The listener is set before start() so the service's first signal is caught, and the list
        // must then hold only that one.
        PlayerProxy.setListener((signal, trackIndex) -> signals.add(signal));

        MainActivity activity = start();

        assertSame(activity, MainActivity.getInstance());
        assertNotNull(PlayerService.getPlayer());
        assertTrue(PlayerProxy.getBinder() instanceof PlayerServiceBinder);
        assertEquals(List.of(PlayerServiceBroadcastReceiver.SIGNAL_SERVICE_STARTED), signals);
        View panel = foregroundPanel();
        // With nothing playing, the panel shows the app name and keeps the pause button invisible.
        assertEquals("SHAMDO", ((TextView) panel.findViewById(R.id.album_title_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.pause_button).getVisibility());
    }
}
