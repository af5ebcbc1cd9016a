/*
 * Holds the SDK's state in static fields and offers its entry points for init, the login centre,
 * purchases, stat events and lifecycle hooks. init must come first: it sets the game ids, opens
 * db, reads the server URLs from the manifest meta-data and posts a signed init request.
 * asyncRequest runs openUrl on a new thread and posts the parsed reply back through
 * LemonGameHandler on the main looper. Reply turns the reply or the exception into a single (code,
 * text) call. onResume stores a timestamp that onPause turns into a playtime stat event.
 */
package com.lemongame.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.billing.PlayBilling;
import com.lemongame.android.db.LemonGameDBHelper;
import com.quavoto.LemonGameLemonLoginCenter;
import com.quavoto.LemonGameLemonLoginCenterTwice;
import com.unionconfig.constant.LemonGameURLMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry points: init, login centre, purchase, requests to the game server and the
 * lifecycle calls that count play time.
 */
public class LemonGame {
    private static final String TAG = "LemonGame";

    /**
     * Set by init. GAME_ID and UNION_ID also go into the pay and stat requests.
     */
    public static String GAME_ID;
    public static String UNION_ID;
    public static String UNION_SUB_ID;
    public static String GAMECODE;
    public static String USER_LANG;
    /** The device's Android id, read at init. */
    public static String LMGooggleID;

    /**
     * Nothing in this class sets these. LOGIN_AUTH_USERID is sent as user_id and is part of the
     * pay sign, and a null value is dropped from the form by openUrl.
     */
    public static String LOGIN_AUTH_TOKEN;
    public static String LOGIN_AUTH_USERID;
    public static String LOGIN_AUTH_DATA;

    /** Title, OK and cancel of the "leave this page?" question. */
    public static String NOTICE_LANAGE_9;
    public static String NOTICE_LANAGE_10;
    public static String NOTICE_LANAGE_11;

    /**
     * Replaced on each init and closed by lemonSDKonDestory. lemonLoginCenter and the login-centre
     * dialogs read it, so they need init to have run.
     */
    public static LemonGameDBHelper db;
    /** The SDK's progress dialog; message 4 closes it. */
    public static ProgressDialog progressDialog;
    public static ILemonFloatViewListener iLemonFloatViewListener;

    /**
     * elapsedRealtime in ms at the last onResume; it is 0 until the first one, so a pause before
     * any resume reports the seconds since boot.
     */
    private static long resumedAt;

    /** On the main looper: 1 and 2 dismiss the login centre in msg.obj, 4 the progress dialog. */
    public static Handler LemonGameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored.
            switch (msg.what) {
            case 1:
            case 2:
                // sendEmptyMessage(1) carries no obj, so it falls through here and dismisses
                // nothing.
                if (msg.obj != null) {
                    ((Dialog) msg.obj).dismiss();
                }
                break;
            case 4:
                // Null until a Google id task has shown a dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            }
        }
    };

    /**
     * code is 0 with the reply's data, or else the server's code and message, or -2 to -4 from
     * Reply.
     */
    public interface IInitCallbackListener {
        void onComplete(int code, String content);
    }

    /**
     * ret names the login channel; the failures shown report "googleplus" with -1.
     */
    public interface ILemonLoginCenterListener {
        void onComplete(String ret, int code, String msg, String data);
    }

    /**
     * code is billing's own response code when billing fails, or else the pay reply as Reply hands
     * it on.
     */
    public interface IPurchaseListener {
        void onComplete(int code, String msg);
    }

    public interface ILemonFloatViewListener {
        void oncomplete(int code, String msg);
    }

    /**
     * asyncRequest posts at most one of these per request, on the main thread.
     */
    public interface IRequestListener {
        void onComplete(int code, String message, String data);

        void onIOException(IOException ex);

        void onFileNotFoundException(FileNotFoundException ex);

        void onMalformedURLException(MalformedURLException ex);
    }

    /**
     * Hands a server reply on as (0, data) or (code, message), and transport failures as -2 (IO),
     * -3 (file not found) and -4 (bad URL) with the exception's message.
     */
    private abstract static class Reply implements IRequestListener {
        abstract void result(int code, String text);

        @Override
        public void onComplete(int code, String message, String data) {
            // For example, {code:0, data:{...}} gives result(0, data's JSON text), and {code:5,
            // message:"x"} gives result(5, "x"). A reply without a code arrives as -1, so its
            // message is passed on.
            result(code, code == 0 ? data : message);
        }

        @Override
        public void onIOException(IOException ex) {
            // Also receives replies that aren't JSON, because asyncRequest wraps the JSONException
            // as an IOException.
            result(-2, ex.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException ex) {
            // HttpURLConnection raises this when getInputStream is called on a 404 reply.
            result(-3, ex.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException ex) {
            result(-4, ex.getMessage());
        }
    }

    public static void init(Context context, String lang, String gameId, String clientVersion, String unionId,
            String unionSubId, String gameCode, String userLang, final IInitCallbackListener listener) {
        GAME_ID = gameId;
        UNION_ID = unionId;
        UNION_SUB_ID = unionSubId;
        GAMECODE = gameCode;
        USER_LANG = userLang;
        // Sent as udid2 with the init request.
        LMGooggleID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The match ignores case, so "zh-TW" and "zh-tw-x" pick the Chinese texts, and everything
        // else, "zh-CN" included, gets English.
        boolean tw = lang.toLowerCase().startsWith("zh-tw");
        NOTICE_LANAGE_9 = tw ? "確定要離開此頁面嗎？" : "Leave this page?";
        NOTICE_LANAGE_10 = tw ? "確定" : "OK";
        NOTICE_LANAGE_11 = tw ? "取消" : "Cancel";
        // Closing the old helper first keeps a second init from leaving the previous one open.
        if (db != null) {
            db.close();
        }
        // Uses the application context because the helper lives in a static field and would
        // otherwise keep the activity alive.
        db = new LemonGameDBHelper(context.getApplicationContext());
        try {
            // The URLs must be set before asyncRequest below reads API_INIT_URL. If the lookup
            // fails, they keep their old values, which are null on a first init.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            LemonGameURLMessage.setServers(meta.getString("LEMONGAME_SERVER_URL"),
                    meta.getString("LEMONGAME_GOOGLE_API_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no settings", e);
        }
        // openUrl leaves out params whose value is null.
        Bundle params = new Bundle();
        params.putString("product_id", gameId);
        params.putString("union_id", unionId);
        params.putString("child_union_id", unionSubId);
        params.putString("game_code", gameCode);
        params.putString("client_version", clientVersion);
        params.putString("lang", lang);
        params.putString("user_lang", userLang);
        params.putString("udid2", LMGooggleID);
        // sign = md5(gameId + gameCode + KEY). For example, gameId "12" and gameCode "ab" hash
        // "12ab" followed by the key.
        params.putString("sign", LemonGameUtil.md5(gameId + gameCode + LemonGameURLMessage.KEY));
        asyncRequest(LemonGameURLMessage.API_INIT_URL, params, "POST", new Reply() {
            @Override
            void result(int code, String text) {
                listener.onComplete(code, text);
            }
        });
    }

    /** The login centre: the first-login dialog when no account is stored, the last account's otherwise. */
    public static void lemonLoginCenter(Activity activity, ILemonLoginCenterListener listener) {
        // count closes the cursor it is given.
        if (LemonGameDBHelper.count(db.select_lemonaccount()) == 0) {
            LemonGameLemonLoginCenter.show(activity, listener);
        } else {
            LemonGameLemonLoginCenterTwice.show(activity, listener);
        }
    }

    /** Buys the product through Google Play billing, then sends the order to the game server. */
    public static void LemonPurchase(Activity activity, final String payExt, final String productId,
            final String serverId, final IPurchaseListener listener) {
        PlayBilling.service.purchase(activity, productId, new PlayBilling.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int responseCode, String purchaseToken, String answer) {
                // On a billing failure the listener gets billing's code and text, and the game
                // server is not contacted.
                if (responseCode != PlayBilling.OK) {
                    listener.onComplete(responseCode, answer);
                    return;
                }
                Bundle params = new Bundle();
                params.putString("user_id", LOGIN_AUTH_USERID);
                params.putString("product_id", GAME_ID);
                params.putString("item_id", productId);
                params.putString("server_id", serverId);
                params.putString("pay_ext", payExt);
                params.putString("purchase_token", purchaseToken);
                params.putString("union_id", UNION_ID);
                // The sign uses the item's productId, while the product_id field carries GAME_ID.
                params.putString("sign", LemonGameUtil.md5(LOGIN_AUTH_USERID + productId + purchaseToken
                        + LemonGameURLMessage.KEY));
                asyncRequest(LemonGameURLMessage.API_PAY_URL, params, "POST", new Reply() {
                    @Override
                    void result(int code, String text) {
                        listener.onComplete(code, text);
                    }
                });
            }
        });
    }

    /** Reports an event (and its value, if any) to the game server's stat endpoint. */
    public static void statEvent(final String event, String value) {
        Bundle params = new Bundle();
        params.putString("event", event);
        // A null value, as LemonGameADSetting passes, is left out of the form.
        params.putString("value", value);
        params.putString("user_id", LOGIN_AUTH_USERID);
        params.putString("product_id", GAME_ID);
        params.putString("union_id", UNION_ID);
        // Only GAME_ID and event are signed; value is not.
        params.putString("sign", LemonGameUtil.md5(GAME_ID + event + LemonGameURLMessage.KEY));
        // The result is only logged, so no caller learns that a stat failed.
        asyncRequest(LemonGameURLMessage.API_STAT_URL, params, "POST", new Reply() {
            @Override
            void result(int code, String text) {
                Log.i(TAG, "stat " + event + ": " + code + " " + text);
            }
        });
    }

    /**
     * Sends the params form-encoded on a worker thread; the server's JSON reply {code, message, data}
     * reaches the listener on the main thread. A reply that isn't JSON counts as an IOException.
     */
    public static void asyncRequest(final String url, final Bundle params, final String method,
            final IRequestListener listener) {
        // Each request gets its own thread with no queue, so replies may arrive in any order.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Parsing happens on the worker thread. A body that isn't JSON throws a
                    // JSONException, which is handled below.
                    final JSONObject reply = new JSONObject(openUrl(url, params, method));
                    // data may be an object, an array or a scalar; toString gives its JSON or
                    // plain text, and a missing data becomes "".
                    final Object data = reply.opt("data");
                    // code falls back to -1 when it is missing or can't be read as a number.
                    LemonGameHandler.post(() -> listener.onComplete(reply.optInt("code", -1),
                            reply.optString("message"), data == null ? "" : data.toString()));
                } catch (final FileNotFoundException e) {
                    LemonGameHandler.post(() -> listener.onFileNotFoundException(e));
                } catch (final MalformedURLException e) {
                    LemonGameHandler.post(() -> listener.onMalformedURLException(e));
                } catch (IOException | JSONException e) {
                    // Wrapping the JSONException keeps the listener to four callbacks; only its
                    // message survives.
                    final IOException io = e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
                    LemonGameHandler.post(() -> listener.onIOException(io));
                }
            }
        }.start();
    }

    /** One HTTP request: params form-encoded in the body for POST, in the query otherwise; returns the body. */
    public static String openUrl(String url, Bundle params, String method) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String key : params.keySet()) {
            // Keys whose value is null are skipped.
            if (params.getString(key) != null) {
                // Pairs are joined in keySet order, e.g. {a:"1 2", b:"x&y"} gives "a=1+2&b=x%26y".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.getString(key), "UTF-8"));
            }
        }
        boolean post = "POST".equals(method);
        // For GET the form follows a "?", so url should carry no query of its own; empty params
        // leave a trailing "?".
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
        // A 15 s limit applies to connecting and to reading; a timeout surfaces as an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        if (post) {
            // setDoOutput is needed before getOutputStream will give a stream for the body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        // A status of 400 or above makes this throw, so the caller never sees error bodies.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }

    public static void lemonSDKonstart(Context context) {
        Log.i(TAG, "onStart");
    }

    public static void lemonSDKonRestart(Context context) {
        Log.i(TAG, "onRestart");
    }

    /** Counts play time from onResume. */
    public static void lemonSDKonResume(Context context) {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        resumedAt = SystemClock.elapsedRealtime();
    }

    /** Reports the seconds played since onResume. */
    public static void lemonSDKonPause(Context context) {
        // The division truncates, so 2,500 ms is reported as "2".
        statEvent("playtime", String.valueOf((SystemClock.elapsedRealtime() - resumedAt) / 1000));
    }

    public static void lemonSDKonStop(Context context) {
        Log.i(TAG, "onStop");
    }

    /**
     * db stays non-null after close; SQLiteOpenHelper opens the database again on its next use.
     */
    public static void lemonSDKonDestory(Context context) {
        if (db != null) {
            db.close();
        }
    }
}
