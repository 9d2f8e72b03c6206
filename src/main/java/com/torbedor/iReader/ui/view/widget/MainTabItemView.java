/*
 * Builds a tab bar item in code: a 24dp icon above an 11sp label, stacked vertically and centred.
 * Every state setter leads into update, which picks the icon resource and the text colour from the
 * selected and free-mode flags. The red point is drawn separately in dispatchDraw, after the
 * children.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One item of the main tab bar: an icon over a label, a red point for news; selection swaps icon and colour. */
public class MainTabItemView extends LinearLayout {
    private static final int COLOR_NORMAL = Color.rgb(0x75, 0x75, 0x75);
    private static final int COLOR_SELECTED = Color.rgb(0xE8, 0x55, 0x4D);
    private static final int COLOR_SELECTED_FREE = Color.rgb(0x2E, 0x9E, 0x5B);

    private final ImageView mIcon;
    private final TextView mText;
    private final Paint mRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mIconNormal;
    private int mIconSelected;
    private boolean mFreeMode;
    private boolean mRedPoint;

    public MainTabItemView(Context context, int type) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        float d = context.getResources().getDisplayMetrics().density;
        mIcon = new ImageView(context);
        // 24dp converted to pixels; for example, density 3 gives a 72x72 px icon.
        addView(mIcon, new LayoutParams((int) (24 * d), (int) (24 * d)));
        mText = new TextView(context);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mRedPaint.setColor(Color.RED);
        // No icon has been set yet, so this call only sets the normal text colour.
        update();
    }

    public void setIsFreeMode(boolean freeMode) {
        mFreeMode = freeMode;
        update();
    }

    public void setTopIconResId(int normalResId, int selectedResId) {
        mIconNormal = normalResId;
        mIconSelected = selectedResId;
        update();
    }

    public void setBottomText(String text) {
        mText.setText(text);
    }

    public CharSequence getBottomText() {
        return mText.getText();
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setRedPointShow(boolean show) {
        if (mRedPoint != show) {
            mRedPoint = show;
            invalidate();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so that update reads the new isSelected.
        super.setSelected(selected);
        update();
    }

    private void update() {
        int icon = isSelected() ? mIconSelected : mIconNormal;
        // A resource of 0 means none was given, and the ImageView keeps whatever it showed before.
        if (icon != 0) mIcon.setImageResource(icon);
        mText.setTextColor(isSelected() ? (mFreeMode ? COLOR_SELECTED_FREE : COLOR_SELECTED) : COLOR_NORMAL);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so that the point sits on top of them.
        super.dispatchDraw(canvas);
        if (mRedPoint) {
            // The radius is 4dp. With density 2, r is 8 px and the centre sits at (icon right + 8,
            // icon top + 8), so the circle touches the icon's right edge and its top line.
            float r = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(mIcon.getRight() + r, mIcon.getTop() + r, r, mRedPaint);
        }
    }
}
