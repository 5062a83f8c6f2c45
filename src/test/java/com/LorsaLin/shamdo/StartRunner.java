package com.LorsaLin.shamdo;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric, its host here (README: the start command). Not a test:
 * it prints PlayerProxy's signals and the foreground notification's two lines.
 */
public class StartRunner extends AppHost
{
    @Test
    public void run()
    {
        PlayerProxy.setListener((signal, trackIndex) ->
                System.out.println("signal " + signal + (trackIndex >= 0 ? " track " + trackIndex : "")));
        MainActivity activity = start();
        Notification notification = Shadows.shadowOf(m_service.get()).getLastForegroundNotification();
        View panel = notification.contentView.apply(activity, new FrameLayout(activity));
        System.out.println("notification: " + ((TextView) panel.findViewById(R.id.album_title_text_view)).getText()
                + " / " + ((TextView) panel.findViewById(R.id.track_title_text_view)).getText());
    }
}
