/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity): the engine can't run here,
 * so this is a plain Android Activity that KiwiActivity extends.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
