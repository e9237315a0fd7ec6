// Stand-in for the Unity player (not served by any registry here): the activity that hosts the
// game. It shows an empty view and makes itself the current activity for plug-ins.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        UnityPlayer.currentActivity = this;
    }
}
