package com.LorsaLin.shamdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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
