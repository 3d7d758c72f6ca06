// Stand-in for Unity's engine activity (com.unity3d.player.UnityPlayerActivity), which is not
// rebuilt: a plain Activity, so that MainActivity runs under Android (Robolectric) without Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
