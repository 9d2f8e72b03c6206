/*
 * Decides whether a reward-video page should be appended at a chapter's end and, if so, builds it
 * as UTF-8 XHTML wrapped in a JNIChapterPatchItem. getPatchItem branches on FreeModeManager's mode
 * and on the book's source. It asks the RewardVideoManager singleton about remaining counts,
 * repeats, intervals and frequency. buildFeePatch or buildFreePatch then loads a template from the
 * cover directory, caches it and fills its placeholders. Only the free template uses the colours
 * from setBgColor and setTextColor, so those must be set before buildFreePatch runs.
 * reportExposure separately filters out repeated exposure tracking.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class RewardChapterPatcher {

    public static final String     TAG              = "RewardVideo";
    private             int        textColor;
    private             int        bgColor;
    private             String     chapterTemplate;
    private             String     chapterFreeTemplate;

    /**
     * Holds at most one key, because reportExposure clears the list before adding. Only a repeat
     * of the most recent exposure is suppressed.
     */
    private List<String> shownKeys = new ArrayList<String>();

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * In free mode this checks TYPE_FREE. Otherwise it checks TYPE_LOCAL for bookType 0 and
     * TYPE_CHAPTER for any other type. It returns true when the chosen type has no remaining
     * count.
     */
    public boolean canShowReward(int bookType, int bookId) {
        if(!FreeModeManager.getInstance().isFreeMode()) {
            if(bookType == 0){
                return !RewardVideoManager.getInstance().hasRemainCount(RewardVideoManager.TYPE_LOCAL);
            }else{
                return !RewardVideoManager.getInstance().hasRemainCount(RewardVideoManager.TYPE_CHAPTER);
            }
        }else{//免费模式
            return !RewardVideoManager.getInstance().hasRemainCount(RewardVideoManager.TYPE_FREE);
        }
    }

    /**
     * Returns null whenever no page should be shown. In fee mode, the local and online branches
     * both check limits and then frequency. In free mode, only online chapters that are not
     * purchased can get a page.
     */
    public JNIChapterPatchItem getPatchItem(int bookId, int chapterId, boolean isBookLocal, boolean serialCmp, int serialNo) {
        if(!FreeModeManager.getInstance().isFreeMode()){
            // 收费模式
            if (isBookLocal) {
                // 本地书
                LOG.D("GZGZ","isLocalBook");
                // serialNo is compared with localConfig.minChapter. Without a local config,
                // hasEnoughChapters returns false and nothing is built.
                if (!RewardVideoManager.getInstance().hasEnoughChapters(serialNo)) {
                    // 总章节数达不到最低配置，不发福利
                    LOG.D("GZGZ","hasEnoughChapsOfLocalBook");
                    return null;
                }

                // 次数、排重、间隔限制
                if (RewardVideoManager.getInstance().isLimited(bookId, chapterId, RewardVideoManager.TYPE_LOCAL)) {
                    LOG.D("GZGZ","checkRemoveRewardButton");
                    return null;
                }

                int frequency = RewardVideoManager.getInstance().getFrequency(RewardVideoManager.TYPE_LOCAL);
                // A frequency of 0 disables the page, -1 shows it on every chapter, and any other
                // value shows it when chapterId is a multiple of that value. Example: frequency 3
                // shows it on chapters 0, 3 and 6, while chapter 4 gives 4%3=1 and ends at null.
                if (chapterId >= 0) {
                    if (frequency != 0 &&
                            (frequency == -1 || chapterId % frequency == 0)) {
                        try {
                            // Passing true makes fillFeeTemplate use the local-book reward text.
                            return buildFeePatch(true);
                        } catch (Throwable e) {
                            LOG.E(TAG, e.toString());
                            return null;
                        }
                    }
                }
                LOG.D("GZGZ","GAPPPPPPPPPPPPPPPPPPPPPPPPPP");
            } else { // 在线区
                // Purchased chapters get no page; control drops to the final return null.
                if (serialCmp) {
                    // 已经购买
                } else {
                    if (RewardVideoManager.getInstance().isLimited(bookId, chapterId, RewardVideoManager.TYPE_CHAPTER)) {
                        return null;
                    }
                    // 按章节配置
                    int frequency = RewardVideoManager.getInstance().getFrequency(RewardVideoManager.TYPE_CHAPTER);
                    if (chapterId >= 0) {
                        if (frequency != 0 &&
                                (frequency == -1 || chapterId % frequency == 0)) {
                            try {
                                return buildFeePatch(false);
                            } catch (Throwable e) {
                                LOG.E(TAG, e.toString());
                                return null;
                            }
                        }
                    }
                    LOG.D("GZGZ","GAPPPPPPPPPPPPPPPPPPPPPPPPPP");
                }
            }
            return null;
        }else{
            // 免费模式
            if (!isBookLocal) {
                if (!serialCmp) {
                    // 没有购买
                    if (FreeModeManager.getInstance().hasAdFreePrivilege()) {
                        // 已有免广告权益
                        return null;
                    }
                    // An active ad-free window suppresses the page. Calling isFreeTimeValid can
                    // also stop an expired window and show its toast as a side effect.
                    if (RewardVideoManager.getInstance().isFreeTimeValid()) {
                        // 免广告时间内
                        return null;
                    }
                    if (RewardVideoManager.getInstance().isLimited(bookId, chapterId, RewardVideoManager.TYPE_FREE)) {
                        return null;
                    }
                    // Unlike the fee branch, there is no frequency check here, so every chapter
                    // that is not limited gets the page. A build failure is logged and falls
                    // through to null.
                    try {
                        return buildFreePatch();
                    } catch (Throwable e) {
                        LOG.E(TAG, e.toString());
                    }
                }
            }
            return null;
        }
    }

    public JNIChapterPatchItem buildFeePatch(boolean isBookLocal) {
        // The template is read from disk whenever the cached copy is empty, so a failed read is
        // retried on the next call.
        if (TextUtils.isEmpty(chapterTemplate)) {
            chapterTemplate = Util.readString(PATH.getCoverDir() + "chap_end_reward_video_fee_mode.xhtml");
        }

        if (chapterTemplate != null) {
            try {
                String html = fillFeeTemplate(isBookLocal, chapterTemplate);
                // If getBytes with a charset name throws, the exception is caught below, printed,
                // and the method returns null.
                byte[] htmlBytes = html.getBytes("utf-8");
                return new JNIChapterPatchItem("", "", htmlBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public JNIChapterPatchItem buildFreePatch() {
        if (TextUtils.isEmpty(chapterFreeTemplate)) {
            chapterFreeTemplate = Util.readString(PATH.getCoverDir() + "chap_end_reward_video_free_mode.xhtml");
        }
        if (chapterFreeTemplate != null) {
            try {
                String html = fillFreeTemplate(chapterFreeTemplate);
                byte[] htmlBytes = html.getBytes("utf-8");
                return new JNIChapterPatchItem("", "", htmlBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /** 免广告模式， 替换章节尾部广告内容 */
    private String fillFreeTemplate(String htmlContent) {
        // Integer.toHexString turns an ARGB int into lower-case hex without padding, so 0xff112233
        // becomes ff112233 and 0 becomes "0".
        String bgcolorHex = "#" + Integer.toHexString(bgColor);
        String textColorHex = Integer.toHexString(textColor);

        // When the text colour is 0, only the text placeholder is removed and the other
        // placeholders stay in the HTML.
        if ("0".equals(textColorHex)) {
            htmlContent = htmlContent.replaceAll("fee_page_text", "");
        } else {
            htmlContent = htmlContent.replaceAll("filepath", PATH.getCoverDir())
                    .replaceAll("text80color", "#" + Util.colorChangeAlpha(textColorHex, "CC"))
                    .replaceAll("text_color", "#" + textColorHex)
                    .replaceAll("bg_color", bgcolorHex)
                    .replaceAll("fee_page_text", RewardVideoManager.getInstance().getRewardText(RewardVideoManager.TYPE_FREE));
        }
        return htmlContent;
    }

    /** 收费模式， 替换章节尾部广告内容 */
    private String fillFeeTemplate(boolean thisBookIsLocal, String htmlContent) {
        // The fee template fills only the path and the reward text; the colours stored on this
        // object are not applied here.
        return htmlContent
                .replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_text", thisBookIsLocal ? RewardVideoManager.getInstance().getRewardText(RewardVideoManager.TYPE_LOCAL) : RewardVideoManager.getInstance().getRewardText(RewardVideoManager.TYPE_CHAPTER));
    }

    /** 上报广告曝光，同一位置只上报一次 */
    public void reportExposure(String position, String bookId, int type, int chapterId) {
        // The key combines type, chapter and position. The same position in another chapter or
        // type is reported again, and bookId is not part of the key.
        String key = type + "_" + chapterId + "_" + position;
        if(shownKeys.contains(key)){
            return;
        }
        // Clearing before adding keeps only one remembered key, so exposures A, then B, then A are
        // reported three times.
        shownKeys.clear();
        shownKeys.add(key);
        ReadingEventTracker.showRewardVideo(bookId, String.valueOf(type), position);
    }
}
