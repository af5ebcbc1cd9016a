/*
 * Shows a user agreement that can't be cancelled and, on Agree, stores the user's consent under
 * their userid.
 */
package com.quavoto.useragree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class LemonGameUserAgree {
    /** Shows the user agreement; its agree button records that this user agreed. */
    public static void lemonGameUserAgreeNotice_atLogin(final Context context, final String userid) {
        // setCancelable(false) stops back presses and outside taps from closing it, and Agree is
        // the only button.
        new AlertDialog.Builder(context)
                .setTitle("User agreement")
                .setMessage("By playing you accept the terms of service and the privacy policy of this game.")
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored only when the user taps Agree.
                        LemonGameUserAgreeSharedPreferences.LemonGameUserAgreeSetBool(context, userid, true);
                    }
                })
                .show();
    }
}
