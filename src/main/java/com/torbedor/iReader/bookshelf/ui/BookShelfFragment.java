package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.BookItem;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.bookshelf.ui.view.BSPagerPointView;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The bookshelf tab: the sign/digest header on top, the shelf's books below in pages with a page indicator. */
public class BookShelfFragment extends BaseFragment<Object> implements SignListener, View.OnClickListener {
    public static final int BOOKS_PER_PAGE = 9;
    private static final int COLUMNS = 3;
    private static final int REQUEST_LOGIN = 28672;

    private DigestLayout digestLayout;
    private ViewPager pager;
    private BSPagerPointView pointView;
    private final List<BookItem> books = new ArrayList<>();
    private Context appContext;
    private boolean resumedOnce;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        digestLayout = new DigestLayout(ctx);
        digestLayout.setViewClickListener(this);
        root.addView(digestLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pager = new ViewPager(ctx);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pointView.setCurrentPosition(position);
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        pointView = new BSPagerPointView(ctx);
        pointView.setPadding(0, Util.dipToPixel2(8), 0, Util.dipToPixel2(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(pointView, lp);

        appContext = ctx.getApplicationContext();
        SignController.getInstance().setUiCallback(this);
        SignController.getInstance().start(appContext);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBooks();
        if (resumedOnce) SignController.getInstance().refreshSignIfUnsigned();
        resumedOnce = true;
        digestLayout.updateByFlags(4 | 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        SignController.getInstance().saveShownIndex();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignController.getInstance().setUiCallback(null);
        SignController.getInstance().stop(appContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            SignController.getInstance().reloadSignData();
            SignController.getInstance().openSignPage();
        }
    }

    private void loadBooks() {
        books.clear();
        books.addAll(DBAdapter.getInstance().queryALLBook());
        pagerAdapter.notifyDataSetChanged();
        int pages = pagerAdapter.getCount();
        pointView.setRealPointCount(pages);
        pointView.setVisibility(pages > 0 ? View.VISIBLE : View.GONE);
        pointView.setCurrentPosition(Math.min(pager.getCurrentItem(), Math.max(pages - 1, 0)));
        pointView.requestLayout();
    }

    // ---- SignListener
    @Override
    public void onStateChanged(int state) {
        if (digestLayout != null) digestLayout.updateByFlags(state);
    }

    @Override
    public void onHeadRecommendDisabled() {
        digestLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean isPopupShown() {
        return false;
    }

    /** After a full refresh the header itself shows the new sign and digest data. */
    @Override
    public void showPopup() {
        digestLayout.updateByFlags(4 | 1);
    }

    // ---- header clicks
    @Override
    public void onClick(View v) {
        if (v == digestLayout.getSignLayout()) {
            ReadingEventTracker.clickBookshelfBlock("sign_in", "", digestLayout.getSignButton().getText().toString(), "sign_in", "", "");
            SignController.getInstance().openSignPage();
        } else if (v == digestLayout.getRecBookRead() || v == digestLayout.getRecBookCover() || v == digestLayout.getRecBookLayout()) {
            Object id = v.getTag(R.id.tag_key);
            if (!(id instanceof Integer)) return;
            String name = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
            if (v == digestLayout.getRecBookRead()) {
                digestLayout.trackSignClick(digestLayout.getRecBookRead().getText().toString());
            } else {
                digestLayout.trackRecBookClick((Integer) id, name);
            }
            ReadingEventTracker.clickBookshelfBlock("bk", String.valueOf(id), name, "booth", "", "");
            BookBrowserFragment.openStoreBook(getActivity(), (Integer) id);
        } else if (v.getTag() instanceof Boolean) {
            boolean calendar = (Boolean) v.getTag();
            SignController sc = SignController.getInstance();
            DigestData d = calendar ? sc.getCalendarDigest() : sc.getDigestAt(sc.currentDigestIndex);
            String url = d == null ? null : calendar ? (d.mCalendar == null ? null : d.mCalendar.url) : d.mUrl;
            ReadingEventTracker.clickBookshelfBlock("link", "", digestLayout.getDigestText().getText().toString(), calendar ? "calendar" : "digest", "", "");
            if (url != null && !url.isEmpty()) EntranceLauncher.startUrl(URL.appendURLParam(url), "");
        }
    }

    private void openBook(BookItem book) {
        ReadingEventTracker.clickBookshelfBlock("bk", String.valueOf(book.mBookID), book.mName, "shelf", "", "");
        BookBrowserFragment.open(getActivity(), book);
    }

    // ---- shelf pages
    private View makePage(Context ctx, int page) {
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(12);
        grid.setPadding(pad, pad, pad, pad);
        int from = page * BOOKS_PER_PAGE;
        int to = Math.min(books.size(), from + BOOKS_PER_PAGE);
        LinearLayout row = null;
        for (int i = from; i < to; i++) {
            if ((i - from) % COLUMNS == 0) {
                row = new LinearLayout(ctx);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            row.addView(makeBook(ctx, books.get(i)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        for (int rest = (to - from) % COLUMNS; rest > 0 && rest < COLUMNS; rest++) {
            row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 0, 1));
        }
        return grid;
    }

    private View makeBook(Context ctx, final BookItem book) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dipToPixel2(8);
        cell.setPadding(pad, pad, pad, pad);
        BookCoverView cover = new BookCoverView(ctx);
        cover.setShowShadow(true);
        if (book.mCoverPath != null && new File(book.mCoverPath).isFile()) {
            cover.setImageBitmap(BitmapFactory.decodeFile(book.mCoverPath));
        } else {
            cover.setBackgroundColor(0xffd8dde6);
        }
        cell.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView name = new TextView(ctx);
        name.setText(book.mName);
        name.setSingleLine(true);
        name.setTextSize(13);
        cell.addView(name);
        cell.setTag(book);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBook(book);
            }
        });
        return cell;
    }

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return (books.size() + BOOKS_PER_PAGE - 1) / BOOKS_PER_PAGE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = makePage(container.getContext(), position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };
}
