/*
 * Runs Google sign-in and then registers the chosen Google account with the game server.
 * LemonGameGPLogin checks Google Play services, stores the context and listener in static fields,
 * and calls getUsername. With a null email, getUsername opens the system account picker under
 * REQUEST_CODE_PICK_ACCOUNT. With a non-null email and a connection, it starts an id task for
 * SCOPE. The static googlePlusAutoRegister posts the Google uid and token to the registration URL,
 * stores the returned user id and sign, saves the account locally and reports to the listener.
 * LemonGameGPLogin must run first, because every later step reads the static context and listener,
 * and the context must be an Activity.
 */
package com.quavoto.authorization.googlelogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lemongame.android.LemonGame;
import com.lemongame.android.LemonGameUtil;
import com.lemongame.android.ad.LemonGameADSetting;
import com.lemongame.android.db.LemonGameDBHelper;
import com.lemongame.android.utils.LemonGameLogUtil;
import com.quavoto.LemonGameLemonLoginCenter;
import com.quavoto.LemonGameLemonLoginCenterTwice;
import com.quavoto.useragree.LemonGameUserAgree;
import com.quavoto.useragree.LemonGameUserAgreeSharedPreferences;
import com.quavoto.useragree.LemonGameUserAgreeShow;
import com.unionconfig.constant.LemonGameURLMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class LemonGameGoogleLogin {

    public static String TYPE_KEY = "type_key";
    public static final String EXTRA_ACCOUNTNAME = "extra_accountname";
    private static final String TAG = "LemonGameGoogleLogin";

    private String mEmail;
    /**
     * Passed by getTask to every id task it creates as the requested scope.
     */
    private static final String SCOPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    /**
     * The request code under which pickUserAccount starts the picker, so the picker's result
     * reaches the hosting Activity's onActivityResult under this value.
     */
    public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Static so that the static googlePlusAutoRegister can use it without an instance. It is set
     * on each LemonGameGPLogin call and cast to Activity for the error dialog, the picker and the
     * task.
     */
    private static Context mcontext;
    /**
     * Every result in this class is reported through this field, so calling any later step before
     * LemonGameGPLogin has set it throws a NullPointerException.
     */
    static LemonGame.ILemonLoginCenterListener mgooglePlusLoginListener;
    private static LemonGameGoogleLogin instance = null;

    private LemonGameGoogleLogin() {
    }

    /**
     * 单例模式
     * @return 返回当前类
     */
    public static LemonGameGoogleLogin getInstance() {
        // The instance is created lazily on the first call, and every later call returns the same
        // object.
        if (instance == null) {
            instance = new LemonGameGoogleLogin();
        }
        return instance;
    }

    /**
     * google plus+登陆入口
     * @param context 上下文引用
     * @param googlePlusLoginListener 回调
     */
    public void LemonGameGPLogin(
            Context context,
            LemonGame.ILemonLoginCenterListener googlePlusLoginListener) {
        mcontext = context;
        mgooglePlusLoginListener = googlePlusLoginListener;
        // Unavailable services with a non-recoverable code report that code to the listener.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mcontext);
        // On SUCCESS, mEmail is reset to null, so each login opens the picker instead of reusing
        // an earlier account.
        if(statusCode == ConnectionResult.SUCCESS) {
            this.mEmail = null;
            getUsername(this.mEmail);
        } else if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
            // 根据错误代码显示错误信息
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, ((Activity) mcontext), 0);
            dialog.show();
        } else {
            mgooglePlusLoginListener.onComplete("googleplus", statusCode, "Google Play services unavailable", "");
        }
    }
    /**
     * Attempts to retrieve the username.
     */
    public void getUsername(String mEmail) {
        // A null email opens the picker, and a non-null one starts the id task, or reports -2 offline.
        if (mEmail == null) {
            Log.e("lemongame", "11email:" + mEmail);
            pickUserAccount();
        } else {
            Log.e("lemongame", "22email:" + mEmail);
            // 检查网络状态
            if (isDeviceOnline()) {
                Log.e("kakao", "getTask");
                // A new task is built for this email on each call, and its outcome is handled
                // inside the task class.
                LemonGameAbstractGetIdTask task = getTask(mEmail);
                task.execute();
            } else {
                mgooglePlusLoginListener.onComplete("googleplus", -2, "network unavailable", "");
            }
        }
    }

    /**
     * 调用系统账户列表
     */
    private void pickUserAccount() {
        // Only Google-type accounts are offered. With alwaysPromptForAccount set to false, the
        // picker may return a single existing account without asking.
        String[] accountTypes = new String[] {"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        ((Activity) mcontext).startActivityForResult(intent,
                REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * 检查网络状态。
     * @return 返回网络状态
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. A network that exists
        // but is not yet connected also counts as offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    public LemonGameAbstractGetIdTask getTask(String mEmail) {
        return new LemonGameGetIdInForeground((Activity) mcontext, mEmail, SCOPE);
    }

	/**
	 * Sends the Google uid and access token to the registration endpoint as a POST. Every callback
	 * first sends what=4 to LemonGameHandler. Only code 0 updates the login fields, the dialogs
	 * and the two account tables. The listener is then called with the result, or with -2, -3 or
	 * -4 for the three exception callbacks.
	 */
	public static void googlePlusAutoRegister(
            final String uid, final String access_token,
            final String nick_name) {

        Bundle parameters = new Bundle();
        parameters.putString("mob_id", uid);
        parameters.putString("access_token", access_token);
        parameters.putString("ip", LemonGameUtil.getLocalIpAddress(mcontext));
        parameters.putString("expand_mark", "google");
        // The device id is preferred, and the MAC address is sent as udid only when the device id
        // is null.
        if (LemonGameUtil.getLocalDeviceId(mcontext) != null) {
            parameters.putString("udid", LemonGameUtil.getLocalDeviceId(mcontext));
        } else {
            parameters.putString("udid", LemonGameUtil.getLocalMacAddress(mcontext));
        }
        parameters.putString("udid2", LemonGame.LMGooggleID);
        parameters.putString("product_id", LemonGame.GAME_ID);
        parameters.putString("union_id", LemonGame.UNION_ID);
        parameters.putString("child_union_id", LemonGame.UNION_SUB_ID);
        parameters.putString("game_code", LemonGame.GAMECODE);
        parameters.putString("v", "Android2.0.0");
        parameters.putString("user_lang", LemonGame.USER_LANG);   // 游戏语言包类型
        // The sign is the MD5 of uid, game code and key joined with no separator. It must
        // therefore be built from the same uid and game code that are sent.
        String mySign = LemonGameUtil.md5(uid + LemonGame.GAMECODE + LemonGameURLMessage.KEY);
        parameters.putString("sign",mySign);
        /**
         * 向服务器请求注册
         */
        LemonGame.asyncRequest(LemonGameURLMessage.API_FREGIST_URL, parameters,
                "POST", new LemonGame.IRequestListener() {
                    @Override
                    public void onComplete(int code, String message, String data) {

                        // This what=4 message goes out before the response code is inspected, so
                        // it is sent for failures as well as successes.
                        Message pd_msg = new Message();
                        pd_msg.what = 4;
                        LemonGame.LemonGameHandler.sendMessage(pd_msg);

                        // Any code other than 0 skips the state, database and ad steps and is
                        // passed straight to the listener.
                        if (code == 0) {
                            // 当本地有账号信息的时候，弹出以前的账号列表
                            int accountCount = LemonGameDBHelper.count(LemonGame.db.select_lemonaccount());
                            // The choice here only decides which object is posted: the first-login
                            // popup with what=1 when no saved account exists, otherwise the
                            // second-login dialog with what=2.
                            if (accountCount==0) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = LemonGameLemonLoginCenter.popup;
                                LemonGame.LemonGameHandler.sendMessage(msg);
                            } else if (accountCount != 0) {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = LemonGameLemonLoginCenterTwice.dialog;
                                LemonGame.LemonGameHandler.sendMessage(msg);
                            }
                            try {
                                // The response JSON needs both user_id and sign. If sign is
                                // missing, getString throws before either login field is assigned,
                                // so the old LOGIN_AUTH values stay in place.
                                JSONObject json_data = new JSONObject(data);
                                String userid = json_data.getString("user_id");
                                String token = json_data.getString("sign");
                                LemonGame.LOGIN_AUTH_USERID = userid;
                                LemonGame.LOGIN_AUTH_TOKEN = token;
                                LemonGame.LOGIN_AUTH_DATA = data;

                                // 用户协议检测
                                boolean flag = LemonGameUserAgreeSharedPreferences.LemonGameUserAgreeGetBool(mcontext, userid);
                                LemonGameLogUtil.i(TAG, "当前用户的userId：" + userid);
                                LemonGameLogUtil.i(TAG, "当前用户的UserAgree：" + flag);
                                // The agreement notice appears only when this user has no stored
                                // agreement flag and the show-after-login switch is on.
                                if (!flag && LemonGameUserAgreeShow.useragree_showin_loginafter) {
                                    // 展示用户协议
                                    LemonGameUserAgree.lemonGameUserAgreeNotice_atLogin(mcontext, userid);
                                }

                                // 在数据库里面保存账号数据
                                if (LemonGame.db.isHaveLemonColumn(userid)) {
                                    LemonGame.db.insert_lemonaccount_pwd("googleplus",
                                            nick_name, uid, access_token,
                                            userid);
                                } else {
                                    LemonGame.db.updateLemonData("googleplus",
                                            nick_name, uid, access_token,
                                            userid);
                                }
                                // A row is inserted into the second account table only while that
                                // table is empty. Once it holds any row, updateLemonDataTwice is
                                // used instead.
                                if (LemonGameDBHelper.count(LemonGame.db.select_lemonaccountTwice()) == 0) {

                                    LemonGame.db.insert_lemonaccount_pwdTwice(
                                            "googleplus", nick_name, uid,
                                            access_token, userid);
                                } else {
                                    LemonGame.db.updateLemonDataTwice("googleplus",
                                            nick_name, uid, access_token, userid);
                                }
                            } catch (Exception e) {
                                // After a parse or database failure, a second what=4 is sent and
                                // execution continues. adLogin still runs, and the listener still
                                // receives code 0 with the raw data.
                                Message exception_msg = new Message();
                                exception_msg.what = 4;
                                LemonGame.LemonGameHandler.sendMessage(exception_msg);
                                e.printStackTrace();
                            }
                            LemonGameADSetting.adLogin(mcontext);
                        }
                        mgooglePlusLoginListener.onComplete("googleplus",
                                code, message, data);
                    }

                    @Override
                    public void onIOException(IOException ex) {
                        Message exception_msg = new Message();
                        exception_msg.what = 4;
                        LemonGame.LemonGameHandler.sendMessage(exception_msg);

                        // The exception paths always pass empty data: -2 for IOException, -3 for
                        // FileNotFoundException and -4 for MalformedURLException.
                        mgooglePlusLoginListener.onComplete("googleplus", -2,
                                ex.getMessage(), "");
                    }

                    @Override
                    public void onFileNotFoundException(
                            FileNotFoundException ex) {
                        Message exception_msg = new Message();
                        exception_msg.what = 4;
                        LemonGame.LemonGameHandler.sendMessage(exception_msg);

                        mgooglePlusLoginListener.onComplete("googleplus", -3,
                                ex.getMessage(), "");
                    }

                    @Override
                    public void onMalformedURLException(
                            MalformedURLException ex) {
                        Message exception_msg = new Message();
                        exception_msg.what = 4;
                        LemonGame.LemonGameHandler.sendMessage(exception_msg);

                        mgooglePlusLoginListener.onComplete("googleplus", -4,
                                ex.getMessage(), "");
                    }
                });
	}
}
