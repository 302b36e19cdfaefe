/*
 * Wraps a SuperAwesomeRewardedVideo reference in an object implementing SAInterface and
 * Serializable, exposed through one final public field.
 */
package com.intentsoftware.addapptr.internal.ad.rewardedvideos;

import java.io.Serializable;

import tv.superawesome.sdk.publisher.SAInterface;

public final class RewardedVideoSaInterface implements SAInterface, Serializable {

    public final SuperAwesomeRewardedVideo rewardedVideo;

    public RewardedVideoSaInterface(SuperAwesomeRewardedVideo rewardedVideo) {
        this.rewardedVideo = rewardedVideo;
    }
}
