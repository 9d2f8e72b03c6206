/*
 * Starts ActivityBookShelf under Robolectric with native graphics on a 360×640dp xhdpi screen,
 * with a ReplacementServer started before each test and stopped after it. The test runs the main
 * looper until the splash and the server replies have settled. It then walks the decor view tree
 * with find to check the five-tab bar, the window title and where the DigestLayout header sits.
 * Last, it renders the decor view into a bitmap and saves it. find is public and static because
 * other tests import it.
 */
package com.torbedor.iReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import server.ReplacementServer;

/** The README's start command: server, launcher, main screen after the splash ad, PNG in target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    /**
     * Started on DEFAULT_PORT in setUp and stopped in tearDown, so each test gets its own server.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        // native graphics looks up java.nio classes on first use: here, as on the image-loader thread it aborts
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsShelfWithDigestAndFiveTabs() throws Exception {
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // the splash ad loads, counts down and goes; the shelf's server data arrives meanwhile
        for (int i = 0; i < 80; i++) {
            // Eighty rounds give about 2 s of real time for background threads and 8 s of
            // main-looper clock (80 × 100 ms), so delayed posts such as a countdown can fire
            // before the asserts run.
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        View decor = activity.getWindow().getDecorView();

        NightAnimateMainTabFrameLayout bar = find(decor, NightAnimateMainTabFrameLayout.class);
        int[] labels = {R.string.tab_bookshelf, R.string.tab_bookstore, R.string.tab_listenbook, R.string.tab_cartoon, R.string.tab_me};
        // Exactly five tabs, in the order of labels; the i == 0 check makes the shelf tab the only
        // selected one.
        assertEquals(5, bar.getTabCount());
        for (int i = 0; i < labels.length; i++) {
            MainTabItemView item = (MainTabItemView) bar.getTabAt(i);
            assertEquals(activity.getString(labels[i]), item.getBottomText().toString());
            assertEquals(i == 0, item.isSelected());
            assertTrue(item.isShown());
        }
        assertEquals(activity.getString(R.string.tab_bookshelf), activity.getTitle().toString());

        DigestLayout digest = find(decor, DigestLayout.class);
        assertNotNull("the shelf's DigestLayout header", digest);
        assertTrue(digest.isShown());
        int[] digestAt = new int[2];
        int[] tabAt = new int[2];
        digest.getLocationInWindow(digestAt);
        bar.getTabAt(0).getLocationInWindow(tabAt);
        // Both positions are window coordinates. The header's bottom (top y plus height) may not
        // pass the first tab's top, e.g. a header at y 200 with height 300 needs the tab at y 500
        // or lower.
        assertTrue("header above the bar", digestAt[1] + digest.getHeight() <= tabAt[1]);

        // At xhdpi a dp is two pixels, so a full-width decor view gives a bitmap 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the started app: " + png.getAbsolutePath());
    }

    /**
     * Searches depth-first, checking the view itself before its children and the children in index
     * order, so the first match in that order wins. It returns null when nothing matches, which
     * callers turn into an assertion failure or a NullPointerException.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
