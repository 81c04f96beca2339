/*
 * Stand-in for Unity's message bridge (com.unity3d.player.UnityPlayer): instead of calling a method of a
 * game object, UnitySendMessage logs "object.method(message)" under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
