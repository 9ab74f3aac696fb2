/*
 * Robolectric tests for the native-ad binders for text, images and ratings. Each test binds an
 * asset to a real view and checks the view and isBound. It then builds a new binder on the same
 * view and expects the view to be cleared. The image test first fetches a PNG from a local HTTP
 * server through the shared image loader, so that ImageBinder can find the bitmap for that URL.
 */
package com.yandex.mobile.ads.nativeads.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.yandex.mobile.ads.c.SharedInstances;
import com.yandex.mobile.ads.nativeads.AssetType;
import com.yandex.mobile.ads.nativeads.ImageFactory;
import com.yandex.mobile.ads.nativeads.Rating;
import com.yandex.mobile.ads.nativeads.model.ImageAsset;
import com.yandex.mobile.ads.nativeads.model.TextAsset;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BinderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A RatingBar that also implements Rating, used as the view type of the rating binder under
     * test.
     */
    static class Stars extends RatingBar implements Rating {
        Stars(Context context) {
            super(context);
        }
    }

    @Test
    public void textBindersBindAndClear() {
        TextView view = new TextView(context);
        view.setText("old");
        TextAsset title = new TextAsset(AssetType.Kind.TEXT, "Title");
        AdTextBinder binder = new AdTextBinder(view);
        // Building the binder alone is expected to hide the view, before anything is bound.
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(binder.isBound(view, title));
        binder.bind(view, title);
        assertEquals("Title", view.getText().toString());
        assertTrue(binder.isBound(view, title));

        // Building a fresh TextBinder on the same view is expected to empty it. After that, the
        // earlier binder no longer counts its asset as bound, so isBound follows what the view now
        // shows.
        new TextBinder(view);
        assertEquals("", view.getText().toString());
        assertFalse(binder.isBound(view, title));
        // A number asset is not written into the text.
        binder.bind(view, new TextAsset(AssetType.Kind.NUMBER, "4.5"));
        assertEquals("", view.getText().toString());
    }

    @Test
    public void imageBinderBindsTheBitmapTheSharedLoaderFetchedAndClears() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through
        // getAddress() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each request gets a blank 4×4 PNG encoded on the spot; the test needs only a
            // decodable image.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/icon.png";
            final Bitmap[] loaded = new Bitmap[1];
            // Fetches through the shared loader first; the binding below expects the image for
            // this URL to be available once this fetch has succeeded.
            SharedInstances.getImageLoader(context).get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    loaded[0] = response.getBitmap();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any load error fails the test at once rather than waiting out the timeout.
                    throw new AssertionError(error);
                }
            });
            // Polls for at most 10 s of real time. Each pass advances the main looper by 100 ms,
            // which lets delayed deliveries run, then sleeps 20 ms so the network thread can
            // progress.
            long end = System.currentTimeMillis() + 10000;
            while (loaded[0] == null && System.currentTimeMillis() < end) {
                // the loader hands its answers on after a short batching delay
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertNotNull("not loaded", loaded[0]);

            ImageAsset asset = new ImageAsset(url);
            ImageView view = new ImageView(context);
            ImageBinder binder = new ImageBinder(view, new ImageFactory(context));
            assertFalse(binder.isBound(view, asset));
            binder.bind(view, asset);
            assertTrue(binder.isBound(view, asset));

            // A second ImageBinder on the same view is expected to clear its drawable.
            new ImageBinder(view, new ImageFactory(context));
            assertNull(view.getDrawable());
            // Binding a URL that was never fetched leaves the view without a drawable.
            binder.bind(view, new ImageAsset("https://ads.example/not-loaded.png"));
            assertNull(view.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ratingBinderClampsAndClears() {
        Stars stars = new Stars(context);
        RatingBinder<Stars> binder = new RatingBinder<>(stars);
        // The rating arrives as a string; "-2" is expected to be clamped up to 0.
        binder.bind(stars, "3.5");
        assertEquals(3.5f, stars.getRating(), 0f);
        binder.bind(stars, "-2");
        assertEquals(0f, stars.getRating(), 0f);

        // Set to 3 first, so the assertion below shows that building the binder resets the rating
        // to 0.
        stars.setRating(3);
        new RatingBinder<Stars>(stars);
        assertEquals(0f, stars.getRating(), 0f);
    }
}
