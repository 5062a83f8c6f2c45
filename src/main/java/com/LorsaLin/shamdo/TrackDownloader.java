/*
 * Keeps one process-wide list of running track downloads for the Player. It starts a
 * TrackDownloadingOperation for each new url and file-name pair and ignores a request whose exact
 * pair is already pending. When an operation reports back, the matching entry tells the Player the
 * file name and result and is dropped, so the same pair can be downloaded again.
 */
package com.LorsaLin.shamdo;

import java.util.ArrayList;

public class TrackDownloader
{
    private static TrackDownloader m_instance = null;

    private class Track
    {
        public String m_url;
        public String m_fileName;
        public TrackDownloadingOperation m_operation = null;

        public Track(Player player, String url, String fileName)
        {
            m_url = url;
            m_fileName = fileName;
            m_operation = new TrackDownloadingOperation(player, url, fileName);
        }
    }

    private Player m_player;
    private ArrayList<Track> m_tracks = new ArrayList<Track>();

    private TrackDownloader(Player player)
    {
        m_player = player;
    }

    /**
     * The player passed on the first call is kept, and the argument on later calls is ignored.
     */
    public static TrackDownloader getInstance(Player player)
    {
        if(m_instance == null)
            m_instance = new TrackDownloader(player);
        return m_instance;
    }

    public void download(String url, String fileName)
    {
        synchronized(this)
        {
            MainActivity.logMessage(
                    "TrackDownloader.download(" +
                    url +
                    ", " +
                    fileName +
                    ")");
            for(Track track: m_tracks)
                if(track.m_url.compareTo(url) == 0 &&
                   track.m_fileName.compareTo(fileName) == 0)
                    return;
            Track track = new Track(m_player, url, fileName);
            m_tracks.add(track);
            track.m_operation.execute("");
        }
    }

    public void onTrackDownloadFinished(TrackDownloadingOperation operation, boolean result)
    {
        synchronized(this)
        {
            for(Track track: m_tracks)
                if(track.m_operation == operation)
                {
                    m_player.onTrackDownloadingFinished(track.m_fileName, result);
                    // The return right after the removal means the loop's iterator is never
                    // advanced once the list has changed.
                    m_tracks.remove(track);
                    return;
                }
        }
    }
}
