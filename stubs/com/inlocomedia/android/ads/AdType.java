// Stand-in for the InLoco ads SDK (not served by any registry here): the kinds of banner.
package com.inlocomedia.android.ads;

public enum AdType {
    DISPLAY_BANNER_SMALL, DISPLAY_BANNER_MEDIUM_RECTANGLE
}
