/*
 * Draws three bottom-aligned bars inside its bounds and animates them by posting a runnable on the
 * host view every 100 ms. Each tick increments a frame counter and invalidates both the drawable
 * and the host, and draw turns the frame into a sine phase for each bar. stop resets the frame, so
 * the bars return to fixed heights.
 */
package fn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/** "Playing" mark of an audio book: three bars whose heights move while started. */
public class ProgressAnimDrawable extends Drawable {
    private static final long FRAME = 100;
    private final View host;
    private final float scale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private int frame;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            frame++;
            invalidateSelf();
            host.invalidate();
            host.postDelayed(this, FRAME);
        }
    };

    public ProgressAnimDrawable(View host, float scale) {
        this.host = host;
        this.scale = scale;
        paint.setColor(0xffe8554d);
    }

    public void start() {
        // Keeps a second tick loop from being posted.
        if (running) return;
        running = true;
        host.postDelayed(tick, FRAME);
    }

    public void stop() {
        running = false;
        host.removeCallbacks(tick);
        frame = 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Each bar is a seventh of the scaled width, placed at 1, 3 and 5 widths from the left;
        // for example, 70 px with scale 1 gives 10 px bars at 10, 30 and 50.
        float w = b.width() * scale / 7f;
        for (int i = 0; i < 3; i++) {
            // Each bar swings between a third and the full height, a third of a period apart.
            double phase = running ? (frame + i * 3) * Math.PI / 5 : i;
            float h = b.height() * scale * (float) (0.66 + 0.33 * Math.sin(phase));
            float left = b.left + w * (1 + 2 * i);
            canvas.drawRect(left, b.bottom - h, left + w, b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
