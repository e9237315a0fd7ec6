// Stand-in for the Vungle SDK (not served by any registry here): how an ad is played.
package com.vungle.warren;

public class AdConfig {
}
