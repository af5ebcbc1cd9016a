package com.quavoto.authorization.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

/** Gets the token from Android's AccountManager while the activity is in the foreground. */
public class LemonGameGetIdInForeground extends LemonGameAbstractGetIdTask {

    public LemonGameGetIdInForeground(Activity activity, String email, String scope) {
        super(activity, email, scope);
    }

    @Override
    protected String fetchToken() throws Exception {
        return AccountManager.get(mActivity).blockingGetAuthToken(new Account(mEmail, "com.google"), mScope, true);
    }
}
