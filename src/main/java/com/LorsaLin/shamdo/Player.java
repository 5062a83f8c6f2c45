/*
 * Keeps a playlist of items, starts a download for each one as it is added, and plays them through
 * a list of TrackPlayer objects that are matched to items by URL. In a timed playlist, play() sets
 * up a player for the chosen item and one for the item after it, and each player gets a marker at
 * the gap to the next start time. onTrackMarkerReached then advances one item, moves the old
 * player to a tail list and prepares the player after that. Every state change goes through
 * setState, which notifies PlayerService and holds the wake and Wi-Fi locks only while buffering
 * or playing. An optional binaural tone runs alongside and is regenerated only after its settings
 * change.
 */
package com.LorsaLin.shamdo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;

public class Player {

    /**
     * status() returns the ordinal of these constants, so callers that read the int depend on this
     * order.
     */
    public static enum State
    {
        Idle,
        Playing,
        Buffering,
        Paused,
        Error,
        NoConnection
    }

    /**
     * One playlist entry; m_downloaded is set only by onTrackDownloadingFinished, and m_duration
     * may be overwritten by onTrackDurationChanged.
     */
    private class PlayListItem
    {
        public PlayListItem()
        {
            m_startTime = 0;
            m_duration = 0;
            m_downloaded = false;
        }
        public PlayListItem(String url, String fileName, String albumName, String trackName, String trackID, long startTime, long duration)
        {
            m_url = url;
            m_fileName = fileName;
            // albumName and trackName must not be null, because isEmpty is called on them; an
            // empty name is stored as a single space.
            m_albumName = albumName.isEmpty() ? " " : albumName;
            m_trackName = trackName.isEmpty() ? " " : trackName;
            m_trackID = trackID;
            m_startTime = startTime;
            m_duration = duration;
            m_downloaded = false;
        }
        public String   m_url;
        public String   m_fileName;
        public String   m_albumName;
        public String   m_trackName;
        public String   m_trackID;
        /**
         * Start time on the playlist's shared timeline; the gap between consecutive start times
         * becomes a player's marker position, and -1 marks a sequential playlist.
         */
        public long     m_startTime;
        public long     m_duration;
        public boolean  m_downloaded;
    }

    private static Player   m_instance;  // Player singleton instance pointer

    private double          m_binFreqLeft = 0.0;
    private double          m_binFreqRight = 0.0;
    private double          m_binVolume = 0.0;
    private boolean         m_binauralTrackEnabled;
    /**
     * 0 stops after the last item, 1 repeats the current track and 2 restarts the playlist from
     * item 0, as handled in onTrackMarkerReached.
     */
    private int             m_repeatMode = 0;

    /**
     * URL of the item being played, or "" when stopped; because items and players are matched by
     * URL, duplicate URLs resolve to the first match.
     */
    private String          m_currentTrack = "";
    private boolean         m_trackReady = false;

    private long            m_currentTrackDuration;
    private long            m_currentTrackPosition;

    /**
     * Set as soon as any item with start time -1 is added, and cleared only by clearPlayList.
     */
    private boolean         m_sequentialPlaylist = false;

    private State           m_state = State.Idle;

    ArrayList<PlayListItem> m_items = new ArrayList<PlayListItem>();
    /**
     * Ordered so the player after the current one sits at the next index; onTrackMarkerReached
     * relies on this for timed playlists.
     */
    ArrayList<TrackPlayer>  m_trackPlayers = new ArrayList<TrackPlayer>(); // Currently active track players
    ArrayList<TrackPlayer>  m_tailTrackPlayers = new ArrayList<TrackPlayer>(); // Track players used up to track finishing. They are not fully released because of smooth track change features

    BinauralTrackPlayer     m_binauralTrackPlayer = new BinauralTrackPlayer();

    /**
     * Cleared whenever a frequency or the volume changes, so the next checkBinauralTrack
     * regenerates the tone before playing it.
     */
    boolean                 m_binauralTrackReady = false;

    PowerManager.WakeLock   m_wakeLock = null;
    WifiManager.WifiLock    m_wifiLock = null;

    private Context   m_context = null;

    // --------------------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------------------

    private Player(Context context)
    {
        MainActivity.logMessage("Player.Player");
        m_context = context;

        // Both locks are only created here; setState acquires them while Buffering or Playing and
        // releases them in every other state.
        PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shamdo:playerWakeLock");

        WifiManager wifiManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "shamdo:playerWiFiLock");
    }

    /**
     * Generates the tone only when it is enabled and stale, then plays it if enabled or stops it
     * otherwise; changed settings take effect only when this runs again.
     */
    private void checkBinauralTrack()
    {
        if(!m_binauralTrackReady && m_binauralTrackEnabled)
        {
            m_binauralTrackPlayer.generate(m_binFreqLeft, m_binFreqRight, m_binVolume);
            m_binauralTrackReady = true;
        }
        if(m_binauralTrackEnabled)
        {
            m_binauralTrackPlayer.play();
        }
        else
            m_binauralTrackPlayer.stop();
    }

    /**
     * Created lazily on the first call; the context passed on later calls is ignored.
     */
    static public Player getInstance(Context context)
    {
        if(m_instance == null)
            m_instance = new Player(context);
        return m_instance;
    }

    /**
     * Emits the index of the first item whose URL matches the finished player; nothing is emitted
     * if that item was removed from the playlist.
     */
    private void reportFinishedTrack(TrackPlayer player)
    {
        for(int i = 0; i < m_items.size(); i++)
        {
            if(m_items.get(i).m_url.compareTo(player.url()) == 0)
            {
                PlayerService.emitTrackFinished(i);
                break;
            }
        }
    }

    /**
     * Notifies PlayerService only when the URL actually changes.
     */
    private void setCurrentTrack(String track)
    {
        if(m_currentTrack.compareTo(track) != 0)
        {
            m_currentTrack = track;
            PlayerService.emitPlayingItemChanged();
        }
    }

    /**
     * Acts only on a real change. Failures while releasing a lock are swallowed so the rest of the
     * state change still goes ahead.
     */
    private void setState(State state)
    {
        if(m_state != state)
        {
            m_state = state;

            MainActivity.logMessage("Player.setState state = " + m_state);

            PlayerService.emitStatusChanged();

            // Only the wake lock is null-checked; the Wi-Fi lock is assumed to exist whenever the
            // wake lock does.
            if (m_wakeLock != null)
            {
                if(m_state == State.Buffering || m_state == State.Playing)
                {
                    if (!m_wakeLock.isHeld())
                    {
                        m_wakeLock.acquire();
                        MainActivity.logMessage("Player.setState m_wakeLock acquired!");
                    }
                    if (!m_wifiLock.isHeld())
                    {
                        m_wifiLock.acquire();
                        MainActivity.logMessage("Player.setState m_wifiLock acquired!");
                    }
                }
                else
                {
                    if (m_wakeLock.isHeld())
                    {
                        try {m_wakeLock.release();} catch (RuntimeException e) {	}
                        MainActivity.logMessage("Player.setState m_wakeLock released!");
                    }
                    if (m_wifiLock.isHeld())
                    {
                        try {m_wifiLock.release();} catch (RuntimeException e) {	}
                        MainActivity.logMessage("Player.setState m_wifiLock released!");
                    }
                }
            }
        }
    }

    /**
     * Unlike setCurrentTrack, this emits even when the value is unchanged.
     */
    private void setTrackDuration(long duration)
    {
        m_currentTrackDuration = duration;
        PlayerService.emitDurationChanged();
    }

    private void setTrackPosition(long position)
    {
        m_currentTrackPosition = position;
        PlayerService.emitPositionChanged();
    }

    private void setTrackReady(boolean ready)
    {
        if(m_trackReady != ready)
        {
            m_trackReady = ready;
            PlayerService.emitBufferProgressChanged();
        }
    }

    /**
     * The item's file name is the download target path; completion comes back through
     * onTrackDownloadingFinished with that same path.
     */
    private void startTrackDownloading(String url, String path)
    {
        TrackDownloader.getInstance(this).download(url, path);
    }

    // --------------------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------------------

    public void addPlayListItem(String url, String fileName, String albumName, String trackName, String trackID, long startTime, long duration)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.addPlayListItem " + url + ", " + fileName + ", " + albumName + ", " + trackName + ", " + trackID + ", " + startTime + ", " + duration);

            // The list is changed under the lock, but the download starts after the lock is
            // released.
            PlayListItem anItem = new PlayListItem(url, fileName, albumName, trackName, trackID, startTime, duration);
            m_items.add(anItem);

            // A single item with start time -1 switches the whole playlist to sequential mode.
            if(startTime == -1)
                m_sequentialPlaylist = true; // It is plain sequential playlist
        }
        startTrackDownloading(url, fileName);
    }

    public double binFreqLeft()
    {
        return m_binFreqLeft;
    }

    public double binFreqRight()
    {
        return m_binFreqRight;
    }

    public double binVolume()
    {
        return m_binVolume;
    }

    public boolean binauralTrackEnabled()
    {
        return m_binauralTrackEnabled;
    }

    /**
     * The track players and m_currentTrack are left untouched, so a later marker from the playing
     * track finds no item and takes the end-of-playlist branch.
     */
    public void clearPlayList()
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.clearPlayList()");

            m_items.clear();
            m_sequentialPlaylist = false;
        }
    }

    /**
     * Linear search by URL; returns -1 when stopped, because m_currentTrack is then "".
     */
    public int currentTrack()
    {
        for(int i = 0; i < m_items.size(); i++)
            if(m_currentTrack.compareTo(m_items.get(i).m_url) == 0)
                return i;
        return -1;
    }

    public long duration()
    {
        return m_currentTrackDuration;
    }

    /**
     * Fields are joined with "##"; for example, an item with url u, file f, id t, start 0 and
     * duration 500 gives "u##f##t##0##500". An out-of-range index logs and returns "".
     */
    public String getPlayListItem(int item)
    {
        if(item >= 0 && item <= m_items.size() - 1)
        {
            PlayListItem anItem = m_items.get(item);
            return anItem.m_url + "##" + anItem.m_fileName + "##" + anItem.m_trackID + "##" + anItem.m_startTime + "##" + anItem.m_duration;
        }
        else
            MainActivity.logMessage("Player.getPlayListItem(" + item + ")");
        return "";
    }

    /**
     * index must be between 0 and the playlist size, otherwise ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void insertPlayListItem(String url, String fileName, String albumName, String trackName, String trackID, long startTime, long duration, int index)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.insertPlayListItem " + url + ", " + fileName + ", " + albumName + ", " + trackName + ", " + trackID + ", " + startTime + ", " + duration + ", " + index);

            PlayListItem anItem = new PlayListItem(url, fileName, albumName, trackName, trackID, startTime, duration);
            m_items.add(index, anItem);

            if(startTime == -1)
                m_sequentialPlaylist = true; // It is plain sequential playlist
        }
        startTrackDownloading(url, fileName);
    }

    /**
     * Every item with a matching file name is marked when result is true; a failed download leaves
     * the flag unchanged.
     */
    public void onTrackDownloadingFinished(String path, boolean result)
    {
        synchronized(this)
        {
            MainActivity.logMessage("Player.onTrackDownloadingFinished " + path + " with result: " + result);

            for (int i = 0; i < m_items.size(); i++)
            {
                PlayListItem anItem = m_items.get(i);
                if (anItem.m_fileName.compareTo(path) == 0 && result)
                {
                    anItem.m_downloaded = true;
                }
            }
        }
    }

    /**
     * Only the first item with a matching URL gets the new duration, and the public duration
     * changes only when that URL is the current track.
     */
    public void onTrackDurationChanged(TrackPlayer player, long duration)
    {
        MainActivity.logMessage("Player.onTrackDurationChanged url = " + player.url() + " duration = " + duration);

        synchronized(this)
        {
            for (PlayListItem anItem : m_items)
            {
                if (anItem.m_url.compareTo(player.url()) == 0)
                {
                    anItem.m_duration = duration;
                    break;
                }
            }

            if (player.url().compareTo(m_currentTrack) == 0)
                setTrackDuration(duration);
        }
    }

    /**
     * Called when a player reaches its marker or its end. It decides between repeating, stopping,
     * restarting and advancing. When advancing, it makes the next player current and creates the
     * player that will follow it.
     */
    public void onTrackMarkerReached(TrackPlayer player, boolean trackFinished, boolean sourceRemoved)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.onTrackMarkerReached. Track url = " + player.url() + " finished = " + trackFinished);

            // A removed source is not reported as a finished track.
            if (trackFinished && !sourceRemoved)
                reportFinishedTrack(player);

            // Repeat-one restarts the same player in place, and nothing else is touched.
            if(trackFinished && m_repeatMode == 1)
            {
                // The current track finished. We need to play it again
                player.reopenSource();
                return;
            }

            // Find in what position in m_trackPlayers reached marker track player is
            int index = 0;
            // Searched by identity, not URL, because a stale player can share a URL with an active
            // one.
            for(; index < m_trackPlayers.size(); index++)
            {
                if(m_trackPlayers.get(index) == player)
                    break;
            }

            if(index == m_trackPlayers.size())
                index = -1;

            MainActivity.logMessage("Player.onTrackMarkerReached. Track player index = " + index);

            if(index == -1)
            {
                // The track player has been deleted
                MainActivity.logMessage("Player.onTrackMarkerReached. Removed track");
                return;
            }

            // After stop(), the active list is not cleared, so each player that reaches its marker
            // later is dropped here instead.
            if(m_state == State.Idle)
            {
                // Stopped or finished state
                MainActivity.logMessage("Player.onTrackMarkerReached. m_state = State.Idle");
                m_trackPlayers.remove(player);
                return;
            }

            // Find item index in playlist with reached marker track url
            int itemIndex;
            for (itemIndex = 0;  itemIndex < m_items.size(); itemIndex++)
            {
                if(m_items.get(itemIndex).m_url.compareTo(player.url()) == 0)
                    break;
            }

            if(itemIndex == m_items.size())
                itemIndex = -1; // The currently playing playlist item has been removed

            // The finishing item was removed or was the last one. Repeat-one falls through to
            // return, so playback simply ends with that track.
            if(itemIndex == -1 || itemIndex == m_items.size() - 1)
            {
                // Current playlist item has been removed
                // OR We reached the last playlist item that was playing
                MainActivity.logMessage("Player.onTrackMarkerReached. Playlist item removed from playlist or last playlist item");

                if (m_repeatMode == 0)
                {
                    setState(State.Idle);
                    setCurrentTrack("");
                    m_binauralTrackPlayer.stop();
                    PlayerService.updateNotification(null, null, m_state);
                }
                else if (m_repeatMode == 2)
                    play(0); // The playlist finished. We need to play it again either
                return;
            }

            // A marker that is not the track end does not advance in repeat-one mode.
            if(m_repeatMode == 1)
            {
                // Repeating the current track: no switch to the next one
                return;
            }

            TrackPlayer nextTrackPlayer = null;
            // Only timed playlists pre-create the following player; in sequential mode this stays
            // null, and the code below falls into the buffering branch.
            if(!m_sequentialPlaylist)
                nextTrackPlayer = m_trackPlayers.get(index + 1);

            // The track from playlist item with itemIndex is being played now
            // - next track from another playlist item must be played now
            itemIndex++; // Index of playlist item that is being played now

            // Move track player to tail track players, because additional track player for next track exists
            m_tailTrackPlayers.add(player); // Do not release - it will be released much later!

            // Remove track from active tracks because all processing has been done
            m_trackPlayers.remove(player);

            // itemIndex is now the item that should be playing, and it is always valid here
            // because the last-item case returned above.
            PlayListItem item = m_items.get(itemIndex);
            setCurrentTrack(item.m_url);
            setTrackPosition(0);

            // If the items changed since the next player was created, its URL no longer matches,
            // so it is stopped and replaced by a fresh player for the item now due.
            if(nextTrackPlayer != null && nextTrackPlayer.url().compareTo(item.m_url) != 0)
            {
                // The track player for this track wasn't created in time
                nextTrackPlayer.stop();
                m_trackPlayers.remove(nextTrackPlayer); // The track player for this track wasn't created in time but it is in the list of active tracks!

                // Create track player for this track
                nextTrackPlayer = new TrackPlayer(this);
                MainActivity.logMessage("Player.onTrackMarkerReached. Next track removed. TrackPlayer.setSource url = " + item.m_url + " markerPosition = -1");
                nextTrackPlayer.setSource(item.m_url, item.m_fileName, item.m_duration, -1);
                m_trackPlayers.add(nextTrackPlayer);

                setState(State.Buffering);
            }
            else if(nextTrackPlayer != null && nextTrackPlayer.state() == TrackPlayer.State.ReadyToPlay)
            {
                MainActivity.logMessage("Player.onTrackMarkerReached. Start track player url = " + nextTrackPlayer.url());
                nextTrackPlayer.play();
            }
            else if(nextTrackPlayer != null && nextTrackPlayer.state() == TrackPlayer.State.NoConnection)
            {
                m_binauralTrackPlayer.stop();
                setState(State.NoConnection);
                setTrackPosition(0);
                return;
            }
            else
            {
                m_binauralTrackPlayer.stop();
                setState(State.Buffering);
                setTrackPosition(0);
            }

            PlayerService.updateNotification(item.m_albumName, item.m_trackName, m_state);

            // In a timed playlist the new current item's player already existed, so nothing more
            // is needed once it is the last item.
            if ((!m_sequentialPlaylist && itemIndex == m_items.size() - 1) || itemIndex == m_items.size())
            {
                // The loop has been reached the last item of playlist in the non-sequential playlist case or
                // the end of playlist has been reached
                MainActivity.logMessage("Player.onTrackMarkerReached. No next playlist item");
                return;
            }

            // If it is sequential playlist then next track must be 1 position later in the playlist. Otherwise track must be 2 positions later in the playlist
            int nextPlayListItemIndex = (m_sequentialPlaylist) ? itemIndex : itemIndex + 1;
            item = m_items.get(nextPlayListItemIndex);

            // -1 means the prepared player gets no marker: the playlist is sequential, or no item
            // follows it.
            long markerPosition = -1;
            if(!m_sequentialPlaylist && nextPlayListItemIndex + 1 < m_items.size())
            {
                // Next track must be 2 positions later in this playlist and if it exists we need to set marker to track player for current track
                markerPosition = m_items.get(nextPlayListItemIndex + 1).m_startTime - item.m_startTime;
            }

            // Go for next track...
            TrackPlayer nextNextTrackPlayer = new TrackPlayer(this);
            MainActivity.logMessage("Player.onTrackMarkerReached. TrackPlayer.setSource url = " + item.m_url + " markerPosition =  " + markerPosition);
            nextNextTrackPlayer.setSource(item.m_url, item.m_fileName, item.m_duration, markerPosition);
            m_trackPlayers.add(nextNextTrackPlayer);
        }
    }

    /**
     * Not synchronized, unlike the other callbacks; it marks the track ready and brings the
     * binaural tone back in line with its setting.
     */
    public void onTrackPlayingStarted()
    {
        setState(State.Playing);
        setTrackReady(true);
        checkBinauralTrack();
        PlayerService.updateNotification(null, null, m_state); // Note: we need to update playing progress time
    }

    /**
     * Positions from non-current players, such as ones preparing the next item, are ignored.
     */
    public void onTrackPositionChanged(TrackPlayer player, long position)
    {
        synchronized (this)
        {
            if (player.url().compareTo(m_currentTrack) == 0)
                setTrackPosition(position);
        }
    }

    /**
     * A synchronized method, so it shares the instance lock with the synchronized(this) blocks.
     * Only the current URL's player is considered, and ReadyToPlay starts playback only if the
     * user has not paused or stopped in the meantime.
     */
    public synchronized void onTrackStateChanged(TrackPlayer player)
    {
        MainActivity.logMessage("Player.onTrackStateChanged url = " + player.url() + " state = " + player.state());

        if(player.url().compareTo(m_currentTrack) == 0)
        {
            if(player.state() == TrackPlayer.State.NoConnection)
            {
                setState(State.NoConnection);
                return;
            }
            if(player.state() == TrackPlayer.State.ReadyToPlay && m_state != State.Paused && m_state != State.Idle)
            {
                MainActivity.logMessage("Player.onTrackStateChanged. Start track player url = " + player.url());
                player.play();
                setState(State.Playing);
            }
            if(player.state() == TrackPlayer.State.Buffering)
            {
                setState(State.Buffering);
            }
        }
    }

    /**
     * Only the current URL's player is paused; a pre-created next player keeps its state. Tail
     * players are stopped and dropped, since they are not needed again after a pause.
     */
    public void pause()
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.pause()");

            if (m_state == State.Playing || m_state == State.Buffering)
            {
                for (TrackPlayer player : m_trackPlayers)
                {
                    if (player.url().compareTo(m_currentTrack) == 0)
                        player.pause();
                }
                for (TrackPlayer player : m_tailTrackPlayers)
                    player.stop(); // Also free up tail players
                m_tailTrackPlayers.clear();
                m_binauralTrackPlayer.stop();
                setState(State.Paused);

                PlayerService.updateNotification(null, null, m_state); // Note: we need to update playing progress time and play/pause icon on notification
            }
        }
    }

    /**
     * item must be a valid index, otherwise m_items.get throws. stopInternal stops the old
     * players, but only the clear below removes them from the active list.
     */
    public void play(int item)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.play " + item);

            stopInternal();

            m_trackPlayers.clear();

            setState(State.Buffering);
            setTrackReady(false);

            PlayListItem anItem = m_items.get(item);
            setCurrentTrack(anItem.m_url);
            setTrackPosition(0);

            PlayListItem nextItem = null;
            if (item < m_items.size() - 1)
                nextItem = m_items.get(item + 1);

            // Example: with start times 0, 60, 150, play(0) gives the current player marker 60,
            // and the next player marker 150 - 60 = 90.
            long markerPosition = -1; // No next track at this moment, so no marker position
            if (!m_sequentialPlaylist && nextItem != null)
            {
                // Next track must be in the same position in this playlist and if it exists we need to set marker to track player for current track
                markerPosition = nextItem.m_startTime - anItem.m_startTime;
            }

            TrackPlayer current = new TrackPlayer(this);
            current.setSource(anItem.m_url, anItem.m_fileName, anItem.m_duration, markerPosition);
            m_trackPlayers.add(current);

            if (nextItem != null && !m_sequentialPlaylist) // The next sequential track will be set later
            {
                long nextMarkerPosition = -1;
                // item < size - 2 means an item exists two places ahead, which supplies the next
                // player's marker.
                if (!m_sequentialPlaylist && item < m_items.size() - 2)
                {
                    // The next next track must be in the same position in this playlist and if it exists we need to set marker to track player for current track
                    nextMarkerPosition = m_items.get(item + 2).m_startTime - nextItem.m_startTime;
                }
                TrackPlayer next = new TrackPlayer(this);
                next.setSource(nextItem.m_url, nextItem.m_fileName, nextItem.m_duration, nextMarkerPosition);
                m_trackPlayers.add(next);
            }

            PlayerService.updateNotification(anItem.m_albumName, anItem.m_trackName, m_state);
        }
    }

    public long position()
    {
        return m_currentTrackPosition;
    }

    /**
     * Only the list changes; if the removed item is playing, its next marker finds itemIndex -1
     * and takes the end-of-playlist branch.
     */
    public void removePlayListItem(int item)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.removePlayListItem " + item);

            m_items.remove(item);
        }
    }

    public int repeatMode()
    {
        return m_repeatMode;
    }

    /**
     * Takes Buffering or Playing from the current player's own state, and sets it before resuming
     * that player.
     */
    public void resume()
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.resume()");

            if (m_state == State.Paused)
            {
                for (TrackPlayer player : m_trackPlayers)
                {
                    if (player.url().compareTo(m_currentTrack) == 0)
                    {
                        setState((player.state() == TrackPlayer.State.Buffering) ? State.Buffering : State.Playing);
                        player.resume();
                        checkBinauralTrack();

                        PlayerService.updateNotification(null, null, m_state); // Note: we need to update play/pause icon on notification
                    }
                }
            }
        }
    }

    /**
     * Ignored unless Playing, so a seek while paused or buffering has no effect.
     */
    public void seek(int value)
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.seek(" + value + ")");

            if (m_state == State.Playing)
            {
                for (TrackPlayer player : m_trackPlayers)
                {
                    if (player.url().compareTo(m_currentTrack) == 0)
                        player.seek(value);
                }
            }
        }
    }

    /**
     * Only invalidates the tone; it is regenerated at the next checkBinauralTrack call.
     */
    public void setBinFreqLeft(double freqLeft)
    {
        if(m_binFreqLeft != freqLeft)
        {
            m_binFreqLeft = freqLeft;
            m_binauralTrackReady = false;
            PlayerService.emitBinFreqLeftChanged();
        }
    }

    public void setBinFreqRight(double freqRight)
    {
        if(m_binFreqRight != freqRight)
        {
            m_binFreqRight = freqRight;
            m_binauralTrackReady = false;
            PlayerService.emitBinFreqRightChanged();
        }
    }

    public void setBinVolume(double volume)
    {
        if(m_binVolume != volume)
        {
            m_binVolume = volume;
            m_binauralTrackReady = false;
            PlayerService.emitBinVolumeChanged();
        }
    }

    /**
     * Applies at once: checkBinauralTrack generates and plays the tone or stops it.
     */
    public void setBinauralTrackEnabled(boolean enabled)
    {
        if(m_binauralTrackEnabled != enabled)
        {
            m_binauralTrackEnabled = enabled;
            checkBinauralTrack();
            PlayerService.emitBinauralTrackEnabledChanged();
        }
    }

    /**
     * No range check is made; the mode is stored as given and compared against 0, 1 and 2
     * elsewhere.
     */
    public void setRepeatMode(int mode)
    {
        synchronized (this)
        {
            if (m_repeatMode != mode)
            {
                m_repeatMode = mode;
                PlayerService.emitRepeatModeChanged();
            }
        }
    }

    public int status()
    {
        return m_state.ordinal();
    }

    /**
     * The active list is kept, so late marker callbacks hit the Idle branch and remove their
     * players.
     */
    public void stop()
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.stop()");

            stopInternal();
            setState(State.Idle);
            setCurrentTrack("");

            PlayerService.updateNotification(null, null, m_state);
        }
    }

    /**
     * Public but reentrant on the same lock, so play() and stop() can call it while holding it.
     */
    public void stopInternal()
    {
        synchronized (this)
        {
            for (TrackPlayer player : m_trackPlayers)
                player.stop();
            for (TrackPlayer player : m_tailTrackPlayers)
                player.stop(); // Also free up tail players
            m_tailTrackPlayers.clear();
            m_binauralTrackPlayer.stop();
        }
    }

    /**
     * Unlike resume(), this sets Playing even if the player is still buffering; Idle, Error and
     * NoConnection are left unchanged.
     */
    public void switchPlayPauseState()
    {
        synchronized (this)
        {
            MainActivity.logMessage("Player.switchPlayPauseState()");

            if (m_state == State.Paused)
            {
                for (TrackPlayer player : m_trackPlayers)
                {
                    if (player.url().compareTo(m_currentTrack) == 0)
                        player.resume();
                }
                checkBinauralTrack();
                setState(State.Playing);

                PlayerService.updateNotification(null, null, m_state); // Note: we need to update play/pause icon on notification
            }
            else
            if (m_state == State.Playing || m_state == State.Buffering)
                pause();
        }
    }

    /**
     * Returned as 1 or 0 rather than a boolean.
     */
    public int trackReady()
    {
        return (m_trackReady) ? 1 : 0;
    }
}
