/*
 * Static helpers for the SDK: debug logging, JSON parsing, device identifiers, and the lowercase
 * MD5 hex that LemonGame uses to sign its init, pay and stat requests.
 */
package com.lemongame.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LemonGameUtil {

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static JSONObject parseJson(String data) throws JSONException {
        return new JSONObject(data);
    }

    /** The first IPv4 address of this device that isn't loopback, "" when there is none. */
    public static String getLocalIpAddress(Context context) {
        try {
            // Interfaces and addresses are taken in the order the system lists them, and the first
            // match wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The device id, or null when the device gives none (no phone, or no permission to read it). */
    public static String getLocalDeviceId(Context context) {
        try {
            // getDeviceId needs phone-state permission; a SecurityException lands in the catch and
            // gives null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Either step can yield null, and both cases return null.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** MD5 of the UTF-8 bytes, as lowercase hex. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // %02x prints each byte as two unsigned digits, so 0x0a gives "0a" and -1 gives "ff",
            // for 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Java platforms must support MD5 and UTF-8, so this should not happen; it is
            // unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
