/*
 * Exercises VolleyLoader against the replacement server: network loads with and without a target
 * size, the memory cache and its size and skin keys, error callbacks, per-view request
 * cancellation, how the cache behaves on memory trims, and the Glide path used by the free-mode
 * popup. Callbacks only arrive while the main looper is drained, so tests poll with waitUntil,
 * which alternates draining and sleeping. Rec stores what a listener received so assertions can
 * run after the callback. One test stops the server early and clears the field, which is why
 * tearDown checks for null.
 */
package com.torbedor.iReader.cache;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.AppStartTest;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.Callable;

import server.ReplacementServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String IMAGES = URL.URL_BASE_PHP + "/images/";
    private ReplacementServer server;

    /**
     * immediate is a Boolean rather than a boolean, so null means onResponse never ran, which is
     * distinct from false.
     */
    static class Rec implements ImageListener {
        ImageContainer response;
        Boolean immediate;
        ErrorVolley error;

        @Override
        public void onErrorResponse(ErrorVolley e) {
            error = e;
        }

        @Override
        public void onResponse(ImageContainer r, boolean isImmediate) {
            response = r;
            immediate = isImmediate;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, about ten seconds, and returns silently on
     * timeout, so a failure surfaces in the next assertion rather than here.
     */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Uses the sized overload of get; the tests pass 0, 0 where no resizing is wanted. Returns
     * after either callback arrives, or after the timeout.
     */
    static Rec load(String url, String key, int w, int h) throws Exception {
        final Rec r = new Rec();
        VolleyLoader.getInstance().get(url, key, r, w, h);
        waitUntil(() -> r.response != null || r.error != null);
        return r;
    }

    @Test
    public void digestPictureLoadsFromStartWritesKeyFileAndSecondLoadAnswersFromMemory() throws Exception {
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        DigestLayout header = AppStartTest.find(c.get().getWindow().getDecorView(), DigestLayout.class);
        waitUntil(header::isCalendarType);
        MainTabFragment main = (MainTabFragment) c.get().getCoverFragmentManager().getRootFragment();
        main.showTab(1);
        main.showTab(0); // the first digest, with its picture
        // The key is the download path derived from the URL, so the fetched bytes end up in a file
        // that BitmapFactory can decode further down.
        String url = SignController.getInstance().getDigestAt(1).mPic, key = FileDownloadConfig.getDownloadFullIconPath(url);
        ImageView media = header.getDigestMedia();
        // Waits until the view shows the very bitmap held in memory under the key, not just any
        // drawable.
        waitUntil(() -> media.getDrawable() instanceof BitmapDrawable
                && VolleyLoader.getInstance().getCachedBitmap(key) == ((BitmapDrawable) media.getDrawable()).getBitmap());
        Bitmap shown = ((BitmapDrawable) media.getDrawable()).getBitmap();
        // The file written under the key decodes to the picture the server sent, which is 64
        // pixels wide.
        assertEquals(64, BitmapFactory.decodeFile(key).getWidth());
        c.pause().stop().destroy();
        // With the server stopped, the second get can only be answered from memory. immediate true
        // and the same Bitmap instance show that it was.
        server.stop();
        server = null;
        Rec second = new Rec();
        VolleyLoader.getInstance().get(url, key, second);
        assertTrue(second.immediate);
        assertSame(shown, second.response.getBitmap());
    }

    @Test
    public void onceTheShelfFinishesMemoryTrimsNoLongerReachTheCache() throws Exception {
        // Robolectric builds a fresh application for each test, so a loader left by an earlier
        // test would not be the one registered with the application trimmed below.
        java.lang.reflect.Field instance = VolleyLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a loader registered with this test's application
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        VolleyLoader.getInstance().addCache("kept", bitmap);
        c.get().finish();
        c.pause().stop().destroy();
        // TRIM_MEMORY_COMPLETE is the strongest trim level. The bitmap must still be under its key
        // afterwards, showing that the finished shelf no longer passes trims to the cache.
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertSame(bitmap, VolleyLoader.getInstance().getCachedBitmap("kept"));
    }

    @Test
    public void sameKeyAtAnotherSizeLoadsAgain() throws Exception {
        String url = IMAGES + "placeholder.png", key = FileDownloadConfig.getDownloadFullIconPath(url);
        load(url, key, 0, 0);
        // The full-size load has already put the key in memory. A 60x45 request must still go to
        // the network, which immediate false and the new dimensions show.
        Rec small = load(url, key, 60, 45);
        assertFalse(small.immediate);
        assertEquals(60, small.response.getBitmap().getWidth());
        assertEquals(45, small.response.getBitmap().getHeight());
    }

    @Test
    public void viewAskingAnotherUrlCancelsEarlierRequest() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setId(R.id.bitmap_str_key);
        final Rec a = new Rec(), b = new Rec();
        VolleyLoader.getInstance().get(view, IMAGES + "placeholder.png", FileDownloadConfig.getDownloadFullIconPath("a"), a);
        // A second request for the same view arrives before the first has finished. The first
        // listener must then hear nothing at all, neither a response nor an error.
        VolleyLoader.getInstance().get(view, IMAGES + "free_popup.png", FileDownloadConfig.getDownloadFullIconPath("b"), b);
        waitUntil(() -> b.response != null);
        // The extra sleep and looper drain give a late callback for the first request time to
        // arrive, so its absence means something.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // A width of 300 identifies free_popup.png and tells it apart from the placeholder.
        assertEquals(300, b.response.getBitmap().getWidth());
        assertNull(a.response);
        assertNull(a.error);
    }

    @Test
    public void missingUrlCallsOnErrorResponse() throws Exception {
        // With a null key and a URL the server does not have, only the error callback fires.
        Rec r = load(IMAGES + "missing.png", null, 0, 0);
        assertNotNull(r.error);
        assertNull(r.response);
    }

    @Test
    public void bodyThatIsNoImageIsNotKeptForTheKey() throws Exception {
        // Robolectric's decoder otherwise turns any bytes into a bitmap. Turning that off lets the
        // HTML body fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: text decodes to no bitmap
        boolean[] png = {false};
        // The route answers HTML until the flag flips and the real PNG afterwards, for the same
        // URL and key.
        server.route("/late/", req -> png[0] ? new ReplacementServer.Resp(200, "image/png",
                server.readData("images/placeholder.png")) : ReplacementServer.Resp.html("not yet"));
        String url = URL.URL_BASE_PHP + "/late/a.png", key = FileDownloadConfig.getDownloadFullIconPath(url);
        // Had the failed body been stored under the key, the second load would reuse it instead of
        // fetching the PNG.
        assertNotNull(load(url, key, 0, 0).error);
        png[0] = true;
        assertNotNull(load(url, key, 0, 0).response);
    }

    @Test
    public void largeImageDecodesAtRequestedSize() throws Exception {
        // Scaling 3000x2000 down to a height of 466 gives a width of 699, while 700 was requested,
        // so either width is accepted.
        Bitmap b = load(IMAGES + "gen/3000x2000.png", null, 700, 466).response.getBitmap();
        assertEquals(466, b.getHeight());
        assertTrue(b.getWidth() >= 699 && b.getWidth() <= 700);
    }

    @Test
    public void resourceBitmapIsCachedPerSkin() {
        VolleyLoader loader = VolleyLoader.getInstance();
        // Resource bitmaps are cached under the resource id followed by the skin name, as the
        // direct lookup of id + "day" shows. Switching back to night therefore returns the first
        // instance.
        loader.switchSkinName("night");
        Bitmap night = loader.get(RuntimeEnvironment.getApplication(), R.drawable.tip_close);
        loader.switchSkinName("day");
        Bitmap day = loader.get(RuntimeEnvironment.getApplication(), R.drawable.tip_close);
        loader.switchSkinName("night");
        assertSame(night, loader.get(RuntimeEnvironment.getApplication(), R.drawable.tip_close));
        assertNotSame(night, day);
        assertSame(day, loader.getCachedBitmap(R.drawable.tip_close + "day"));
        // Resets the skin so later tests use the key without a skin suffix.
        loader.switchSkinName(null);
    }

    @Test
    public void freeModePopupImageArrivesThroughGlideOverOkHttp() throws Exception {
        ActivityController<ActivityBookShelf> c = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        // The popup appears only after the mode info has arrived and the activity resumes again,
        // hence the pause and resume.
        waitUntil(() -> FreeModeManager.getInstance().getModeInfo() != null);
        c.pause().resume();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The popup's image is the first child of the open button's parent.
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(R.id.one_bt_open).getParent()).getChildAt(0);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The model loader Glide uses for GlideUrl must be the OkHttp integration, the path the
        // 300-wide popup image took.
        assertTrue(Glide.buildModelLoader(GlideUrl.class, InputStream.class, c.get()) instanceof OkHttpUrlLoader);
        c.pause().stop().destroy(); // the shelf tab stops SignController
    }
}
