// Stand-in for the ad mediation SDK: the reward a reward video grants when watched; the callers read nothing of it.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    MMAdReward() {
    }
}
