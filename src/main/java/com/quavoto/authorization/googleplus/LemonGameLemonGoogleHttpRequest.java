package com.quavoto.authorization.googleplus;

import android.content.Context;
import android.os.Bundle;

import com.lemongame.android.LemonGame;
import com.quavoto.authorization.googlelogin.LemonGameGoogleLogin;
import com.unionconfig.constant.LemonGameURLMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Google's OAuth requests: the code for a token, the token for a profile. */
public class LemonGameLemonGoogleHttpRequest {

    /**
     * Off the main thread: exchanges the code for an access token, reads the profile, closes the
     * sign-in dialog and registers the account through googlePlusAutoRegister, whose result goes to
     * the listener that LemonGameGPLogin was given. A refused exchange or profile closes the dialog
     * and reports -1 to this listener.
     */
    public static void requestForAccessToken(Context context, final String code,
            final LemonGame.ILemonLoginCenterListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Bundle params = new Bundle();
                    params.putString("code", code);
                    params.putString("client_id", LemonGameURLMessage.GOOGLE_CLIENT_ID);
                    params.putString("client_secret", LemonGameURLMessage.GOOGLE_CLIENT_SECRET);
                    params.putString("redirect_uri", LemonGameURLMessage.GOOGLE_REDIRECT_URI);
                    params.putString("grant_type", "authorization_code");
                    final String token = new JSONObject(LemonGame.openUrl(LemonGameURLMessage.GOOGLE_TOKEN_URL,
                            params, "POST")).getString("access_token");
                    final JSONObject profile = requestProfile(token);
                    LemonGameLemonGoogleHttpAuthoOjbect.handler.sendEmptyMessage(1);
                    LemonGame.LemonGameHandler.post(() -> LemonGameGoogleLogin.googlePlusAutoRegister(
                            profile.optString("id"), token, profile.optString("name")));
                } catch (final IOException | JSONException e) {
                    LemonGameLemonGoogleHttpAuthoOjbect.handler.sendEmptyMessage(1);
                    LemonGame.LemonGameHandler.sendEmptyMessage(4);
                    LemonGame.LemonGameHandler.post(() -> listener.onComplete("googleplus", -1, e.getMessage(), ""));
                }
            }
        }.start();
    }

    /** The profile of the token's account; fails when it has no id. */
    public static JSONObject requestProfile(String token) throws IOException, JSONException {
        Bundle params = new Bundle();
        params.putString("access_token", token);
        JSONObject profile = new JSONObject(LemonGame.openUrl(LemonGameURLMessage.GOOGLE_USERINFO_URL, params, "GET"));
        profile.getString("id");
        return profile;
    }
}
