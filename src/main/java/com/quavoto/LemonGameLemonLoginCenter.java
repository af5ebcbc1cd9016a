/*
 * Builds the login-centre dialog as a vertical layout with an optional account line above a Google
 * button; the button starts LemonGameGoogleLogin's Google login with the caller's listener. show
 * keeps its dialog in popup. LemonGameLemonLoginCenterTwice reuses create to show the last
 * nickname.
 */
package com.quavoto;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemongame.android.LemonGame;
import com.quavoto.authorization.googlelogin.LemonGameGoogleLogin;

/** The login centre shown while no account is stored on this device. */
public class LemonGameLemonLoginCenter {
    /**
     * Holds the last dialog shown by show and is replaced on each call.
     */
    public static Dialog popup;

    public static void show(Activity activity, LemonGame.ILemonLoginCenterListener listener) {
        popup = create(activity, listener, null);
        popup.show();
    }

    /** A login centre's dialog: the last account's line, when there is one, above the Google button. */
    static Dialog create(final Activity activity, final LemonGame.ILemonLoginCenterListener listener,
            String lastAccount) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Login");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // show passes null and gets no line. The Twice caller passes "" when no account row
        // exists, which gives an empty line.
        if (lastAccount != null) {
            TextView account = new TextView(activity);
            account.setText(lastAccount);
            layout.addView(account);
        }
        Button google = new Button(activity);
        google.setText("Google");
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open here; the login flow reports its result to listener.
                LemonGameGoogleLogin.getInstance().LemonGameGPLogin(activity, listener);
            }
        });
        layout.addView(google);
        dialog.setContentView(layout);
        return dialog;
    }
}
