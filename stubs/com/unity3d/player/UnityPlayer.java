/*
 * Stand-in for Unity's player class, which the Unity app that loads this plug-in provides. It
 * holds just what the plug-in uses: the activity Unity runs in and UnitySendMessage, which here
 * prints each message and keeps it in a list that tests read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as {object, method, text}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String object, String method, String text) {
        System.out.println("UnitySendMessage " + object + "." + method + ": " + text);
        messages.add(new String[]{object, method, text});
    }
}
