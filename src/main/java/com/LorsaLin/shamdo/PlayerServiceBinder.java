/*
 * Serves the player's remote-call interface: onTransact maps each numeric transaction code to a
 * static handler. The handler reads its arguments from a Bundle in the request parcel, calls the
 * Player held by PlayerService, and, for queries, writes a Bundle with the answer to the reply
 * parcel. Every handler does nothing while PlayerService has no player. In that case the request
 * is not read and the reply stays empty, yet the transaction is still reported as handled. The
 * codes and the Bundle keys form the contract a client must match.
 */
package com.LorsaLin.shamdo;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public class PlayerServiceBinder extends Binder
{
    /**
     * Transaction codes shared with clients, each used once in onTransact's switch; numbering
     * starts at 2, and a client sending a different number for a call reaches a different handler
     * or none.
     */
    public static final int STATUS_CALL_TRANSACTION = 2;
    public static final int ADD_PLAY_LIST_ITEM_CALL_TRANSACTION = 3;
    public static final int INSERT_PLAY_LIST_ITEM_CALL_TRANSACTION = 4;
    public static final int REMOVE_PLAY_LIST_ITEM_CALL_TRANSACTION = 5;
    public static final int CLEAR_PLAY_LIST_CALL_TRANSACTION = 6;
    public static final int GET_PLAY_LIST_ITEM_CALL_TRANSACTION = 7;
    public static final int BIN_FREQ_LEFT_CALL_TRANSACTION = 8;
    public static final int BIN_FREQ_RIGHT_CALL_TRANSACTION = 9;
    public static final int BIN_VOLUME_CALL_TRANSACTION = 10;
    public static final int SET_BIN_FREQ_LEFT_CALL_TRANSACTION = 11;
    public static final int SET_BIN_FREQ_RIGHT_CALL_TRANSACTION = 12;
    public static final int SET_BIN_VOLUME_CALL_TRANSACTION = 13;
    public static final int PLAY_CALL_TRANSACTION = 14;
    public static final int STOP_CALL_TRANSACTION = 15;
    public static final int PAUSE_CALL_TRANSACTION = 16;
    public static final int RESUME_CALL_TRANSACTION = 17;
    public static final int SEEK_CALL_TRANSACTION = 18;
    public static final int BINAURAL_TRACK_ENABLED_CALL_TRANSACTION = 19;
    public static final int SET_BINAURAL_TRACK_ENABLED_CALL_TRANSACTION = 20;
    public static final int REPEAT_MODE_CALL_TRANSACTION = 21;
    public static final int SET_REPEAT_MODE_CALL_TRANSACTION = 22;
    public static final int POSITION_CALL_TRANSACTION = 23;
    public static final int DURATION_CALL_TRANSACTION = 24;
    public static final int CURRENT_TRACK_CALL_TRANSACTION = 25;
    public static final int TRACK_READY_CALL_TRANSACTION = 26;
    public static final int SWITCH_PLAY_PAUSE_STATE_CALL_TRANSACTION = 27;

    /**
     * The reply holds a Bundle with int key "status", written by Bundle.writeToParcel in the form
     * Parcel.readBundle reads back.
     */
    private static void status(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putInt("status", PlayerService.getPlayer().status());
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * Expects a Bundle with string keys url, fileName, albumName, trackName and trackID and long
     * keys startTime and duration. A missing string arrives as null and a missing long as 0.
     */
    private static void addPlayListItem(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().addPlayListItem(
                    request.getString("url"),
                    request.getString("fileName"),
                    request.getString("albumName"),
                    request.getString("trackName"),
                    request.getString("trackID"),
                    request.getLong("startTime"),
                    request.getLong("duration"));
        }
    }

    /**
     * Uses the same keys as addPlayListItem plus int "index" for the insertion position; a missing
     * index reads as 0, the front of the list.
     */
    private static void insertPlayListItem(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().insertPlayListItem(
                    request.getString("url"),
                    request.getString("fileName"),
                    request.getString("albumName"),
                    request.getString("trackName"),
                    request.getString("trackID"),
                    request.getLong("startTime"),
                    request.getLong("duration"),
                    request.getInt("index"));
        }
    }

    /**
     * The int "index" from the request is passed to Player unchanged, 0 when absent.
     */
    private static void removePlayListItem(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().removePlayListItem(request.getInt("index"));
        }
    }

    private static void clearPlayList()
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().clearPlayList();
    }

    /**
     * Reads int "index" and answers with string "playListItem" holding whatever Player returns for
     * it, null included.
     */
    private static void getPlayListItem(Parcel data, Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            String playListItem = PlayerService.getPlayer().getPlayListItem(request.getInt("index"));
            Bundle response = new Bundle();
            response.putString("playListItem", playListItem);
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * Answers with double "freq"; binFreqRight uses the same key, so only the transaction code
     * tells left from right.
     */
    private static void binFreqLeft(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putDouble("freq", PlayerService.getPlayer().binFreqLeft());
            response.writeToParcel(reply, 0);
        }
    }

    private static void binFreqRight(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putDouble("freq", PlayerService.getPlayer().binFreqRight());
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * Answers with double "volume"; setBinVolume reads the same key.
     */
    private static void binVolume(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putDouble("volume", PlayerService.getPlayer().binVolume());
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * Setters read the keys the matching getters write, "freq" for both frequencies and "volume"
     * for the volume; a missing key yields 0.0.
     */
    private static void setBinFreqLeft(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().setBinFreqLeft(request.getDouble("freq"));
        }
    }

    private static void setBinFreqRight(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().setBinFreqRight(request.getDouble("freq"));
        }
    }

    private static void setBinVolume(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().setBinVolume(request.getDouble("volume"));
        }
    }

    /**
     * Starts playback at int "startTrack", which is 0 when the key is absent.
     */
    private static void play(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().play(request.getInt("startTrack"));
        }
    }

    /**
     * Stop, pause, resume, clearPlayList and switchPlayPauseState take no request data, so their
     * transactions need no Bundle.
     */
    private static void stop()
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().stop();
    }

    private static void pause()
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().pause();
    }

    private static void resume()
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().resume();
    }

    /**
     * The seek target is read as int "pos", while position answers with a long. A request Bundle
     * holding "pos" as a long reads here as the default 0, because Bundle.getInt returns the
     * default on a type mismatch.
     */
    private static void seek(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().seek(request.getInt("pos"));
        }
    }

    private static void binauralTrackEnabled(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putBoolean("enabled", PlayerService.getPlayer().binauralTrackEnabled());
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * A missing "enabled" key disables the binaural track.
     */
    private static void setBinauralTrackEnabled(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().setBinauralTrackEnabled(
                    request.getBoolean("enabled", false));
        }
    }

    /**
     * Answers with int "repeatMode", the same key setRepeatMode reads, where 0 is used when the
     * key is absent.
     */
    private static void repeatMode(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putInt("repeatMode", PlayerService.getPlayer().repeatMode());
            response.writeToParcel(reply, 0);
        }
    }

    private static void setRepeatMode(Parcel data)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle request = data.readBundle();
            PlayerService.getPlayer().setRepeatMode(request.getInt("repeatMode", 0));
        }
    }

    /**
     * Position and duration are answered as longs under the keys "position" and "duration".
     */
    private static void position(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putLong("position", PlayerService.getPlayer().position());
            response.writeToParcel(reply, 0);
        }
    }

    private static void duration(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putLong("duration", PlayerService.getPlayer().duration());
            response.writeToParcel(reply, 0);
        }
    }

    /**
     * Answers with int "trackIndex", the same key the track-finished broadcast uses for a track
     * number.
     */
    private static void currentTrack(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putInt("trackIndex", PlayerService.getPlayer().currentTrack());
            response.writeToParcel(reply, 0);
        }
    }

    private static void trackReady(Parcel reply)
    {
        if(PlayerService.getPlayer() != null)
        {
            Bundle response = new Bundle();
            response.putInt("trackReady", PlayerService.getPlayer().trackReady());
            response.writeToParcel(reply, 0);
        }
    }

    private static void switchPlayPauseState()
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().switchPlayPauseState();
    }

    /**
     * Only logs; PlayerService.onBind creates one instance and reuses it.
     */
    public PlayerServiceBinder()
    {
        MainActivity.logMessage("PlayerServiceBinder.PlayerServiceBinder()");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        // Each known code runs its handler and returns true, even when the handler did nothing for
        // lack of a player.
        switch(code)
        {
        case STATUS_CALL_TRANSACTION:
            status(reply);
            return true;
        case ADD_PLAY_LIST_ITEM_CALL_TRANSACTION:
            addPlayListItem(data);
            return true;
        case INSERT_PLAY_LIST_ITEM_CALL_TRANSACTION:
            insertPlayListItem(data);
            return true;
        case REMOVE_PLAY_LIST_ITEM_CALL_TRANSACTION:
            removePlayListItem(data);
            return true;
        case CLEAR_PLAY_LIST_CALL_TRANSACTION:
            clearPlayList();
            return true;
        case GET_PLAY_LIST_ITEM_CALL_TRANSACTION:
            getPlayListItem(data, reply);
            return true;
        case BIN_FREQ_LEFT_CALL_TRANSACTION:
            binFreqLeft(reply);
            return true;
        case BIN_FREQ_RIGHT_CALL_TRANSACTION:
            binFreqRight(reply);
            return true;
        case BIN_VOLUME_CALL_TRANSACTION:
            binVolume(reply);
            return true;
        case SET_BIN_FREQ_LEFT_CALL_TRANSACTION:
            setBinFreqLeft(data);
            return true;
        case SET_BIN_FREQ_RIGHT_CALL_TRANSACTION:
            setBinFreqRight(data);
            return true;
        case SET_BIN_VOLUME_CALL_TRANSACTION:
            setBinVolume(data);
            return true;
        case PLAY_CALL_TRANSACTION:
            play(data);
            return true;
        case STOP_CALL_TRANSACTION:
            stop();
            return true;
        case PAUSE_CALL_TRANSACTION:
            pause();
            return true;
        case RESUME_CALL_TRANSACTION:
            resume();
            return true;
        case SEEK_CALL_TRANSACTION:
            seek(data);
            return true;
        case BINAURAL_TRACK_ENABLED_CALL_TRANSACTION:
            binauralTrackEnabled(reply);
            return true;
        case SET_BINAURAL_TRACK_ENABLED_CALL_TRANSACTION:
            setBinauralTrackEnabled(data);
            return true;
        case REPEAT_MODE_CALL_TRANSACTION:
            repeatMode(reply);
            return true;
        case SET_REPEAT_MODE_CALL_TRANSACTION:
            setRepeatMode(data);
            return true;
        case POSITION_CALL_TRANSACTION:
            position(reply);
            return true;
        case DURATION_CALL_TRANSACTION:
            duration(reply);
            return true;
        case CURRENT_TRACK_CALL_TRANSACTION:
            currentTrack(reply);
            return true;
        case TRACK_READY_CALL_TRANSACTION:
            trackReady(reply);
            return true;
        case SWITCH_PLAY_PAUSE_STATE_CALL_TRANSACTION:
            switchPlayPauseState();
            return true;
        default:
            // Binder's default handling answers the framework's built-in transactions and reports
            // other codes as not handled.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
