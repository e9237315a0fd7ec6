// Stand-in for ExoPlayer (not served by any registry here): only named as a parameter type.
package com.google.android.exoplayer2;

public class SimpleExoPlayer {
}
