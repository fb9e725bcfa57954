/*
 * Shows the top menu page in a WebView and turns the page's custom-scheme links into native
 * screens. onCreate builds the top-page URL from the fixed shop id and the stored UUID, starts
 * LocationService, opens AccountActivity when SharedData reports the first segment, then sets up
 * the WebView and loads the page. shouldOverrideUrlLoading matches each clicked URL against scheme
 * substrings and starts WebViewActivity, StampQRActivity or an external viewer with the extras
 * that screen reads. For many of those screens it also schedules a reload of the top page one
 * second later. Stamp, info and coupon screens are started for a result, and onActivityResult
 * shows the returned title in a dialog.
 */
package com.callato.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callato.android.common.SharedData;
import com.callato.android.item.ProgressDialogEx;
import com.callato.android.ta03496.R;

public class TopWebViewActivity extends FragmentActivity {

	/**
	 * Request code for the stamp, info and coupon screens; onActivityResult reacts only to results
	 * carrying this code.
	 */
	private static final int REQUEST_CODE_TENPOAPP = 100;

	private WebView webView;

	/**
	 * Kept as a field so checkConnected can dismiss the previous offline alert before it builds a
	 * new one.
	 */
	private AlertDialog alertNetWork;

	/**
	 * Built once in onCreate; the WebView loads it at startup and again for any link that no
	 * scheme branch handles.
	 */
	private String topPageUrl;

	private Handler mHandler = new Handler();

	/**
	 * Posted with a one-second delay after a link opens another screen, so the top page is
	 * reloaded while that screen covers it. After reloading, it removes any copies of itself still
	 * queued on mHandler.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			webView.reload();
			mHandler.removeCallbacks(runnable);
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview_top);

		String shopId = "3496";
		// The UUID and the fixed shop id both go into the top-page query, so the server can serve
		// the menu for this shop and this install.
		String uuid = SharedData.getUUID(getApplicationContext());
		topPageUrl = String.format("http://backend.example/sp/top-menu?sid=%1$s&uid=%2$s", shopId, uuid);

		startService(new Intent(this, LocationService.class));

		// On the first segment, AccountActivity is started on top of this activity. Setup of this
		// activity goes on below, so the top page is already loaded when the user comes back.
		if (SharedData.isFirstSegment(getApplicationContext())) {
			Intent i = new Intent(this, AccountActivity.class);
			i.putExtra("shopId", "3496");
			startActivity(i);
		}

		// Shared by onPageStarted and onPageFinished, so one dialog covers each page load.
		final ProgressDialogEx loading = new ProgressDialogEx(this);

		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intentWebview = null;
				Intent intent = null;
				boolean needsReloadPage = false;
				if (url.contains("top-menu-shop:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;

				} else if (url.contains("top-menu-menu:")) {
					Uri uri = Uri.parse(url);
					String topMenuType = uri.getQuery();
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_menu");

					// Menu id and menu type are read only when the URL has a query string; without
					// one, WebViewActivity receives just the "top_menu" marker.
					if (topMenuType != null) {
						intentWebview.putExtra("menu_id",
								uri.getQueryParameter("top_menu_id"));
						intentWebview.putExtra("top_menu_type",
								uri.getQueryParameter("top_menu_type"));
					}

					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;

				} else if (url.contains("top-menu-stamp:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_stamp");
					TopWebViewActivity.this.startActivityForResult(
							intentWebview, REQUEST_CODE_TENPOAPP);
				} else if (url.contains("top-menu-event:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);

					// A bare "top-menu-event:" opens the event list and schedules a reload. Any
					// longer URL is treated as a single event, and its page_id goes to the detail
					// screen.
					if (url.equals("top-menu-event:")) {
						intentWebview.putExtra("topmenu", "top_event");
						needsReloadPage = true;
					} else {
						Uri uri = Uri.parse(url);
						String eventId = uri.getQueryParameter("page_id");
						intentWebview.putExtra("topmenu", "top_event_detail");
						intentWebview.putExtra("page_id", eventId);
					}

					TopWebViewActivity.this.startActivity(intentWebview);

				} else if (url.contains("top-menu-movie:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_movie");
					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;

				} else if (url.contains("top-menu-push:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_push");
					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;

				} else if (url.contains("top-menu-info:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_info");
					TopWebViewActivity.this.startActivityForResult(
							intentWebview, REQUEST_CODE_TENPOAPP);
				} else if (url.contains("top-menu-coupon:")) {

					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					Uri uri = Uri.parse(url);
					// 一覧の "top-menu-coupon:" にはクエリがない
					String couponId = uri.isOpaque() ? null : uri.getQueryParameter("page_id");

					if (couponId != null) {
						intentWebview
								.putExtra("topmenu", "top_coupon_detail");
						intentWebview.putExtra("page_id", couponId);
					} else {
						intentWebview.putExtra("topmenu", "top_coupon");
						needsReloadPage = true;
					}
					TopWebViewActivity.this.startActivityForResult(
							intentWebview, REQUEST_CODE_TENPOAPP);

				} else if (url.contains("top-menu-photo:")) {
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					intentWebview.putExtra("topmenu", "top_photo");
					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;

				} else if (url.contains("list-link-page:")) {
					Uri uri = Uri.parse(url);
					String topMenuId = uri.getQueryParameter("top_menu_id");
					intentWebview = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);

					intentWebview.putExtra("topmenu", "top_list_link");
					intentWebview.putExtra("shop_id", "3496");
					intentWebview.putExtra("menu_id", topMenuId);

					TopWebViewActivity.this.startActivity(intentWebview);
					needsReloadPage = true;
				} else if (url.contains("link:")) {
					Uri uri = Uri.parse(url);
					String topMenuId = uri.getQueryParameter("top_menu_id");
					Intent intentSlideLink = new Intent(TopWebViewActivity.this,
							WebViewActivity.class);
					// A top_menu_id in the query marks a link from the top menu; without one, the
					// link came from the slide menu.
					if (topMenuId != null) {
						// When click top_menu, go to common web page
						if (url.contains("target=_blank")) {
							// With target=_blank, the top-menu link page is opened outside the app
							// through ACTION_VIEW on a server page URL built from the shop id, the
							// menu id and the UUID. Returning right away skips the delayed reload.
							String slideLinkPageUrl = String.format(
									"http://backend.example/sp/setting/menu-page?sid=%1$s&top_menu_id=%2$s&uid=%3$s", "3496",
									topMenuId, SharedData.getUUID(getApplicationContext()));
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(slideLinkPageUrl));
							view.getContext().startActivity(intent);
							return true;
						} else {
							// If open in webview, open url with webview
							intentSlideLink.putExtra("topmenu", "top_link_page");
							intentSlideLink.putExtra("shop_id", "3496");
							intentSlideLink.putExtra("menu_id", topMenuId);
							needsReloadPage = true;
						}
					} else {
						// When click slide_menu, go to common web page
						String param = uri.getQuery();
						String separator = "=";
						int position = param.indexOf(separator);
						String pageIdOfSlideLink = param.substring(position
								+ separator.length());
						if (url.contains("target=_blank")) {
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(pageIdOfSlideLink));
							view.getContext().startActivity(intent);
							return true;
						} else {
							// If open in webview, open url with webview
							intentSlideLink
									.putExtra("topmenu", "slide_link_page");
							intentSlideLink.putExtra("page_id",
									pageIdOfSlideLink);
						}
					}
					TopWebViewActivity.this.startActivity(intentSlideLink);
				} else if (url.contains("top-menu-member-card:")) {
					intentWebview = new Intent(TopWebViewActivity.this, WebViewActivity.class);
					intentWebview.putExtra("topmenu", "membercard");
					TopWebViewActivity.this.startActivity(intentWebview);
				} else if (url.contains("top-menu-barcode-reader:")) {

					Uri uri = Uri.parse(url);

					// The barcode reader opens StampQRActivity rather than WebViewActivity.
					// barcode_reader_flg tells it to read barcodes for this shop and top menu id.
					intentWebview = new Intent(view.getContext(),
							StampQRActivity.class);
					intentWebview.putExtra("shop_id", "3496");
					intentWebview.putExtra("barcode_reader_flg", true);

					intentWebview.putExtra("top_menu_id", uri
							.getQueryParameter("top_menu_id"));
					TopWebViewActivity.this.startActivity(intentWebview);
				} else {
					// Any URL without a known scheme is not followed; the WebView goes back to the
					// top page instead.
					view.loadUrl(topPageUrl);
				}
				// Only branches that set this flag schedule the reload. The stamp, info and
				// coupon-detail screens return through onActivityResult instead.
				if (needsReloadPage) {
					mHandler.postDelayed(runnable, 1000);
				}
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Checked first because several loads can finish in a row while the dialog was
				// already dismissed.
				if (loading.isShowing()) {
					loading.dismiss();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loading.show();
			}

			// Display an alert when the network is unavailable
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors only show the offline alert when there really is no connection;
				// other errors are ignored here.
				checkConnected();
			}
		};

		this.webView = (WebView) findViewById(R.id.webViewTop);
		this.webView.setWebViewClient(webViewClient);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.getSettings().setUserAgentString(
				SharedData.getUA(getApplicationContext()));
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Plugin state is set only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The app cache is 8 * 1024 * 1024 = 8,388,608 bytes and lives in the app's cache
		// directory. LOAD_CACHE_ELSE_NETWORK serves cached copies when they exist, even stale
		// ones, and goes to the network only when nothing is cached.
		this.webView.getSettings().setAppCacheEnabled(true);
		this.webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		this.webView.getSettings().setAppCachePath(getCacheDir().getPath());
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);

		this.webView.loadUrl(topPageUrl);
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * getActiveNetworkInfo returns null when there is no default network, and that case counts as
	 * offline.
	 */
	protected boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr.getActiveNetworkInfo() != null) {
			return connMgr.getActiveNetworkInfo().isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Does nothing when online. When offline, it replaces any open offline alert with a new one
	 * whose OK button only closes it.
	 */
	protected void checkConnected() {

		if (!isConnected()) {
			// Dismiss old dialog
			if (alertNetWork != null && alertNetWork.isShowing()) {
				alertNetWork.dismiss();
			}
			alertNetWork = new AlertDialog.Builder(this).create();
			alertNetWork.setTitle(getString(R.string.msg_network_check_title));
			alertNetWork
					.setMessage(getString(R.string.msg_network_check_message));
			alertNetWork.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					event.getKeyCode();
					return false;
				}
			});

			alertNetWork.show();
		} else {
			return;
		}
	}

	/**
	 * Finishes this activity whatever view is passed; onKeyDown calls it with null.
	 */
	public void OnClickPageBack(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results from screens started with REQUEST_CODE_TENPOAPP that carry data
		// are shown. The "title" extra becomes the dialog message, and the dialog cannot be
		// cancelled.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TENPOAPP) {
			if (data != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
				builder.setMessage(data.getStringExtra("title"));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.button_ok), null);
				builder.show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this activity directly instead of stepping back through the
		// WebView's history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			OnClickPageBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
