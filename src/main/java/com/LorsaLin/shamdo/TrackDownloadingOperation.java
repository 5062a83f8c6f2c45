/*
 * Downloads one track over HTTP into the app's private files directory on a background thread,
 * then reports success or failure to the TrackDownloader instance tied to the given Player. The
 * URL and relative file name come from the constructor, and the execute arguments are ignored. A
 * non-200 response, a missing or zero Content-Length, a malformed URL or any I/O error yields
 * false; only a full copy to disk yields true.
 */
package com.LorsaLin.shamdo;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TrackDownloadingOperation extends AsyncTask<String, Void, Boolean> {

    private String m_url;
    private String m_fileName;
    private Player m_player = null;

    public TrackDownloadingOperation(Player i_player, String url, String fileName) {
        m_player = i_player;
        m_url = url;
        m_fileName = fileName;
    }

    /**
     * Runs off the UI thread, and the returned Boolean is delivered to onPostExecute. Both
     * timeouts are in milliseconds, so a stalled server fails the download after five seconds
     * instead of hanging.
     */
    protected Boolean doInBackground(String... params) {

        try {
            URL url = new URL(m_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            // This is -1 when the server sends no Content-Length; it is rejected below, after the
            // status code check.
            int file_length = urlConnection.getContentLength();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MainActivity.logError("TrackDownloadingOperation.doInBackground "
                        + "HttpURLConnection URL = " + m_url
                        + " responseCode = " + urlConnection.getResponseCode()
                        + " responseMessage = " + urlConnection.getResponseMessage());
                return false;
            }

            if (file_length < 1) {
                MainActivity.logError("TrackDownloadingOperation.doInBackground "
                        + "HttpURLConnection URL = " + m_url
                        + " getContentLength() = " + file_length);
                return false;
            }

            // The buffer never exceeds 8192 bytes or the file size. For example, a 3000-byte file
            // gets a 3000-byte buffer and a 2 MB file gets an 8192-byte one.
            int bufferSize = Math.min(file_length, 8192);
            // The body is read through url.openStream(), which opens its own connection object
            // rather than reusing the one checked above.
            InputStream input = new BufferedInputStream(url.openStream(), bufferSize);

            String fullName = MainActivity.getInstance().getFilesDir() + File.separator + m_fileName;
            File file = new File(fullName);
            // Creates any missing directories in m_fileName's path, so nested names can be
            // written.
            new File(file.getParent()).mkdirs();

            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[bufferSize];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            urlConnection.disconnect();
        } catch (MalformedURLException mue) {
            MainActivity.logError("TrackDownloadingOperation.doInBackground m_url = " + m_url);
            mue.printStackTrace();

            return false;
        } catch (IOException ioe) {
            MainActivity.logError("TrackDownloadingOperation.doInBackground m_url = " + m_url);
            ioe.printStackTrace();

            return false;
        }

        return true;
    }

    protected void onPreExecute() {

    }

    protected void onProgressUpdate(Void... progresses) {}

    /**
     * Runs on the UI thread after doInBackground and hands this operation and its result to the
     * downloader.
     */
    protected void onPostExecute(Boolean result) {
        MainActivity.logMessage("TrackDownloadingOperation.onPostExecute result = " + result);
        TrackDownloader.getInstance(m_player).onTrackDownloadFinished(this, result);
    }
}
