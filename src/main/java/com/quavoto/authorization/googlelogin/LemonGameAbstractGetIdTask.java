package com.quavoto.authorization.googlelogin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.lemongame.android.LemonGame;
import com.quavoto.authorization.googleplus.LemonGameLemonGoogleHttpRequest;

import org.json.JSONObject;

/**
 * Gets an OAuth token for a Google account, reads its profile with it and registers the account
 * through googlePlusAutoRegister; a failure reports -1 to LemonGameGPLogin's listener. The SDK's
 * progress dialog shows meanwhile.
 */
public abstract class LemonGameAbstractGetIdTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = "LemonGameGetIdTask";

    protected Activity mActivity;
    protected String mEmail;
    protected String mScope;
    private String token;

    LemonGameAbstractGetIdTask(Activity activity, String email, String scope) {
        mActivity = activity;
        mEmail = email;
        mScope = scope;
    }

    /** The OAuth token for mEmail and mScope. */
    protected abstract String fetchToken() throws Exception;

    @Override
    protected void onPreExecute() {
        LemonGame.progressDialog = ProgressDialog.show(mActivity, null, "Loading...");
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            token = fetchToken();
            return LemonGameLemonGoogleHttpRequest.requestProfile(token);
        } catch (Exception e) {
            Log.e(TAG, "no token or profile for " + mEmail, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject profile) {
        if (profile == null) {
            LemonGame.LemonGameHandler.sendEmptyMessage(4);
            LemonGameGoogleLogin.mgooglePlusLoginListener.onComplete("googleplus", -1, "no Google token or profile", "");
        } else {
            LemonGameGoogleLogin.googlePlusAutoRegister(profile.optString("id"), token, profile.optString("name"));
        }
    }
}
