package com.taltator.addapptr;

/**
 * The kind and size of a placement. The Unity bridge indexes values(), so the order stays.
 */
public enum PlacementSize {
    Banner320x53(BannerSize.Banner320x53),
    Banner768x90(BannerSize.Banner768x90),
    Banner300x250(BannerSize.Banner300x250),
    Fullscreen(null),
    Banner468x60(BannerSize.Banner468x60),
    Native(null),
    MultiSizeBanner(BannerSize.MultiSizeBanner);

    private final BannerSize bannerSize;

    PlacementSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * The size handed to banner adapters, null for fullscreen and native placements.
     */
    BannerSize getBannerSize() {
        return bannerSize;
    }

    /**
     * A banner of one fixed size, shown in the placement's own view
     */
    boolean isFixedBanner() {
        return bannerSize != null && this != MultiSizeBanner;
    }
}
