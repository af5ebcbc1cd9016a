package com.galrifen.tw.smapk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** CPU frequencies of cpu0 in kHz, from /sys, and the CPU name, from /proc/cpuinfo. */
public class UECPUTools {
    private static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

    public static int GetCurCpuFreq() {
        return readKHz("scaling_cur_freq");
    }

    public static int GetMaxCpuFreq() {
        return readKHz("cpuinfo_max_freq");
    }

    public static int GetMinCpuFreq() {
        return readKHz("cpuinfo_min_freq");
    }

    /** The value of the Hardware, model name or Processor line of /proc/cpuinfo, "" when none. */
    public static String GetCpuName() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = br.readLine()) != null; ) {
                String[] pair = line.split(":", 2);
                String key = pair[0].trim();
                if (pair.length == 2 && (key.equals("Hardware") || key.equals("model name") || key.equals("Processor"))) {
                    return pair[1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The number in the file, 0 when it can't be read. */
    private static int readKHz(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(CPUFREQ + file))) {
            return Integer.parseInt(br.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
