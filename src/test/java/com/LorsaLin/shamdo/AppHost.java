package com.LorsaLin.shamdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part of the app's start, as Android would: launches MainActivity, runs the
 * PlayerService that it started and hands the binder that onBind returns to its connection. Each
 * test begins as a fresh process: Robolectric keeps classes loaded between tests, so the app's
 * static state is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost
{
    protected ActivityController<MainActivity> m_activity;
    protected ServiceController<PlayerService> m_service;

    /** Bytes written to AudioTracks, and the last track written to. */
    protected final AtomicInteger m_written = new AtomicInteger();
    protected volatile AudioTrack m_track;
    /** Stands in for the audio clock: while gated, each write off the main thread waits for a permit. */
    protected final Semaphore m_gate = new Semaphore(0);
    protected volatile boolean m_gated = false;

    protected MainActivity start()
    {
        Application app = RuntimeEnvironment.getApplication();
        m_activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        m_service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        IBinder binder = m_service.get().onBind(started);
        for(ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            connection.onServiceConnected(started.getComponent(), binder);
        idle();
        return m_activity.get();
    }

    /** Transacts a code on the binder that the activity holds, as the UI does. */
    protected static Bundle call(int code, Bundle request) throws Exception
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        if(request != null)
            data.writeBundle(request);
        PlayerProxy.getBinder().transact(code, data, reply, 0);
        Bundle response = reply.dataSize() > 0 ? reply.readBundle() : null;
        data.recycle();
        reply.recycle();
        return response;
    }

    protected static int status() throws Exception
    {
        return call(PlayerServiceBinder.STATUS_CALL_TRANSACTION, null).getInt("status");
    }

    /** The device's part: a source holding one 44.1 kHz stereo track of that many PCM bytes. */
    protected static void addTrack(String source, int bytes)
    {
        addTrack(source, bytes, 2);
    }

    /** The same with that many channels of 16-bit samples. */
    protected static void addTrack(String source, int bytes, int channels)
    {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, channels);
        format.setLong(MediaFormat.KEY_DURATION, bytes / (2 * channels) * 1000000L / 44100);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, new byte[bytes]);
    }

    /** Adds a playlist item named after the URL's last part, its file name too. */
    protected static void addItem(String url, long startTime) throws Exception
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        Bundle item = new Bundle();
        item.putString("url", url);
        item.putString("fileName", name);
        item.putString("albumName", "Album " + name);
        item.putString("trackName", "Track " + name);
        item.putString("trackID", "id-" + name);
        item.putLong("startTime", startTime);
        call(PlayerServiceBinder.ADD_PLAY_LIST_ITEM_CALL_TRANSACTION, item);
    }

    protected static void play(int startTrack) throws Exception
    {
        Bundle request = new Bundle();
        request.putInt("startTrack", startTrack);
        call(PlayerServiceBinder.PLAY_CALL_TRANSACTION, request);
    }

    /** Plays a one-item list with the audio clock held, once its first writes are through. */
    protected void playHeld(String url, int bytes) throws Exception
    {
        m_gated = true;
        addTrack(url, bytes);
        addItem(url, -1);
        play(0);
        waitFor(() -> m_track != null);
        waitForWrites(2);
    }

    protected void waitForWrites(int writes) throws Exception
    {
        int before = m_written.get();
        m_gate.release(writes);
        // Done once the permits are used and the next write waits.
        waitFor(() -> m_gate.availablePermits() == 0 && m_written.get() > before && m_gate.hasQueuedThreads());
    }

    /** The messages written to the device log under a tag. */
    protected static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(log -> messages.add(log.msg));
        return messages;
    }

    /** Whether the app has logged a message containing the text. */
    protected static boolean logged(String text)
    {
        return logs("Shamdo").stream().anyMatch(message -> message.contains(text));
    }

    /** The foreground notification's panel, as the system shows it. */
    protected View foregroundPanel()
    {
        Notification notification = shadowOf(m_service.get()).getLastForegroundNotification();
        return notification.contentView.apply(m_activity.get(), new FrameLayout(m_activity.get()));
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the player works on its own threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            idle();
        }
    }

    @Before
    public void listenToAudio()
    {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            m_track = track;
            m_written.addAndGet(data.length);
            try
            {
                if(m_gated && Thread.currentThread() != Looper.getMainLooper().getThread())
                    m_gate.tryAcquire(10, TimeUnit.SECONDS);
            }
            catch(InterruptedException e) {}
        });
    }

    @After
    public void releaseClock()
    {
        m_gated = false;
        m_gate.release(100000);
    }

    @Before
    @After
    public void freshProcess() throws Exception
    {
        if(PlayerService.getPlayer() != null)
            PlayerService.getPlayer().stop();
        PlayerBinaural.getInstance().stop();
        clear(PlayerService.class, "m_instance", "m_binder", "m_player", "m_notificationPanel");
        clear(Player.class, "m_instance");
        clear(PlayerBinaural.class, "m_instance");
        clear(TrackDownloader.class, "m_instance");
        clear(OSProxy.class, "m_feedbackView", "m_feedbackEditText");
        clear(MainActivity.class, "m_instance");
        PlayerProxy.setBinder(null);
        PlayerProxy.setListener(null);
        CallProxy.setListener(null);
    }

    private static void clear(Class<?> owner, String... names) throws Exception
    {
        for(String name : names)
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
