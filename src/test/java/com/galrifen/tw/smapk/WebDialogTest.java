/*
 * Drives two WebView dialogs. The Google sign-in dialog is fed a redirect URL through its
 * WebViewClient. The float web view has its JavaScript interface methods called by reflection.
 * Every listener appends to calls, so each test checks the outcome as an ordered list of strings,
 * together with server requests and dialog state.
 */
package com.galrifen.tw.smapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lemongame.android.LemonGame;
import com.quavoto.authorization.googlelogin.LemonGameGoogleLogin;
import com.quavoto.authorization.googleplus.LemonGameLemonGoogleHttpAuthoOjbect;
import com.renvonix.LemonGameFloatWebview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebDialogTest extends AppHarness {
    /**
     * Listener calls in arrival order. JUnit makes a new instance for each test, so the list
     * starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Walks down from the decor view, always taking the last child, until it reaches a WebView. A
     * view on the way that is not a group throws ClassCastException.
     */
    private static WebView webView(Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        while (!(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            view = group.getChildAt(group.getChildCount() - 1);
        }
        return (WebView) view;
    }

    /** The sign-in dialog shown after LemonGameGPLogin, its page started at the given redirect. */
    private Dialog signInRedirectedTo(String url) {
        // LemonGameGPLogin is started with a listener that records its result. The dialog below
        // gets its own listener, whose entries start with dialog.
        LemonGameGoogleLogin.getInstance().LemonGameGPLogin(activity,
                (ret, code, msg, data) -> calls.add(ret + " " + code + " " + msg + " " + data));
        Dialog dialog = new LemonGameLemonGoogleHttpAuthoOjbect(activity, "https://accounts.example/auth",
                (ret, code, msg, data) -> calls.add("dialog " + code + " " + msg));
        dialog.show();
        WebView web = webView(dialog);
        // Calling onPageStarted directly imitates the page being redirected to the given URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return dialog;
    }

    @Test
    public void codeFromTheRedirectRegistersTheGoogleUser() throws Exception {
        initSdk();
        Dialog dialog = signInRedirectedTo("http://localhost/?code=4/abc");
        // Settles up to 100 times until the login listener is called, since the token exchange and
        // the register request come one after the other.
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            settle();
        }
        // The code in the redirect is sent to the token endpoint with grant_type
        // authorization_code.
        assertEquals("4/abc", server.received("token").get(0).get("code"));
        assertEquals("authorization_code", server.received("token").get(0).get("grant_type"));
        String mobId = server.received("register").get(0).get("mob_id");
        assertTrue(calls.toString(), calls.get(0).startsWith("googleplus 0 ok {"));
        assertTrue(calls.get(0), calls.get(0).contains("\"user_name\":\"google_" + mobId + "\""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redirectWithoutACodeClosesTheDialog() throws Exception {
        initSdk();
        Dialog dialog = signInRedirectedTo("http://localhost/?error=access_denied");
        settle();
        assertFalse(dialog.isShowing());
        assertTrue(server.received("token").isEmpty());
        // With an error and no code, only the dialog's listener is called, with -1 and the error
        // value.
        assertEquals("[dialog -1 access_denied]", calls.toString());
    }

    @Test
    public void floatWebViewReportsEachCommand() throws Exception {
        LemonGame.iLemonFloatViewListener = (code, msg) -> calls.add(code + " " + msg);
        LemonGame.LOGIN_AUTH_TOKEN = "sign";
        LemonGame.LOGIN_AUTH_USERID = "42";
        LemonGameFloatWebview dialog = new LemonGameFloatWebview(activity, "https://float.example/");
        dialog.show();
        // The interface is looked up under the name _script_2_java_. setAccessible lets reflection
        // call the methods even when the class isn't public.
        Object script = shadowOf(webView(dialog)).getJavascriptInterface("_script_2_java_");
        for (String command : new String[] {"LM_Logout", "doClose", "doFinish"}) {
            Method method = script.getClass().getMethod(command);
            method.setAccessible(true);
            method.invoke(script);
        }
        // LM_Logout is expected to clear the token and user ID, and the close commands to dismiss
        // the dialog.
        assertFalse(dialog.isShowing());
        assertNull(LemonGame.LOGIN_AUTH_TOKEN);
        assertNull(LemonGame.LOGIN_AUTH_USERID);
        dialog.show();
        // Back opens a confirmation AlertDialog, and its positive button is expected to produce
        // code 2 cmd_backPressed.
        dialog.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[0 cmd_logout_success, 3 cmd_close, 4 cmd_finish, 2 cmd_backPressed]", calls.toString());
    }
}
