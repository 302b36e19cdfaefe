/*
 * Starts the local content server once for the class and asks Glide for a bitmap of a
 * GradientTextureModel. It pumps the main looper until the request is done or 20 seconds pass,
 * then expects the bitmap to be as wide as StudioLib's bottom bar height.
 */
package com.ixlevia.photostudio.utils.glide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.ixlevia.posters.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.context.StudioLib;
import model.GradientTextureModel;

/**
 * Glide finds the app's module through the manifest, so a miniature model loads through the
 * app's loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStudioGlideModuleTest {
    /**
     * The server is static because the BeforeClass and AfterClass methods that start and close it
     * are static.
     */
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
    public void gradientMiniatureLoadsThroughTheAppsLoader() throws Exception {
        FutureTarget<Bitmap> target = Glide.with(RuntimeEnvironment.getApplication()).asBitmap()
                .load(new GradientTextureModel(100001230)).submit();
        long end = System.currentTimeMillis() + 20000;
        // Robolectric runs main-thread tasks only when the test idles the looper, so the loop
        // idles it repeatedly to let the request finish.
        while (!target.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap bitmap = target.get();
        assertEquals(StudioLib.getBottomBarHeight(), bitmap.getWidth());
    }
}
