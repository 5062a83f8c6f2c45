/*
 * Tests the binaural tone through two entry points: binder transactions on the player service and
 * PlayerBinauralProxy's direct calls. A second audio data listener spots tone writes by their
 * exact size and keeps the track they went to, while PlayerProxy's listener records every signal.
 * The first test checks that settings round-trip through the binder and that the tone track
 * follows enable, pause, resume and stop. The second checks the standalone status and a restart.
 * The last decodes the tone buffer to check both channels, their frequencies, their peak and the
 * loop's join.
 */
package com.LorsaLin.shamdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class BinauralTest extends AppHost
{
    /** The tone's buffer: four seconds of 44.1 kHz 16-bit stereo. */
    private static final int TONE_BYTES = 4 * 44100 * 4;

    private final List<byte[]> m_tones = new ArrayList<>();
    private final List<Integer> m_signals = new ArrayList<>();
    private AudioTrack m_toneTrack;

    @Before
    public void listen()
    {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // TONE_BYTES is 4 s × 44100 frames × 4 bytes = 705600; playHeld's whole track is
            // 400000 bytes, so a write of exactly this size can only be a tone buffer.
            if(data.length == TONE_BYTES)
            {
                m_toneTrack = track;
                m_tones.add(data);
            }
        });
        PlayerProxy.setListener((signal, trackIndex) -> m_signals.add(signal));
    }

    private static void set(int code, String key, Object value) throws Exception
    {
        Bundle request = new Bundle();
        // Only booleans and doubles are sent; any other value type fails the Double cast.
        if(value instanceof Boolean)
            request.putBoolean(key, (Boolean) value);
        else
            request.putDouble(key, (Double) value);
        call(code, request);
    }

    @Test
    public void playerTrackFollowsTheSettingsAndThePlayer() throws Exception
    {
        start();
        // The audio clock is held, so the player is still playing while the settings change.
        playHeld("http://127.0.0.1:1/a.mp3", 400000);
        set(PlayerServiceBinder.SET_BIN_FREQ_LEFT_CALL_TRANSACTION, "freq", 200.0);
        set(PlayerServiceBinder.SET_BIN_FREQ_RIGHT_CALL_TRANSACTION, "freq", 210.0);
        set(PlayerServiceBinder.SET_BIN_VOLUME_CALL_TRANSACTION, "volume", 0.5);
        assertEquals(200.0, call(PlayerServiceBinder.BIN_FREQ_LEFT_CALL_TRANSACTION, null).getDouble("freq"), 0);
        assertEquals(210.0, call(PlayerServiceBinder.BIN_FREQ_RIGHT_CALL_TRANSACTION, null).getDouble("freq"), 0);
        assertEquals(0.5, call(PlayerServiceBinder.BIN_VOLUME_CALL_TRANSACTION, null).getDouble("volume"), 0);

        set(PlayerServiceBinder.SET_BINAURAL_TRACK_ENABLED_CALL_TRANSACTION, "enabled", true);
        assertTrue(call(PlayerServiceBinder.BINAURAL_TRACK_ENABLED_CALL_TRANSACTION, null).getBoolean("enabled"));
        // Enabling while the player plays writes one tone buffer and starts its track.
        assertEquals(1, m_tones.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_toneTrack.getPlayState());

        call(PlayerServiceBinder.PAUSE_CALL_TRANSACTION, null);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, m_toneTrack.getPlayState());
        set(PlayerServiceBinder.SET_BIN_FREQ_LEFT_CALL_TRANSACTION, "freq", 220.0);
        // By the time resume returns, a second buffer has been written after the left frequency
        // changed.
        call(PlayerServiceBinder.RESUME_CALL_TRANSACTION, null);
        assertEquals(2, m_tones.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_toneTrack.getPlayState());
        call(PlayerServiceBinder.STOP_CALL_TRANSACTION, null);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, m_toneTrack.getPlayState());

        // Running the main looper lets any signal posted to it reach the listener before the list
        // is checked.
        idle();
        assertTrue(m_signals.containsAll(List.of(
                PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_LEFT_CHANGED,
                PlayerServiceBroadcastReceiver.SIGNAL_BIN_FREQ_RIGHT_CHANGED,
                PlayerServiceBroadcastReceiver.SIGNAL_BIN_VOLUME_CHANGED,
                PlayerServiceBroadcastReceiver.SIGNAL_BINAURAL_TRACK_ENABLED_CHANGED)));
    }

    @Test
    public void standaloneToneStartsReplaysAndStops()
    {
        start();
        PlayerBinauralProxy.start(200, 210, 0.5);
        assertEquals(1, PlayerBinauralProxy.status());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_toneTrack.getPlayState());
        PlayerBinauralProxy.stop();
        assertEquals(0, PlayerBinauralProxy.status());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, m_toneTrack.getPlayState());

        PlayerBinauralProxy.start(200, 210, 0.5);
        // A restart with the same settings writes no new buffer, yet the track plays again.
        assertEquals(1, m_tones.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, m_toneTrack.getPlayState());
    }

    @Test
    public void toneIsStereoAtBothFrequenciesAndLoopsWithoutAJump()
    {
        start();
        // 210.25 × 4 s = 841 whole periods lies on the 1/4 Hz step, so it is kept as it is, and
        // 200 × 4 gives 800; with two crossings per period that makes 1682 and 1600.
        PlayerBinauralProxy.start(200, 210.25, 0.5);
        ByteBuffer pcm = ByteBuffer.wrap(m_tones.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        int frames = TONE_BYTES / 4;
        short[][] channels = new short[2][frames];
        for(int i = 0; i < frames; i++)
        {
            channels[0][i] = pcm.getShort();
            channels[1][i] = pcm.getShort();
        }
        // Zero crossings over the 4 s loop: two a period.
        assertEquals(200 * 4 * 2, crossings(channels[0]));
        assertEquals(841 * 2, crossings(channels[1]));
        for(short[] channel : channels)
        {
            int peak = 0;
            int largestStep = 0;
            for(int i = 0; i < frames; i++)
            {
                peak = Math.max(peak, Math.abs(channel[i]));
                if(i + 1 < frames)
                    largestStep = Math.max(largestStep, Math.abs(channel[i + 1] - channel[i]));
            }
            // A volume of 0.5 scales 32767 to a peak near 16383; the tolerance of 10 covers the
            // truncating short casts.
            assertEquals(Short.MAX_VALUE / 2, peak, 10);
            // The join from the last sample to the first is no larger than a step within the loop.
            assertTrue(Math.abs(channel[0] - channel[frames - 1]) <= largestStep);
            // Between samples a sine of amplitude A at f Hz moves by at most about 2πfA/44100,
            // here 2π × 210.25 × 16383 / 44100 ≈ 491, so a step of 1000 or more would be a jump.
            assertTrue(largestStep < 1000);
        }
    }

    /**
     * Sign changes between neighbours are counted with zero taken as positive, wrapping from the
     * last sample to the first so that the loop's join counts too.
     */
    private static int crossings(short[] channel)
    {
        int count = 0;
        for(int i = 0; i < channel.length; i++)
            if((channel[i] >= 0) != (channel[(i + 1) % channel.length] >= 0))
                count++;
        return count;
    }
}
