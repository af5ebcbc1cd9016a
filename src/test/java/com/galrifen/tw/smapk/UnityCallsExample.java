package com.galrifen.tw.smapk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity launched under Robolectric with the server stand-in, then Unity's part
 * played: each call of -Dunity.calls ("Name:arg1,arg2;Name2") is made on MainActivity, its return
 * value printed, and the messages that Unity receives are shown once the callbacks have arrived.
 */
public class UnityCallsExample extends AppHarness {

    @Test
    public void playUnitysCalls() throws Exception {
        for (String call : System.getProperty("unity.calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            String[] nameAndArgs = call.trim().split(":", 2);
            String[] args = nameAndArgs.length > 1 ? nameAndArgs[1].split(",", -1) : new String[0];
            Method method = null;
            for (Method candidate : MainActivity.class.getMethods()) {
                if (candidate.getName().equals(nameAndArgs[0]) && candidate.getParameterCount() == args.length) {
                    method = candidate;
                }
            }
            if (method == null) {
                System.out.println(call + " -> no static method " + nameAndArgs[0] + " with " + args.length + " arguments");
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == int.class ? Integer.valueOf(args[i].trim())
                        : type == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
            }
            Object result = method.invoke(null, values);
            System.out.println(call + " -> " + (method.getReturnType() == void.class ? "(no return value)" : result));
        }
        // The main looper runs until no message has reached Unity for two seconds.
        int seen = -1;
        for (int quiet = 0; quiet < 100; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            if (messages.size() != seen) {
                seen = messages.size();
                quiet = 0;
            }
        }
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity: " + message.msg);
        }
    }
}
