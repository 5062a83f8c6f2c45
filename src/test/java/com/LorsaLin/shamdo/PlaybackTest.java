/*
 * Drives the player service through binder transactions under Robolectric and checks what it
 * reports back. A listener set before each test records every PlayerProxy signal and, separately,
 * the track index of each track-finished signal, and the tests wait on those lists. Periodic
 * AudioTrack notifications are fired by hand, so position and marker switches happen only when a
 * test asks. Two shadows let an extractor re-select its current track and count codec releases.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Both shadows apply to every test in this class.
 */
@Config(shadows = {PlaybackTest.DeviceMediaExtractor.class, PlaybackTest.CountingMediaCodec.class})
public class PlaybackTest extends AppHost
{
    /** As on a device, selecting the already selected track again is allowed (a replay does it). */
    @Implements(MediaExtractor.class)
    public static class DeviceMediaExtractor extends ShadowMediaExtractor
    {
        @Implementation
        @Override
        protected void selectTrack(int index)
        {
            // getSampleTrackIndex is the track being read now, so only a different index reaches
            // the default shadow.
            if(getSampleTrackIndex() != index)
                super.selectTrack(index);
        }
    }

    /** Counts the codecs released. */
    @Implements(MediaCodec.class)
    public static class CountingMediaCodec extends ShadowMediaCodec
    {
        /**
         * Static and shared across tests, so a test that counts releases resets it just before
         * playing.
         */
        static final AtomicInteger s_released = new AtomicInteger();

        @Implementation
        protected void release()
        {
            s_released.incrementAndGet();
        }
    }

    // The URLs that addTrack and addItem register; a URL never passed to addTrack has no tracks.
    private static final String A = "http://127.0.0.1:1/a.mp3";
    private static final String B = "http://127.0.0.1:1/b.mp3";

    // Synchronized because the listener adds entries while the waitFor conditions read them.
    private final List<Integer> m_signals = Collections.synchronizedList(new ArrayList<>());
    // Track indices of the track-finished signals, in the order they arrived.
    private final List<Integer> m_finished = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen()
    {
        // The listener is static in PlayerProxy, so it is replaced before every test.
        PlayerProxy.setListener((signal, trackIndex) -> {
            m_signals.add(signal);
            if(signal == PlayerServiceBroadcastReceiver.SIGNAL_TRACK_FINISHED)
                m_finished.add(trackIndex);
        });
    }

    @Test
    public void sequentialListPlaysEachItemThenGoesIdle() throws Exception
    {
        start();
        addTrack(A, 40000);
        addTrack(B, 40000);
        addItem(A, -1);
        addItem(B, -1);
        play(0);
        // Right after play(0) the player is still buffering.
        assertEquals(Player.State.Buffering.ordinal(), status());

        // Idle comes after the last track-finished signal, then the playing item is cleared.
        waitFor(() -> m_finished.size() == 2 && m_signals.get(m_signals.size() - 1) == PlayerServiceBroadcastReceiver.SIGNAL_PLAYING_ITEM_CHANGED);
        // Each track was added with 40000 bytes, so a total of 80000 written means both played to
        // the end.
        assertEquals(List.of(0, 1), m_finished);
        assertEquals(80000, m_written.get());
        assertEquals(Player.State.Idle.ordinal(), status());
        assertTrue(m_signals.contains(PlayerServiceBroadcastReceiver.SIGNAL_DURATION_CHANGED));
        assertTrue(m_signals.contains(PlayerServiceBroadcastReceiver.SIGNAL_BUFFER_PROGRESS_CHANGED));
        assertEquals(-1, PlayerService.getPlayer().currentTrack());
        // Given that the last signal is the item change, the status change must come just before
        // it.
        assertEquals(PlayerServiceBroadcastReceiver.SIGNAL_STATUS_CHANGED, (int) m_signals.get(m_signals.size() - 2));
    }

    // Fires each track player's periodic notification with the shared track. The loop runs over a
    // copy because a notification can move a player between lists, as the timed-list test shows.
    private void clock() throws Exception
    {
        for(TrackPlayer player : new ArrayList<>(PlayerService.getPlayer().m_trackPlayers))
            player.onPeriodicNotification(m_track);
        idle();
    }

    // Number covers both int and long results; a missing key would fail on the cast or unboxing.
    private static long query(int code, String key) throws Exception
    {
        Object value = call(code, null).get(key);
        return ((Number) value).longValue();
    }

    @Test
    public void pauseResumeSwitchAndQueries() throws Exception
    {
        start();
        playHeld(A, 400000);
        assertEquals(Player.State.Playing.ordinal(), status());
        assertEquals(1, query(PlayerServiceBinder.TRACK_READY_CALL_TRANSACTION, "trackReady"));
        assertEquals(0, query(PlayerServiceBinder.CURRENT_TRACK_CALL_TRANSACTION, "trackIndex"));
        // 400000 bytes at 4 bytes per frame are 100000 frames, and 100000 × 1000 / 44100 = 2267 ms
        // after truncation.
        assertEquals(2267, query(PlayerServiceBinder.DURATION_CALL_TRANSACTION, "duration"));
        clock();
        // Position is the playback head in frames turned into milliseconds at 44100 Hz.
        assertEquals(m_track.getPlaybackHeadPosition() * 1000L / 44100, query(PlayerServiceBinder.POSITION_CALL_TRANSACTION, "position"));

        call(PlayerServiceBinder.PAUSE_CALL_TRANSACTION, null);
        assertEquals(Player.State.Paused.ordinal(), status());
        // The AudioTrack itself is paused, not only the reported state.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, m_track.getPlayState());
        call(PlayerServiceBinder.RESUME_CALL_TRANSACTION, null);
        assertEquals(Player.State.Playing.ordinal(), status());
        call(PlayerServiceBinder.SWITCH_PLAY_PAUSE_STATE_CALL_TRANSACTION, null);
        assertEquals(Player.State.Paused.ordinal(), status());
        call(PlayerServiceBinder.SWITCH_PLAY_PAUSE_STATE_CALL_TRANSACTION, null);
        assertEquals(Player.State.Playing.ordinal(), status());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_track.getPlayState());
        call(PlayerServiceBinder.STOP_CALL_TRANSACTION, null);
        assertEquals(Player.State.Idle.ordinal(), status());
        assertEquals(-1, query(PlayerServiceBinder.CURRENT_TRACK_CALL_TRANSACTION, "trackIndex"));
    }

    @Test
    public void seekRepositionsWhilePlayingAndIsIgnoredWhilePaused() throws Exception
    {
        start();
        playHeld(A, 400000);
        Bundle seek = new Bundle();
        // Seeking to 50 should land at 1133 ms, half of the 2267 ms duration, truncated.
        seek.putInt("pos", 50);
        call(PlayerServiceBinder.SEEK_CALL_TRANSACTION, seek);
        // A seek leaves Playing for a while, so the position is read only after it returns.
        waitFor(() -> PlayerService.getPlayer().status() == Player.State.Playing.ordinal());
        clock();
        assertEquals(1133, query(PlayerServiceBinder.POSITION_CALL_TRANSACTION, "position"));

        call(PlayerServiceBinder.PAUSE_CALL_TRANSACTION, null);
        // Seeking to 10 while paused must leave both the state and the 1133 ms position unchanged.
        seek.putInt("pos", 10);
        call(PlayerServiceBinder.SEEK_CALL_TRANSACTION, seek);
        clock();
        assertEquals(Player.State.Paused.ordinal(), status());
        assertEquals(1133, query(PlayerServiceBinder.POSITION_CALL_TRANSACTION, "position"));
    }

    @Test
    public void timedListStartsTheNextItemAtItsMarker() throws Exception
    {
        start();
        // Writes stay gated until the switch has been checked; the gate is then given 100000
        // permits.
        m_gated = true;
        addTrack(A, 400000);
        addTrack(B, 400000);
        addItem(A, 0);
        // The second item's marker sits 500 ms into the first.
        addItem(B, 500);
        play(0);
        Player player = PlayerService.getPlayer();
        // Both an AudioTrack and a ready second player must exist before the switch can happen.
        waitFor(() -> m_track != null && player.m_trackPlayers.get(1).state() == TrackPlayer.State.ReadyToPlay);
        TrackPlayer first = player.m_trackPlayers.get(0);
        // 500 ms at 44100 Hz is 22050 frames, and 4 bytes each gives 88200 bytes, enough to pass
        // the marker.
        while(m_written.get() < 500 * 44100 / 1000 * 4)
            waitForWrites(50);
        assertEquals(0, player.currentTrack());

        // The marker is checked only here, so the switch to item 1 happens on this call. The first
        // player then moves to the tail list to play out.
        first.onPeriodicNotification(m_track);
        assertEquals(1, player.currentTrack());
        assertEquals(List.of(first), player.m_tailTrackPlayers);
        m_gated = false;
        m_gate.release(100000);
        waitFor(() -> m_finished.size() == 2 && player.currentTrack() == -1);
        // Sorted because the tail player and the new one can finish in either order.
        assertEquals(List.of(0, 1), m_finished.stream().sorted().toList());
        assertEquals(Player.State.Idle.ordinal(), status());
    }

    @Test
    public void repeatModesReplayTheItemOrTheList() throws Exception
    {
        start();
        addTrack(A, 4000);
        addTrack(B, 4000);
        addItem(A, -1);
        Bundle mode = new Bundle();
        mode.putInt("repeatMode", 1);
        call(PlayerServiceBinder.SET_REPEAT_MODE_CALL_TRANSACTION, mode);
        assertEquals(1, query(PlayerServiceBinder.REPEAT_MODE_CALL_TRANSACTION, "repeatMode"));
        // Reset here so releases from earlier runs don't count.
        CountingMediaCodec.s_released.set(0);
        play(0);
        waitFor(() -> m_finished.size() >= 3);
        assertEquals(List.of(0, 0, 0), m_finished.subList(0, 3));
        // Each replay releases the codec of the run before it.
        assertTrue(CountingMediaCodec.s_released.get() >= 2);
        call(PlayerServiceBinder.STOP_CALL_TRANSACTION, null);

        addItem(B, -1);
        mode.putInt("repeatMode", 2);
        call(PlayerServiceBinder.SET_REPEAT_MODE_CALL_TRANSACTION, mode);
        play(0);
        // Track 1 finished, then track 0 finished again after it, so the list wrapped around.
        waitFor(() -> m_finished.indexOf(1) >= 0 && m_finished.lastIndexOf(0) > m_finished.indexOf(1));
        assertTrue(m_signals.contains(PlayerServiceBroadcastReceiver.SIGNAL_REPEAT_MODE_CHANGED));
    }

    @Test
    public void monoSourcePlaysOnAMonoTrack() throws Exception
    {
        start();
        // The third argument gives a single-channel source.
        addTrack(A, 4000, 1);
        addItem(A, -1);
        play(0);
        waitFor(() -> m_finished.size() == 1);
        assertEquals(1, m_track.getChannelCount());
    }

    @Test
    public void aSecondSourceIsOpenedAndReachesItsMarker() throws Exception
    {
        start();
        addTrack(A, 4000);
        addTrack(B, 40000);
        // A standalone track player built on the service's player; it is not added to
        // m_trackPlayers.
        TrackPlayer player = new TrackPlayer(PlayerService.getPlayer());
        // The private AudioTrack is read by reflection so its notification can be fired by hand.
        Field track = TrackPlayer.class.getDeclaredField("m_audioTrack");
        track.setAccessible(true);
        for(String url : List.of(A, B))
        {
            player.setSource(url, "none", 0, 0);
            waitFor(() -> player.state() == TrackPlayer.State.ReadyToPlay);
            player.onPeriodicNotification((AudioTrack) track.get(player));
        }
        // One "finished = false" line per source shows that each source reached its marker before
        // playback began.
        assertEquals(2, logs("Shamdo").stream().filter(m -> m.contains("finished = false")).count());
        player.play();
        waitFor(() -> logged("finished = true"));
        // Only B's 40000 bytes were written: A was replaced before play() was called.
        assertEquals(40000, m_written.get());
    }

    @Test
    public void sourceWithNoTracksEndsInNoConnection() throws Exception
    {
        start();
        // This URL was never given to addTrack, so the source has no tracks.
        addItem("http://127.0.0.1:1/x.mp3", -1);
        play(0);
        waitFor(() -> PlayerService.getPlayer().status() == Player.State.NoConnection.ordinal());
        idle();
        assertEquals(PlayerServiceBroadcastReceiver.SIGNAL_STATUS_CHANGED, (int) m_signals.get(m_signals.size() - 1));
    }

    @Test
    public void playlistEditing() throws Exception
    {
        start();
        addItem(A, -1);
        addItem(B, -1);
        Bundle insert = new Bundle();
        insert.putString("url", "http://127.0.0.1:1/c.mp3");
        insert.putString("fileName", "c.mp3");
        insert.putString("albumName", "");
        insert.putString("trackName", "");
        insert.putString("trackID", "c");
        insert.putLong("startTime", 1500);
        insert.putLong("duration", 2000);
        insert.putInt("index", 1);
        call(PlayerServiceBinder.INSERT_PLAY_LIST_ITEM_CALL_TRANSACTION, insert);
        // The item string joins url, fileName, trackID, startTime and duration with ##; the album
        // and track names are left out.
        assertEquals("http://127.0.0.1:1/c.mp3##c.mp3##c##1500##2000", item(1));
        // B moved from index 1 to 2 and keeps the trackID, startTime -1 and duration 0 it got from
        // addItem.
        assertEquals(B + "##b.mp3##id-b.mp3##-1##0", item(2));

        Bundle remove = new Bundle();
        remove.putInt("index", 0);
        call(PlayerServiceBinder.REMOVE_PLAY_LIST_ITEM_CALL_TRANSACTION, remove);
        assertTrue(item(0).startsWith("http://127.0.0.1:1/c.mp3##"));
        // With two items left, index 2 and index -1 are both out of range and come back as empty
        // strings.
        assertEquals("", item(2));
        assertEquals("", item(-1));
        call(PlayerServiceBinder.CLEAR_PLAY_LIST_CALL_TRANSACTION, null);
        assertEquals("", item(0));
    }

    private static String item(int index) throws Exception
    {
        Bundle request = new Bundle();
        request.putInt("index", index);
        return call(PlayerServiceBinder.GET_PLAY_LIST_ITEM_CALL_TRANSACTION, request).getString("playListItem");
    }
}
