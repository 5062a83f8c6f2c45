/*
 * Forwards each static call to the lazily created PlayerBinaural singleton, so callers need no
 * reference to the instance.
 */
package com.LorsaLin.shamdo;

// Static proxy methods interface of PlayerBinaural class
public class PlayerBinauralProxy {

    static public void start(double freqLeft, double freqRight, double volume)
    {
        PlayerBinaural.getInstance().start(freqLeft, freqRight, volume);
    }

    static public int status()
    {
          return PlayerBinaural.getInstance().status();
    }

    static public void stop()
    {
        PlayerBinaural.getInstance().stop();
    }
}
