/*
 * Shows one shop's portal pages in a WebView, with a native map panel and a settings panel that
 * swap with it by visibility. onCreate reads intent extras into string fields; setWebView
 * configures the WebView and uses those fields to pick the first page through one of the OnClick
 * loaders; getShopData then asks ShopApi for the shop's data. Most loaders follow one pattern:
 * show the web layer, adjust header and footer, and load a portal URL built from shopId and the
 * device UUID kept in SharedData. The map reads a shop row cached from the content provider. One
 * Volley queue is shared by all API helpers; onStop stops it and onRestart starts it again.
 * Settings toggles write to SharedData, then send the values to the server and unlock the button
 * when the reply or error arrives.
 */
package com.callato.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.callato.android.api.PushDetailApi;
import com.callato.android.api.ShopApi;
import com.callato.android.api.StampResetApi;
import com.callato.android.api.TicketLoadApi;
import com.callato.android.api.UserCheckApi;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.db.DataProvider;
import com.callato.android.db.ShopDto;
import com.callato.android.ta03496.R;

import org.json.JSONObject;

/**
 *
 * ウェブビュー
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends FragmentActivity implements OnMapReadyCallback {

    // インテントキー
    public static final String INTENT_MODEL_TYPE = "model_type";
    public static final String INTENT_SHOP_ID = "shop_id";
    public static final String INTENT_MODE = "mode";
    public static final String INTENT_SHOP_NAME = "shop_name";
    public static final String INTENT_TOPMENU = "topmenu";
    public static final String INTENT_PAGE_ID = "page_id";
    public static final String INTENT_MENU_ID = "menu_id";
    public static final String INTENT_MENU_TYPE = "top_menu_type";
    /**
     * Compared with modelType in setWebView; together with pageMode "stamp" it opens the stamp
     * page with the footer hidden instead of the home page.
     */
    public static final String MODEL_TYPE_CHAIN = "chain";

    // リクエストコード（QRコード読み取り）
    static final int REQUEST_CODE_QRSTAMP = 200;

    /**
     * Result code given to setResult by OnClickAppHome, and by result() when shopId is not the
     * default set in onCreate, so the calling activity can tell these exits apart from RESULT_OK.
     */
    public static final int STATUS_RESULT_APP_HOME = 2;

    // 基本変数
    private AlertDialog.Builder alertDialogBuilder = null;
    /**
     * Camera target that setMap uses while no shop row has been cached yet.
     */
    private static final LatLng TOKYO = new LatLng(35.681382, 139.766084);
    /**
     * Zoom level shared by the instant camera move in setMap and the animated move in setMarker.
     */
    private float mapZoom = 16;
    /**
     * Set only in onMapReady; while null, setMarker does nothing and onResume keeps requesting the
     * map asynchronously.
     */
    private GoogleMap map;
    /**
     * Filled lazily by getLocalShopData and only assigned there; once non-null it is not queried
     * again, so setMap, sendAnalytics and OnClickMapNavi all read that first result.
     */
    private ShopDto shop = null;
    /**
     * Queue shared with every API helper created here. It is built in onCreate, or again in
     * sendSetting if null, stopped in onStop and restarted in onRestart.
     */
    private RequestQueue rq = null;
    /**
     * Helpers below are created on first use and reused, so their constructor arguments are fixed
     * at that first call.
     */
    private PushDetailApi pushDetailApi = null;
    private ShopApi shopApi = null;
    private TicketLoadApi ticketLoadApi = null;

    /**
     * Put into every portal URL and API helper. Comes from the intent for shortcut and non-empty
     * model types, otherwise from the default in onCreate.
     */
    private String shopId = null;
    /**
     * Launch kind read from the intent: "shortcut", another non-empty value, or empty; it picks
     * which header buttons show and, with pageMode, the first page.
     */
    private String modelType = null;
    /**
     * Read only in the non-shortcut, non-empty modelType branch; otherwise stays null, so
     * setWebView compares it literal-first for "CHAIN_PUSH".
     */
    private String pageMode = null;
    /**
     * Chooses the first page in setWebView; each recognised value maps to one loader, anything
     * else opens Home.
     */
    private String topMenu = null;
    /**
     * Id for the event and coupon detail pages, or a link (possibly a full URL) for
     * slide_link_page.
     */
    private String page_id = null;
    /**
     * Menu id appended to the menu, coupon and link URLs.
     */
    private String top_menu_id = null;
    /**
     * Empty or "0" makes OnClickTopMenu load the menu without top_menu_id.
     */
    private String top_menu_type = null;

    // UI変数
    private WebView webView;
    /**
     * Single shop marker, created once by setMarker after the map is ready and reused after that.
     */
    private Marker makShop;

    // アラートダイアログ
    private AlertDialog alertNetWork;
    private AlertDialog alertGps;

    /*************************************************************
     *
     * 共通処理
     *
     *************************************************************/

    /**
     * 最初に呼ばれる
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // グローバルプロパティ設定
        if (rq == null) {
            // Created before getShopData and setWebView, which pass the queue on to API helpers.
            rq = Volley.newRequestQueue(getApplicationContext());
        }

        // インテントから表示する店舗データを取得
        Intent intent = getIntent();
        if (intent != null) {
            // Extras go through StringUtil.null2string before later code calls equals and length
            // on them.
            modelType = StringUtil.null2string(intent.getStringExtra(INTENT_MODEL_TYPE));
            topMenu = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_TOPMENU));
            page_id = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_PAGE_ID));
            top_menu_id = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_MENU_ID));
            top_menu_type = StringUtil.null2string(intent.getStringExtra(WebViewActivity.INTENT_MENU_TYPE));
            ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.VISIBLE);

            // Three launch cases. "shortcut" takes the shop id and hides both back and app-home.
            // Any other non-empty type takes the shop id and mode, shows back and hides app-home.
            // Empty hides only back.
            if (modelType.equals("shortcut")) {
                // ショートカットからの場合はショップIDを取得
                shopId = intent.getStringExtra(INTENT_SHOP_ID);
                // 戻るボタンOFF
                ((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);

            } else if (modelType.length() > 0) {
                // プッシュからの場合はショップIDを取得
                shopId = intent.getStringExtra(INTENT_SHOP_ID);
                ((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);
                // モードを取得
                pageMode = StringUtil.null2string(intent.getStringExtra(INTENT_MODE));
            } else {
                // 戻るボタンOFF
                ((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
            }
        }

        // Default shop id when the intent supplied none; result() compares against the same
        // literal to choose its result code.
        if (shopId == null) {
            shopId = "3496";
        }

        // ウェブビュー表示
        setWebView();

        // 設定値を表示
        setSetting();

        // 店舗情報取得
        getShopData();
    }

    /**
     * スタート
     */
    @Override
    public void onStart() {
        // Adds nothing to the framework behaviour.
        super.onStart();
    }

    /**
     * 停止
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stopping the queue halts its dispatch while the activity is not visible; onRestart
        // starts it again before issuing a new request.
        if (rq != null) {
            rq.stop();
        }
    }

    /**
     * 新しいインテント受信時に処理
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onResume read the newest push_key; the fields set in
        // onCreate are not read again.
        super.onNewIntent(intent);

        // インテントを更新
        setIntent(intent);
    }

    /**
     * 再開時に処理
     */
    @Override
    public void onResume() {
        // Resumes the WebView paused in onPause before any new page is loaded.
        super.onResume();

        // ウェブビュー更新
        webView.onResume();

        // ネットワークチェック
        checkConnected();

        // 端末登録未完了の場合は再リクエスト
        String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        // GCMRegistrar returns an empty id while the device is unregistered; once an id exists and
        // the started flag in SharedData is still 0, shop data is requested again on every resume.
        if (!regId.equals("") && SharedData.getStarted(getApplicationContext()) == 0) {
            getShopData();
        }

        // マップ表示
        if (map == null) {
            // getMapAsync delivers the map to onMapReady later; until then map stays null, so a
            // resume before the callback requests it again.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        // 最新のプッシュ情報取得
        if (SharedData.getEventType(this).equals("2") || SharedData.getEventType(this).equals("1")) {

            // Taken from the current intent, which onNewIntent keeps up to date.
            String pushKey = getIntent().getStringExtra("push_key");

            if (pushKey != null) {
                // PushDetailApi was given the WebView, so the detail result is tied to that view.
                getPushDetail(pushKey);
            }

            // Clearing the event type and id stops later resumes from fetching the same push
            // detail again.
            SharedData.setEventType(this, "");
            SharedData.setEventId(this, "");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // setMap positions the camera and adds the marker; it relies on map being assigned first.
        this.map = googleMap;
        if (map != null) {
            setMap();
        }
    }

    /**
     * 中断
     */
    @Override
    protected void onPause() {
        super.onPause();

        // ウェブビュー中断
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        webView.onPause();
    }

    /**
     * 終了
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * （非 Javadoc）
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻る判定
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (webView == null)
                return true;

            // While the "other" footer tab is selected and the settings panel is open, Back closes
            // the panel and shows the web layer instead of going back in web history.
            ImageButton btnFooterOther = (ImageButton) findViewById(R.id.btnFooterOther);

            if (btnFooterOther.isSelected()) {
                FrameLayout laySetting = (FrameLayout) findViewById(R.id.laySetting);
                if (laySetting.getVisibility() == View.VISIBLE) {
                    ((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.VISIBLE);
                    ((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
                    laySetting.setVisibility(View.INVISIBLE);
                } else {
                    webView.goBack();
                }
            } else {
                webView.goBack();
            }
            return true;
        }

        // With no web history to go back to, default handling runs, which finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    /*************************************************************
     *
     * ボタン押下型処理
     *
     *************************************************************/

    /**
     * 支店ボタン押下（処理なし）
     *
     * @param v
     * @param branchShopId
     */
    public void OnClickBranch(View v, String branchShopId) {

    }

    /**
     * URLのグローバルメニュー
     *
     */
    public void OnClickTopMenu() {
        // Top-level pages open with the header shown and the footer hidden, unlike the footer-tab
        // pages.
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
        // Example: top_menu_type "" or "0" loads the menu with sid and uid only; "1" also adds
        // top_menu_id.
        if (top_menu_type.length() == 0 || top_menu_type.equals("0")) {
            webView.loadUrl(String.format("http://shop-portal.example/sp/menu?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
        } else {
            webView.loadUrl(String.format("http://shop-portal.example/sp/menu?sid=%1$s&top_menu_id=%2$s&uid=%3$s", shopId, top_menu_id, SharedData.getUUID(getApplicationContext())));
        }
    }

    /**
     * URLのグローバルスタンプ
     *
     */
    public void OnClickTopStamp() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/stamp?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルイベント
     *
     */
    public void OnClickTopEvent() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/event?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルカレンダー
     *
     */
    public void OnClickTopCalendar() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/top-calendar?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルイベント詳細
     *
     * @param eventId
     */
    public void OnClickTopEventDetail(String eventId) {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        // This detail URL carries sid and eid but no uid, unlike the other top pages.
        webView.loadUrl(String.format("http://shop-portal.example/sp/event/detail?sid=%1$s&eid=%2$s", shopId, eventId));
    }

    /**
     * URLのグローバル動画
     *
     */
    public void OnClickTopMovie() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/movie?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルプッシュ通知
     *
     */
    public void OnClickTopPush() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/notice?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * チェーンのグローバルプッシュ通知
     *
     */
    public void OnClickTopChainPush() {
        // Also hides the app-home button, matching the CHAIN_PUSH branch in setWebView.
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);
        webView.loadUrl(String.format("http://shop-portal.example/sp/top-push?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルクーポン
     *
     */
    public void OnClickTopCoupon() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        // top_menu_id is the third format argument here, after uid, while the menu and link URLs
        // put it second.
        webView.loadUrl(String.format("http://shop-portal.example/sp/coupon?sid=%1$s&uid=%2$s&top_menu_id=%3$s", shopId, SharedData.getUUID(getApplicationContext()), top_menu_id));
    }

    /**
     * チェーンのグローバルクーポン
     *
     */
    public void OnClickTopCouponChain() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/top-coupon?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルクーポン詳細
     *
     * @param coupon_id
     */
    public void OnClickTopCouponDetail(String coupon_id) {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        // Same coupon path as OnClickTopCoupon, with cid naming one coupon instead of top_menu_id.
        webView.loadUrl(String.format("http://shop-portal.example/sp/coupon?sid=%1$s&uid=%2$s&cid=%3$s", shopId, SharedData.getUUID(getApplicationContext()), coupon_id));
    }

    /**
     * URLのグローバルフォト
     *
     */
    public void OnClickTopPhoto() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/photo?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのグローバルインフォ
     *
     */
    public void OnClickTopInfo() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/setting?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのリンクリスト
     *
     */
    public void OnClickLinkList() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/setting/menu-link?sid=%1$s&top_menu_id=%2$s&uid=%3$s", shopId, top_menu_id, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * URLのリンクページ
     *
     * @param linkId
     *            リンクID
     */
    public void OnClickLinkPage(String linkId) {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        String url = linkId;
        if (url == null || !isWebUrl(url)) {
            url = String.format("http://shop-portal.example/sp/setting/menu-page?sid=%1$s&top_menu_id=%2$s&uid=%3$s", shopId, top_menu_id, SharedData.getUUID(getApplicationContext()));
        }

        webView.loadUrl(url);
    }

    /**
     * http/https のURLか判定
     *
     * @param url
     *            URL
     * @return true:http/https
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * WEBページ
     *
     * @param url
     *            URL
     */
    public void OnClickWeb(String url) {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        // Unlike OnClickLinkPage, the URL is loaded as passed, with no scheme check.
        webView.loadUrl(url);
    }

    /**
     * ホーム
     *
     * @param v
     */
    public void OnClickHome(View v) {
        ImageButton imgButton = (ImageButton) v;
        // A second tap on the already selected Home button does nothing, so the page is not
        // reloaded.
        if (imgButton.isSelected()) {
            return;
        }

        webViewVisible();
        setButtonSelected();
        ((ImageButton) findViewById(R.id.btnHeaderShare)).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.VISIBLE);
        imgButton.setSelected(true);

        // sendAnalytics returns early until a shop row is cached, so screens opened before that
        // are not tracked.
        sendAnalytics(getString(R.string.navi_title_home));

        webView.loadUrl(String.format("http://shop-portal.example/sp/top?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * マップ
     *
     * @param v
     */
    public void OnClickMap(View v) {
        sendAnalytics(getString(R.string.navi_title_map));

        // With Play services the native map panel is shown; without them the web layer loads the
        // portal's map page. Both paths run the location check, and its result is not used.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            ((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.INVISIBLE);
            ((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.lblHeaderTitle)).setText(getString(R.string.navi_title_map));

            setButtonSelected();
            ((ImageButton) v).setSelected(true);

            // GPSチェック
            isGps();
            // Does nothing before the map is ready; onMapReady then calls setMap, which places the
            // marker.
            setMarker();
        } else {

            webViewVisible();
            setButtonSelected();
            ((ImageButton) v).setSelected(true);
            // GPSチェック
            isGps();
            webView.loadUrl(String.format("http://shop-portal.example/sp/map?sid=%1$s", shopId));
        }
    }

    /**
     * クーポン
     */
    public void OnClickCoupon() {
        webViewVisible();
        sendAnalytics(getString(R.string.navi_title_coupon));
        // Clears every footer selection and selects none, so no tab looks active on the coupon
        // page.
        setButtonSelected();

        webView.loadUrl(String.format("http://shop-portal.example/sp/coupon?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * イベントリスト
     */
    public void OnClickEvent() {
        // Loads the event list without changing panel visibility or sending analytics, unlike the
        // View overload below.
        setButtonSelected();

        webView.loadUrl(String.format("http://shop-portal.example/sp/event?sid=%1$s", shopId));
    }

    /**
     * イベントリスト
     *
     * @param v
     */
    public void OnClickEvent(View v) {
        webViewVisible();
        sendAnalytics(getString(R.string.navi_title_event));
        setButtonSelected();
        ((ImageButton) v).setSelected(true);

        webView.loadUrl(String.format("http://shop-portal.example/sp/event?sid=%1$s", shopId));
    }

    /**
     * イベント詳細
     *
     * @param v
     */
    public void OnClickEventDetail(View v) {
        // Only updates panel and selection state; it loads no page.
        webViewVisible();
        setButtonSelected();
        ((ImageButton) v).setSelected(true);
    }

    /**
     * プッシュリスト
     *
     * @param v
     */
    public void OnClickPushList(View v) {
        // Guard against a second tap on the selected tab, which would reload the notice list.
        ImageButton imgButton = (ImageButton) v;
        // 選択済みのボタンの二重押下対策
        if (imgButton.isSelected()) {
            return;
        }

        webViewVisible();
        sendAnalytics(getString(R.string.navi_title_news));
        setButtonSelected();
        imgButton.setSelected(true);

        webView.loadUrl(String.format("http://shop-portal.example/sp/notice?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * プッシュ詳細
     *
     * @param v
     */
    public void OnClickPushDetail(View v) {
        webViewVisible();
        setButtonSelected();
        ((ImageButton) v).setSelected(true);
    }

    /**
     * その他
     *
     * @param v
     */
    public void OnClickOther(View v) {
        webViewVisible();
        sendAnalytics(getString(R.string.navi_title_info));
        setButtonSelected();
        ((ImageButton) v).setSelected(true);

        // Same setting page as OnClickTopInfo, but the footer stays and the "other" tab becomes
        // selected, which enables the Back-closes-settings rule in onKeyDown.
        webView.loadUrl(String.format("http://shop-portal.example/sp/setting?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * 共有ボタン
     *
     * @param v
     */
    public void OnClickHeaderShare(View v) {
        // The chooser text is the bracketed app name, the share message and a download URL for
        // this shop id.
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        intentBuilder.setChooserTitle(getString(R.string.app_name));

        StringBuilder sb = new StringBuilder();
        sb.append("[" + getString(R.string.app_name) + "]");
        sb.append(getString(R.string.msg_share));
        sb.append(String.format("http://shop-portal.example/app/download?sid=%1$s", shopId));
        intentBuilder.setText(sb.toString());
        intentBuilder.setType("text/plain");
        intentBuilder.startChooser();
    }

    /**
     * マップナビ
     *
     * @param v
     */
    public void OnClickMapNavi(View v) {
        // Uses the cached shop row; when none is found the tap does nothing.
        ShopDto shop = getLocalShopData();
        if (shop != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.NavigationActivity");
            intent.setData(Uri.parse("google.navigation:///?ll=" + String.valueOf(shop.getLat()) + "," + String.valueOf(shop.getLng()) + "&q=" + shop.getShopName()));
            startActivity(intent);
        }
    }

    /**
     * プッシュ通知ON/OFF
     *
     * @param v
     */
    public void OnClickTogglePush(View v) {
        // Made unclickable until sendSetting's response or error listener sets it clickable again,
        // so quick repeat taps send no extra requests.
        ToggleButton button = (ToggleButton) v;
        // ボタン連打対策
        button.setClickable(false);

        // ON/OFF状態をセット
        SharedData.setPush(getApplicationContext(), button.isChecked());

        // 設定値をサーバーに送信
        sendSetting(button);
    }

    /**
     * メッセージON/OFF
     *
     * @param v
     */
    public void OnClickToggleMessage(View v) {
        // The message flag is only stored in SharedData; the request built by sendSetting carries
        // the push and sound flags.
        ToggleButton button = (ToggleButton) v;
        // ボタン連打対策
        button.setClickable(false);

        // ON/OFF状態をセット
        SharedData.setMessage(getApplicationContext(), button.isChecked());

        // 設定値をサーバーに送信
        sendSetting(button);
    }

    /**
     * サウンドON/OFF
     *
     * @param v
     */
    public void OnClickToggleSound(View v) {
        ToggleButton button = (ToggleButton) v;
        // ボタン連打対策
        button.setClickable(false);

        // ON/OFF状態をセット
        SharedData.setSound(getApplicationContext(), button.isChecked());

        // 設定値をサーバーに送信
        sendSetting(button);
    }

    /**
     * バージョン情報
     *
     * @param v
     */
    public void OnClickAbout(View v) {

        // クリックカウンターアップ
        int clickCount = SharedData.getClickCount(getApplicationContext());
        // The count is stored in SharedData, so taps in earlier sessions count too. Example:
        // stored 4 becomes 5, the About box opens and the count goes back to 0.
        clickCount++;
        SharedData.setClickCount(getApplicationContext(), clickCount);

        // 5回以上タップでAboutボックス表示
        if (SharedData.getClickCount(getApplicationContext()) >= 5) {
            AboutBox.Show(this);
            SharedData.setClickCount(getApplicationContext(), 0);
        }
    }

    /**
     * ヘッダーの戻るボタン
     *
     * @param v
     */
    public void OnClickPageBack(View v) {
        // The header back button walks web history first and finishes the activity only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * URLの会員カード
     *
     */
    public void OnClickTopMemberCard() {
        webViewVisible();
        ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);

        webView.loadUrl(String.format("http://shop-portal.example/sp/setting/membercard?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * アプリのホームへ戻る
     *
     */
    public void OnClickAppHome(View v) {
        // 親アクティビティに応答
        setResult(STATUS_RESULT_APP_HOME);
        // setResult is called before finish so the caller receives STATUS_RESULT_APP_HOME.
        finish();
    }

    /*************************************************************
     *
     * 共通メソッド
     *
     *************************************************************/

    /**
     * スタンプ完了ページの表示
     */
    public void getTicketPage() {
        // Shows the stamp-complete page and clears footer selection without changing panel
        // visibility.
        setButtonSelected();

        webView.loadUrl(String.format("http://shop-portal.example/sp/stamp/complete?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * スタンプトップの再表示
     */
    public void getStampPage() {
        setButtonSelected();

        webView.loadUrl(String.format("http://shop-portal.example/sp/stamp?sid=%1$s&uid=%2$s", shopId, SharedData.getUUID(getApplicationContext())));
    }

    /**
     * Reloads a URL supplied by the caller into the web view as it stands.
     */
    public void getReloadPage(String url) {
        setButtonSelected();

        webView.loadUrl(url);
    }

    /**
     * フッター内のボタンの選択状態を全て解除
     */
    public void setButtonSelected() {
        ((ImageButton) findViewById(R.id.btnFooterHome)).setSelected(false);
        ((ImageButton) findViewById(R.id.btnFooterMap)).setSelected(false);
        ((ImageButton) findViewById(R.id.btnFooterEvent)).setSelected(false);
        ((ImageButton) findViewById(R.id.btnFooterPush)).setSelected(false);
        ((ImageButton) findViewById(R.id.btnFooterOther)).setSelected(false);
        // The back button is hidden here only if modelType was never assigned in onCreate.
        if (modelType == null) {
            ((ImageButton) findViewById(R.id.btnHeaderBack)).setVisibility(View.GONE);
        }
    }

    /**
     * プッシュ詳細セット
     */
    public void setPushDetail() {
        // Marks the push tab as selected for a push detail shown in the web view.
        setButtonSelected();
        ((ImageButton) findViewById(R.id.btnFooterPush)).setSelected(true);
    }

    /**
     * ウェブビューを表示
     */
    private void webViewVisible() {
        ((FrameLayout) findViewById(R.id.layWebview)).setVisibility(View.VISIBLE);
        ((FrameLayout) findViewById(R.id.layMap)).setVisibility(View.INVISIBLE);
        ((FrameLayout) findViewById(R.id.laySetting)).setVisibility(View.INVISIBLE);
    }

    /**
     * ウェブビュー設定
     */
    @SuppressWarnings("deprecation")
    private void setWebView() {
        // ウェブビュークライアント作成
        MyWebViewClient webViewClient = new MyWebViewClient(this, shopId);

        // ウェブビュー取得
        webView = (WebView) findViewById(R.id.webView);

        // イベントハンドラ設定
        webView.setWebViewClient(webViewClient);
        // A plain WebChromeClient lets pages use browser features such as JavaScript dialogs.
        webView.setWebChromeClient(new WebChromeClient());

        // ユーザーエージェント変更
        webView.getSettings().setUserAgentString(SharedData.getUA(getApplicationContext()));
        // JavaScript使用許可
        webView.getSettings().setJavaScriptEnabled(true);

        // プラグイン使用許可
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin setting is applied only above API level 7 (ECLAIR_MR1).
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // HTML5のアプリキャッシュ対応
        webView.getSettings().setAppCacheEnabled(true);
        // App cache is limited to 8 * 1024 * 1024 = 8,388,608 bytes and stored under the app cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setAppCachePath(getCacheDir().getPath());
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it is stale; onPause empties the
        // cache, so each resume starts from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Wide viewport with overview mode fits the page to the screen width; built-in zoom lets
        // the user pinch.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Order decides which page wins. Chain plus stamp mode comes first, CHAIN_PUSH mode is
        // checked only after the five topMenu values above it, and any unmatched value opens Home.
        if (modelType.equals(MODEL_TYPE_CHAIN) && pageMode.equals("stamp")) {
            // チェーンで、スタンプ表示の場合はスタンプページへ
            ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
            getStampPage();
        } else if (topMenu.equals("top_menu")) {
            OnClickTopMenu();
        } else if (topMenu.equals("top_stamp")) {
            OnClickTopStamp();
        } else if (topMenu.equals("top_event")) {
            OnClickTopEvent();
        } else if (topMenu.equals("top_movie")) {
            OnClickTopMovie();
        } else if (topMenu.equals("top_push")) {
            OnClickTopPush();
        } else if ("CHAIN_PUSH".equals(pageMode)) {
            // チェーンのプッシュ通知画面
            ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.btnAppHome)).setVisibility(View.GONE);
            OnClickTopChainPush();
        } else if (topMenu.equals("top_info")) {
            OnClickTopInfo();
        } else if (topMenu.equals("top_coupon")) {
            OnClickTopCoupon();
        } else if (topMenu.equals("top_coupon_chain")) {
            OnClickTopCouponChain();
        } else if (topMenu.equals("top_photo")) {
            OnClickTopPhoto();
        } else if (topMenu.equals("top_event_detail")) {
            // page_id is used as the event id.
            OnClickTopEventDetail(page_id);
        } else if (topMenu.equals("top_coupon_detail")) {
            OnClickTopCouponDetail(page_id);
        } else if (topMenu.equals("top_list_link")) {
            OnClickLinkList();
        } else if (topMenu.equals("top_link_page")) {
            // Passing null always takes the menu-page fallback, while slide_link_page passes
            // page_id, which may be a full web URL.
            OnClickLinkPage(null);
        } else if (topMenu.equals("slide_link_page")) {
            OnClickLinkPage(page_id);
        } else if (topMenu.equals("top_calendar")) {
            OnClickTopCalendar();
        } else if (topMenu.equals("membercard")) {
            OnClickTopMemberCard();
        } else {
            // Passes the real footer button so OnClickHome can check and set its selected state.
            OnClickHome(findViewById(R.id.btnFooterHome));
        }
    }

    /**
     * 店舗情報取得
     */
    private void getShopData() {
        if (shopApi == null) {
            // Built once with the shopId and makShop values of the first call; later calls only
            // run load again.
            shopApi = new ShopApi(WebViewActivity.this, rq, makShop, shopId);
        }
        shopApi.load();
    }

    /**
     * チケット取得
     */
    protected void getTicket() {
        if (ticketLoadApi == null) {
            // Reused across calls, so the shopId passed at first creation applies to every later
            // ticket request.
            ticketLoadApi = new TicketLoadApi(WebViewActivity.this, rq, shopId);
        }
        ticketLoadApi.getTicket();
    }

    /**
     * スタンプリセットAPI
     */
    protected void resetStamp() {
        // すでに処理中の場合は抜ける
        if (alertDialogBuilder != null)
            return;

        // A non-null builder marks a dialog in progress; the guard above stops a second
        // confirmation from opening while one is showing.
        alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        alertDialogBuilder.setMessage(getString(R.string.msg_new_stampcard));
        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK starts the reset on the server; the dialog then closes itself, and onDismiss
                // clears the builder.
                StampResetApi resetApi = new StampResetApi(WebViewActivity.this, rq, shopId);
                resetApi.resetStamp();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also dismisses the dialog, so onDismiss clears the builder too; either
                // path allows a new prompt.
                alertDialogBuilder = null;
            }
        });

        // 表示
        AlertDialog alert = alertDialogBuilder.create();
        // The dismiss listener covers every way the dialog can close, including Back and tapping
        // outside, so the in-progress guard is always released.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialogBuilder = null;
            }
        });
        alert.show();
    }

    /**
     * プッシュ詳細取得
     *
     * @param id
     */
    protected void getPushDetail(String id) {
        if (pushDetailApi == null) {
            // Created on first use with the WebView, so later push details use the same helper and
            // view.
            pushDetailApi = new PushDetailApi(WebViewActivity.this, rq, webView);
        }
        pushDetailApi.load(id);
    }

    /**
     * マーカー設置
     */
    public void setMarker() {
        // マップ取得前は何もしない（onMapReadyで再設定）
        if (map == null)
            return;
        // When no local row exists, the server fetch is started instead, and a later setMarker
        // call can then place the marker.
        ShopDto shop = getLocalShopData();
        if (shop != null) {
            // マーカー設定
            if (makShop == null) {
                // The marker is created only once; later calls only move the camera to the shop.
                makShop = addMarker(shop.getShopName(), shop.getAddress(), shop.getLat(), shop.getLng(), BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
            }
            LatLng shopPosition = new LatLng(shop.getLat(), shop.getLng());
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(shopPosition).zoom(mapZoom).build()));
        } else {
            getShopData();
        }
        // Shows the info window of any existing marker, even on calls that only asked for shop
        // data again.
        if (makShop != null) {
            makShop.showInfoWindow();
        }
    }

    /**
     * ローカルからの店舗データ取得
     *
     * @return
     */
    protected ShopDto getLocalShopData() {
        // Queries the provider only while nothing is cached; when no row matches, shop stays null
        // and the next call queries again.
        if (shop == null) {

            // 店舗情報の取得
            ContentResolver cr = getContentResolver();
            // The shop id is wrapped by StringUtil.singlequote to build the selection on the id
            // column.
            String selection = "id = " + StringUtil.singlequote(shopId);
            Cursor c = cr.query(DataProvider.getUri(getApplicationContext()), null, selection, null, null);
            // A null cursor returns without caching anything.
            if (c == null)
                return null;
            // ローカルに店舗データがある場合は取得
            if (c.moveToNext()) {
                // Only the first matching row is read.
                shop = new ShopDto();
                shop.setShopName(c.getString(c.getColumnIndex("name")));
                String address1 = c.getString(c.getColumnIndex("address1"));
                String address2 = c.getString(c.getColumnIndex("address2"));
                // Example: address1 "1-2-3" and address2 "Bldg 4" give "1-2-3\nBldg 4"; an
                // address2 of the text "null" gives just "1-2-3".
                shop.setAddress(address1 + (address2.equals("null") == true ? "" : "\n" + address2));
                shop.setLat(c.getDouble(c.getColumnIndex("lat")));
                shop.setLng(c.getDouble(c.getColumnIndex("lng")));
                shop.setAppVersion(c.getString(c.getColumnIndex("app_version")));
                shop.setDownloadUrl(c.getString(c.getColumnIndex("download_url")));
                shop.setReserveUrl(c.getString(c.getColumnIndex("reserve_url")));
                shop.setTrackingId(c.getString(c.getColumnIndex("tracking_id")));
            }
            c.close();
        }
        return shop;
    }

    /**
     * マップセット
     */
    private void setMap() {
        // Reads the field directly, not getLocalShopData, so before the first query the camera
        // starts at the fallback; setMarker below then loads the row and animates to the shop.
        if (shop == null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(TOKYO).zoom(mapZoom).build()));
        } else {
            LatLng shopPosition = new LatLng(shop.getLat(), shop.getLng());
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(shopPosition).zoom(mapZoom).build()));
        }

        // setMyLocationEnabled throws SecurityException without location permission; the empty
        // catch then also skips the adapter, listeners and setMarker below.
        try {
            map.setMyLocationEnabled(true);// 右上のボタンで、マイ・ロケーションの表示・非表示を切り替え
            map.getUiSettings().setZoomControlsEnabled(false);// ズームコントロール

            // ピンをタップしたときに出るBalloon
            map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
            // 　地図上の特定の場所（マーカー）をクリックした場合のイベントリスナ
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                public boolean onMarkerClick(Marker marker) {
                    // Returning false keeps the default marker click: the camera centres on the
                    // marker and its info window opens.
                    return false;
                }
            });

            // 現在地
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                // Location updates are received and ignored.
                public void onMyLocationChange(Location location) {
                }
            });

            setMarker();
        } catch (Exception e) {

        }
    }

    /**
     * マーカー設置
     *
     * @param title
     * @param snippet
     * @param latitude
     * @param longitude
     * @param icon
     * @return Marker
     */
    private Marker addMarker(String title, String snippet, double latitude, double longitude, BitmapDescriptor icon) {
        MarkerOptions options = new MarkerOptions();
        // Only position, title and optional snippet are set on the options.
        options.position(new LatLng(latitude, longitude));
        options.title(title);

        if (snippet != null) {
            options.snippet(snippet);
        }

        return map.addMarker(options);
    }

    /**
     * 設定値を表示
     */
    private void setSetting() {
        // Toggles show the stored values at start-up; the click handlers keep SharedData in step
        // afterwards.
        ToggleButton togPush = (ToggleButton) findViewById(R.id.togPush);
        togPush.setChecked(SharedData.getPush(getApplicationContext()));

        ToggleButton togSound = (ToggleButton) findViewById(R.id.togSound);
        togSound.setChecked(SharedData.getSound(getApplicationContext()));

        ToggleButton togMessage = (ToggleButton) findViewById(R.id.togMessage);
        togMessage.setChecked(SharedData.getMessage(getApplicationContext()));
    }

    /**
     * 設定値をサーバーに送信
     *
     * @param toggleBtn
     *            リクエスト元のトグルボタン
     */
    private void sendSetting(final ToggleButton toggleBtn) {
        // Example: push on and sound off give pf=1 and sf=0; uid and the URL-encoded user agent
        // come from SharedData.
        String url = String.format("http://shop-portal.example/api/user/setting?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pf=%3$s&&sf=%4$s", SharedData.getUUID(getApplicationContext()), StringUtil.url2encode(SharedData.getUA(getApplicationContext())), SharedData.getPush(getApplicationContext()) == true ? "1" : "0", SharedData.getSound(getApplicationContext()) == true ? "1" : "0");

        DeployUtil.debugLog(this, "API_URL_SETTING", url);

        // JSONリクエスト生成
        if (rq == null) {
            rq = Volley.newRequestQueue(getApplicationContext());
        }
        rq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Unlocked before parsing, so a malformed reply still leaves the toggle usable.
                toggleBtn.setClickable(true);
                try {
                    String statusCode = json.getString("statusCode");

                    // Status "801" shows the server's message when one is present. Every status
                    // other than "000" then throws into the empty catch, so only "000" shows the
                    // completion toast.
                    if ("801".equals(statusCode)) {
                        if (json.has("message")) {
                            // アラート表示
                            Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (!"000".equals(statusCode)) {
                        throw new Exception();
                    }
                    // トースト表示
                    Toast.makeText(getApplicationContext(), getApplication().getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only unlock the toggle; the stored value stays as the
                // user set it.
                toggleBtn.setClickable(true);
            }
        }));
    }

    /**
     * 再開時にユーザーチェック
     */
    @Override
    protected void onRestart() {
        // onStop stopped the queue, so it must be started again before UserCheckApi adds a
        // request.
        super.onRestart();

        // onStopで停止したリクエストキューを再開
        this.rq.start();

        // A new user check is made on every restart; the helper is not kept.
        UserCheckApi api = new UserCheckApi(WebViewActivity.this, rq, shopId);
        api.load();
    }

    /**
     * 処理結果設置
     *
     * @param progress_title
     */
    public void result(String progress_title) {
        // An empty title does nothing. Otherwise the title goes back to the caller with RESULT_OK
        // for the default shop id, or STATUS_RESULT_APP_HOME for any other shop, and the activity
        // finishes.
        if (progress_title.length() != 0) {
            Intent intent = new Intent();
            intent.putExtra("title", progress_title);
            if ("3496".equals(shopId)) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(STATUS_RESULT_APP_HOME, intent);
            }
            finish();
        }
    }

    /**
     * Google Analytics Send Screen Action
     *
     * @param screenName
     */
    protected void sendAnalytics(String screenName) {
        // Nothing is sent until a shop row is cached and its tracking id is non-empty; each call
        // gets a tracker for that id.
        if (shop == null)
            return;

        // Get tracker.
        Context appContext = getApplicationContext();
        String trackingId = shop.getTrackingId();
        if (trackingId != null && trackingId.length() != 0) {
            Tracker tracker = GoogleAnalytics.getInstance(appContext).newTracker(trackingId);

            // Set screen name.
            tracker.setScreenName(screenName);

            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Draws the marker balloon; one inflated view is kept per adapter and redrawn for each marker
     * shown.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View window = View.inflate(getApplicationContext(), R.layout.maker_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning a view here replaces the whole info window, so the Maps library does not
            // call getInfoContents.
            render(marker, window);
            return window;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            // Each balloon uses the launcher icon as its badge.
            int badge = R.drawable.ic_launcher;
            ((ImageView) view.findViewById(R.id.badge)).setImageResource(badge);

            // Set the title and snippet strings.
            String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null) {
                SpannableString styledText = new SpannableString(title);
                // The span covers the whole title, from 0 to its length, so all of it is drawn
                // red.
                styledText.setSpan(new ForegroundColorSpan(Color.RED), 0, styledText.length(), 0);
                titleUi.setText(styledText);
            } else {
                titleUi.setText("");
            }

            String snippet = marker.getSnippet();
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            // Snippet comes from the marker's address set in setMarker.
            SpannableString styledText2 = new SpannableString(snippet);
            snippetUi.setText(styledText2);
        }
    }

    /**
     * ネットワーク接続チェック（未接続の場合はダイアログ表示）
     */
    protected void checkConnected() {
        // 接続チェック
        if (!isConnected()) {
            // A previous network dialog still showing is closed first, so repeated resumes leave
            // at most one on screen.
            if (alertNetWork != null && alertNetWork.isShowing())
                alertNetWork.dismiss();

            alertNetWork = new AlertDialog.Builder(this).create();
            alertNetWork.setTitle(getString(R.string.msg_network_check_title));
            alertNetWork.setMessage(getString(R.string.msg_network_check_message));

            // OK only closes the dialog; nothing else is retried.
            alertNetWork.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertNetWork.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    event.getKeyCode();
                    // Returning false leaves key events to the dialog's default handling, so Back
                    // still closes it.
                    return false;
                }
            });

            alertNetWork.show();
        }
    }

    /**
     * ネットワーク接続チェック
     *
     * @return true:接続 / false:未接続
     */
    protected boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not connected; otherwise the active network's own connected
        // state decides.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /**
     * GPSチェック
     *
     */
    private boolean isGps() {
        // Reads the comma-separated list of allowed location providers. A list with "gps" or
        // "network" returns true; with neither, a dialog offers the system location settings and
        // false is returned.
        String allowedLocProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (allowedLocProviders.contains("gps")) {

        } else if (allowedLocProviders.contains("network")) {

        } else {
            // Only one location dialog is kept open, as in checkConnected.
            if (alertGps != null && alertGps.isShowing())
                alertGps.dismiss();

            alertGps = new AlertDialog.Builder(this).create();
            alertGps.setTitle(getString(R.string.msg_gps_check_title));
            alertGps.setMessage(getString(R.string.msg_gps_check_message));

            alertGps.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 位置情報サービスを設定するためにシステムの設定画面に飛ばす
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Opens the system location source settings so the user can switch on a
                    // provider.
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(i);
                }
            });

            alertGps.show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the QR stamp request reloads the stamp page whatever the result code is.
        if (requestCode == REQUEST_CODE_QRSTAMP) {
            getStampPage();
        }
    }

}
