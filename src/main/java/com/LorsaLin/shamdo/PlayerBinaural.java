/*
 * Plays a standalone binaural tone through its own BinauralTrackPlayer, separate from the one in
 * Player, as a lazily created singleton. start regenerates the tone only when the left frequency,
 * right frequency or volume differs from the stored values, then plays it and records Playing;
 * stop halts it and records Idle.
 */
package com.LorsaLin.shamdo;

public class PlayerBinaural {

    public static enum State
    {
        Idle,
        Playing,
        Error
    }

    private static PlayerBinaural m_instance;  // Player singleton instance pointer

    private double          m_freqLeft = 0.0;
    private double          m_freqRight = 0.0;
    private double          m_volume = 0.0;
    private State           m_state = State.Idle;

    BinauralTrackPlayer     m_binauralTrackPlayer = new BinauralTrackPlayer();

    // Private methods

    private PlayerBinaural() { }

    static public PlayerBinaural getInstance()
    {
        if(m_instance == null)
            m_instance = new PlayerBinaural();
        return m_instance;
    }

    // Public methods

    public double freqLeft()
    {
        return m_freqLeft;
    }

    public double freqRight()
    {
        return m_freqRight;
    }

    public void start(double freqLeft, double freqRight, double volume)
    {
        MainActivity.logMessage("PlayerBinaural.start(" + freqLeft + ", " + freqRight + ", " + volume + ")");

        // Identical parameters reuse the tone already generated, so repeated start calls just
        // replay it.
        if(m_freqLeft != freqLeft || m_freqRight != freqRight || m_volume != volume) {
            m_freqLeft = freqLeft;
            m_freqRight = freqRight;
            m_volume = volume;

            m_binauralTrackPlayer.generate(freqLeft, freqRight, volume);
        }

        m_binauralTrackPlayer.play();
        m_state = State.Playing;
    }

    public State state()
    {
        return m_state;
    }

    /**
     * Ordinal of State, so 0 means Idle, 1 means Playing and 2 means Error.
     */
    public int status()
    {
        return m_state.ordinal();
    }

    public void stop()
    {
        MainActivity.logMessage("PlayerBinaural.stop()");

        m_binauralTrackPlayer.stop();
        m_state = State.Idle;
    }

    public double volume()
    {
        return m_volume;
    }
}
