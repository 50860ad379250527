// Stand-in for the Unity engine's player view (the engine is not rebuilt here): a plain view that
// logs, under the tag "Unity", each call the activity hands it and each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String value) {
        // Only logs here, whereas Unity delivers it to that GameObject's method.
        Log.i(TAG, gameObject + "." + method + "(" + value + ")");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged");
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent");
        return true;
    }
}
