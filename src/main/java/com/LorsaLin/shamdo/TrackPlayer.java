/*
 * Plays one audio source at a time by pulling compressed samples with MediaExtractor, decoding
 * them with a MediaCodec and writing PCM into a reused streaming AudioTrack, reporting state,
 * duration, position and track end to the owning Player. setSource runs openSource on a new
 * thread, moving the state from Buffering to ReadyToPlay or NoConnection; play then runs
 * decodeAndPlay on its own thread. Position comes from the AudioTrack playback head plus
 * m_positionCorrection, sampled about once per second. State checks synchronize on this, and
 * stop() sets Stopped, which the loader and decoder poll to abandon their work.
 */
package com.LorsaLin.shamdo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TrackPlayer implements AudioTrack.OnPlaybackPositionUpdateListener {

    private State m_state = State.Idle;

    /**
     * Set the first time the periodic position passes m_markerPosition, so
     * onTrackMarkerReached(false, false) fires only once per source.
     */
    private boolean m_trackMarkerReachedSignalled = false;

    private String m_url;
    private String m_fileName;

    private MediaCodec m_codec = null;
    private MediaExtractor m_extractor = null;

    private AudioTrack m_audioTrack = null;

    private int m_sampleRate = 0;

    /**
     * Source length in microseconds, taken from setSource and replaced by the format's
     * KEY_DURATION when the format has one.
     */
    private long m_duration = 0;
    /**
     * Reported length in milliseconds: m_duration / 1000, or m_markerPosition when a marker is
     * set.
     */
    private long m_playListDuration = 0;
    /**
     * Marker in milliseconds, or -1 for none.
     */
    private long m_markerPosition;
    /**
     * Frames added to the AudioTrack head position to get the frames elapsed in the current
     * source.
     */
    private double m_positionCorrection = 0;

    private Runnable m_bufferingRunnable = new Runnable() {
        @Override
        public void run() {
            openSource();
        }
    };

    private Runnable m_decodeAndPlayRunnable = new Runnable() {
        @Override
        public void run() {
            decodeAndPlay();
        }
    };

    /**
     * Thread started by play(). It is cleared at the end of decodeAndPlay so that play() can start
     * another.
     */
    private Thread m_decodeAndPlayThread = null;

    private Player m_player = null;

    public enum State {
        Idle,
        Buffering,
        ReadyToPlay,
        Stopped,
        NoConnection
    };

    public TrackPlayer(Player i_player) {
        m_player = i_player;
    }

    /**
     * Each pass feeds at most one compressed sample into the codec and drains at most one decoded
     * buffer into the AudioTrack, with each wait bounded by timeOutUs microseconds. The loop exits
     * on Stopped state, a stopped AudioTrack, a codec IllegalStateException or the end-of-stream
     * flag. It then stops the codec and track and reports to the Player.
     */
    private void decodeAndPlay() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean trackEnded = false;
        final int timeOutUs = 1000;
        boolean firstTime = true;

        while (true) {
            synchronized (this) {
                if (m_state == State.Stopped) {
                    break;
                }
            }

            // While paused, the loop spins without feeding the codec and continues once the
            // AudioTrack plays again; stop() makes it break through PLAYSTATE_STOPPED.
            if (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                continue;
            }
            else if (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                break;
            }

            int inputBufferId;
            try {
                inputBufferId = m_codec.dequeueInputBuffer(timeOutUs);
            }
            catch (IllegalStateException e) {
                // A codec that is no longer executing is treated as the natural end of the track.
                trackEnded = true;
                break;
            }

            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = m_codec.getInputBuffer(inputBufferId);

                int sampleSize = m_extractor.readSampleData(inputBuffer, 0);
                // readSampleData returns -1 once the extractor has no more samples.
                if (sampleSize < 0) {
                    // We shouldn't stop the playback at this point, just pass the EOS
                    // flag to decoder, later on it will be flushed by the pipeline.
                    m_codec.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    try {
                        m_codec.queueInputBuffer(
                                inputBufferId,
                                0,
                                sampleSize,
                                m_extractor.getSampleTime(),
                                0
                        );
                    }
                    catch (IllegalStateException e) {
                    }
                    // Moves the extractor to the next sample so the next pass reads new data.
                    m_extractor.advance();
                }
            }
            else {
                MainActivity.logMessage("TrackPlayer.decodeAndPlay() inputBufferId = " + inputBufferId);
            }

            int outputBufferId;
            try {
                outputBufferId = m_codec.dequeueOutputBuffer(bufferInfo, timeOutUs);
            }
            catch (IllegalStateException e) {
                trackEnded = true;
                break;
            }

            if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat mediaFormat = m_codec.getOutputFormat();
                // Matches the AudioTrack rate to the decoder's actual output rate when the codec
                // reports its format.
                m_audioTrack.setPlaybackRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            }
            else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                MainActivity.logMessage("dequeueOutputBuffer timed out!");
            }
            else {
                ByteBuffer outputBuffer = null;
                boolean outputBufferValid;
                try {
                    outputBuffer = m_codec.getOutputBuffer(outputBufferId);
                    outputBufferValid = true;
                }
                catch (IllegalStateException e) {
                    outputBufferValid = false;
                }

                if (outputBufferValid) {
                    // Copies the decoded PCM out of the codec buffer before the buffer is handed
                    // back to the codec.
                    byte[] chunk = new byte[bufferInfo.size];
                    outputBuffer.get(chunk);
                    outputBuffer.clear();

                    m_audioTrack.write(
                            chunk,
                            0,
                            bufferInfo.size
                    );

                    try {
                        m_codec.releaseOutputBuffer(outputBufferId, false);
                    }
                    catch (IllegalStateException e) {
                    }

                    // Notifies the Player once per decode run, after the first decoded audio has
                    // been written.
                    if (firstTime) {
                        m_player.onTrackPlayingStarted();
                        firstTime = false;
                    }
                }
            }

            // Set on the decoder's final buffer; by then all decoded audio has been written.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MainActivity.logMessage("OutputBuffer BUFFER_FLAG_END_OF_STREAM url = " + m_url);
                trackEnded = true;
                break;
            }
        }

        // Reached after a break without trackEnded, meaning Stopped state or a stopped AudioTrack.
        // The track still counts as ended if less than one second of frames remains. Example: a
        // 180,000,000 µs source at 44,100 Hz expects 7,938,000 frames; with head plus correction
        // at 7,900,000, diff is 38,000 < 44,100, so it has ended.
        if (!trackEnded) {
            try {
                // Can happen in 2 cases:
                // 1) The playback is finished
                // 2) There was no connection

                final int MaxDiffSec = 1;
                double diff = (double) m_duration * m_sampleRate / 1000000
                        - (m_audioTrack.getPlaybackHeadPosition() + m_positionCorrection);
                if (diff < m_sampleRate * MaxDiffSec) {
                    trackEnded = true;
                }
                else {
                    trackEnded = false;
                }
            } catch (IllegalStateException e) {
                trackEnded = true;
            }
        }

        // Codec and track are stopped, not released, so openSource can reuse the AudioTrack.
        try {
            m_codec.stop();
        }
        catch (IllegalStateException ise) {
            MainActivity.logException(ise);
        }

        try {
            m_audioTrack.stop();
        }
        catch (IllegalStateException ise) {
            MainActivity.logException(ise);
        }

        // Cleared before the Player is told, since a replay it starts calls play() again.
        m_decodeAndPlayThread = null;

        // If more than a second was left and stop() was not called, the data ran out, so the
        // Player gets NoConnection. Otherwise it gets the end-of-track call, with a flag telling
        // whether stop() caused it.
        if (!trackEnded && m_state != State.Stopped) {
            m_state = TrackPlayer.State.NoConnection;
            m_player.onTrackStateChanged(this);
        }
        else {
            m_player.onTrackMarkerReached(this, true, m_state == State.Stopped);
        }
    }

    /**
     * Runs on a buffering thread. The first call opens the local file if it exists and otherwise
     * streams m_url; when an extractor already exists, it is rewound to the start instead. The
     * method reads track 0's format, reports the duration, creates the AudioTrack once, resets the
     * position correction, starts the AudioTrack, creates and starts a decoder and finally sets
     * ReadyToPlay. Stopped is rechecked between slow steps so that stop() during buffering
     * abandons the rest.
     */
    private void openSource() {
        if (m_extractor == null) {
            m_extractor = new MediaExtractor();

            try {
                MainActivity.logMessage("TrackPlayer.openSource url = " + m_url
                        + " fileName = " + m_fileName);
                if (new File(m_fileName).exists()) {
                    MainActivity.logMessage("TrackPlayer.openSource file " + m_fileName + " exists. "
                            + "Playing from file.");
                    m_extractor.setDataSource(m_fileName);
                }
                else {
                    MainActivity.logMessage("TrackPlayer.openSource file " + m_fileName + " "
                            + "doesn't exists. Playing from stream.");
                    m_extractor.setDataSource(m_url);
                }
            } catch (IOException e) {
                MainActivity.logException(e);
            }
        }
        else {
            m_extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        // No tracks means the source could not be opened, for example after the IOException above,
        // and this is reported as NoConnection.
        if (m_extractor.getTrackCount() == 0) {
            m_state = State.NoConnection;
            m_player.onTrackStateChanged(this);

            return;
        }

        // Only the first track is played.
        m_extractor.selectTrack(0);
        MediaFormat mediaFormat = m_extractor.getTrackFormat(0);

        // Settings sample rate taken from the track file
        m_sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Keeps the duration passed to setSource when the format lacks KEY_DURATION.
        try {
            m_duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }
        catch (NullPointerException e) {
        }

        // Converts microseconds to milliseconds, so 180,000,000 µs becomes 180,000 ms. A marker
        // replaces this value as the reported length.
        m_playListDuration = (long) (m_duration * 0.001);
        if (m_markerPosition != -1) {
            m_playListDuration = m_markerPosition;
        }

        m_player.onTrackDurationChanged(this, m_playListDuration);

        synchronized (this) {
            if (m_state == State.Stopped) {
                return;
            }
        }

        // Mono or stereo 16-bit PCM, as the source has it, at the source rate with the minimum
        // stream buffer. The track is created once and reused for later sources.
        int channelMask = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        if (m_audioTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(
                    m_sampleRate,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            // The AudioAttributes and AudioFormat builders need API 21, so older devices use the
            // stream-type constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(channelMask)
                        .setSampleRate(m_sampleRate)
                        .build();

                m_audioTrack = new AudioTrack(
                        audioAttributes,
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                );
            }
            else {
                m_audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        m_sampleRate,
                        channelMask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                );
            }
        }

        synchronized (this) {
            if (m_state == State.Stopped) {
                return;
            }
        }

        // The AudioTrack is reused, so its playback head position keeps growing;
        // the correction offsets it to the start of the current source.
        try {
            m_positionCorrection = -m_audioTrack.getPlaybackHeadPosition();
        }
        catch (IllegalStateException e) {
        }

        // A period of m_sampleRate frames makes onPeriodicNotification run about once per second
        // of played audio.
        m_audioTrack.setPositionNotificationPeriod(m_sampleRate);
        m_audioTrack.setPlaybackPositionUpdateListener(this);

        try {
            m_audioTrack.play();
        }
        catch (IllegalStateException e) {
            MainActivity.logException(e);
        }

        // The codec of an earlier run was only stopped, so it is released before a new one is made.
        if (m_codec != null) {
            m_codec.release();
            m_codec = null;
        }

        // Prefers the named software MP3 decoder. If that name is rejected, the available codecs
        // and their types are logged, and a decoder for audio/mpeg is chosen by type below.
        try {
            m_codec = MediaCodec.createByCodecName("OMX.google.mp3.decoder");
        }
        catch (IllegalArgumentException e) {
            MainActivity.logException(e);

            MainActivity.logMessage("MediaCodecList:");
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] mediaCodecInfoArray = mediaCodecList.getCodecInfos();
            for (MediaCodecInfo mediaCodecInfo: mediaCodecInfoArray) {
                MainActivity.logMessage("getName() = " + mediaCodecInfo.getName());
                MainActivity.logMessage("Supported types: ");
                String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                for (String supportedType: supportedTypes) {
                    MainActivity.logMessage(supportedType);
                }
            }
        }
        catch (IOException e) {
            MainActivity.logException(e);
        }

        if (m_codec == null) {
            try {
                m_codec = MediaCodec.createDecoderByType("audio/mpeg");
            } catch (IOException|IllegalArgumentException e) {
            }
        }

        m_codec.configure(mediaFormat, null, null, 0);

        try {
            m_codec.start();
        }
        catch (MediaCodec.CodecException e) {
        }

        // ReadyToPlay is set under the lock so that a concurrent stop() is not overwritten. The
        // Player is called after the lock is released: it takes its own lock first, as stop() does.
        synchronized (this) {
            if (m_state == State.Stopped) {
                return;
            }
            m_state = State.ReadyToPlay;
        }
        m_player.onTrackStateChanged(this);
    }

    /**
     * pos is a percentage of the reported length. The extractor seeks to the nearest sync sample,
     * and the correction is set so that head plus correction equals the target frame. Example: pos
     * 25 with a 180,000 ms length at 44,100 Hz seeks to 45,000,000 µs and sets the correction to
     * 1,984,500 minus the current head position.
     */
    private void seekPrivate(int pos) {
        synchronized (this) {
            if (m_audioTrack == null) {
                return;
            }

            double ratio = 0.01 * pos;

            m_extractor.seekTo(
                    (long) (m_playListDuration * 1000 * ratio),
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            int actualPos = 0;

            try {
                actualPos = m_audioTrack.getPlaybackHeadPosition();
            }
            catch (IllegalStateException e) {
            }

            m_positionCorrection = ratio * m_playListDuration * m_sampleRate / 1000 - actualPos;

            // A nonzero notification marker is shifted by the same correction and clamped at 0.
            if (m_audioTrack.getNotificationMarkerPosition() != 0) {
                int posDiff = (int) (m_audioTrack.getNotificationMarkerPosition() - m_positionCorrection);
                if (posDiff < 0) {
                    posDiff = 0;
                }

                m_audioTrack.setNotificationMarkerPosition(posDiff);
            }

            m_state = State.ReadyToPlay;
        }
        m_player.onTrackStateChanged(this);
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // For tracks, the track marker is check at onPeriodicNotification().
        // Not to use this one.
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // Converts frames to milliseconds, so head 88,200 with correction -44,100 at 44,100 Hz
        // gives 1000 ms. The result is capped at the reported length.
        long posMs = (long) ((track.getPlaybackHeadPosition() + m_positionCorrection) * 1000 / m_sampleRate);
        if (posMs > m_playListDuration) {
            posMs = m_playListDuration;
        }

        if (m_markerPosition != -1 && posMs >= m_markerPosition && !m_trackMarkerReachedSignalled) {
            m_trackMarkerReachedSignalled = true;
            m_player.onTrackMarkerReached(this, false, false);
        }

        m_player.onTrackPositionChanged(this, posMs);
    }

    /**
     * Pausing the AudioTrack makes the decode loop idle until resume().
     */
    public void pause() {
        MainActivity.logMessage("TrackPlayer.pause()");

        if (m_audioTrack != null) {
            try {
                m_audioTrack.pause();
            }
            catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Starts the decoder thread only from ReadyToPlay and only when none is running.
     */
    public void play() {
        synchronized (this) {
            if (m_state != State.ReadyToPlay) {
                MainActivity.logError("TrackPlayer.play called in wrong state (" + m_state + ")");
                return;
            }

            if (m_decodeAndPlayThread == null) {
                m_player.onTrackDurationChanged(this, m_playListDuration);
                m_decodeAndPlayThread = new Thread(m_decodeAndPlayRunnable);
                m_decodeAndPlayThread.start();
            }
        }
    }

    /**
     * Runs openSource again on a new thread; with an extractor already present, this rewinds the
     * current source.
     */
    public void reopenSource() {
        new Thread(m_bufferingRunnable).start();
    }

    /**
     * A paused AudioTrack simply resumes, letting the idle decode loop continue; otherwise a new
     * decode thread is started.
     */
    public void resume() {
        MainActivity.logMessage("TrackPlayer.resume() m_audioTrack = " + m_audioTrack);

        if (m_state != State.ReadyToPlay) {
            return;
        }

        if (m_audioTrack != null) {
            if (m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                m_audioTrack.play();
            }
            else {
                new Thread(m_decodeAndPlayRunnable).start();
            }
        }

    }

    /**
     * Does nothing before a source has been opened. Otherwise it reports Buffering and seeks on a
     * separate thread, which reports ReadyToPlay when done.
     */
    public void seek(int pos) {
        MainActivity.logMessage("TrackPlayer.seek(" + pos + ") m_url = " + m_url);

        synchronized (this) {
            if (m_extractor != null) {
                m_state = State.Buffering;
                m_player.onTrackStateChanged(this);

                new SeekThread(pos).start();
            }
        }
    }

    /**
     * Records the new source and runs openSource on a new thread. A negative marker is stored as
     * -1, and duration is taken in microseconds, the unit of m_duration. A call during Buffering
     * only logs an error and still proceeds.
     */
    public void setSource(String url, String fileName, long duration, long markerPosition) {
        synchronized (this) {
            MainActivity.logMessage("TrackPlayer.setSource url = " + url
                    + " markerPosition = " + markerPosition);

            if (m_state == State.Buffering) {
                MainActivity.logError("TrackPlayer.setSource called in wrong state (" + m_state + ")");
            }

            // openSource only rewinds an existing extractor, so a new source needs a new one.
            if (m_extractor != null) {
                m_extractor.release();
                m_extractor = null;
            }

            m_url = url;
            m_fileName = MainActivity.getInstance().getFilesDir() + File.separator + fileName;
            m_duration = duration;

            m_markerPosition = markerPosition < 0 ? -1 : markerPosition;
            m_trackMarkerReachedSignalled = false;

            m_state = State.Buffering;
            m_player.onTrackStateChanged(this);

            new Thread(m_bufferingRunnable).start();
        }
    }

    public State state() {
        return m_state;
    }

    /**
     * Stopping the AudioTrack first makes a running decode loop break. Setting Stopped under the
     * lock then makes openSource and the loop abandon their work.
     */
    public void stop() {
        MainActivity.logMessage("TrackPlayer.stop()");

        if (m_audioTrack != null) {
            try {
                m_audioTrack.stop();
            }
            catch (IllegalStateException e) {
            }
        }

        synchronized (this) {
            m_state = State.Stopped;
        }
    }

    public String url() {
        return m_url;
    }

    /**
     * Runs seekPrivate off the caller's thread.
     */
    private class SeekThread extends Thread {
        int m_pos;

        SeekThread(int pos) {
            m_pos = pos;
        }

        @Override
        public void run() {
            seekPrivate(m_pos);
        }
    }
}
