/*
 * Keeps a copied list of lines and a current index. show draws one line in either the special
 * colour or the captured normal colours, and reports a price-reminder tip at most once per event
 * list. A self-rescheduling runnable advances the index while the view is attached and has two or
 * more lines. restart cancels any pending step first, so only one chain runs.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;

import java.util.ArrayList;
import java.util.List;

/** Shows its lines one at a time, moving to the next every few seconds; one line may have its own colour. */
public class AutoScrollTextView extends TextView {
    public static final long INTERVAL = 3000;

    private List<String> lines = new ArrayList<>();
    private List<SignData.SignDigestInfo> events;
    private boolean exposed;
    private int index;
    private int specialIndex = -1;
    private int specialColor;
    private ColorStateList normalColors;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (lines.size() > 1) {
                show((index + 1) % lines.size());
                postDelayed(this, INTERVAL);
            }
        }
    };

    public AutoScrollTextView(Context context) {
        this(context, null);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Captured at construction so a line that leaves the special index gets the original
        // colours back.
        normalColors = getTextColors();
    }

    public void setStrList(List<String> list) {
        // Copied so later changes to the caller's list do not alter the rotation.
        lines = list == null ? new ArrayList<String>() : new ArrayList<>(list);
        show(0);
        restart();
    }

    public void setSpecailTextColor(int index, int color) {
        specialIndex = index;
        specialColor = color;
        show(this.index);
    }

    /** The tips behind the lines; the price-reminder tip (id "-1") is reported once when it comes into view. */
    public void setEventData(List<SignData.SignDigestInfo> data) {
        events = data;
        exposed = false;
        show(index);
    }

    public int getCurrentIndex() {
        return index;
    }

    private void show(int i) {
        index = i;
        // An index past the lines shows empty text rather than failing.
        setText(i < lines.size() ? lines.get(i) : "");
        if (i == specialIndex) {
            setTextColor(specialColor);
        } else {
            setTextColor(normalColors);
        }
        // Events are matched to lines by the same index.
        if (!exposed && events != null && i < events.size() && events.get(i) != null && "-1".equals(events.get(i).id)) {
            exposed = true;
            ReadingEventTracker.showDigestLink("\u4e66\u6458", "", events.get(i));
        }
    }

    private void restart() {
        removeCallbacks(next);
        if (lines.size() > 1 && isAttachedToWindow()) postDelayed(next, INTERVAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain so a detached view no longer posts steps.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
