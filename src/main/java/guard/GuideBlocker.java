package guard;

/** Keeps guides and tips from overlapping: blocking while one of them is on screen. */
public class GuideBlocker {
    private static final GuideBlocker INSTANCE = new GuideBlocker();
    private volatile boolean blocking;

    public static GuideBlocker getInstance() {
        return INSTANCE;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
}
