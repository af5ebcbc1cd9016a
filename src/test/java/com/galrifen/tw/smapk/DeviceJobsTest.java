/*
 * Drives MainActivity's static device helpers under Robolectric and checks their effects through
 * Android shadows: battery broadcasts reaching Unity's log, screen brightness settings, the push
 * flag, alarm-backed local notifications, the clipboard, and device, memory and CPU readings.
 * Tests use the activity and controller that AppHarness provides. The brightness tests pause and
 * resume the activity before lowering brightness. Expected hardware values come from the host's
 * /proc and /sys files, so they match the machine running the test.
 */
package com.galrifen.tw.smapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class DeviceJobsTest extends AppHarness {

    @Test
    public void batteryLevelGoesToTheNamedReceiver() {
        // Battery broadcasts go to the receiver name set here, which is why the expected log
        // message starts with GameRoot.
        MainActivity.SDKSetReceiverName("GameRoot");
        // Level 30 of scale 120 gives 30 / 120 = 0.25, the value expected in the Unity message.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 120));
        // Idling the main looper delivers the broadcast before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GameRoot.BatterCallBack(0.25)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("2001", MainActivity.GetChannelID());
    }

    @Test
    public void brightnessIsLoweredThenRecoveredWithAutoMode() {
        // Mode 1 is automatic brightness, so the test starts in auto mode at brightness 200 and
        // can later check that both are put back.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // The activity goes through pause and resume before the brightness calls.
        controller.pause().resume();
        // The asserts expect the negative level -5 to be stored as 1, and the mode to be set to 0
        // (manual).
        MainActivity.SetLowBrightness(-5);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // Recovery is expected to restore both the 200 read before lowering and auto mode.
        MainActivity.RecoverBrightness();
        assertEquals(200, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void pushStopsAndResumes() {
        // JPushInterface only keeps a stopped flag, so this checks that MainActivity passes both
        // calls through and reads the flag back.
        MainActivity.StopPush();
        assertTrue(MainActivity.IsPushStopped());
        MainActivity.ResumePush();
        assertFalse(MainActivity.IsPushStopped());
    }

    @Test
    public void localNotificationsAreScheduledShownAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Only the second call, with true as its last argument, is expected to repeat, as the
        // INTERVAL_DAY assert on alarm index 1 shows.
        MainActivity.LocalNotify("Energy", "Full", "Your energy is full", 60, false);
        MainActivity.LocalNotify("Daily", "Gift", "A gift is waiting", 120, true);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(1).getIntervalMs());

        // The receiver is called directly with the extras an alarm carries. The name is expected
        // to become the ticker text, and the title and label the content.
        new AlarmReceiver().onReceive(activity, new Intent().putExtra("name", "Energy").putExtra("title", "Full")
                .putExtra("label", "Your energy is full"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy", shown.tickerText);
        assertEquals("Full", shadowOf(shown).getContentTitle());
        assertEquals("Your energy is full", shadowOf(shown).getContentText());

        // Cancelling is expected to remove both scheduled alarms and the notification already
        // shown.
        MainActivity.CancelLocalNotify();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void alarmsSetBeforeARestartAreStillCancelled() {
        MainActivity.LocalNotify("Daily", "Gift", "A gift is waiting", 120, true);
        // Clearing the receiver's in-memory list imitates a restart, so the cancel must find the
        // alarm without that list.
        AlarmReceiver.piList.clear();
        MainActivity.CancelLocalNotify();
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void clipboardRoundTrip() {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("other app", "copied elsewhere"));
        // Text copied by another app is read first, then text copied through MainActivity replaces
        // it.
        assertEquals("copied elsewhere", MainActivity.GetTextFromClipboard());
        MainActivity.CopyTextToClipboard("hi there");
        assertEquals("hi there", MainActivity.GetTextFromClipboard());
    }

    @Test
    public void deviceMemoryAndCpuAreRead() throws Exception {
        assertEquals(Build.MODEL, MainActivity.GetDeviceName());
        assertEquals(Build.VERSION.RELEASE, MainActivity.GetSystemVersion());
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // The shadowed Wi-Fi connection is given a MAC address, so GetMacAddress has a known value
        // to return.
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");
        assertEquals("02:00:00:aa:bb:cc", MainActivity.GetMacAddress());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 MiB free (3145728 bytes) is expected back as 3145728 / 1024 = 3072, so the value is in
        // kilobytes.
        memory.availMem = 3 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3 * 1024, MainActivity.GetUnUsedMemery());
        // Total memory is compared with the MemTotal line of the host's /proc/meminfo, which is in
        // kB.
        Matcher total = Pattern.compile("MemTotal:\\s*(\\d+) kB").matcher(Files.readString(Path.of("/proc/meminfo")));
        assertTrue(total.find());
        assertEquals(Long.parseLong(total.group(1)), MainActivity.GetTotalMemery());

        // Frequencies come from cpu0's cpufreq files. Where a file can't be read, cpuFreq gives 0,
        // and MainActivity is expected to match that.
        assertEquals(cpuFreq("cpuinfo_max_freq"), MainActivity.GetMaxCpuFreq());
        assertEquals(cpuFreq("cpuinfo_min_freq"), MainActivity.GetMinCpuFreq());
        // The current frequency changes from moment to moment, so only a non-negative value is
        // checked.
        assertTrue(MainActivity.GetCurCpuFreq() >= 0);
        // The expected name is the first Hardware, model name or Processor line of /proc/cpuinfo,
        // or an empty string when there is none.
        Matcher name = Pattern.compile("(?m)^(Hardware|model name|Processor)\\s*:\\s*(.*)$")
                .matcher(Files.readString(Path.of("/proc/cpuinfo")));
        assertEquals(name.find() ? name.group(2).trim() : "", MainActivity.GetCurCpuName());
    }

    /**
     * Reads one cpu0 frequency file as an int, or returns 0 when the file isn't readable.
     * Non-numeric content would throw NumberFormatException.
     */
    private static int cpuFreq(String file) throws Exception {
        Path path = Path.of("/sys/devices/system/cpu/cpu0/cpufreq/" + file);
        return Files.isReadable(path) ? Integer.parseInt(Files.readString(path).trim()) : 0;
    }

    @Test
    public void destroyDropsTheReceiverAndRestoresAutoBrightness() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        controller.pause().resume();
        MainActivity.SetLowBrightness(10);
        // Destroying the activity after lowering brightness is expected to unregister the battery
        // receiver and switch auto mode back on.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }
}
