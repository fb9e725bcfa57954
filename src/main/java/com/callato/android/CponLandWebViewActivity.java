/*
 * Shows one web page, passed in by intent extra, inside an embedded WebView, with a header title,
 * a share button and back-key history navigation. onCreate reads the url and shop id extras, wires
 * an inline WebViewClient that drives a loading dialog and an error flag, configures the settings
 * and starts the load. Page errors go through checkConnected, which replaces any visible network
 * alert with a fresh one when no network is active. The shop id kept from the intent is reused
 * when the share text is built.
 */
package com.callato.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callato.android.common.SharedData;
import com.callato.android.item.ProgressDialogEx;
import com.callato.android.ta03496.R;

public class CponLandWebViewActivity extends FragmentActivity {

	private WebView webView;
	private AlertDialog alertNetWork;
	/**
	 * Set by onReceivedError and cleared at every onPageStarted, so onPageFinished only copies the
	 * title of a page that loaded without an error.
	 */
	private boolean bWebViewError = false;
	private String shopId = null;
	private TextView titleTextView = null;

	@SuppressLint({ "SetJavaScriptEnabled" })
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Either extra may be absent, and getStringExtra then returns null; MyWebViewClient's
		// reserve branch supplies both under these keys.
		String urlString = intent.getStringExtra("couponland_url");
		shopId = intent.getStringExtra("shop_id");
		setContentView(R.layout.activity_webview_cp);

		ImageButton buttonShare = (ImageButton)findViewById(R.id.btnHeaderShare);
		buttonShare.setVisibility(View.VISIBLE);

		titleTextView = (TextView)findViewById(R.id.lblHeaderTitle);

		// プログレスダイアログの作成
		final ProgressDialogEx loading = new ProgressDialogEx(this);

		// ページの読み込み完了・エラーを検知
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every link navigation inside this WebView instead of handing it to an
				// external browser; returning true tells WebView the load was handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (!bWebViewError) {
					String title = view.getTitle();

					// Titles longer than 12 characters are cut to 12 plus an ellipsis, e.g. a
					// 20-character title shows its first 12 characters followed by …; a null title
					// is passed to setText as is.
					if ((title != null)&&(title.length() > 12)) {
							title = title.substring(0, 12) + "…";
					}
					titleTextView.setText(title);
				}

				// The dialog is shown on every page start and dismissed only here, guarded so a
				// second finish does not dismiss it twice.
				if (loading.isShowing()) {
					loading.dismiss();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				bWebViewError = false;
				loading.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Alerts only when the device has no active connection; the flag then keeps the
				// header from showing the error page's title.
				checkConnected();
				bWebViewError = true;
			}
		};

		webView = (WebView)findViewById(R.id.webViewCp);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
		webView.getSettings().setJavaScriptEnabled(true);

		// Plugin state is set only above API level 7 (ECLAIR_MR1).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setAppCacheEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes of application cache, kept in the app's cache
		// directory.
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webView.getSettings().setAppCachePath(getCacheDir().getPath());
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even a stale one, and
		// goes to the network only otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl(urlString);

	}

	protected boolean isConnected() {

		ConnectivityManager cm = (ConnectivityManager)getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, which counts as
		// disconnected.
		if (cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	/**
	 * ネットワーク接続されていることをチェックして、外れていれば通知
	 */
	protected void checkConnected() {
		if (!isConnected()) {
			// Dismissing and replacing the previous alert keeps at most one network dialog on
			// screen when several load errors arrive in a row.
			if (alertNetWork != null && alertNetWork.isShowing()) {
				alertNetWork.dismiss();
			}

			// アラートダイアログの生成
			alertNetWork = new AlertDialog.Builder(this).create();
			alertNetWork.setTitle(getString(R.string.msg_network_check_title));
			alertNetWork.setMessage(getString(R.string.msg_network_check_message));
			// The button has no action of its own; AlertDialog closes the dialog when it is
			// pressed.
			alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 特に何もしない
						}
					});

			// Returning false leaves key handling to the dialog's defaults, so the back key can
			// still cancel it.
			alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			});
			alertNetWork.show();
		}
	}

	public void OnClickHeaderShare(View v) {
		ShareCompat.IntentBuilder baseIntentBuilder = ShareCompat.IntentBuilder.from(this);

		baseIntentBuilder.setChooserTitle(getString(R.string.app_name));

		// システム共有メニューで使用するビューに渡す情報を取得
		String appName = getString(R.string.app_name);
		String share_msg = getString(R.string.msg_share);

			// The text is the app name in brackets, the share message, then a download address
			// with shopId placed at %1$s; a null shopId is formatted as the word null.
			baseIntentBuilder.setText("["+appName+"]"+share_msg+String.format("http://shop-portal.example/app/download?sid=%1$s", shopId));
			baseIntentBuilder.setType("text/plain");
			baseIntentBuilder.startChooser();

	}


	public void OnClickPageBack(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {
		// Back walks the WebView history first and finishes the activity only when no earlier page
		// remains; returning true consumes the key in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK)  {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				OnClickPageBack(null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, key);
	}

}
