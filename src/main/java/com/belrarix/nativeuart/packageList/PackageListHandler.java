/*
 * Handles messages posted from any thread on the looper of the thread that created it, mapping
 * each Constants code to a UnitySendMessage call on the "Packages" object; unknown codes are
 * ignored.
 */
package com.belrarix.nativeuart.packageList;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class PackageListHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
			case Constants.MSG_DEVICE_COUNT:
				// arg1 is formatted as the count, e.g. 2 becomes "2 device(s) found".
				UnityPlayer.UnitySendMessage("Packages", "MsgDeviceCount", Integer.toString(msg.arg1) + " device(s) found \n");
				break;
			case Constants.MSG_DEVICE_INFO:
				UnityPlayer.UnitySendMessage("Packages", "MsgDeviceInfo", (String)msg.obj);
				break;
			case Constants.MSG_PACKAGE_SUCCESS:
				UnityPlayer.UnitySendMessage("Packages", "GetInstallSuccess", (String)msg.obj);
				break;
			case Constants.MSG_PACKAGE_FAIL:
				// Failures go to the same GetInstallSuccess method, so Unity tells outcomes apart
				// by text such as "Fail". A null payload sends nothing.
				if(msg.obj != null)
					UnityPlayer.UnitySendMessage("Packages", "GetInstallSuccess", (String)msg.obj);
				break;
        }
    }
}
