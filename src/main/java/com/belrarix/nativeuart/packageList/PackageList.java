/*
 * Static bridge for Unity that lists installed apps, reads their icons and metadata, and runs
 * installs, uninstalls, launches and permission grants by building root shell command lines.
 * initialize must run first: it takes Unity's current activity and creates the handler and
 * connector that every shell call goes through. GetList or SearchContents then fill the shared pm
 * and list fields. The int-index overloads read from that list, so an index only holds until the
 * next refresh. Caller-supplied names and paths are wrapped by shellQuote, and newlines are
 * removed, before a command reaches the connector.
 */
package com.belrarix.nativeuart.packageList;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageList {
    /**
     * Set by GetList and SearchContents, not by initialize, so GetIcon and GetAPPInfo fail until
     * one of those has run.
     */
    static PackageManager pm;
    static Activity mContext;
    /**
     * Written by InstallAPK just before it is compared against API level N.
     */
    static int sdkVer;
    /**
     * Snapshot from getInstalledApplications(0); every index returned by GetList and taken by the
     * int overloads refers to positions in this list.
     */
    static List<ApplicationInfo> list;
    /**
     * Holds "." plus the last search term, so "abc" matches any package name containing ".abc",
     * and an empty term matches any name with a dot.
     */
    static String filter = "";
    static PackageListHandler mPackageListHandler;
    static PackageListConnector mPackageListConn;

    /**
     * Returns the app icon as PNG bytes. It returns null when the drawable is not a
     * BitmapDrawable, because the cast throws and the catch swallows it.
     */
    public byte[] getIcon(PackageManager pm, ApplicationInfo app) {
        try {
            Drawable icon = pm.getApplicationIcon(app);
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] getIcon(Drawable d) {
        try {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the app's flags.
     */
    public boolean isSystem(ApplicationInfo app) {
        return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen), so "it's" becomes 'it'\''s' and the shell sees one word with no expansion.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Loads the icon of the cached list entry. An out-of-range index, a list not yet filled, or a
     * non-bitmap icon all end in the catch and give null.
     */
    public static byte[] GetIcon(int packageIndex) {
        try {
            Drawable icon = list.get(packageIndex).loadIcon(pm);
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds JSON from the entry's package, label, version and ApplicationInfo names. The puts run
     * only after every read succeeds, so any failure returns "{}". A null value, such as a missing
     * manageSpaceActivityName, makes JSONObject.put drop that key.
     */
    public static String GetAPPInfo(int packageIndex) {
        JSONObject obj = new JSONObject();

        try {
            String pack = list.get(packageIndex).packageName;
            String app_name = String.valueOf(list.get(packageIndex).loadLabel(pm));
            // Each getPackageInfo call queries the package manager again for the same package.
            String versionName = pm.getPackageInfo(pack, 0).versionName;
            String className = pm.getPackageInfo(pack, 0).applicationInfo.className;
            String manageSpace = pm.getPackageInfo(pack, 0).applicationInfo.manageSpaceActivityName;
            String activityName = pm.getPackageInfo(pack, 0).applicationInfo.name;

            try {
                obj.put("package", pack);
                obj.put("name", app_name);
                obj.put("ver", versionName);
                obj.put("className", className);
                obj.put("activity", manageSpace);
                obj.put("activityName", activityName);
            } catch (JSONException e) {

            }
        } catch (Exception e) {

        }
        return obj.toString();
    }

    /**
     * Only the first call, while the connector is still null, captures the activity and creates
     * the handler and connector; later calls keep them and still return true.
     */
    public static boolean initialize() {
        if (mPackageListConn == null) {
            mContext = UnityPlayer.currentActivity;

            mPackageListHandler = new PackageListHandler();
            mPackageListConn = new PackageListConnector(mContext, mPackageListHandler);
        }

        return true;
    }

    /**
     * Refreshes the installed list and returns the positions of matching entries. Example: for
     * ["a.b.abc", "x.y", "abc.z"] and term "abc", only "a.b.abc" contains ".abc", so the result is
     * [0].
     */
    public static int[] GetList(String filtering) {
        int i;

        filter = "." + filtering;
        // Needs mContext from initialize; without it this line throws, and nothing here catches
        // it.
        pm = mContext.getPackageManager();

        if (list != null)
            list.clear();
        list = pm.getInstalledApplications(0);
        List<Integer> Search_App = new ArrayList<Integer>();
        for (i = 0; i < list.size(); i++) {
            if (list.get(i).packageName.contains(filter)) {
                Search_App.add(i);
            }
        }

        int[] msgArray = new int[Search_App.size()];
        for (i = 0; i < msgArray.length; i++) {
            msgArray[i] = Search_App.get(i);
        }

        Search_App.clear();

        return msgArray;
    }

    /**
     * Uses the same filter as GetList but returns package names. It also refreshes list, so
     * indexes from an earlier GetList refer to the new list.
     */
    public static String[] SearchContents(String filtering) {
        int i;

        filter = "." + filtering;
        List<String> Search_App = new ArrayList<String>();
        pm = mContext.getPackageManager();

        if (list != null)
            list.clear();
        list = pm.getInstalledApplications(0);

        for (i = 0; i < list.size(); i++) {
            String fullPackageName = list.get(i).packageName;

            if (fullPackageName.contains(filter)) {

                Search_App.add(fullPackageName);
            }

        }

        String[] msgArray = new String[Search_App.size()];
        for (i = 0; i < msgArray.length; i++) {
            msgArray[i] = Search_App.get(i);
        }

        Search_App.clear();
        return msgArray;
    }

    /**
     * Builds "-n 'pkg'/com.unity3d.player.UnityPlayerActivity". The shell joins the quoted package
     * and the following text into one component argument. True means only that the su shell ran
     * and exited.
     */
    public static boolean RunApp(int packageIndex) {
        if (mPackageListConn != null) {
            try {

                StringBuffer command = new StringBuffer();
                String proc = "";

                command.append("am start -a android.intent.action.MAIN -n ");

                command.append(shellQuote(list.get(packageIndex).packageName));

                command.append("/com.unity3d.player.UnityPlayerActivity");

                proc = command.toString().replace("\n", "");
                return mPackageListConn.AppRun(proc);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Same launch by package name, with the LAUNCHER category added.
     */
    public static boolean RunApp(String packageName) {
        if (mPackageListConn != null) {
            try {

                StringBuffer command = new StringBuffer();
                String proc = "";

                command.append("am start -a android.intent.action.MAIN -n ");

                command.append(shellQuote(packageName));

                command.append("/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER");

                proc = command.toString().replace("\n", "");
                return mPackageListConn.AppRun(proc);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * className is appended with no separator, so it must carry its own slash: "a.b" with
     * "/a.b.Main" gives a.b/a.b.Main.
     */
    public static boolean RunApp(String Package_Name, String className) {
        if (mPackageListConn != null) {
            try {

                StringBuffer command = new StringBuffer();
                String proc = "";

                command.append("am start -a android.intent.action.MAIN -n ");

                command.append(shellQuote(Package_Name));

                command.append(shellQuote(className));

                command.append(" -c android.intent.category.LAUNCHER");

                proc = command.toString().replace("\n", "");
                return mPackageListConn.AppRun(proc);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE through the connector. Returns false only if initialize has
     * not run or the connector hits an exception.
     */
    public static boolean writeExternalStorage(String Package_Name) {
        if (mPackageListConn != null) {
            return mPackageListConn.SetPermission(Package_Name);
        }

        return false;

    }

    public static boolean ReadExternalStorage(String Package_Name) {
        if (mPackageListConn != null) {
            return mPackageListConn.SetReadPermission(Package_Name);
        }

        return false;

    }

    /**
     * Index variant. An out-of-range index throws to the caller, since nothing here catches it.
     */
    public static boolean writeExternalStorage(int packageIndex) {
        if (mPackageListConn != null) {
            return mPackageListConn.SetPermission(list.get(packageIndex).packageName);
        }

        return false;
    }

    /**
     * "com.belrarix.game" is 17 characters, so substring(17) keeps the suffix, e.g.
     * "com.belrarix.game.abc" -> ".abc" -> ".../Android/data/com.belrarix.game.abc". Shorter names
     * throw and only log.
     */
    public static void DeleteApk(String Package_Name) {
        if (mPackageListConn != null) {
            try {
                StringBuffer command = new StringBuffer();
                String proc = "";
                String path = "/storage/emulated/0/Android/data/com.belrarix.game";

                String packageData = path + Package_Name.substring(17);

                // Move the app's data folder aside before uninstalling
                File file2 = new File(packageData);
                // Joined with &&, so when the data folder exists the uninstall runs only if the
                // move succeeded; when it is absent, the uninstall runs alone.
                if (file2.exists()) {
                    command.append("mv ");
                    command.append(shellQuote(packageData));
                    command.append(" /storage/emulated/0/ATS/Temp");
                    command.append(" && ");
                }

                command.append("pm uninstall ");
                command.append(shellQuote(Package_Name));
                proc = command.toString().replace("\n", "");

                // AppRun's result is dropped; DeleteApkComplete is the variant that reports it.
                mPackageListConn.AppRun(proc);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same move-then-uninstall as DeleteApk, but returns AppRun's result. A name shorter than 17
     * characters makes substring throw, which returns false.
     */
    public static boolean DeleteApkComplete(String Package_Name) {
        if (mPackageListConn != null) {
            try {
                StringBuffer command = new StringBuffer();
                String proc = "";
                String path = "/storage/emulated/0/Android/data/com.belrarix.game";

                String packageData = path + Package_Name.substring(17);

                File file2 = new File(packageData);
                if (file2.exists()) {
                    command.append("mv ");
                    command.append(shellQuote(packageData));
                    command.append(" /storage/emulated/0/ATS/Temp");
                    command.append(" && ");
                }

                command.append("pm uninstall ");
                command.append(shellQuote(Package_Name));
                proc = command.toString().replace("\n", "");

                return mPackageListConn.AppRun(proc);

            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    public static void RemoveConfig() {
        if (mPackageListConn != null) {
            try {
                mPackageListConn.RemoveConfig();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chains two uninstalls, two installs and a launch with &&, so the first step that exits with
     * an error stops the rest. Returns "" once the shell exits, and the combined output reaches
     * Unity later as MSG_PACKAGE_SUCCESS. Exceptions, including an IOException from starting su,
     * post MSG_PACKAGE_FAIL and return "Fail".
     */
    public static String InstallStart(String installmanage, String autostart) {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";

            command.append("pm uninstall com.belrarix.smt");
            command.append(" && pm uninstall com.belrarix.autostart");
            command.append(" && pm install ");
            command.append(shellQuote("storage/usb3host/" + installmanage));
            command.append(" && pm install ");
            command.append(shellQuote("storage/usb3host/" + autostart));
            command.append(" && am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity");

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    /**
     * Same pair of uninstalls as InstallStart, then installs the APK at the given path; results
     * arrive the same way.
     */
    public static String LauncherUpdaterInstall(String path) {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";

            command.append("pm uninstall com.belrarix.smt");
            command.append(" && pm uninstall com.belrarix.autostart");
            command.append(" && pm install ");
            command.append(shellQuote(path));

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }


    /**
     * apkPath is an APK path. The first 33 characters are dropped and ".apk" removed, and
     * what is left is used as the suffix after "com.belrarix.game". A shorter path throws and
     * reports MSG_PACKAGE_FAIL.
     */
    public static String InstallAPK(String apkPath) {
        if (mPackageListConn != null) {
            try {
                sdkVer = Build.VERSION.SDK_INT;
                // replace removes every ".apk" occurrence. Example: if the text after the first 33
                // characters is ".abc.apk", the suffix is ".abc".
                String packageSuffix = apkPath.substring(33).replace(".apk", "");
                StringBuffer command = new StringBuffer();
                String proc = "";
                String path = "/storage/emulated/0/Android/data/com.belrarix.game";

                String packageData = path + packageSuffix;

                File file2 = new File(packageData);
                if (file2.exists()) {
                    command.append("mv ");
                    command.append(shellQuote(packageData));
                    command.append(" /storage/emulated/0/ATS/Temp");
                    command.append(" && ");
                }

                // Below API 24 the old package is uninstalled before installing
                if (sdkVer < Build.VERSION_CODES.N) {
                    command.append("pm uninstall " + shellQuote("com.belrarix.game" + packageSuffix));
                    command.append(" && pm install ");
                } else
                    command.append("pm install ");
                command.append(shellQuote(apkPath));
                // The APK file is removed only if the install before it exited with success.
                command.append(" && rm ");
                command.append(shellQuote(apkPath));
                proc = command.toString().replace("\n", "");

                return mPackageListConn.RunIsProcess(proc);

            } catch (Exception e) {
                Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
                return "Fail";
            }
        } else {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    /**
     * packageSuffix is the suffix after "com.belrarix.game" (e.g. ".abc"), since it is
     * appended with no separator. It undoes the move done before uninstall.
     */
    public static String MoveData(String packageSuffix) {
        if (mPackageListConn != null) {
            try {
                StringBuffer command = new StringBuffer();
                String proc = "";
                String path = "/storage/emulated/0/ATS/Temp/com.belrarix.game";
                String path2 = "/storage/emulated/0/Android/data";

                String packageData = path + packageSuffix;
                File file = new File(packageData);

                // No existence check is made here; a failing mv shows up in the output text that
                // RunIsProcess sends to Unity.
                command.append("mv ");
                command.append(shellQuote(packageData));
                // The destination is the parent data directory, so the moved folder keeps its
                // name: the temp copy for suffix ".abc" returns to Android/data under the same
                // name.
                command.append(" " + path2);

                proc = command.toString().replace("\n", "");

                return mPackageListConn.RunIsProcess(proc);

            } catch (Exception e) {
                Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
                return "Fail";
            }
        } else {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    public static String UninstallAPK() {
        return "fail";
    }

    /**
     * Clears the statics and then kills this process, so code after the call never runs.
     */
    public static void AppQuit() {
        mContext = null;
        mPackageListConn = null;
        pm = null;
        System.runFinalization();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void restartApp() {
        if (mContext != null) {
            Intent intent = Intent.makeRestartActivityTask(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()).getComponent());
            mContext.startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Delegates to DropCaches; failures are only printed.
     */
    public static void CleanRam() {
        if (mPackageListConn != null) {
            try {

                mPackageListConn.DropCaches();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the installer activity. Like the methods below, it goes through RunIsProcess, so
     * its shell output reaches Unity as MSG_PACKAGE_SUCCESS.
     */
    public static String InstallerRun() {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";
            command.append("am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity");

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    public static String GoToHome() {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";
            // Key event 3 is Android's KEYCODE_HOME.
            command.append("input keyevent 3");

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    public static String InstallerClose() {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";
            // force-stop ends every process of that package.
            command.append("am force-stop com.belrarix.autostart");

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

    public static String OldUpdaterDelete() {
        try {
            StringBuffer command = new StringBuffer();
            String proc = "";
            // Uninstalls the fixed updater package; a failure comes back as the shell's error
            // text.
            command.append("pm uninstall com.belrarix.updater");

            proc = command.toString().replace("\n", "");
            return mPackageListConn.RunIsProcess(proc);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(Constants.MSG_PACKAGE_FAIL, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            return "Fail";
        }
    }

}
