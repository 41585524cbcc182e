// Stand-in for Google Mobile Ads' reward item (not served here).
package com.google.android.gms.ads.reward;

public class RewardItem {
}
