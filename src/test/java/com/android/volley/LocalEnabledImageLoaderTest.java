/*
 * Checks that LocalEnabledImageLoader delivers bitmaps for http, file and content URLs, and
 * reports an error for a file that does not exist. Each test gets a fresh loader from setUp, built
 * over a DorrarixVolley request queue and a new in-memory BitmapLruCache. It then calls load,
 * which blocks until the listener has set loaded or failed, and asserts on those fields and on
 * isCached with a zero maximum width and height.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.toolbox.BitmapLruCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.networking.DorrarixVolley;
import dorrarix.util.Util;
import stubserver.StubServer;

/** Images a caller loads through LocalEnabledImageLoader: from the web, from a file and from a content provider. */
@RunWith(HttpClientRunner.class)
public class LocalEnabledImageLoaderTest {

    private Application app;
    private LocalEnabledImageLoader loader;
    /**
     * The first non-null bitmap delivered. JUnit makes a new instance per test, so this and failed
     * start null in each test.
     */
    private Bitmap loaded;
    private VolleyError failed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RequestQueue queue = new DorrarixVolley().newRequestQueue(app, new HurlStack(), "images", 1024 * 1024);
        // A new cache per test, so isCached sees only what this test loaded.
        loader = new LocalEnabledImageLoader(queue, new BitmapLruCache(Util.getDefaultLruCacheSize()));
    }

    /** A PNG of the given size, as a camera or another app leaves one on the device. */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels keep their initial value; only the width and height matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void load(String url) {
        loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader may call first with no bitmap, meaning only that the
                // request was queued, so only a real bitmap ends the wait.
                if (response.getBitmap() != null) {
                    loaded = response.getBitmap();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                failed = error;
            }
        });
        // waitFor runs the main looper, where the listener is called, and fails after 60 s if
        // neither field is set.
        Screens.waitFor(() -> loaded != null || failed != null);
    }

    @Test
    public void loadsAnImageFromTheWebIntoTheCache() {
        // The stub server answers this URL; the 96-pixel width asserted below is that of the icon
        // it serves.
        StubServer.start();
        String url = "http://play.google.com/icon/com.example.skyweather.png";

        load(url);

        assertNotNull(loaded);
        assertEquals(96, loaded.getWidth());
        // get(url, listener) loads with a maximum of 0 by 0, so the entry is keyed with those
        // sizes.
        assertTrue(loader.isCached(url, 0, 0));
    }

    @Test
    public void loadsAnImageFromAFile() throws Exception {
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(40, 30));
        }
        String url = Uri.fromFile(file).toString();

        load(url);

        // If loading failed, the assertion message shows the error.
        assertNotNull(String.valueOf(failed), loaded);
        assertEquals(40, loaded.getWidth());
        assertEquals(30, loaded.getHeight());
        assertTrue(loader.isCached(url, 0, 0));
    }

    @Test
    public void loadsAnImageFromAContentProvider() throws Exception {
        Uri uri = Uri.parse("content://example.gallery/images/7");
        // Robolectric's content resolver hands back this stream when the URI is opened.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(20, 10)));

        load(uri.toString());

        assertNotNull(String.valueOf(failed), loaded);
        assertEquals(20, loaded.getWidth());
    }

    @Test
    public void aMissingFileIsReportedAsAnError() {
        String url = Uri.fromFile(new File(app.getFilesDir(), "gone.png")).toString();

        load(url);

        assertNotNull(failed);
        // A failed load leaves nothing in the cache.
        assertFalse(loader.isCached(url, 0, 0));
    }
}
