/*
 * Serves PNGs generated in setUp from a local HttpServer and points the singleton ImageLoader at
 * it. Each load first shows the stub bitmap, and the download lands later on the main looper,
 * which Robo.waitUntil runs. The tests cover on-disk caching with a low-quality copy and reuse
 * from memory without a second request. They also check that a reused view keeps only its latest
 * image, the reflection mode's layout, and what saving and failed downloads leave behind. The
 * loader singleton outlives each test, so setUp reinitialises it and tearDown resets its mode.
 */
package com.veltatia.coned.core.image;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.image.ImageUtils.ImageQuality;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image loader as a caller uses it, pictures served by the test's own local server. Legacy graphics:
 * native BitmapFactory.decodeFile needs java.io opened to Robolectric, which the build's JVM lacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton is shared by every test, so its mode and memory cache carry over from one test
     * to the next.
     */
    private final ImageLoader loader = ImageLoader.getInstance();
    /**
     * This 1x1 bitmap is handed to init and is shown until a download arrives, and the tests
     * compare it by identity.
     */
    private final Bitmap stub = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final Map<String, byte[]> pictures = new HashMap<>();
    /**
     * Counts every hit on the server, so a test can prove that a second load came from memory.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        picture("/red.png", Color.RED, 400, 300);
        picture("/blue.png", Color.BLUE, 400, 300);
        picture("/green.png", Color.GREEN, 40, 40);
        // Port 0 lets the system pick a free port, and base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = pictures.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which tells HttpServer that no body
            // follows.
            exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        loader.init(new AtomicBoolean(true), stub);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The mode would otherwise stay WITH_REFLECTION in later tests, because the loader is a
        // singleton.
        loader.setMode(ImageLoader.Mode.SIMPLE);
    }

    private void picture(String path, int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        pictures.put(path, out.toByteArray());
    }

    private static String cached(String name) {
        return new File(Environment.getExternalStorageDirectory(), "images/" + name).getPath();
    }

    private static Bitmap shown(ImageView view) {
        // Assumes the view's drawable is a BitmapDrawable, which holds for both the stub and the
        // loaded images.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void lowQualityIsDownloadedCachedBesideTheOriginalShownAndThenServedFromMemory() {
        ImageView view = new ImageView(context);
        String path = cached("low.png");
        loader.loadImageToImageView(base + "/red.png", path, view, ImageQuality.LOW);
        // The download runs in the background, so right after the call the view still shows the
        // stub.
        assertSame(stub, shown(view));
        Robo.waitUntil(() -> shown(view) != stub);

        Bitmap low = shown(view);
        // The low-quality bitmap shown is narrower than the 400-pixel original. The original is
        // stored full width at path, and the reduced copy is stored at path plus .lq at the width
        // shown.
        assertTrue(low.getWidth() < 400);
        assertTrue(Color.red(low.getPixel(10, 10)) > 200 && Color.blue(low.getPixel(10, 10)) < 50);
        assertEquals(400, BitmapFactory.decodeFile(path).getWidth());
        assertEquals(low.getWidth(), BitmapFactory.decodeFile(path + ".lq").getWidth());

        ImageView next = new ImageView(context);
        loader.loadImageToImageView(base + "/red.png", path, next, ImageQuality.LOW);
        // The same URL and path give back the very same Bitmap object at once, and the server
        // still saw only one request.
        assertSame(low, shown(next));
        assertEquals(1, requests.get());
    }

    @Test
    public void aReusedViewShowsOnlyTheLatestImage() {
        List<Bitmap> set = new ArrayList<>();
        // Records each bitmap that arrives through setImageBitmap. The test expects exactly one,
        // the blue image.
        ImageView view = new ImageView(context) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                set.add(bitmap);
                super.setImageBitmap(bitmap);
            }
        };
        loader.loadImageToImageView(base + "/red.png", cached("first.png"), view, ImageQuality.MEDIUM);
        // The second request on the same view replaces the first, so the red download must never
        // reach the view.
        loader.loadImageToImageView(base + "/blue.png", cached("second.png"), view, ImageQuality.MEDIUM);
        Robo.waitUntil(() -> !set.isEmpty());

        assertEquals(1, set.size());
        assertTrue(Color.blue(set.get(0).getPixel(10, 10)) > 200 && Color.red(set.get(0).getPixel(10, 10)) < 50);
    }

    @Test
    public void withReflectionThePictureIsShownAboveItsFadingReflection() {
        loader.setMode(ImageLoader.Mode.WITH_REFLECTION);
        ImageView view = new ImageView(context);
        loader.loadImageToImageView(base + "/green.png", cached("reflected.png"), view, ImageQuality.MEDIUM);
        Robo.waitUntil(() -> shown(view) != stub);

        Bitmap bitmap = shown(view);
        // The 40x40 picture becomes 40x60, with 20 rows of reflection below it, half the picture's
        // height.
        assertEquals(40, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        // Row 39 is the picture's last row, opaque green. Row 42 lies in the reflection, which is
        // mostly transparent.
        int picture = bitmap.getPixel(20, 39);
        assertTrue(Color.alpha(picture) == 255 && Color.green(picture) > 200 && Color.red(picture) < 50);
        assertTrue(Color.alpha(bitmap.getPixel(20, 42)) <= 0x70);
    }

    @Test
    public void savedUnderTheUrlsNameAndAFailedDownloadLeavesTheStub() throws Exception {
        File folder = Environment.getExternalStorageDirectory();
        // The file is named after the URL's last path segment, and its bytes match what the server
        // sent.
        ImageUtils.saveToPublicFolder(base + "/red.png", new AtomicBoolean());
        assertArrayEquals(pictures.get("/red.png"), Files.readAllBytes(new File(folder, "red.png").toPath()));
        try {
            // A 404 throws DataException and leaves no file behind.
            ImageUtils.saveToPublicFolder(base + "/missing.png", new AtomicBoolean());
            fail();
        } catch (DataException expected) {
            assertFalse(new File(folder, "missing.png").exists());
        }

        ImageView failed = new ImageView(context);
        ImageView after = new ImageView(context);
        loader.loadImageToImageView(base + "/missing.png", cached("missing.png"), failed, ImageQuality.MEDIUM);
        loader.loadImageToImageView(base + "/blue.png", cached("after.png"), after, ImageQuality.MEDIUM);
        // The test waits for the later download before it checks the failed view.
        Robo.waitUntil(() -> shown(after) != stub);
        assertSame(stub, shown(failed));
        // The failed load leaves the stub in place and writes no cache file.
        assertFalse(new File(cached("missing.png")).exists());
    }

    @Test
    public void savedTextReadsBackWithItsNonAsciiCharacters() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Round-trips en dash, e-acute and u-umlaut through saveString and getString.
        IOUtils.saveString("Caf\u00e9 \u2013 \u00fcber", out);
        assertEquals("Caf\u00e9 \u2013 \u00fcber", IOUtils.getString(new ByteArrayInputStream(out.toByteArray())));
    }
}
