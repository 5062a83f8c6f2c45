package com.LorsaLin.shamdo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a looped stereo tone: a sine at the left frequency in the left ear and one at the right
 * frequency in the right ear. The buffer holds whole periods of both sines, so the loop joins
 * without a click.
 */
public class BinauralTrackPlayer
{
    private static final int SAMPLE_RATE = 44100;
    private static final int LOOP_SECONDS = 4;

    private AudioTrack m_audioTrack = null;
    private int m_frames = 0;

    /**
     * Each frequency is rounded to the nearest one with a whole number of periods in the
     * LOOP_SECONDS buffer (a step of 1 / LOOP_SECONDS Hz). volume scales the full 16-bit range.
     */
    public void generate(double freqLeft, double freqRight, double volume)
    {
        MainActivity.logMessage("BinauralTrackPlayer.generate(" + freqLeft + ", " + freqRight + ", " + volume + ")");

        if(m_audioTrack != null)
            m_audioTrack.release();

        m_frames = SAMPLE_RATE * LOOP_SECONDS;
        double periodsLeft = Math.round(freqLeft * LOOP_SECONDS);
        double periodsRight = Math.round(freqRight * LOOP_SECONDS);
        double amplitude = volume * Short.MAX_VALUE;
        // Interleaved 16-bit little-endian frames: left sample, then right sample.
        ByteBuffer pcm = ByteBuffer.allocate(m_frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for(int i = 0; i < m_frames; i++)
        {
            double phase = 2 * Math.PI * i / m_frames;
            pcm.putShort((short) (amplitude * Math.sin(periodsLeft * phase)));
            pcm.putShort((short) (amplitude * Math.sin(periodsRight * phase)));
        }

        m_audioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setSampleRate(SAMPLE_RATE)
                        .build(),
                pcm.capacity(),
                AudioTrack.MODE_STATIC,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        m_audioTrack.write(pcm.array(), 0, pcm.capacity());
    }

    /**
     * Does nothing before generate or while already playing. Stopping a static track clears its
     * loop, so the loop is set again on every start.
     */
    public void play()
    {
        if(m_audioTrack == null || m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            return;
        MainActivity.logMessage("BinauralTrackPlayer.play()");
        m_audioTrack.setLoopPoints(0, m_frames, -1);
        m_audioTrack.play();
    }

    public void stop()
    {
        if(m_audioTrack == null || m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
            return;
        MainActivity.logMessage("BinauralTrackPlayer.stop()");
        m_audioTrack.stop();
    }
}
