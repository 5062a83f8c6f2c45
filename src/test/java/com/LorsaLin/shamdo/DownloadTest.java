/*
 * Serves a fixed 40000-byte body from a local HTTP server and checks that adding a playlist item
 * downloads its URL into the app's files directory. Playback then has to come from that file. Any
 * path other than /dl.mp3 gets a 404 with no body, and that must leave neither a file nor a set
 * downloaded flag. Each test waits for the app's own log lines to know when the download has
 * finished.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends AppHost
{
    private HttpServer m_server;
    private String m_base;
    private final byte[] m_served = new byte[40000];

    @Before
    public void serve() throws Exception
    {
        Arrays.fill(m_served, (byte) 7);
        // Port 0 lets the system choose a free port, which is read back into m_base.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/dl.mp3");
            // A length of -1 sends no body, as the 404 needs; for a found file it is the exact
            // body length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? m_served.length : -1);
            try(OutputStream body = exchange.getResponseBody())
            {
                if(found)
                    body.write(m_served);
            }
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    @After
    public void stopServing()
    {
        m_server.stop(0);
    }

    private static boolean downloaded(int index) throws Exception
    {
        // m_downloaded is private to the item's class, so it is read through reflection.
        Object item = PlayerService.getPlayer().m_items.get(index);
        Field field = item.getClass().getDeclaredField("m_downloaded");
        field.setAccessible(true);
        return field.getBoolean(item);
    }

    @Test
    public void addedItemIsDownloadedThenPlayedFromItsFile() throws Exception
    {
        MainActivity activity = start();
        addItem(m_base + "dl.mp3", -1);
        waitFor(() -> logged("Player.onTrackDownloadingFinished"));
        File file = new File(activity.getFilesDir(), "dl.mp3");
        assertArrayEquals(m_served, Files.readAllBytes(file.toPath()));
        assertTrue(downloaded(0));

        // The track is registered at the file's path, not at the URL, so the bytes written below
        // come from opening the local file.
        addTrack(file.getPath(), 4000);
        play(0);
        // The player is back to Idle with bytes already written, so the track has played through
        // and the count is final.
        waitFor(() -> PlayerService.getPlayer().status() == Player.State.Idle.ordinal() && m_written.get() > 0);
        assertEquals(4000, m_written.get());
        assertTrue(logged("Playing from file."));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception
    {
        MainActivity activity = start();
        addItem(m_base + "gone.mp3", -1);
        waitFor(() -> logged("with result: false"));
        assertFalse(new File(activity.getFilesDir(), "gone.mp3").exists());
        assertFalse(downloaded(0));
    }
}
