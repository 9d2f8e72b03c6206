/*
 * Builds the bookshelf header view. It stacks a sign-in row, a digest row and a daily
 * recommended-book slot, and fills them from SignController data and values cached in
 * SPHelperTemp. The digest row shows either text with an image or a calendar tile. Callers drive
 * it through updateByFlags, which refreshes the sign row, the digest row or both. refreshDigest
 * first asks tryShowRecBook whether the recommended book should replace the digest, and pauses the
 * controller's digest while it does. Child clicks all go to the one listener given to
 * setViewClickListener, which must be set before any click arrives, and image callbacks check a
 * view tag or recBookShown before drawing.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.RecBookCoverUrls;
import com.torbedor.iReader.bookshelf.ui.BookCoverImageView;
import com.torbedor.iReader.business.rewardVideo.RewardBean;
import com.torbedor.iReader.business.rewardVideo.RewardCallback;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.Entrance.EntranceLauncher;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadManager;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtils;
import com.torbedor.iReader.tools.StringHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;
import fn.ProgressAnimDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestLayout extends LinearLayout implements View.OnClickListener {


	/**
	 * Labels for the recommended-book button; tryShowRecBook picks the first for ordinary books
	 * and the second for types 26 and 27.
	 */
	public static final String TEXT_FREE_READ = "\u514d\u8d39\u8bd5\u8bfb";
	public static final String TEXT_FREE_LISTEN = "\u514d\u8d39\u8bd5\u542c";

	private LinearLayout signLayout;
	private LinearLayout titleLayout;
	private RelativeLayout bottomLayout;
	private ImageView rightArrow;
	private TextView digestText;
	private RoundImageView digestMedia;
	private TextView signButton;
	private View divider;
	private OnClickListener viewClickListener;
	private AutoScrollTextView signTip;
	private ImageView signIcon;

	// 日历
	private ImageView firstNumImage;
	private ImageView secondNumImage;
	private ImageView todayImage;
	private RelativeLayout calendarLayout;
	/**
	 * True when the last digest drawn had mDataType 1; tryShowRecBook resets it to false, and
	 * onClick attaches it as a tag on digest clicks.
	 */
	private boolean isCalendarType;

	/**
	 * Maps one digit character to its drawable; the calendar tile draws the day as two of these,
	 * and get returns null for any key other than "0" to "9".
	 */
	public static final Map<String, Integer> CALENDAR_NUM_ICONS = new HashMap<String, Integer>() {{
		put("0", R.drawable.calendar_icon_zero);
		put("1", R.drawable.calendar_icon_one);
		put("2", R.drawable.calendar_icon_two);
		put("3", R.drawable.calendar_icon_three);
		put("4", R.drawable.calendar_icon_four);
		put("5", R.drawable.calendar_icon_five);
		put("6", R.drawable.calendar_icon_six);
		put("7", R.drawable.calendar_icon_seven);
		put("8", R.drawable.calendar_icon_eight);
		put("9", R.drawable.calendar_icon_nine);
	}};

	/**
	 * refreshDigest draws index 1 for the first calendar type string it checks and index 0 for the
	 * second.
	 */
	public static final int[] CALENDAR_TYPE_ICONS = new int[]{
			R.drawable.calendar_icon_avoid,
			R.drawable.calendar_icon_appropriate
	};

	private FrameLayout imageLayout;
	private RelativeLayout recBookLayout;
	private RelativeLayout recCoverLayout;
	private BookCoverImageView recBookCover;
	private ImageView voiceTag;
	private ProgressAnimDrawable recBookDrawable;
	private TextView recBookTitle;
	private TextView recBookDesc;
	private TextView recBookRead;
	/**
	 * Set once the recommended-book views are filled; it stops them being refilled on each refresh
	 * and lets late image or description callbacks be dropped once the digest is back.
	 */
	private boolean recBookShown;
	/**
	 * When true, the next tryShowRecBook that shows the slot requests a fresh description even if
	 * one is cached; requestRecBookDesc clears it.
	 */
	private boolean needRefreshRecDes;

	public DigestLayout(Context context) {
		super(context);
		initView(context);
	}

	public DigestLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * Shared by all three constructors; findViews must run before setClickListeners, or the
	 * listeners would be set on null fields.
	 */
	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.bookshelf_digest_layout, this);
		findViews();
		setClickListeners();
	}

	private void findViews() {
		signLayout = (LinearLayout) findViewById(R.id.sign_layout);
		bottomLayout = (RelativeLayout) findViewById(R.id.sign_bottom_layout_id);
		divider = findViewById(R.id.line);
		signIcon = (ImageView) findViewById(R.id.sign_icon);
		signButton = (TextView) findViewById(R.id.sign_view);
		signTip = (AutoScrollTextView) findViewById(R.id.sign_tip);

		digestText = (TextView) findViewById(R.id.digest_text);
		titleLayout = (LinearLayout) findViewById(R.id.ll_title);
		rightArrow = (ImageView) findViewById(R.id.right_go);
		digestMedia = (RoundImageView) findViewById(R.id.digest_media);
		digestMedia.setType(2);
		// setBoderShadowWidth is a static call, not made on digestMedia.
		RoundImageView.setBoderShadowWidth(Util.dipToPixel2(12));

		firstNumImage = (ImageView) findViewById(R.id.iv_first_num);
		secondNumImage = (ImageView) findViewById(R.id.iv_sec_num);
		todayImage = (ImageView) findViewById(R.id.iv_today);
		calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
		imageLayout = (FrameLayout) findViewById(R.id.fl_image);

		recBookLayout = (RelativeLayout) findViewById(R.id.rl_rec_book);
		recCoverLayout = (RelativeLayout) findViewById(R.id.rl_rec_cover);
		recBookCover = (BookCoverImageView) findViewById(R.id.iv_rec_book);
		voiceTag = (ImageView) findViewById(R.id.iv_voice_tag);
		recBookTitle = (TextView) findViewById(R.id.tv_rec_book_title);
		recBookDesc = (TextView) findViewById(R.id.tv_rec_book_desc);
		recBookRead = (TextView) findViewById(R.id.tv_rec_book_read);
	}

	/**
	 * These eight children report to onClick; signTip gets its own listener in setSignData
	 * instead.
	 */
	private void setClickListeners() {
		digestText.setOnClickListener(this);
		digestMedia.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		titleLayout.setOnClickListener(this);
		calendarLayout.setOnClickListener(this);
		recBookLayout.setOnClickListener(this);
		recBookRead.setOnClickListener(this);
		recBookCover.setOnClickListener(this);
	}

	public TextView getSignButton() {
		return signButton;
	}

	public LinearLayout getSignLayout() {
		return signLayout;
	}

	public LinearLayout getTitleLayout() {
		return titleLayout;
	}

	public TextView getDigestText() {
		return digestText;
	}

	public ImageView getDigestMedia() {
		return digestMedia;
	}

	public RelativeLayout getCalendarLayout() {
		return calendarLayout;
	}

	public RelativeLayout getRecBookLayout() {
		return recBookLayout;
	}

	public TextView getRecBookRead() {
		return recBookRead;
	}

	public View getRecBookCover() {
		return recBookCover;
	}

	/**
	 * Bit 4 refreshes the sign row and shows the bottom area; bit 1 refreshes the digest. Flags 5
	 * runs both, the sign block first. In free mode the divider, title and image area are hidden
	 * and refreshDigest is skipped.
	 */
	public void updateByFlags(int flags) {
		if ((flags & 4) == 4) {
			if (!FreeModeManager.getInstance().isFreeMode()) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
			}
			// In free mode setBottomVisibility leaves the divider alone, so the GONE set just
			// above stays.
			setBottomVisibility(View.VISIBLE);
			refreshSignData();
		}
		if ((flags & 1) == 1) {
			if (!FreeModeManager.getInstance().isFreeMode()) {
				titleLayout.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				refreshDigest();
			} else {
				divider.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
			}
		}
	}

	public boolean isCalendarType() {
		return isCalendarType;
	}

	private void refreshSignData() {
		SignData signData = SignController.getInstance().getSignData();
		setSignData(signData);
	}

	/**
	 * 刷新书摘
	 */
	private void refreshDigest() {
		// While the recommended book is shown, advanceDigest is not called and the controller's
		// digest is paused.
		if (tryShowRecBook()) {
			titleLayout.setVisibility(View.GONE);
			SignController.getInstance().setDigestPaused(true);
			return;
		}

		recBookShown = false;
		SignController.getInstance().setDigestPaused(false);
		recBookLayout.setVisibility(View.GONE);
		titleLayout.setVisibility(View.VISIBLE);

		// A null result returns early, leaving the previous text, image and margins in place.
		DigestData digestData = SignController.getInstance().advanceDigest();
		if (digestData == null) return;
		isCalendarType = (digestData.mDataType == 1);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
		String digestStr;
		// Default data shows a fallback string with no image or arrow; Device.getNetType returning
		// -1 selects the no-network text in the tertiary color.
		if (digestData.isDefault) {
			if (Device.getNetType() == -1) {
				digestStr = APP.getString(R.string.book_shelf_digest_no_network);
				digestText.setText(digestStr);
				digestText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
			} else {
				digestStr = APP.getString(R.string.sign_default_text1);
				digestText.setText(digestStr);
				digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
			}
			// 没有图片文字左对齐
			lp.leftMargin = (int) (APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left_without_icon));
			lp.rightMargin = Util.dipToPixel2(16);
			digestMedia.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);

			Bitmap defaultMediaBmp = VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default);
			digestMedia.setImageBitmap(defaultMediaBmp);
			imageLayout.setVisibility(View.GONE);
		} else {
			if (isCalendarType) {
				// Calendar data without mCalendar returns before the text or layout params are
				// written.
				if (digestData.mCalendar == null) return;
				calendarLayout.setVisibility(View.VISIBLE);
				// Text is the title, a colon and the description with newlines removed, e.g. title
				// T and desc "a\nb" give "T: ab"; a null title would print as "null".
				digestStr = digestData.mCalendar.title + ": ";
				digestStr += (digestData.mCalendar.desc != null) ? digestData.mCalendar.desc.replaceAll("\n", "") : "";

				String day = digestData.mCalendar.day;
				// A one-digit day such as "7" draws 0 then 7; longer days use only their first two
				// characters, so "12" draws 1 then 2.
				if (!StringHelper.isEmpty(day) && StringHelper.isNumeric(day)) {
					if (day.length() < 2) {
						firstNumImage.setImageResource(CALENDAR_NUM_ICONS.get("0"));
						secondNumImage.setImageResource(CALENDAR_NUM_ICONS.get(day));
					} else {
						firstNumImage.setImageResource(CALENDAR_NUM_ICONS.get(String.valueOf(day.toCharArray()[0])));
						secondNumImage.setImageResource(CALENDAR_NUM_ICONS.get(String.valueOf(day.toCharArray()[1])));
					}
				}

				// Only the two listed type strings change the tile; any other type keeps the
				// previous background and icon.
				if ("宜".equals(digestData.mCalendar.type)) {
					calendarLayout.setBackgroundColor(0xfff9d4d2);
					todayImage.setImageResource(CALENDAR_TYPE_ICONS[1]);
				} else if ("忌".equals(digestData.mCalendar.type)) {
					calendarLayout.setBackgroundColor(0xffd7e7f9);
					todayImage.setImageResource(CALENDAR_TYPE_ICONS[0]);
				}

				// These loads pass no listener, so they only fetch the calendar and book images to
				// their file paths; nothing here draws them.
				if (!StringHelper.isEmpty(digestData.mCalendar.image)) {
					String fileName = FileDownloadConfig.getDownloadFullIconPath(digestData.mCalendar.image);
					VolleyLoader.getInstance().get(digestData.mCalendar.image, fileName, null);
				}
				if (digestData.mCalendar.book != null && !StringHelper.isEmpty(digestData.mCalendar.book.image)) {
					String fileName = FileDownloadConfig.getDownloadFullIconPath(digestData.mCalendar.book.image);
					VolleyLoader.getInstance().get(digestData.mCalendar.book.image, fileName, null);
				}
			} else {
				digestStr = digestData.mDigest;
				calendarLayout.setVisibility(View.GONE);
				digestMedia.setVisibility(View.VISIBLE);
				String fileName = FileDownloadConfig.getDownloadFullIconPath(digestData.mPic);
				// The file path doubles as a tag on digestMedia. The callback draws only while the
				// response cache key still equals that tag, so a slow load for an earlier digest
				// cannot replace the current image.
				digestMedia.setTag(R.id.bitmap_str_key, fileName);
				VolleyLoader.getInstance().get(digestData.mPic, fileName, new ImageListener() {
					@Override
					public void onErrorResponse(ErrorVolley error) {

					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						if (!BitmapUtils.isRecycle(response.mBitmap)) {
							if (response.mCacheKey.equals(digestMedia.getTag(R.id.bitmap_str_key))) {
								digestMedia.setImageBitmap(response.mBitmap);
							}
						}
					}
				});
			}

			imageLayout.setVisibility(View.VISIBLE);
			digestText.setText(digestStr);
			digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
			rightArrow.setVisibility(View.VISIBLE);
			// With an image the text uses the margin that leaves room for it and no right margin.
			lp.leftMargin = (int) (APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left));
			lp.rightMargin = 0;
		}
		// Margins are applied only on paths that reach here; the early returns above keep the old
		// params.
		titleLayout.setLayoutParams(lp);
	}

	public void setViewClickListener(OnClickListener lis) {
		viewClickListener = lis;
	}

	@Override
	public void onClick(View v) {
		// These four digest views carry isCalendarType as their plain tag so the shared listener
		// can tell a calendar click from a text digest; the recommended-book views keep the keyed
		// tags set in tryShowRecBook.
		if (v == digestText || v == digestMedia
				|| v == titleLayout || v == calendarLayout) {
			v.setTag(isCalendarType);
		}

		viewClickListener.onClick(v);
	}

	/**
	 * Null data returns without touching the views. The button prefers buttonText and falls back
	 * to the signed or unsigned string, and the icon follows the signed state until a
	 * buttonIconUrl image replaces it.
	 */
	public void setSignData(SignData signData) {
		if (signData == null) return;
		if (signData.is_signed) {
			signButton.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_signed));
			signIcon.setImageResource(R.drawable.get_welf);
		} else {
			signButton.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_unsigned));
			signIcon.setImageResource(R.drawable.gold);
		}
		signTip.setStrList(signData.getTipShowList());
		int pos = signData.getRewardTipIndex();
		// The entry at getRewardTipIndex is drawn in the highlight color among the scrolling tips.
		signTip.setSpecailTextColor(pos, getResources().getColor(R.color.barcode_light_on_color));
		// 预拉视频广告信息
		RewardVideoPreloader.getInstance().preLoad("video_bookshelf");
		signTip.setEventData(signData.tipList);

		if (!TextUtils.isEmpty(signData.buttonIconUrl)) {
			String iconFilePath = FileDownloadConfig.getDownloadFullIconPath(signData.buttonIconUrl);
			// Same tag check as the digest image: a late icon for an older URL is not drawn.
			signIcon.setTag(R.id.bitmap_str_key, iconFilePath);
			VolleyLoader.getInstance().get(signData.buttonIconUrl, iconFilePath, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {

				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					if (!BitmapUtils.isRecycle(response.mBitmap)) {
						if (response.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key))) {
							signIcon.setImageBitmap(response.mBitmap);
						}
					}
				}
			});
		}

		// Each call replaces the listener, which captures this signData, so taps always act on the
		// latest data set.
		signTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Util.inQuickClick()) return;
				List<SignData.SignDigestInfo> signDigestInfoList = signData.tipList;
				// getCurrentIndex is the tip currently scrolled into view; an index at or past the
				// end of tipList, or a null tipList, does nothing.
				int pos = signTip.getCurrentIndex();
				if (signDigestInfoList != null && pos < signDigestInfoList.size()) {
					SignData.SignDigestInfo info = signDigestInfoList.get(pos);
					if (info == null) return;
					// A reward tip opens the bookshelf video and logs an ad click right away; the
					// callback decrements the controller's reward tip whether the video succeeded
					// or not.
					if (info.type == SignData.TYPE_REWARD) {
						RewardVideoManager2.getInstance().showAd(PluginRely.getCurrActivity(), "video_bookshelf", new RewardCallback() {
							@Override
							public void onResult(boolean isSuccess, RewardBean info) {
								SignController.getInstance().decrementRewardTip();
							}
						});
						EventMapData pageMapData = new EventMapData();
						pageMapData.page_type = "bookshelf";
						pageMapData.page_name = "\u4e66\u67b6\u9875";
						pageMapData.cli_res_type = "ad";
						pageMapData.cli_res_id = "";
						pageMapData.cli_res_name = "\u89c2\u770b\u89c6\u9891";
						HashMap<String, String> ext = new HashMap<>();
						ext.put("ad_source", RewardVideoManager2.getInstance().resolveAdSource("video_bookshelf"));
						pageMapData.ext = ext;
						Util.clickEvent(pageMapData);
					} else {
						// A link tip with an empty url does nothing. Id "-1" opens the raw url
						// through PluginRely under a fixed name; other ids get appendURLParam and
						// open through EntranceLauncher. Both log a digest link click.
						String url = info.url;
						if (TextUtils.isEmpty(url)) return;
						Map<String, String> data = new ArrayMap<>();
						if ("-1".equals(info.id)) {
							PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
							data.put("cli_res_id", "");
							data.put("cli_res_name", "降价提醒");
						} else {
							url = URL.appendURLParam(url);
							EntranceLauncher.startUrl(url, "");
							data.put("cli_res_id", info.id);
							data.put("cli_res_name", info.name);
						}

						data.put("page_type", "digest");
						data.put("page_name", "\u4e66\u6458");
						data.put("cli_res_type", "link");
						BEvent.clickEvent(data, true, null);
					}
				}
			}
		});
	}

	/**
	 * Null checks let this run on any view state; outside free mode the divider follows the bottom
	 * area's visibility.
	 */
	public void setBottomVisibility(int visibility) {
		if (bottomLayout != null) {
			bottomLayout.setVisibility(visibility);
		}
		if (divider != null && !FreeModeManager.getInstance().isFreeMode()) {
			// 隐藏上方签到时才隐藏分割线
			divider.setVisibility(visibility);
		}
	}

	public void setNeedRefreshRecDes(boolean flag) {
		needRefreshRecDes = flag;
	}

	/**
	 * Returns true when the recommended-book slot takes the digest's place. It needs the
	 * controller's today flag, a positive stored id and a non-empty name, and the book must not be
	 * on the shelf. Each failed check after the first also calls ApkDownloadManager.reset.
	 */
	private boolean tryShowRecBook() {
		if (!SignController.getInstance().isRecBookShownToday()) {
			return false;
		}
		// 推荐书id或书名未设置，或该书已在书架时不展示此位
		int bookId = SPHelperTemp.getInstance().getInt("sp_rec_book_id", 0);
		String bookName = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
		if (bookId <= 0 || TextUtils.isEmpty(bookName)) {
			ApkDownloadManager.reset();
			return false;
		}
		int bookType = SPHelperTemp.getInstance().getInt("sp_rec_book_type", 0);
		boolean isExist;
		// Types 26 and 27 are checked through PluginRely, all others in the local book database.
		if (26 == bookType || 27 == bookType) {
			isExist =  PluginRely.isExistInBookshelf(bookType, bookId);
		} else {
			isExist = DBAdapter.getInstance().queryBookIDIsExist(bookId);
		}
		if (isExist) {
			ApkDownloadManager.reset();
			return false;
		}

		// Views are filled only while recBookShown is false; it resets only when refreshDigest
		// falls back to the digest, so later calls reuse the filled views.
		if (!recBookShown) {
			// 首次展示推荐书
			recBookShown = true;
			recBookLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);
			isCalendarType = false;
			// These tags carry id, type and name for the click listener; recBookRead gets no name
			// tag but later gets the enc tag from applyRecBookDesc.
			recBookLayout.setTag(R.id.tag_key, bookId);
			recBookLayout.setTag(R.id.tag_book_type, bookType);
			recBookLayout.setTag(R.id.tag_book_name, bookName);
			recBookCover.setTag(R.id.tag_key, bookId);
			recBookCover.setTag(R.id.tag_book_type, bookType);
			recBookCover.setTag(R.id.tag_book_name, bookName);
			recBookRead.setTag(R.id.tag_key, bookId);
			recBookRead.setTag(R.id.tag_book_type, bookType);

			if (26 == bookType || 27 == bookType) {
				// 听书
				voiceTag.setVisibility(View.VISIBLE);
				// The drawable on voiceTag is started and stopped later by updateVoiceTagAnim.
				recBookDrawable = new ProgressAnimDrawable(voiceTag, 1f);
				voiceTag.setBackgroundDrawable(recBookDrawable);
				voiceTag.setTag(R.id.tag_key, bookId);
				recBookRead.setText(TEXT_FREE_LISTEN);
			} else {
				// 书籍
				voiceTag.setVisibility(View.GONE);
				recBookDrawable = null;
				recBookRead.setText(TEXT_FREE_READ);
			}
			recBookTitle.setText(bookName);
			// 封面
			int coverWidth;
			int coverHeight;
			// Type 27 uses a 1:1 cover of 50 dp; the others use 100:133, about 43.33 by 57.67 dp.
			// The wrapping layout is 4 dp larger each way, e.g. 54 by 54 dp for type 27.
			int widthPad = Util.dipToPixel(getContext(), 4);
			int heightPad = Util.dipToPixel(getContext(), 4);
			if (27 == bookType) {
				recBookCover.setWH(1, 1);
				coverWidth = Util.dipToPixel(getContext(), 50);
				coverHeight = coverWidth;
				recBookCover.setHeight(coverHeight);
				recCoverLayout.getLayoutParams().width = coverWidth + widthPad;
				recCoverLayout.getLayoutParams().height = coverHeight + heightPad;
			} else {
				recBookCover.setWH(100, 133);
				coverWidth = Util.dipToPixel(getContext(), 43.33f);
				coverHeight = Util.dipToPixel(getContext(), 57.67f);
				recBookCover.setHeight(coverHeight);
				recCoverLayout.getLayoutParams().width = coverWidth + widthPad;
				recCoverLayout.getLayoutParams().height = coverHeight + heightPad;
			}
			String coverUrl = RecBookCoverUrls.getCoverUrl(bookType, bookId);
			// Type 27 adds isSquare=1 to the cover url for its square cover.
			if (bookType == 27) {
				coverUrl += "&isSquare=1";
			}
			// No file path is given. The callback draws only while recBookShown is true, so a late
			// cover is dropped once the digest is back.
			VolleyLoader.getInstance().get(coverUrl, null, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {

				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					if (!BitmapUtils.isRecycle(response.mBitmap) && recBookShown) {
						recBookCover.setImageBitmap(response.mBitmap);
					}
				}
			}, coverWidth, coverHeight);
			// 优先取缓存中的数据，若无数据则重新请求
			String enc = SPHelperTemp.getInstance().getString("sp_rec_book_enc", "");
			String desc = SPHelperTemp.getInstance().getString("sp_rec_book_desc", "");
			// Both cached values must be non-empty, otherwise a fresh request is made.
			if (TextUtils.isEmpty(enc) || TextUtils.isEmpty(desc)) {
				requestRecBookDesc(bookId, bookType);
			} else {
				applyRecBookDesc(false, desc, enc);
			}
		}
		// 若标志则重新请求推荐书描述
		if (needRefreshRecDes) {
			// On a first show with an empty cache the request above already cleared the flag, so
			// only one request is made.
			requestRecBookDesc(bookId, bookType);
		}

		// Exposure is reported on every call that returns true, not only on the first show.
		exposeRecBook(bookId, bookName);
		return true;
	}

	/**
	 * The flag is cleared before the request, so a failure is not retried on the next refresh; a
	 * success goes to applyRecBookDesc with caching on.
	 */
	private void requestRecBookDesc(final int bookId, final int bookType) {
		needRefreshRecDes = false;
		SignController.getInstance().requestRecBookDesc(bookId, bookType, new SignController.RecBookCallback() {
			@Override
			public void onSuccess(String desc, String enc) {
				applyRecBookDesc(true, desc, enc);
			}

			@Override
			public void onFailure() {

			}
		});
	}

	/**
	 * Results arriving after the slot is hidden are dropped and not cached. Cached values are
	 * applied with cache false so they are not written back.
	 */
	private void applyRecBookDesc(boolean cache, String desc, String enc) {
		if (recBookShown && recBookDesc != null) {
			recBookDesc.setText(desc);
			recBookRead.setTag(R.id.tag_enc_str, enc);
			if (cache) {
				SPHelperTemp.getInstance().setString("sp_rec_book_desc", desc);
				SPHelperTemp.getInstance().setString("sp_rec_book_enc", enc);
			}
		}
	}

	// 曝光
	private void exposeRecBook(int bookId, String bookName) {
		// Builds one block holding one book resource and sends it as a show event for the
		// bookshelf page.
		EventMapData mapData = new EventMapData();

		ExposeBlock block = new ExposeBlock();
		block.id = "booth";
		block.name = "\u6bcf\u65e5\u63a8\u8350\u4f4d";
		block.type = "booth_id";
		block.pos = "";
		block.res = new ArrayList<>();
		BlockRes res = new BlockRes();
		res.id = String.valueOf(bookId);
		res.name = bookName;
		res.type = "bk";
		res.pos = "";
		block.res.add(res);

		mapData.blocks = new ArrayList<>();
		mapData.blocks.add(block);

		mapData.page_type = "bookshelf";
		mapData.page_name = "\u4e66\u67b6";
		mapData.cli_res_type = "expose";

		mapData.station_uid = "S15548796681129";
		Util.showEvent(mapData);
	}

	// 推荐位按钮点击
	public void trackSignClick(String clickSign) {
		// clickSign becomes the resource name of a button click in the recommended-book block.
		EventMapData mapData = new EventMapData();
		mapData.page_type = "bookshelf";
		mapData.page_name = "\u4e66\u67b6";
		mapData.cli_res_type = "btn";
		mapData.cli_res_id = "";
		mapData.cli_res_name = clickSign;
		mapData.cli_res_pos = "";

		mapData.block_type = "booth";
		mapData.block_name = "\u6bcf\u65e5\u63a8\u8350\u4f4d";
		mapData.block_id = "booth_id";
		mapData.block_pos = "";

		mapData.station_uid = "S155487983905424";
		Util.clickEvent(mapData);
	}

	// 推荐书点击
	public void trackRecBookClick(int id, String name) {
		// Logs a book click in the same block as trackSignClick, with the book id as text.
		EventMapData mapData = new EventMapData();
		mapData.page_type = "bookshelf";
		mapData.page_name = "\u4e66\u67b6";
		mapData.cli_res_type = "bk";
		mapData.cli_res_id = String.valueOf(id);
		mapData.cli_res_name = name;
		mapData.cli_res_pos = "";

		mapData.block_type = "booth";
		mapData.block_name = "\u6bcf\u65e5\u63a8\u8350\u4f4d";
		mapData.block_id = "booth_id";
		mapData.block_pos = "";

		mapData.station_uid = "S155487745496629";
		Util.clickEvent(mapData);
	}

	/**
	 * Acts only while an audio book's drawable is shown. A missing or non-Integer tag counts as id
	 * 0. Any other bookId stops the animation; a match starts or stops it by play, and invalidate
	 * redraws voiceTag after a stop.
	 */
	public void updateVoiceTagAnim(int bookId, boolean play) {
		if (recBookShown && recBookDrawable != null && voiceTag != null && voiceTag.getVisibility() == VISIBLE) {
			Object tag = voiceTag.getTag(R.id.tag_key);
			int id = tag instanceof Integer ? (int) tag : 0;
			if (bookId != id) {
				recBookDrawable.stop();
				voiceTag.invalidate();
				return;
			}

			if (play) {
				recBookDrawable.start();
			} else {
				recBookDrawable.stop();
				voiceTag.invalidate();
			}
		}
	}
}
