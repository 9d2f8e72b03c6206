/*
 * Receives the outcome of a reward request as a success flag plus the RewardBean reply.
 */
package com.torbedor.iReader.business.rewardVideo;

public interface RewardCallback {
    void onResult(boolean success, RewardBean bean);
}
