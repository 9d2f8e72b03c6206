// Part of the ad stand-ins (the TT ad SDK and the ad plugin's GDT source): the full-screen "player" of a reward video,
// laid over the activity's content. A countdown stands for the video; the close button is a skip while it runs; the
// optional bar at the bottom is the ad's download/see button.
package standin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VideoScreen {

    public interface Listener {
        void onShow();

        void onComplete();

        void onBarClick();

        void onClose(boolean completed);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ViewGroup parent;
    private final FrameLayout root;
    private final TextView time;
    private final Button close;
    private final Button bar;
    private final Listener listener;
    private int left;
    private boolean completed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (--left > 0) {
                time.setText(left + " s");
                main.postDelayed(this, 1000);
            } else {
                completed = true;
                time.setText("");
                close.setText("Close");
                listener.onComplete();
            }
        }
    };

    /** barText null: no bar. */
    public VideoScreen(Activity activity, String title, String barText, int seconds, final Listener listener) {
        this.listener = listener;
        left = seconds;
        // The screen is laid over the calling activity's content, whereas the real ad SDKs play
        // reward videos in an activity of their own. The back key therefore goes to the host
        // activity and not to this screen.
        parent = (ViewGroup) activity.findViewById(android.R.id.content);
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        root.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        time = new TextView(activity);
        time.setTextColor(Color.WHITE);
        root.addView(time, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        close = new Button(activity);
        close.setText("Skip");
        close.setContentDescription("close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.removeCallbacks(tick);
                parent.removeView(root);
                listener.onClose(completed);
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        bar = new Button(activity);
        bar.setContentDescription("bar");
        bar.setText(barText);
        bar.setVisibility(barText == null ? View.GONE : View.VISIBLE);
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBarClick();
            }
        });
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        parent.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        time.setText(left + " s");
        listener.onShow();
        main.postDelayed(tick, 1000);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setBarText(String text) {
        bar.setText(text);
    }
}
