// Stand-in for the Unity engine's player view: the engine can't be had here. It draws nothing, and
// UnitySendMessage logs each message under the tag "Unity" instead of handing it to the game object.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
