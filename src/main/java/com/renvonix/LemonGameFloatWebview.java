/*
 * Shows a URL in a full-screen, title-less dialog and reports page commands to
 * LemonGame.iLemonFloatViewListener. onCreate prepares a loading spinner and a frame, then
 * setUpWebView creates the WebView hidden, starts the load and exposes JavaScriptInterface to page
 * scripts. TYWebViewClient shows the spinner while a page loads and reveals the WebView when it
 * finishes. Every closing path dismisses the dialog and reports a code: 0 or 1 for logout, 2 for
 * back, 3 for close and 4 for finish.
 */
package com.renvonix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lemongame.android.LemonGame;
import com.lemongame.android.LemonGameUtil;
import com.lemongame.android.utils.LemonGameLogUtil;

@SuppressLint("SetJavaScriptEnabled")
public class LemonGameFloatWebview extends Dialog {
	private static final String TAG = "LemonGameFloatWebview";

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	private String mUrl;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private FrameLayout mContent;
	private Activity activity;

	public LemonGameFloatWebview(Activity context, String url) {
		super(context,
				android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		mUrl = url;
		this.activity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner must exist before setUpWebView, because loading starts there and
		// onPageStarted shows it.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new FrameLayout(getContext());

		setUpWebView();
		LemonGameUtil.logd(TAG, "LayoutParams.FILL_PARENT = -1");
		addContentView(mContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void setUpWebView() {
		Context myApp = this.getContext();
		LinearLayout webViewContainer = new LinearLayout(myApp);

		mWebView = new WebView(myApp);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TYWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Page scripts reach the methods of JavaScriptInterface under the name _script_2_java_.
		mWebView.addJavascriptInterface(new JavaScriptInterface(),
				"_script_2_java_");

		mWebView.setLayoutParams(FILL);
		// Stays invisible until onPageFinished, so only the spinner shows while the first page
		// loads.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.loadUrl(this.mUrl);
		mWebView.requestFocus();
		LemonGameLogUtil.i(TAG, "mUrl:"+mUrl);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
		LemonGameLogUtil.i(TAG, "LemonGameFloatWebview："+mUrl);
	}

	/**
	 * 定义JavaScript的接口类
	 * */
	final class JavaScriptInterface {
		
		/**
		 * Each command dismisses the dialog and then calls the listener, which must already be set
		 * on LemonGame.
		 */
		public void doClose() {
			dismiss();
			LemonGame.iLemonFloatViewListener.oncomplete(3, "cmd_close");
		}
		
		public void doFinish(){
			dismiss();
			LemonGame.iLemonFloatViewListener.oncomplete(4, "cmd_finish");
		}

		/**
		 * 注销登录，清除登录凭证后回调结果
		 * */
		public void LM_Logout() {
			LemonGameLogUtil.i(TAG, "logout执行");
			dismiss();
			// With the token and user id both cleared, the check below reports code 0 with
			// cmd_logout_success.
			LemonGame.LOGIN_AUTH_TOKEN = null;
			LemonGame.LOGIN_AUTH_USERID = null;
			
			if (LemonGame.LOGIN_AUTH_TOKEN == null && LemonGame.LOGIN_AUTH_USERID == null) {
				LemonGame.iLemonFloatViewListener.oncomplete(0, "cmd_logout_success");
			}else{
				LemonGame.iLemonFloatViewListener.oncomplete(1, "cmd_logout_fail");
			}
		}
	}

	private class TYWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// 如果要在Web当中处理这个url，这里填false，否则填true
			return false;
		}

		// 当网页载入时，会发出开始载入的回调，这个函数就是相应这个事件的。这时，我们将进度条的显示。
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();

			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// A certificate error cancels that load rather than proceeding.
			handler.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation first, using LemonGame's text for the title and buttons. Only
		// the positive button dismisses and reports code 2; the negative one leaves the dialog
		// open.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LemonGame.NOTICE_LANAGE_9);
		builder.setPositiveButton(LemonGame.NOTICE_LANAGE_10, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 确定按钮被点击后,关闭窗口并通知监听者
				LemonGameFloatWebview.this.dismiss();
				LemonGame.iLemonFloatViewListener.oncomplete(2, "cmd_backPressed");

			}
		});
		builder.setNegativeButton(LemonGame.NOTICE_LANAGE_11, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 取消按钮被点击后,不做任何操作
			}
		});
		builder.create().show();
	}

}
