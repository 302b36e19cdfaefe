/*
 * Checks app start-up against the content server. One server runs for the whole class. The test
 * asks the packs config to load and pumps the main looper until the load callback fires. It then
 * reads the birthday category and the group count, and waits for pack 301 to appear in the packs
 * store.
 */
package com.ixlevia.posters.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlevia.posters.ContentServer;
import com.ixlevia.posters.utils.config.PosterConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.context.StudioLib;
import posters.config.Category;

/**
 * The app starts through its own App.onCreate, then loads the remote config as the home screen
 * does; the config and the packs config come from the stub content server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void startLoadsRemoteConfigAndPacksFromServer() throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        StudioLib.getPacksConfig().load(loaded::countDown);
        // One twenty-second deadline covers both waits below.
        long end = System.currentTimeMillis() + 20000;
        while (loaded.getCount() > 0 && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when the looper is idled, so the latch
            // is polled in 50 ms steps between idles.
            shadowOf(Looper.getMainLooper()).idle();
            loaded.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, loaded.getCount());

        Category birthday = App.Companion.getSettings().getCategory("birthday");
        assertNotNull(birthday);
        assertEquals("Birthday", birthday.getTitle());
        assertEquals(2, ((PosterConfig) StudioLib.getPacksConfig().getConfig(false)).getGroups().size());

        while (StudioLib.getPacksStore().getPack(301) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("stickers_party", StudioLib.getPacksStore().getPack(301).getSku());
    }
}
