/*
 * Keeps the user's free-mode setting, the latest server info and the popup bookkeeping in one
 * object per application. Creating it restores the stored mode and info, then fetches fresh info;
 * the reply is handled on the main thread, where a different mode goes through switchMode and an
 * equal one is only stored. A switch takes two steps: requestSwitchMode asks the server and flags
 * a pending move to free mode, then the caller passes the answer to switchMode, which stores it,
 * clears the flag and tells the listeners. The popup is due only after mode state 2 has been set,
 * and only once per popup id.
 */
package com.torbedor.iReader.free;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Free mode (ad-supported free reading). The mode is kept in preferences (1 free); the server's mode
 * info and popup data are fetched when the manager is created and kept too, a mode in it that differs
 * from the kept one applied through switchMode. requestSwitchMode asks the server, switchMode applies
 * its answer and tells the listeners.
 */
public class FreeModeManager {

    public static final int MODE_FREE = 1;

    private static final String KEY_MODE = "free_mode";
    private static final String KEY_INFO = "free_mode_info";
    private static final String KEY_POPUP_SHOWN = "free_mode_popup_shown";

    private static FreeModeManager sInstance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FreeModeChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a reply replaces it while other code reads it; readers copy it to a local
     * once, so the null check and the use that follows see the same object.
     */
    private volatile FreeModeInfo modeInfo;
    private int mode;
    /**
     * Starts at 0, so needShowModePopup stays false until setModeState or switchMode sets a state.
     */
    private int modeState;
    /**
     * True only between a granted request for free mode and the next switchMode.
     */
    private boolean switchingToFree;

    private FreeModeManager(Context appContext) {
        this.appContext = appContext;
        mode = getSavedMode();
        modeInfo = FreeModeInfo.parse(SPHelper.getInstance().getString(KEY_INFO, null));
        new FreeModeRequest(new FreeModeRequest.FreeModeCallback() {
            @Override
            public void onSuccess(final FreeModeInfo info) {
                // The request callback runs on the network thread, so the work is posted to the
                // main thread before it touches the mode or the listeners.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: stored mode 0 and server mode 1, so switchMode stores the info,
                        // turns free mode on and listeners get onFreeModeOpened; a null info
                        // leaves the stored info as it was.
                        if (info != null && info.getMode() != mode) {
                            switchMode(info);
                        } else {
                            saveInfo(info);
                        }
                    }
                });
            }

            @Override
            public void onFail(String errorMsg) {
            }
        }).requestInfo();
    }

    /** One manager per application (a new application starts from its preferences again). */
    public static synchronized FreeModeManager getInstance() {
        // Compared by reference, so a different application context object builds a fresh manager,
        // which reloads preferences and starts another fetch; listeners of the old manager are not
        // carried over.
        if (sInstance == null || sInstance.appContext != APP.getAppContext()) {
            sInstance = new FreeModeManager(APP.getAppContext());
        }
        return sInstance;
    }

    public boolean isFreeMode() {
        return mode == MODE_FREE;
    }

    public int getFreeModeSetting() {
        return mode;
    }

    public boolean hasAdFreePrivilege() {
        FreeModeInfo info = modeInfo;
        return info != null && info.isAdFree();
    }

    public FreeModeInfo getModeInfo() {
        return modeInfo;
    }

    /** Asks the server to switch to the mode; a granted switch to free mode stays pending until switchMode. */
    public void requestSwitchMode(final int mode, final FreeModeRequest.FreeModeCallback callback) {
        new FreeModeRequest(new FreeModeRequest.FreeModeCallback() {
            @Override
            public void onSuccess(FreeModeInfo info) {
                // Set on the network thread before the caller's callback runs, so the caller
                // already sees the flag; a refused request or any request for normal mode clears
                // it, and a failure leaves it as it was.
                switchingToFree = mode == MODE_FREE && info != null && info.getPrivilegeState() == 1;
                callback.onSuccess(info);
            }

            @Override
            public void onFail(String errorMsg) {
                callback.onFail(errorMsg);
            }
        }).requestSwitch(mode);
    }

    /** Applies the server's answer: keeps the mode and info, and tells the listeners if the mode changed. */
    public void switchMode(FreeModeInfo info) {
        // A null answer changes nothing and leaves any pending flag set.
        if (info == null) {
            return;
        }
        saveInfo(info);
        switchingToFree = false;
        // Read before setMode so a change can be detected: stored 1 and info mode 0 give wasFree
        // true, then false, state 2 and onFreeModeClosed for each listener.
        boolean wasFree = isFreeMode();
        setMode(info.getMode());
        // Any mode other than 1 counts as not free and gives state 2.
        setModeState(isFreeMode() ? 1 : 2);
        if (wasFree != isFreeMode()) {
            // The copy-on-write list lets a listener add or remove listeners during this loop
            // without an exception; the loop sees the list as it was when it began.
            for (FreeModeChangeListener l : listeners) {
                if (isFreeMode()) {
                    l.onFreeModeOpened();
                } else {
                    l.onFreeModeClosed();
                }
            }
        }
    }

    public void addModeChangeListener(FreeModeChangeListener l) {
        // Registering the same listener twice would deliver each change twice, so a repeat is
        // skipped.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeModeChangeListener(FreeModeChangeListener l) {
        listeners.remove(l);
    }

    public int getSavedMode() {
        return SPHelper.getInstance().getInt(KEY_MODE, 0);
    }

    /** Sets and keeps the mode without telling the listeners (startup restore). */
    public void setMode(int mode) {
        this.mode = mode;
        // Persisted at once, so getSavedMode and any later manager see it.
        SPHelper.getInstance().setInt(KEY_MODE, mode);
    }

    public boolean isSwitchingToFreeMode() {
        return switchingToFree;
    }

    /** 1 in free mode, 2 otherwise; the popup is offered only in state 2. */
    public void setModeState(int state) {
        modeState = state;
    }

    /** Due when not in free mode and the server offers a popup not shown yet. */
    public boolean needShowModePopup() {
        FreeModeInfo info = modeInfo;
        // The popup id is compared with the one recorded by onModePopupShown, so a new id from the
        // server makes the popup due again.
        return modeState == 2 && !isFreeMode() && info != null && info.getPopupId() != null
                && !info.getPopupId().equals(SPHelper.getInstance().getString(KEY_POPUP_SHOWN, null));
    }

    public void onModePopupShown() {
        FreeModeInfo info = modeInfo;
        if (info != null) {
            // Records the popup id of the info held right now, so needShowModePopup returns false
            // for that id afterwards.
            SPHelper.getInstance().setString(KEY_POPUP_SHOWN, info.getPopupId());
        }
    }

    public String getModePopupImageUrl() {
        FreeModeInfo info = modeInfo;
        // Never null: empty when there is no info or no image.
        return info == null || info.getPopupImageUrl() == null ? "" : info.getPopupImageUrl();
    }

    private void saveInfo(FreeModeInfo info) {
        // A null info is ignored, so a failed parse never erases the stored info.
        if (info != null) {
            modeInfo = info;
            SPHelper.getInstance().setString(KEY_INFO, info.toJson());
        }
    }
}
