/*
 * Builds and shows a free-mode offer dialog entirely in code, with no layout file: a white
 * vertical box holding an optional image, a line of text, an open button and a detail link. Both
 * clickable views share one wrapper listener. The wrapper closes the dialog and then hands the
 * click to the caller's listener, which can tell the two views apart by their ids.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/** Popups shown over the bookshelf. */
public class BookShelfPopupHelper {

    /**
     * The free-mode offer: optional image, a text, the open button (R.id.one_bt_open) and the detail link
     * (R.id.for_detail). A click closes the dialog and goes to the listener.
     */
    public static void showFreeModePopup(Activity activity, Bitmap image, final View.OnClickListener listener) {
        // A null or finishing activity has no usable window for a dialog, so nothing is shown and
        // the listener is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This is 16dp converted to pixels; at density 3.0 it is 48px, used for the box padding
        // and the text spacing.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad);
        // Without an image, the box starts with the text.
        if (image != null) {
            ImageView imageView = new ImageView(activity);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(image);
            box.addView(imageView);
        }
        TextView text = new TextView(activity);
        text.setText("开启免费模式，看广告免费读全站好书");
        text.setPadding(0, pad, 0, pad);
        box.addView(text);

        // The dialog is dismissed first, so the listener's work, such as opening another screen,
        // runs with the dialog already gone; the view passed on keeps its id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        };
        Button open = new Button(activity);
        open.setId(R.id.one_bt_open);
        open.setText("立即开启");
        open.setOnClickListener(click);
        box.addView(open);
        TextView detail = new TextView(activity);
        detail.setId(R.id.for_detail);
        detail.setText("了解详情");
        detail.setPadding(0, pad, 0, 0);
        detail.setOnClickListener(click);
        box.addView(detail);

        dialog.setContentView(box);
        dialog.show();
    }
}
