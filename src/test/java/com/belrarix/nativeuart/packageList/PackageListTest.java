/*
 * Exercises PackageList's static calls the way Unity makes them, against three apps installed into
 * Robolectric's package manager: two whose names hold '.game' (one of them flagged as a system
 * app) and one that has 'game' with no dot before it. Results are checked three ways: return
 * values, texts posted to the Packages object, and lines the root shell logged after a mark.
 * Before initialize, or after AppQuit, the checked calls return false. GetList returns indices
 * into PackageList.list, and the other index-taking calls use those indices.
 */
package com.belrarix.nativeuart.packageList;

import static com.belrarix.nativeuart.UnityHost.await;
import static com.belrarix.nativeuart.UnityHost.suLines;
import static com.belrarix.nativeuart.UnityHost.suLogMark;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belrarix.nativeuart.nativeuart.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app-manager jobs through PackageList as Unity calls it: apps installed through Robolectric's
 * package manager, root-shell commands read from the su stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageListTest {

    private static final String UNITY = "Packages";
    /**
     * The first four bytes of the PNG file signature, used to tell that GetIcon returned PNG data.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    private PackageManager packageManager;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connector is static, so it is cleared before each test so that every test starts
        // uninitialized.
        PackageList.mPackageListConn = null;
        packageManager = UnityPlayer.currentActivity.getPackageManager();
        // Maze has a real drawable icon; Robot and Tool have icon 0, and only Robot carries
        // FLAG_SYSTEM.
        install("com.belrarix.game.maze", "Maze", android.R.drawable.star_on, 0);
        install("com.belrarix.game.robot", "Robot", 0, ApplicationInfo.FLAG_SYSTEM);
        install("com.belrarixgame.tool", "Tool", 0, 0);
    }

    /**
     * Sets the fields that GetAPPInfo reports: the label, versionName, className and
     * manageSpaceActivityName, the last of which appears as 'activity'.
     */
    private void install(String packageName, String label, int icon, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = icon;
        info.applicationInfo.flags = flags;
        info.applicationInfo.className = packageName + ".GameApp";
        info.applicationInfo.manageSpaceActivityName = packageName + ".Space";
        shadowOf(packageManager).installPackage(info);
    }

    /**
     * Marks the su log before the call and waits up to 5 s for count new lines, so only this
     * call's commands are compared.
     */
    private static List<String> logged(int count, Runnable call) throws Exception {
        long mark = suLogMark();
        call.run();
        return suLines(mark, count);
    }

    /**
     * Maps the indices from GetList to package names through PackageList.list.
     */
    private static List<String> names(int[] indices) {
        List<String> names = new ArrayList<String>();
        for (int index : indices) {
            names.add(PackageList.list.get(index).packageName);
        }
        return names;
    }

    @Test
    public void callsBeforeInitializeReturnFalseAndInitializeRunsOnce() {
        // Without a connector, each of these calls returns false.
        assertFalse(PackageList.RunApp("com.belrarix.game.maze"));
        assertFalse(PackageList.writeExternalStorage("com.belrarix.game.maze"));
        assertFalse(PackageList.DeleteApkComplete("com.belrarix.game.maze"));

        assertTrue(PackageList.initialize());
        PackageListConnector connector = PackageList.mPackageListConn;
        // A second initialize still returns true and keeps the same connector object.
        assertTrue(PackageList.initialize());
        assertSame(connector, PackageList.mPackageListConn);
    }

    @Test
    public void listAndSearchKeepAppsWithDotFilterInTheirName() {
        PackageList.initialize();
        List<String> expected = Arrays.asList("com.belrarix.game.maze", "com.belrarix.game.robot");

        // The tests don't rely on the order of the indices, so both lists are sorted before
        // comparing; com.belrarixgame.tool holds 'game' without a dot and must be left out.
        List<String> listed = names(PackageList.GetList("game"));
        listed.sort(null);
        assertEquals(expected, listed);

        List<String> found = new ArrayList<String>(Arrays.asList(PackageList.SearchContents("game")));
        found.sort(null);
        assertEquals(expected, found);
    }

    @Test
    public void iconAndInfoOfListedApps() throws Exception {
        PackageList.initialize();
        int maze = -1;
        int robot = -1;
        // GetList("game") yields only Maze and Robot, so any index that isn't Maze's is Robot's.
        for (int index : PackageList.GetList("game")) {
            if (PackageList.list.get(index).packageName.endsWith("maze")) {
                maze = index;
            } else {
                robot = index;
            }
        }

        byte[] png = PackageList.GetIcon(maze);
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(png, 4));
        // Robot's icon is 0, and GetIcon gives null for it.
        assertNull(PackageList.GetIcon(robot));

        JSONObject info = new JSONObject(PackageList.GetAPPInfo(maze));
        assertEquals("com.belrarix.game.maze", info.getString("package"));
        assertEquals("Maze", info.getString("name"));
        assertEquals("2.1", info.getString("ver"));
        assertEquals("com.belrarix.game.maze.GameApp", info.getString("className"));
        assertEquals("com.belrarix.game.maze.Space", info.getString("activity"));
        // An index with no app behind it, such as 99, gives an empty JSON object.
        assertEquals("{}", PackageList.GetAPPInfo(99));

        PackageList plugin = new PackageList();
        assertFalse(plugin.isSystem(PackageList.list.get(maze)));
        // isSystem follows FLAG_SYSTEM, which is set only on Robot.
        assertTrue(plugin.isSystem(PackageList.list.get(robot)));
    }

    @Test
    public void runAppStartsItThroughRootShellInThreeForms() throws Exception {
        PackageList.initialize();
        int maze = PackageList.GetList("game.maze")[0];

        // Given an index, the command names the Unity player activity and adds no category.
        assertEquals(Arrays.asList("am start -a android.intent.action.MAIN -n "
                + "'com.belrarix.game.maze'/com.unity3d.player.UnityPlayerActivity"),
                logged(1, () -> assertTrue(PackageList.RunApp(maze))));
        // Given a name, the package is single-quoted, with an apostrophe written as '\'' in the
        // usual shell way, and the LAUNCHER category is added; the name doesn't have to be
        // installed.
        assertEquals(Arrays.asList("am start -a android.intent.action.MAIN -n "
                + "'com.o'\\''brien.game'/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER"),
                logged(1, () -> assertTrue(PackageList.RunApp("com.o'brien.game"))));
        // A second argument takes the place of the Unity player activity in the component, after
        // the quoted name.
        assertEquals(Arrays.asList("am start -a android.intent.action.MAIN -n "
                + "'com.belrarix.game.maze''/com.belrarix.game.maze.Menu' -c android.intent.category.LAUNCHER"),
                logged(1, () -> assertTrue(PackageList.RunApp("com.belrarix.game.maze", "/com.belrarix.game.maze.Menu"))));
        // An index with no app returns false.
        assertFalse(PackageList.RunApp(99));
    }

    @Test
    public void storagePermissionsAreGranted() throws Exception {
        PackageList.initialize();
        int robot = PackageList.GetList("game.robot")[0];

        // Permissions can be granted by package name or by list index, and each call logs one pm
        // grant command.
        assertEquals(Arrays.asList("pm grant 'com.belrarix.game.maze' android.permission.WRITE_EXTERNAL_STORAGE"),
                logged(1, () -> assertTrue(PackageList.writeExternalStorage("com.belrarix.game.maze"))));
        assertEquals(Arrays.asList("pm grant 'com.belrarix.game.robot' android.permission.WRITE_EXTERNAL_STORAGE"),
                logged(1, () -> assertTrue(PackageList.writeExternalStorage(robot))));
        assertEquals(Arrays.asList("pm grant 'com.belrarix.game.maze' android.permission.READ_EXTERNAL_STORAGE"),
                logged(1, () -> assertTrue(PackageList.ReadExternalStorage("com.belrarix.game.maze"))));
    }

    @Test
    public void deleteUninstallsAndMoveDataBringsDataBack() throws Exception {
        PackageList.initialize();
        // DeleteApk returns nothing to check, so only its logged uninstall is compared;
        // DeleteApkComplete must also return true.
        assertEquals(Arrays.asList("pm uninstall 'com.belrarix.game.maze'"),
                logged(1, () -> PackageList.DeleteApk("com.belrarix.game.maze")));
        assertEquals(Arrays.asList("pm uninstall 'com.belrarix.game.robot'"),
                logged(1, () -> assertTrue(PackageList.DeleteApkComplete("com.belrarix.game.robot"))));
        // MoveData is given only the suffix '.maze', yet it moves the folder named by the full
        // installed package back under Android/data and returns an empty string.
        assertEquals(Arrays.asList("mv '/storage/emulated/0/ATS/Temp/com.belrarix.game.maze' /storage/emulated/0/Android/data"),
                logged(1, () -> assertEquals("", PackageList.MoveData(".maze"))));
        // One empty GetInstallSuccess text must have reached Unity by the time await returns.
        assertEquals(Arrays.asList(""), await(UNITY, "GetInstallSuccess", 1));
    }

    @Test
    public void installCommandsRunThroughRootShellAndReportToUnity() throws Exception {
        PackageList.initialize();
        String apk = "/storage/usb3host/update/packages/com.belrarix.game.maze.apk";
        // The apk path is quoted, and because '&&' chains the two commands, the file is removed
        // only after pm install succeeds.
        assertEquals(Arrays.asList("pm install '" + apk + "' && rm '" + apk + "'"),
                logged(1, () -> assertEquals("", PackageList.InstallAPK(apk))));
        // InstallStart puts each file name under storage/usb3host in single quotes, so 'auto
        // start.apk' stays one argument despite its space.
        assertEquals(Arrays.asList("pm uninstall com.belrarix.smt && pm uninstall com.belrarix.autostart"
                + " && pm install 'storage/usb3host/smt.apk' && pm install 'storage/usb3host/auto start.apk'"
                + " && am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity"),
                logged(1, () -> PackageList.InstallStart("smt.apk", "auto start.apk")));
        assertEquals(Arrays.asList("pm uninstall com.belrarix.smt && pm uninstall com.belrarix.autostart"
                + " && pm install '/storage/usb3host/launcher.apk'"),
                logged(1, () -> PackageList.LauncherUpdaterInstall("/storage/usb3host/launcher.apk")));
        // Four calls, each logging one command, in call order.
        assertEquals(Arrays.asList(
                "am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity",
                "input keyevent 3", "am force-stop com.belrarix.autostart", "pm uninstall com.belrarix.updater"),
                logged(4, () -> {
                    PackageList.InstallerRun();
                    PackageList.GoToHome();
                    PackageList.InstallerClose();
                    PackageList.OldUpdaterDelete();
                }));
        // The seven calls above are matched by seven empty GetInstallSuccess texts.
        assertEquals(Arrays.asList("", "", "", "", "", "", ""), await(UNITY, "GetInstallSuccess", 7));
    }

    @Test
    public void installOfPathTooShortForPackageNameFails() throws Exception {
        PackageList.initialize();
        long mark = suLogMark();
        // '/sdcard/a.apk' is too short for a package name, so InstallAPK returns 'Fail', sends
        // 'Fail' to Unity and logs no command.
        assertEquals("Fail", PackageList.InstallAPK("/sdcard/a.apk"));
        assertEquals(Arrays.asList("Fail"), await(UNITY, "GetInstallSuccess", 1));
        // suLines with a count of 0 returns at once, so this shows only that nothing had been
        // logged by then.
        assertTrue(suLines(mark, 0).isEmpty());
    }

    @Test
    public void removeConfigAndCleanRamReachRootShell() throws Exception {
        PackageList.initialize();
        // RemoveConfig removes two folders, Output and then Icon, each with its own command.
        assertEquals(Arrays.asList("rm -r /sdcard/Android/data/com.belrarix.smt/Output/",
                "rm -r /sdcard/Android/data/com.belrarix.smt/Icon/"), logged(2, PackageList::RemoveConfig));
        assertEquals(Arrays.asList("echo 3 > /proc/sys/vm/drop_caches"), logged(1, PackageList::CleanRam));
    }

    @Test
    public void appQuitDropsTheConnector() {
        PackageList.initialize();
        // UninstallAPK, which takes no argument, returns 'fail' here.
        assertEquals("fail", PackageList.UninstallAPK());
        PackageList.AppQuit();
        // After AppQuit, RunApp returns false, as it did before initialize.
        assertFalse(PackageList.RunApp("com.belrarix.game.maze"));
    }
}
