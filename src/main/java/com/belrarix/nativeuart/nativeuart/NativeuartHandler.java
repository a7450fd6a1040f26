/*
 * Forwards Messages posted from serial read threads to Unity on the Handler's looper thread.
 * msg.what selects a Unity method on the object named at construction, and msg.obj or arg1
 * supplies the text. Codes not listed, such as MSG_FATAL_ERROR_FINISH_APP, are ignored.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class NativeuartHandler extends Handler {

    String UnityObjName = "";

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates this
     * object.
     */
    public NativeuartHandler(String unityObjName) {
        UnityObjName = unityObjName;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {

            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgSerlalError", (String) msg.obj);
                break;
            case Constants.MSG_DEVICE_COUNT:
                // The count comes from arg1, so arg1 = 2 sends "2 device(s) found \n".
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceCount", Integer.toString(msg.arg1) + " device(s) found \n");
                break;
            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceInfo", (String) msg.obj);
                break;
            case Constants.MSG_DEVICE_CONNECT:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceConnect", (String) msg.obj);
                break;
            case Constants.MSG_READ_DATA:
                if (msg.obj != null) {
                    UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadData", (String) msg.obj);
                }
                break;
            case Constants.MSG_READ_DATA_COUNT:
                // Here the text is taken from obj, unlike the listener, which formats arg1.
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadDataCount", (String) msg.obj);
                break;
        }
    }
}
