/*
 * Serializable reply to a reward request: a status code, a message and a body holding the gift
 * amounts, types and remaining counts.
 */
package com.torbedor.iReader.business.rewardVideo;

import java.io.Serializable;

public class RewardBean implements Serializable {
    public int      code;
    public String   msg;
    public BodyBean body;

    public static class BodyBean implements Serializable {
        public boolean isSendGift;
        public int     giftAmount;
        public String  giftType;
        public int     chapterAmount;
        public int     remainViewCount;
        public int     noAdTimeAmount;
    }
}
