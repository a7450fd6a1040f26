package com.belrarix.nativeuart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test side of Unity and the root shell: runs the main looper, which the plug-in's threads post
 * to, and reads what reached Unity and what the su stand-in logged.
 */
public final class UnityHost {

    private static final long WAIT_MILLIS = 5000;
    private static final Path SU_LOG = Paths.get(System.getenv("SU_LOG"));

    private UnityHost() {
    }

    /** The texts that Unity got for object.method, in order. */
    public static List<String> texts(String object, String method) {
        List<String> texts = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals(object) && message[1].equals(method)) {
                    texts.add(message[2]);
                }
            }
        }
        return texts;
    }

    /** Runs the main looper until Unity has got count texts for object.method, or 5 s pass. */
    public static List<String> await(String object, String method, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = texts(object, method);
            if (texts.size() >= count || System.currentTimeMillis() > end) {
                return texts;
            }
            Thread.sleep(20);
        }
    }

    /** Lets the plug-in's threads work for a moment and delivers what they posted. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the su log ends now; suLines reads what is logged after it. */
    public static long suLogMark() throws IOException {
        return Files.exists(SU_LOG) ? Files.size(SU_LOG) : 0;
    }

    /** The lines logged since mark, once there are count of them or 5 s pass. */
    public static List<String> suLines(long mark, int count) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            List<String> lines = new ArrayList<String>();
            if (Files.exists(SU_LOG)) {
                byte[] log = Files.readAllBytes(SU_LOG);
                String added = new String(log, (int) mark, log.length - (int) mark, StandardCharsets.UTF_8);
                if (!added.isEmpty()) {
                    lines.addAll(Arrays.asList(added.split("\n")));
                }
            }
            if (lines.size() >= count || System.currentTimeMillis() > end) {
                return lines;
            }
            Thread.sleep(20);
        }
    }
}
