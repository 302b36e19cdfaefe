/*
 * Draws a small red-square SVG through CookieRenderer into 200-pixel bitmaps and checks which
 * pixels get colour. It also checks how a cookie's colour and border override the file's, and how
 * a rotated mask rect is read into a path with its rotation kept apart. One content server runs
 * for the whole class.
 */
package svg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.posters.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.texture.control.CookieRenderer;

/**
 * SVG stickers and shapes drawn as the app draws them (CookieRenderer over SvgLoader), and SVG
 * masks read into paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgRenderTest {
    /** A red square over the middle half of a 100-unit viewBox, 200 px wide. */
    private static final String SQUARE = "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='200' viewBox='0 0 100 100'>"
            + "<path d='M25 25H75V75H25Z' fill='#FF0000'/></svg>";

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Each call draws into a fresh transparent 200 x 200 bitmap. SQUARE's 100-unit viewBox is
     * drawn at that size, so its square covers pixels 50 to 150 on each axis.
     */
    private static Bitmap draw(SvgCookies cookies) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        CookieRenderer.drawSvgCookiesFull(new Canvas(bitmap), cookies, null, false, false);
        return bitmap;
    }

    /**
     * Writes SQUARE to a new temp file and returns new cookies pointing at it. Colour and border
     * changes made in one test therefore stay in that test's cookies.
     */
    private static SvgCookies stickerFile() throws Exception {
        File file = File.createTempFile("sticker", ".svg");
        Files.write(file.toPath(), SQUARE.getBytes(StandardCharsets.UTF_8));
        SvgCookies cookies = new SvgCookies(-1);
        cookies.setFilePath(file.getPath());
        return cookies;
    }

    @Test
    public void stickerFileDrawsInsideItsPathOnly() throws Exception {
        SvgCookies cookies = stickerFile();
        Bitmap bitmap = draw(cookies);
        assertEquals(Color.RED, bitmap.getPixel(100, 100));
        // (20, 20) lies above and left of the square's corner at (50, 50), so nothing is drawn
        // there.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 20));
        // a single-colour file hands its colour to the cookie
        assertEquals(Color.RED, cookies.getNewColor());
    }

    @Test
    public void cookieColourAndBorderRestyleTheSticker() throws Exception {
        SvgCookies cookies = stickerFile();
        cookies.setNewColor(Color.BLUE);
        cookies.setBorder(Color.GREEN, 6);
        Bitmap bitmap = draw(cookies);
        assertEquals(Color.BLUE, bitmap.getPixel(100, 100));
        // the border lies outside the square's edge at x = 50
        assertEquals(Color.GREEN, bitmap.getPixel(47, 100));
        // x = 40 is far enough outside the edge that the border leaves it clear.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(40, 100));
    }

    @Test
    public void maskPathComesUnrotatedWithItsRotationApart() {
        ImageSource mask = SvgLoader.fromStream(new ByteArrayInputStream((
                "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
                        + "<rect x='20' y='40' width='60' height='20' transform='rotate(30 50 50)'/></svg>").getBytes(StandardCharsets.UTF_8)));
        assertEquals(30f, MaskUtils.getRotation(mask), 0.01f);
        // The path is scaled to 200 x 400, so x doubles and y quadruples. The unrotated rect
        // 20..80 by 40..60 becomes 40..160 by 160..240.
        Path path = MaskUtils.createPath(mask, 200, 400);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(40, 160, 160, 240).toShortString(), round(bounds).toShortString());
    }

    /**
     * Rounds to whole pixels so that float error from scaling and bounds does not break the string
     * comparison.
     */
    private static RectF round(RectF r) {
        return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
