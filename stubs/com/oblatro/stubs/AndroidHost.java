package com.oblatro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.oblatro.OblatroActivity;
import com.oblatro.player.OblatroPlayerService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for what Android and the device do for the app and Robolectric lacks: it starts the
 * music service stand-in, binds the real OblatroPlayerService for the activity's bindService, tells
 * MediaPlayer how long a stream plays (from the WAV that the service serves), and runs the main
 * looper while the app's background commands finish.
 */
public class AndroidHost {
    /** The port of server_address in values/strings.xml. */
    public static final int PORT = 18080;
    public static final File DEMO_LIBRARY = new File("stubs/library.xml");

    public OblatroPlayerService service;
    public ActivityController<OblatroActivity> controller;

    public static MusicService startServer(File library) throws Exception {
        return MusicService.start(PORT, library);
    }

    /** Starts the app as the launcher does, with its player service bound. */
    public OblatroActivity startApp() {
        Application application = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OblatroPlayerService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, OblatroPlayerService.class), service.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationOf(dataSource), 0));
        controller = Robolectric.buildActivity(OblatroActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds; false when it doesn't within ten seconds. */
    public static boolean settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The play time of a WAV stream, from the byte rate and data size of its header. */
    private static int durationOf(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(dataSource)).openConnection();
            ByteBuffer header;
            try (InputStream in = connection.getInputStream()) {
                header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            }
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        } catch (Exception e) {
            throw new IllegalStateException("No stream at " + dataSource, e);
        }
    }
}
