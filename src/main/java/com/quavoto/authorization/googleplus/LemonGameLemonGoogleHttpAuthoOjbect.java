package com.quavoto.authorization.googleplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lemongame.android.LemonGame;
import com.lemongame.android.LemonGameUtil;

/**
 * JavaScript is enabled on the WebView, which the annotation acknowledges, because the
 * authorization page is loaded inside it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LemonGameLemonGoogleHttpAuthoOjbect extends Dialog {

    private static final String TAG = "LemonGameGoogleHttpAuthorizationObject";

    private String url;// 用于保存要加载的网址
    private ProgressDialog mSpinner;// 加载时显示的加载框
    private WebView mWebView;// 显示网页内容
    private FrameLayout mContent;// 帧布局
    /**
     * These shared match-parent layout params make the WebView fill its container, since
     * FILL_PARENT is the older name for MATCH_PARENT.
     */
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);

    private Activity mContext;
    /**
     * The handler is replaced in each onCreate, so a what=1 message dismisses only the most
     * recently created dialog.
     */
    public static Handler handler;
    private LemonGame.ILemonLoginCenterListener googlePlusLoginListener;
    public LemonGameLemonGoogleHttpAuthoOjbect(Activity context,
            String url, LemonGame.ILemonLoginCenterListener googlePlusLoginListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        mContext = context;
        this.url = url;
        this.googlePlusLoginListener = googlePlusLoginListener;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature is requested before addContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new FrameLayout(getContext());
        // mWebView加载界面
        setUpWebView();
        LemonGameUtil.logd(TAG, "LayoutParams.FILL_PARENT = "	+ ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The handler is bound to the thread that runs onCreate, and it reacts only to what=1.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    dismiss();
                    break;
                }
            }
        };
    }

    private void setUpWebView() {
        Context myApp = getContext();
        LinearLayout webViewContainer = new LinearLayout(myApp);
        mWebView = new WebView(myApp);
        mWebView.loadUrl(url);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TYWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayoutParams(FILL);
        // The WebView stays invisible until onPageFinished shows it, while the spinner covers the
        // load.
        mWebView.setVisibility(View.INVISIBLE);
        // mWebView的设置
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);// 是否保存密码
        webSettings.setPluginState(WebSettings.PluginState.ON);// 是否支持插件
        mWebView.requestFocus();// 得到焦点
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the dialog directly but asks for confirmation. The positive button
        // dismisses, reports code 1 under the "google" tag and sends what=4. The negative button
        // leaves the dialog open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(LemonGame.NOTICE_LANAGE_9);
        builder.setPositiveButton(LemonGame.NOTICE_LANAGE_10,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        dismiss();
                        googlePlusLoginListener.onComplete("google", 1, "cmd_OnBackPressed", "");
                        Message pd_msg = new Message();
                        pd_msg.what = 4;
                        LemonGame.LemonGameHandler.sendMessage(pd_msg);
                    }
                });
        builder.setNegativeButton(LemonGame.NOTICE_LANAGE_11,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {

                    }
                });

        builder.create().show();
    }

    /**
     * 监听授权页面的加载，取得回调地址中的code。
     */
    private class TYWebViewClient extends WebViewClient {
        /**
         * 加载出现问题的问题。
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // A load error closes the dialog, sends what=4 and reports -1 to the listener.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // 加载出错。
            LemonGameLemonGoogleHttpAuthoOjbect.this.dismiss();
            Message pd_msg = new Message();
            pd_msg.what = 4;
            LemonGame.LemonGameHandler.sendMessage(pd_msg);
            googlePlusLoginListener.onComplete("googleplus", -1, "Network error.", "");
        }

        /**
         * 不执行跳转
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself, so redirects still
            // pass through onPageStarted.
            return false;
        }

        /**
         * 页面开始加载时显示加载框。
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "onPageStarted:" + url + "开始加载界面。。。。。");
            // The spinner is created on the first page start and reused for every later load.
            if (mSpinner == null) {
                mSpinner = new ProgressDialog(getContext());
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage("Loading...");
            }
            mSpinner.show();
            if (url.startsWith("http://localhost")) {
                view.cancelLongPress();
                view.stopLoading();
                Uri nUrl = Uri.parse(url);
                String code = nUrl.getQueryParameter("code");
                if (null != code) {
                    Log.i(TAG, "code:" + code);
                    // 请求access_token
                    LemonGameLemonGoogleHttpRequest.requestForAccessToken(mContext, code, googlePlusLoginListener);
                } else {
                    // 解析失败，关闭窗口
                    mSpinner.dismiss();
                    Message pd_msg = new Message();
                    pd_msg.what = 4;
                    LemonGame.LemonGameHandler.sendMessage(pd_msg);
                    LemonGameLemonGoogleHttpAuthoOjbect.this.dismiss();
                    googlePlusLoginListener.onComplete("googleplus", -1, nUrl.getQueryParameter("error"), "");
                }
            }

        }

        /**
         * 页面加载完成以后清除加载框。
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished:" + url + "加载界面结束。。。。。");
            super.onPageFinished(view, url);
            // This relies on onPageStarted having run first, because mSpinner is only created
            // there.
            mSpinner.dismiss();
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, and the listener is not called.
            handler.cancel();
        }
    }
}
