/*
 * Clips an ImageView's drawing to a rounded rectangle whose corner radius comes from a static
 * width shared by every instance. onDraw rebuilds the path from the current size on each draw.
 * Type 0 and zero-size views skip the clip.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Image clipped to rounded corners (radius from the border shadow width); type 0 draws it plain. */
public class RoundImageView extends ImageView {
    /**
     * Shared by all instances; setting it doesn't invalidate views already drawn.
     */
    private static int sShadowWidth;
    private int type;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public static void setBoderShadowWidth(int width) {
        sShadowWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (type == 0 || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        // The radius is a third of the width, with a minimum of 1 px: a width of 12 gives 4 px,
        // and 0 gives 1 px.
        float r = Math.max(sShadowWidth / 3f, 1f);
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        // restoreToCount removes the clip again, so later drawing on this canvas isn't cut off.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
