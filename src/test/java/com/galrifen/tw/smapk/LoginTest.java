/*
 * Plays Google sign-in end to end through MainActivity.SDKLogin. The test installs the Play
 * services package and a Google account holding a profile-scope token, clicks the Google button in
 * the login dialog, and answers the account picker. Results are read from the Unity log and from
 * the requests the AppHarness server recorded, and LemonGame's account tables are counted. The
 * four tests cover a success followed by a second login that offers the stored account, a refused
 * registration, a missing token and missing Play services.
 */
package com.galrifen.tw.smapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemongame.android.LemonGame;
import com.lemongame.android.db.LemonGameDBHelper;
import com.quavoto.LemonGameLemonLoginCenter;
import com.quavoto.LemonGameLemonLoginCenterTwice;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppHarness {
    /**
     * One account, used both for the token and for the picker's answer.
     */
    private static final Account ACCOUNT = new Account("player@gmail.com", "com.google");

    /** Google Play services installed, and one Google account with a token for the profile scope. */
    private void googleAccount() {
        // Installing a package named com.google.android.gms is what makes GooglePlayServicesUtil
        // report success.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(ACCOUNT);
        // The token is stored under the profile-scope oauth2 type. The register request is
        // expected to carry token-1, so the sign-in has to ask for exactly this type.
        accounts.setAuthToken(ACCOUNT, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "token-1");
    }

    /** SDKLogin, the Google button clicked and the account picked. */
    private void login() {
        MainActivity.SDKLogin();
        // The Google button is found by its text in the view tree of the latest dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Google").performClick();
        // The click starts the picker for a result, and answering it with the account name
        // completes the choice.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT.name));
    }

    /**
     * Depth-first search for the first TextView, buttons included, whose text equals the given
     * string. It returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void googleLoginRegistersStoresTheAccountAndOffersItNextTime() throws Exception {
        googleAccount();
        initSdk();
        login();
        // The reply is comma-separated: status, user ID, a user name made of google_ plus the
        // mob_id sent to register, and the token.
        String[] reply = awaitUnity("LoginSuccessCallBack").split(",");
        String mobId = server.received("register").get(0).get("mob_id");
        assertEquals("ok", reply[0]);
        assertEquals(LemonGame.LOGIN_AUTH_USERID, reply[1]);
        assertEquals("google_" + mobId, reply[2]);
        assertEquals(LemonGame.LOGIN_AUTH_TOKEN, reply[3]);
        assertEquals("token-1", server.received("register").get(0).get("access_token"));
        // After success, the login popup and the progress dialog are closed, and the account is in
        // both account tables.
        assertFalse(LemonGameLemonLoginCenter.popup.isShowing());
        assertFalse(LemonGame.progressDialog.isShowing());
        assertEquals(1, LemonGameDBHelper.count(LemonGame.db.select_lemonaccount()));
        assertEquals(1, LemonGameDBHelper.count(LemonGame.db.select_lemonaccountTwice()));

        // A second login is expected to show the Twice dialog, listing the stored account as
        // Player plus the last four characters of its mob_id.
        MainActivity.SDKLogin();
        Dialog twice = ShadowDialog.getLatestDialog();
        assertSame(LemonGameLemonLoginCenterTwice.dialog, twice);
        assertTrue(twice.isShowing());
        assertTrue(find(twice.getWindow().getDecorView(), "Player " + mobId.substring(mobId.length() - 4)) != null);
    }

    @Test
    public void refusedRegistrationReachesLoginFail() throws Exception {
        googleAccount();
        initSdk();
        // A different key makes the server refuse the signed register request. Its message reaches
        // the fail callback with a trailing comma.
        server.key = "another key";
        login();
        assertEquals("sign error,", awaitUnity("LoginFailCallBack"));
        assertEquals(0, LemonGameDBHelper.count(LemonGame.db.select_lemonaccount()));
    }

    @Test
    public void accountWithoutATokenReachesLoginFail() throws Exception {
        googleAccount();
        // With the token invalidated, the account has none, and no register request may be sent.
        AccountManager.get(activity).invalidateAuthToken(ACCOUNT.type, "token-1");
        initSdk();
        login();
        assertEquals("no Google token or profile,", awaitUnity("LoginFailCallBack"));
        assertTrue(server.received("register").isEmpty());
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialogAndCallsNothing() throws Exception {
        // googleAccount is not called here, so the Play services package is absent.
        initSdk();
        MainActivity.SDKLogin();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Google").performClick();
        // The error dialog replaces the picker, and no activity is started for a result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Settling first lets any pending work finish, so the empty request list and absent
        // callbacks show that nothing was called.
        settle();
        assertTrue(server.received("register").isEmpty());
        assertNull(unityText("LoginSuccessCallBack"));
        assertNull(unityText("LoginFailCallBack"));
    }
}
