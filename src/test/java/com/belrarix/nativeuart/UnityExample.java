package com.belrarix.nativeuart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrarix.nativeuart.nativeuart.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example: plays Unity's part. Each call of the system property "calls" (split by
 * ';') is a fully qualified Class.Method with its arguments split by '|'; it is called as Unity's
 * CallStatic would, what it returns is printed, and the main looper runs for a moment so that
 * what the plug-in's threads post reaches Unity. Not picked up by a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            List<String> parts = new ArrayList<String>(Arrays.asList(call.trim().split("\\|", -1)));
            String name = parts.remove(0);
            int dot = name.lastIndexOf('.');
            Class<?> type = Class.forName(name.substring(0, dot));
            System.out.println("> " + call.trim());
            print(invoke(type, name.substring(dot + 1), parts));
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Calls the static method whose parameters take the arguments, int and boolean before String. */
    private static Object invoke(Class<?> type, String name, List<String> arguments) throws Exception {
        List<Method> methods = new ArrayList<Method>(Arrays.asList(type.getMethods()));
        methods.sort((a, b) -> Long.compare(strings(a), strings(b)));
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.size()) {
                continue;
            }
            Object[] values = new Object[arguments.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(method.getParameterTypes()[i], arguments.get(i));
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + arguments);
    }

    private static long strings(Method method) {
        return Arrays.stream(method.getParameterTypes()).filter(String.class::equals).count();
    }

    private static Object convert(Class<?> parameter, String argument) {
        if (parameter == int.class) {
            return Integer.parseInt(argument);
        }
        if (parameter == boolean.class) {
            if (!argument.equals("true") && !argument.equals("false")) {
                throw new IllegalArgumentException(argument);
            }
            return Boolean.parseBoolean(argument);
        }
        return argument;
    }

    private static void print(Object result) {
        if (result != null && result.getClass().isArray()) {
            int length = Array.getLength(result);
            System.out.println("returned " + length + " item(s)");
            for (int i = 0; i < length; i++) {
                System.out.println("  " + Array.get(result, i));
            }
        } else {
            System.out.println("returned " + result);
        }
    }
}
