package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

public class StartTest extends AppHost
{
    @Test
    public void launchStartsBindsAndAnnouncesThePlayerService()
    {
        List<Integer> signals = new ArrayList<>();
        PlayerProxy.setListener((signal, trackIndex) -> signals.add(signal));

        MainActivity activity = start();

        assertSame(activity, MainActivity.getInstance());
        assertNotNull(PlayerService.getPlayer());
        assertTrue(PlayerProxy.getBinder() instanceof PlayerServiceBinder);
        assertEquals(List.of(PlayerServiceBroadcastReceiver.SIGNAL_SERVICE_STARTED), signals);
        Notification notification = Shadows.shadowOf(m_service.get()).getLastForegroundNotification();
        View panel = notification.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("SHAMDO", ((TextView) panel.findViewById(R.id.album_title_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.pause_button).getVisibility());
    }
}
