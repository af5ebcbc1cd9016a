package com.galrifen.tw.smapk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayBilling;
import com.lemongame.android.LemonGame;
import com.unionconfig.constant.LemonGameURLMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.LocalServer;

/** MainActivity launched as Android launches it, with the server stand-in on the port its setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected LocalServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The game server's base URL, from the manifest setting. */
    protected String serverUrl;

    @Before
    public void launch() throws Exception {
        // A device has a brightness mode setting; Robolectric's settings start without one.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        serverUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.getString("LEMONGAME_SERVER_URL");
        server = new LocalServer(Uri.parse(serverUrl).getPort(), LemonGameURLMessage.KEY);
        MainActivity.SDKSetReceiverName("SDKMan");
    }

    @After
    public void stopServer() {
        server.stop();
        PlayBilling.service = new PlayBilling();
        LemonGame.LOGIN_AUTH_USERID = null;
    }

    protected void initSdk() throws InterruptedException {
        MainActivity.SDKInit();
        assertNotNull(awaitUnity("InitSuccessCallBack"));
    }

    /** Runs the main looper until Unity receives `method`, and returns its text (null after 10 s). */
    protected String awaitUnity(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String text = unityText(method);
            if (text != null) {
                return text;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }

    /** The text of the latest `method` message that Unity received, or null. */
    protected static String unityText(String method) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String prefix = MainActivity.SDKMan + "." + method + "(";
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return found;
    }

    /** Runs the main looper for a while so that replies on their way arrive. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
