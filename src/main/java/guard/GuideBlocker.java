/*
 * Process-wide blocking flag kept in one shared instance, volatile so that a change made on one
 * thread is seen on the others.
 */
package guard;

import com.torbedor.iReader.tools.Util;

/** Keeps guides and tips from overlapping: blocking while one of them is on screen. */
public class GuideBlocker {
    private static final GuideBlocker INSTANCE = new GuideBlocker();
    private volatile boolean blocking;

    public static GuideBlocker getInstance() {
        return INSTANCE;
    }

    /** Also while a popup view (Util.showPopupView) is on screen. */
    public boolean isBlocking() {
        // Either source blocks, so clearing the flag doesn't end a block caused by a popup.
        return blocking || Util.isPopupShowing();
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
}
