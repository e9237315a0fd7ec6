// Stand-in for the Open Measurement SDK (not served by any registry here): a loaded video's properties.
package com.iab.omid.library.smartadserver.adsession.video;

/**
 * Holds a video's skip offset, autoplay flag and position, and creation throws on a null position.
 */
public final class VastProperties {

    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(float skipOffset, boolean autoPlay, Position position) {
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean isAutoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(skipOffset, isAutoPlay, position);
    }

    @Override
    public String toString() {
        return "skipOffset=" + skipOffset + " autoPlay=" + autoPlay + " position=" + position;
    }
}
