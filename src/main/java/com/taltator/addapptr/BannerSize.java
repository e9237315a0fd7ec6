package com.taltator.addapptr;

/**
 * The banner size a placement asks its adapters for
 */
public enum BannerSize {
    Banner320x53,
    Banner768x90,
    Banner300x250,
    Banner468x60,
    /**
     * Any size the network returns, for a multi-size placement
     */
    MultiSizeBanner
}
