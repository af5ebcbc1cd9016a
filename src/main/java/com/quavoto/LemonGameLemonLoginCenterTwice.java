package com.quavoto;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;

import com.lemongame.android.LemonGame;

/** The login centre shown once an account is stored: it names the last account. */
public class LemonGameLemonLoginCenterTwice {
    public static Dialog dialog;

    public static void show(Activity activity, LemonGame.ILemonLoginCenterListener listener) {
        Cursor last = LemonGame.db.select_lemonaccountTwice();
        String nickName = last.moveToFirst() ? last.getString(last.getColumnIndexOrThrow("nick_name")) : "";
        last.close();
        dialog = LemonGameLemonLoginCenter.create(activity, listener, nickName);
        dialog.show();
    }
}
