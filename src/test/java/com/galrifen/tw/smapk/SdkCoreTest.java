/*
 * Covers SDK start-up and LemonGame's request handling against the AppHarness server. The tests
 * check init success and refusal, the stat events for a level and for play time, and how
 * asyncRequest routes each kind of failure to its listener methods.
 */
package com.galrifen.tw.smapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import com.lemongame.android.LemonGame;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SdkCoreTest extends AppHarness {

    @Test
    public void initReachesTheServerAndReportsSuccess() throws Exception {
        // SDKInit is called directly, rather than through initSdk, so its callback can be awaited
        // here.
        MainActivity.SDKInit();
        String content = awaitUnity("InitSuccessCallBack");
        assertTrue(content, content.contains("\"game_id\":\"1321009\""));
        assertTrue(MainActivity.IsInitSucced());
        assertEquals("hahaplay_tw", server.received("init").get(0).get("union_id"));
    }

    @Test
    public void refusedInitReportsTheServersMessage() throws Exception {
        // A mismatched key makes the server reject the init signature, and the message sign error
        // is passed on unchanged.
        server.key = "another key";
        MainActivity.SDKInit();
        assertEquals("sign error", awaitUnity("InitFailCallBack"));
        assertFalse(MainActivity.IsInitSucced());
    }

    @Test
    public void levelEventAndPlayTimeReachTheStatEndpoint() throws Exception {
        initSdk();
        MainActivity.SDKAddLevelEvent();
        // Robolectric's clock advances by 65000 ms. The expected playtime=65 shows the time is
        // reported in whole seconds when the activity pauses.
        SystemClock.sleep(65000);
        controller.pause();
        settle();
        List<String> events = new ArrayList<>();
        for (Map<String, String> stat : server.received("stat")) {
            events.add(stat.get("event") + "=" + stat.get("value"));
        }
        // The level event carries no value, so it is printed as null.
        assertEquals("[level=null, playtime=65]", events.toString());
    }

    @Test
    public void requestFailuresReachTheirCallbacks() throws Exception {
        final List<String> calls = new ArrayList<>();
        LemonGame.IRequestListener listener = new LemonGame.IRequestListener() {
            public void onComplete(int code, String message, String data) {
                calls.add(code + " " + message);
            }

            public void onIOException(IOException ex) {
                calls.add("io");
            }

            public void onFileNotFoundException(FileNotFoundException ex) {
                calls.add("not found");
            }

            public void onMalformedURLException(MalformedURLException ex) {
                calls.add("bad url");
            }
        };
        // The four requests are expected to give a missing path, a malformed URL, an I/O failure
        // and a server reply of code 1. containsAll ignores the order, because the replies arrive
        // asynchronously.
        LemonGame.asyncRequest(serverUrl.replace("game/", "nowhere"), new Bundle(), "GET", listener);
        LemonGame.asyncRequest("no url", new Bundle(), "POST", listener);
        LemonGame.asyncRequest(serverUrl.replace("game/", "google/oauth2/v1/userinfo"), new Bundle(), "GET", listener);
        LemonGame.asyncRequest(serverUrl + "stat", new Bundle(), "POST", listener);
        settle();
        assertTrue(calls.toString(), calls.containsAll(List.of("not found", "bad url", "io", "1 missing event")));
    }
}
