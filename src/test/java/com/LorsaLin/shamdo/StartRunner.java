package com.LorsaLin.shamdo;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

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
        start();
        View panel = foregroundPanel();
        System.out.println("notification: " + ((TextView) panel.findViewById(R.id.album_title_text_view)).getText()
                + " / " + ((TextView) panel.findViewById(R.id.track_title_text_view)).getText());
    }
}
