package com.taltator.addapptr.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltator.addapptr.AATKitActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity side's part: starts the Unity player's activity and calls the bridge as a game
 * script would. The events the game receives are printed as UnitySendMessage lines.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static final String CONFIGURATION = "{\"InitialRules\": \"{\\\"rules\\\": ["
            + "{\\\"size\\\": \\\"Banner320x53\\\", \\\"network\\\": \\\"INLOCO\\\", \\\"adId\\\": \\\"1234:banner\\\"},"
            + "{\\\"size\\\": \\\"Fullscreen\\\", \\\"network\\\": \\\"VUNGLE\\\", \\\"adId\\\": \\\"RewardedVideo1234:reward\\\"}]}\"}";

    private static void letTheNetworksAnswer() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AATKitActivity aatkit = AATKitActivity.instance();

        aatkit.aatkitInit("AATKitGameObject", CONFIGURATION);
        letTheNetworksAnswer();
        System.out.println("banner size: " + aatkit.aatkitCreatePlacement("banner", 0));
        aatkit.aatkitCreatePlacement("reward", 7);
        aatkit.aatkitReloadPlacement("banner");
        aatkit.aatkitReloadPlacement("reward");
        letTheNetworksAnswer();

        System.out.println("reward shown: " + aatkit.aatkitShowPlacement("reward"));
        letTheNetworksAnswer();
        aatkit.aatkitOnResume();
        aatkit.aatkitOnDestroy();
    }
}
