/*
 * Routes navigation from the shop's WebView pages to native actions on the hosting
 * WebViewActivity. shouldOverrideUrlLoading matches each URL against custom markers and page
 * addresses in a fixed order, then dials, sends mail, opens dialogs or activities, switches panes
 * or loads the page itself; unmatched URLs are left to the WebView. onPageStarted and
 * onPageFinished share one loading dialog, and onPageFinished also sets the header title and
 * highlights the footer button for the loaded section. Load errors are forwarded to the activity's
 * connectivity check.
 */
package com.callato.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callato.android.common.SharedData;
import com.callato.android.db.ShopDto;
import com.callato.android.fragment.CouponUseDialogFragment;
import com.callato.android.fragment.StampAuthDialogFragment;
import com.callato.android.fragment.TicketUseDialogFragment;
import com.callato.android.item.ProgressDialogEx;
import com.callato.android.ta03496.R;

/**
 * WebViewClient
 *
 */
public class MyWebViewClient extends WebViewClient {
	/**
	 * One tag for all three dialog fragments, so the coupon, stamp-auth and ticket dialogs never
	 * open on top of each other.
	 */
	private static final String DIALOG_TAG = "dialog";

	private WebViewActivity activity = null;
	private ProgressDialogEx loading = null;

	/**
	 * Query parameter read from branchshop links; the same text is the extra key
	 * CponLandWebViewActivity reads.
	 */
	public static final String PARAM_SHOP_ID = "shop_id";

	private String shopId = null;

	/**
	 * The loading dialog is built against the activity once and reused for every page load.
	 */
	public MyWebViewClient(WebViewActivity activity, String shopId) {
		this.activity = activity;
		loading = new ProgressDialogEx(this.activity);
		this.shopId = shopId;
	}

	/**
	 * Webページのオーバーライド
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.d("webview %s", url);

		// Only this test is a prefix match; every later branch uses contains, so its marker may
		// appear anywhere in the URL.
		if (url.substring(0, "tel:".length()).equals("tel:")) {
			// TEL
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			view.getContext().startActivity(intent);
			return true;

		} else if (url.contains("branchshop:")) {

			// The target shop comes from the shop_id query parameter and is null if absent. This
			// branch, the top-menu branches and the stamp branch do not return, so they reach the
			// final return false and the WebView still loads the URL itself.
			String shop_id = Uri.parse(url).getQueryParameter(PARAM_SHOP_ID);
			activity.OnClickBranch(activity.findViewById(R.id.btnFooterHome), shop_id);

		} else if (url.contains("top-menu-shop:")) {

			activity.OnClickHome(activity.findViewById(R.id.btnFooterHome));

		} else if (url.contains("top-menu-menu:")) {

			activity.OnClickTopMenu();

		} else if (url.contains("top-menu-stamp:")) {

			activity.OnClickTopStamp();

		} else if (url.contains("top-menu-event:")) {

			activity.OnClickTopEvent();

		} else if (url.contains("top-menu-movie:")) {

			activity.OnClickTopMovie();

		} else if (url.contains("top-menu-push:")) {

			activity.OnClickTopPush();

		} else if (url.contains("top-menu-coupon:")) {

			activity.OnClickTopCoupon();

		} else if (url.contains("top-menu-photo:")) {

			activity.OnClickTopPhoto();

		} else if (url.contains("top-menu-info:")) {

			activity.OnClickTopInfo();

		} else if (url.contains("stamp:")) {

			//Analytics送信
			activity.sendAnalytics(activity.getString(R.string.navi_title_stamp));

			// Runs after the analytics call above, which sends the stamp screen title.
			activity.getStampPage();

		} else if (url.contains("stampreset:")) {

			activity.resetStamp();

			return true;

		} else if (url.contains("mailto:")) {

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			view.getContext().startActivity(intent);
			return true;

		} else if (url.contains("couponuse:")) {

			String couponId = Uri.parse(url).getQueryParameter("coupon_id");

			// ダイアログ出力
			Bundle args = new Bundle();
			args.putString("shopId", shopId);
			args.putString("tid", couponId);
			// The dialog receives the coupon id under tid and the address of the page currently
			// shown under reloadUrl.
			args.putString("reloadUrl", view.getUrl());

			CouponUseDialogFragment dialog = new CouponUseDialogFragment();
			dialog.setArguments(args);

			FragmentManager manager = activity.getSupportFragmentManager();
			Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
			// If a fragment with the shared tag is still attached, the new dialog is dropped
			// rather than stacked.
			if (prev == null) {
				dialog.show(manager, DIALOG_TAG);
			}
			return true;

		} else if (url.contains("coupon:")) {

			activity.OnClickCoupon();
			return true;

		} else if (url.contains("setting:")) {
			((FrameLayout)activity.findViewById(R.id.layWebview)).setVisibility(FrameLayout.INVISIBLE);
			((FrameLayout)activity.findViewById(R.id.layMap)).setVisibility(FrameLayout.INVISIBLE);
			((FrameLayout)activity.findViewById(R.id.laySetting)).setVisibility(FrameLayout.VISIBLE);
			// Hides the web and map panes and shows the settings pane inside the activity; no page
			// is loaded.
			return true;

		} else if (url.contains("reserve:")) {

			// 予約
			ShopDto shopDto = activity.getLocalShopData();
			// Opens CponLandWebViewActivity only when local shop data exists with a non-empty
			// reserve URL, passing it under the couponland_url and shop_id extras that activity
			// reads; otherwise the link is consumed with no effect.
			if ((shopDto != null)&&(shopDto.getReserveUrl().length() != 0)) {
				Log.d("webview %s", shopDto.getReserveUrl());
				Intent intent = new Intent(view.getContext(), CponLandWebViewActivity.class);
				intent.putExtra("shop_id", shopId);

				intent.putExtra("couponland_url", shopDto.getReserveUrl());
				activity.startActivity(intent);
			}
			return true;

		} else if (url.contains("complete:")) {

			activity.getTicket();
			return true;

		} else if (url.contains("stampauth:")) {

			// ダイアログ出力
			StampAuthDialogFragment dialog = new StampAuthDialogFragment();
			Bundle args = new Bundle();
			args.putString("shopId", shopId);
			dialog.setArguments(args);

			FragmentManager manager = activity.getSupportFragmentManager();
			Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
			if (prev == null) {
				dialog.show(manager, DIALOG_TAG);
			}
			return true;

		} else if (url.contains("stampqr:")) {

			Intent intent = new Intent(view.getContext(), StampQRActivity.class);
			intent.putExtra("shop_id", shopId);
			// Started for a result so WebViewActivity can react under REQUEST_CODE_QRSTAMP when
			// the QR screen returns.
			activity.startActivityForResult(intent, WebViewActivity.REQUEST_CODE_QRSTAMP);
			return true;

		} else if (url.contains("ticketlist:")) {
			activity.getTicketPage();
			return true;

		} else if (url.contains("ticketuse://")) {

			// URLからticket_idを抽出
			String ticketId = Uri.parse(url).getQueryParameter("tid");

			// ダイアログ出力
			Bundle args = new Bundle();
			args.putString("shopId", shopId);
			args.putString("tid", ticketId);
			// The use and delete branches open the same dialog and differ only in ticket_status,
			// use or delete.
			args.putString("ticket_status", "use");

			TicketUseDialogFragment dialog = new TicketUseDialogFragment();
			dialog.setArguments(args);

			FragmentManager manager = activity.getSupportFragmentManager();
			Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
			if (prev == null) {
				dialog.show(manager, DIALOG_TAG);
			}
			return true;
		}  else if (url.contains("ticketdelete://")) {

			// URLからticket_idを抽出
			String ticketId = Uri.parse(url).getQueryParameter("tid");

			// ダイアログ出力
			Bundle args = new Bundle();
			args.putString("shopId", shopId);
			args.putString("tid", ticketId);
			args.putString("ticket_status", "delete");

			TicketUseDialogFragment dialog = new TicketUseDialogFragment();
			dialog.setArguments(args);

			FragmentManager manager = activity.getSupportFragmentManager();
			Fragment prev = manager.findFragmentByTag(DIALOG_TAG);
			if (prev == null) {
				dialog.show(manager, DIALOG_TAG);
			}
			return true;

		} else if (url.contains("profile:")) {

			Intent intent = new Intent(activity, AccountActivity.class);
			intent.putExtra("shopId", shopId);
			activity.startActivity(intent);
			return true;

		} else if (url.contains("push://")) {

			// URLからpush_idを抽出
			String push_id = Uri.parse(url).getQueryParameter("pk");
			// push_id comes from the pk query parameter and is null when absent.
			activity.getPushDetail(push_id);
			return true;

		} else if (url.contains(String.format("http://shop-portal.example/sp/top?sid=%1$s", shopId))) {
			activity.OnClickHome(activity.findViewById(R.id.btnFooterHome));
			return true;
		} else if (url.contains(String.format("http://shop-portal.example/sp/movie?sid=%1$s", shopId))) {

			// The movie page loads in place after setButtonSelected runs and the header share
			// button is hidden.
			activity.setButtonSelected();
			((ImageButton)activity.findViewById(R.id.btnHeaderShare)).setVisibility(ImageButton.GONE);
			view.loadUrl(url);
			return true;

		} else if (url.contains(String.format("http://shop-portal.example/sp/map?sid=%1$s", shopId))) {

			activity.OnClickMap(activity.findViewById(R.id.btnFooterMap));
			return true;
		}  else if (url.contains(String.format("http://shop-portal.example/sp/event?sid=%1$s", shopId))) {

			activity.OnClickEvent();
			return true;
		}  else if (url.contains(String.format("http://shop-portal.example/sp/setting?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(activity.getApplicationContext())))) {

			activity.OnClickOther(activity.findViewById(R.id.btnFooterOther));
			return true;

		} else if (url.contains("youtube.com")) {

			Uri youtube = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The v parameter becomes a vnd.youtube: URI for the system to open, e.g. watch?v=abc
			// gives vnd.youtube:abc; a missing v gives vnd.youtube:null.
			intent.setData(Uri.parse("vnd.youtube:" + youtube.getQueryParameter("v")));
			view.getContext().startActivity(intent);
			return true;

		} else if (url.contains("target=_blank")) {

			Uri uri = Uri.parse(url);
			// Opens through ACTION_VIEW outside this WebView.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			view.getContext().startActivity(intent);
			return true;

		} else if (url.contains("http://shop-portal.example")) {

			// Remaining pages on the portal host load in this WebView; this branch must stay after
			// the page-specific and target=_blank checks above, or they would never be reached.
			view.loadUrl(url);
			return true;

		} else {

			// Returning false lets the WebView load anything else itself.
			return false;

		}
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// プログレス管理
		loading.show();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	/**
	 * Webページの読み込み完了
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		String title = null;
		if (view.getTitle() != null) {
			title = view.getTitle();

			if (title.length() > 12) {
				// A 15-character title becomes its first 12 characters plus …; a null title clears
				// the header text.
				title = title.substring(0, 12) + "…";
			}

			((TextView)activity.findViewById(R.id.lblHeaderTitle)).setText(title);
		} else {
			((TextView)activity.findViewById(R.id.lblHeaderTitle)).setText("");
		}

		//ホーム画面
		ImageButton button = null;
		// Top, event, notice and setting pages each map to one footer button; any other page
		// leaves the footer selection as it was.
		if (url.contains("http://shop-portal.example/sp/top?")) {
			button = (ImageButton)activity.findViewById(R.id.btnFooterHome);
			//イベントページ
		} else if (url.contains("http://shop-portal.example/sp/event")) {
			button = (ImageButton)activity.findViewById(R.id.btnFooterEvent);
			//プッシュ
		} else if (url.contains("http://shop-portal.example/sp/notice")) {
			button = (ImageButton)activity.findViewById(R.id.btnFooterPush);
		} else if (url.contains("http://shop-portal.example/sp/setting?")) {
			button = (ImageButton)activity.findViewById(R.id.btnFooterOther);
		}
		if (button != null) {
			// setButtonSelected is called before the chosen button is marked, and only when some
			// button matched.
			activity.setButtonSelected();
			button.setSelected(true);
		}

		// The dialog shown in onPageStarted is dismissed only here.
		if (loading.isShowing()) {
			loading.dismiss();
		}

	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Unlike the reserve page's client, no error flag is kept, so onPageFinished still sets
		// the title from the error page.
		activity.checkConnected();
	}


}
