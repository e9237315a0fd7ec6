// Stand-in for the InLoco ads SDK (not served by any registry here): what a rewarded ad grants.
package com.inlocomedia.android.ads.rewarded;

public final class Reward {
}
