/*
 * Reads QR codes or barcodes from the back camera preview and sends the decoded text to a server
 * API, then shows the outcome in a dialog or opens a result page. onCreate or onResume opens the
 * camera and registers this activity as the surface callback. Once the surface exists,
 * surfaceChanged starts the preview with this activity as frame callback and starts a timer that
 * asks for autofocus every 1.5 seconds. Each frame is rotated to portrait, cropped to the
 * on-screen guide view and decoded with ZXing, and isLoading blocks further decoding while a
 * request or result is pending. The API classes report back through result or resultBarcodeReader,
 * and location updates supply the coordinates sent with stamp requests.
 */
package com.callato.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.callato.android.api.BarcodeReaderApi;
import com.callato.android.api.StampQRApi;
import com.callato.android.common.SharedData;
import com.callato.android.fragment.StampGetDialogFragment;
import com.callato.android.ta03496.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * QRコードからスタンプ取得画面
 *
 */
public class StampQRActivity extends FragmentActivity implements SurfaceHolder.Callback, Camera.AutoFocusCallback,
        Camera.PreviewCallback, LocationListener {

	// ログ記録用タグ
	private static final String TAG = "StampQRFragment";

	// スタンプを取得するURL
	private String getURL = "";

	// オートフォーカス繰り返し用タイマー
	private Timer mTimer;

	/**
	 * Opened in onCreate, onResume or _restartCamera and released and set to null in onPause; the
	 * callbacks and the timer task test it for null before use.
	 */
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	/**
	 * True from surfaceCreated until surfaceDestroyed; onResume uses it to choose between
	 * reattaching the camera to the surviving surface and waiting for a new one.
	 */
	private boolean mHasSurface;

	// プレビューの幅/高さ
	private Point mPreviewSize;

	// 最小のプレビュー画素数
	private final static int MIN_PREVIEW_PIXELS = 470 * 320;
	// 最大のプレビュー画素数
	private final static int MAX_PREVIEW_PIXELS = 1920 * 1080;

	// 画面のサイズとプレビューのサイズの比率
	private float mPreviewWidthRatio;
	/**
	 * Factors that turn screen pixels into pixels of the rotated preview frame, used to map the
	 * guide view onto the frame in onPreviewFrame.
	 */
	private float mPreviewHeightRatio;

	// エラーコード判別用カウンタ
	private int error_201_count = 0;
	/**
	 * URL of the last stamp request answered with result "201"; a rescan of the same URL is
	 * counted instead of sent.
	 */
	private String error_201_url = "";

	// Volley Request Queue
	private RequestQueue rq = null;

	// プログレスレイアウト
	private RelativeLayout layout_progress;

	// QR読み取り中フラグ
	private boolean isLoading = false;

	// 緯度
	private String mLat = null;
	// 経度
	private String mLng = null;
	//gps
	private LocationManager mLocationManager;
	private boolean isGPS = false;

	//トップメニューID
	private String top_menu_id = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_qr_fragment);

		// QRコードかバーコードか判定のため
		Intent qr_intent = getIntent();
		// The boolean extra switches the screen to barcode mode: the texts change here, and
		// onPreviewFrame sends any decoded text to the barcode API instead of the stamp API.
		boolean flg = qr_intent.getBooleanExtra("barcode_reader_flg", false);
		if (flg) {
			TextView title = (TextView) findViewById(R.id.txt_title);
			TextView desc = (TextView) findViewById(R.id.stamp_qr_txt_description2);
			TextView desc2 = (TextView) findViewById(R.id.stamp_qr_txt_description3);
			title.setText("バーコードリーダー");
			desc.setText("QRコードまたはバーコードを");
			desc2.setText("枠内に収まるようにかざしてください");
		}

		// Camera.open throws a RuntimeException when the camera is unavailable; the catch lets the
		// screen open anyway with mCamera left null.
		try{
			mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			getLocation();
			
			Button cancelButton = (Button)findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	
			// back cameraを取得
			mCamera = Camera.open();
			// Must follow Camera.open because it reads the camera's parameters, and must come
			// before the surface callbacks, which use mPreviewSize.
			setPreviewSize();
			initCamera();
		}catch(Exception e){
		
		}

		layout_progress = (RelativeLayout)this.findViewById(R.id.layout_progress);
		// オーバーレイの下のレイアウトを触らせない
		layout_progress.setOnClickListener(null);
		// Hidden until a decoded code starts a request.
		layout_progress.setVisibility(View.GONE);
	}


	/**
	 * Clears the coordinates and registers this activity for updates from GPS, or from the network
	 * provider when GPS is off, then fills mLat/mLng from the last known fix, preferring GPS. If
	 * the manager is null it is only fetched, and no coordinates are set on that call. Without any
	 * fix the coordinates stay null until onLocationChanged.
	 */
	private void getLocation(){
		mLat = null;
		mLng = null;
		Location location = null;
		isGPS = false;

		try{
			if( mLocationManager == null ) {
				mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			} else {

				// Drops the registration from an earlier call before registering again.
				mLocationManager.removeUpdates(this);

				if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

					mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
							0,0, this);

					// In GPS mode the coordinates stored by onLocationChanged are used, or "0"/"0"
					// when none are stored; a last known fix below overrides them.
					if(SharedData.getLat(getApplicationContext()).equals("")){
						mLat = String.valueOf(0);
						mLng = String.valueOf(0);
					}else{
						mLat = SharedData.getLat(getApplicationContext());
						mLng = SharedData.getLng(getApplicationContext());
						Log.d("location", "location shared data: " + mLat + "/" + mLng);
					}
					isGPS = true;

				}else if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

					mLocationManager.requestLocationUpdates(
			            LocationManager.NETWORK_PROVIDER,
			            0,0, this);

				}


				// GPSから現在地を取得
				if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}

				// GPSから取得できない場合はネットワークから現在値を取得
				if (location == null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				if(location != null){
			  		mLat = String.valueOf(location.getLatitude());
					mLng = String.valueOf(location.getLongitude());
					Log.d("location", "last location: " + mLat + "/" + mLng);
				}
			}
			
		}catch(Exception e){}
	}


	/** Called when the activity is restarted, even before it becomes visible. */
	@Override
	public void onStart(){
		super.onStart();
	}

	/** Called when the activity is started. Activity is soon be visible. */
	@Override
	public void onResume(){
		super.onResume();

		getLocation();
		// A surface that survived the pause gets no new surfaceCreated call, so _restartCamera
		// reopens the camera and attaches it to the existing holder; otherwise the camera is
		// opened here and the surface callbacks start the preview.
		if (mHasSurface) {
			_restartCamera();
		}else{
			// back cameraを取得
			if(mCamera == null) {
				try {
					mCamera = Camera.open();
					setPreviewSize();
					initCamera();
				}catch(Exception e){}
			}
		}
	}

	/** Called when the system is about to start resuming a previous activity. */
	@Override
	public void onPause(){
		super.onPause();

		if (mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}

		// The timer is stopped first because its task calls autoFocus on mCamera, which is
		// released and nulled below.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mCamera != null) {
			mCamera.stopPreview();
			// Clearing the callback stops frames reaching onPreviewFrame before the camera is
			// released.
			mCamera.setPreviewCallback(null);
			mCamera.lock();
			mCamera.release();

			mCamera = null;
		}
	}

	/** Called when the activity is no longer visible. */
	@Override
	public void onStop(){
		super.onStop();
	}

	/** Called just before the activity is destroyed. */
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The request queue is created only on the first request, so it may not exist.
		if (rq != null) {
			rq.stop();
		}
	}

	//
	//
	//
	// SurfaceView用
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;

		// Open and configure the camera
		try {
			// With no camera the surface is kept but no preview is attached.
			if( mCamera != null ) {
				mCamera.setPreviewDisplay(holder);

				setCameraDisplayOrientation(mCamera);
			}
		}catch (IOException ioe) {
		Log.e(TAG, "IOException caused by setPreviewDisplay()", ioe);
		}
	}

	/**
	 * The surface size passed in is not used; the preview size comes from setPreviewSize. Every
	 * frame then goes to onPreviewFrame and the autofocus timer starts.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
			mCamera.setParameters(params);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		    _autoFocusRepeat();
		}
	}

	/**
	 * Clearing the flag makes the next onResume wait for a new surface instead of calling
	 * _restartCamera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if(mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void initCamera() {

		mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder h = mSurfaceView.getHolder();

		// Camera preview on versions before API 11 needs a push-buffer surface.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Android 3.0.x 以前の場合
			h.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Registering here makes the system call surfaceCreated, surfaceChanged and
		// surfaceDestroyed on this activity.
		h.addCallback(this);
	}

	@SuppressLint("NewApi")
	private void setPreviewSize() {
		// カメラのパラメータ情報を取得
		Camera.Parameters params = mCamera.getParameters();
		// プレビューサイズの候補を取得
		List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
		// 画素数の降順にソート(コピーしたリストをソート)
		Collections.sort(new ArrayList(supportedPreviewSizes), new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size a, Camera.Size b) {
				int aPixels = a.width * a.height;
				int bPixels = b.width * b.height;
				if (bPixels < aPixels) {
					return -1;
				}
				if (bPixels > aPixels) {
					return 1;
				}
				return 0;
			}
		});

		// getRealSize gives the full physical screen in pixels, including areas covered by system
		// bars.
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getRealSize(point);

		int screen_width = point.x;
		int screen_height = point.y;

		// 現在設定されているプレビューサイズを取得
		Camera.Size previewSize = params.getPreviewSize();

		// プレビューの幅/高さを保持する
		mPreviewSize = new Point(previewSize.width, previewSize.height);
		// The camera's current preview size is kept as is. The frame is landscape while the screen
		// is portrait, so preview height pairs with screen width. Example: preview 1280x720 on a
		// 1080x1920 screen gives 720/1080 = 0.667 and 1280/1920 = 0.667.
		mPreviewWidthRatio = (float)mPreviewSize.y / (float)screen_width;
		mPreviewHeightRatio = (float)mPreviewSize.x / (float)screen_height;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// While a request or its result dialog is pending, frames are skipped so one code is not
		// submitted repeatedly.
		if(isLoading){
			return;
		}

		View centerView = findViewById(R.id.center_view);

		// スキャン結果範囲を取得
		Rect crop = new Rect();
		// The guide view's rectangle is in screen pixels; scaling by the ratios gives coordinates
		// in the rotated frame, e.g. a left edge of 300 at ratio 0.667 becomes 200.
		centerView.getGlobalVisibleRect(crop);
		int crop_left = (int)(crop.left * mPreviewWidthRatio);
		int crop_right = (int)(crop.right * mPreviewWidthRatio);
		int crop_top = (int)(crop.top * mPreviewHeightRatio);
		int crop_bottom = (int)(crop.bottom * mPreviewHeightRatio);


		// initialize byte array for decoding the QR
		int preview_width = mPreviewSize.x;
		int preview_height = mPreviewSize.y;
		// Turns the landscape luminance plane 90 degrees clockwise: pixel (x, y) moves to row x,
		// column height-1-y. Example: in a 640x480 frame, pixel (0,0) lands at index 479, the end
		// of the first row. Only the first width*height bytes are copied; the chroma part of the
		// buffer stays zero.
		byte[] rotated_data = new byte[data.length];
		for (int y = 0; y < preview_height; y++) {
			for (int x = 0; x < preview_width; x++) {
				rotated_data[x * preview_height + preview_height - y - 1] =
				  data[x + y * preview_width];
			}
		}

		// After rotation the frame's width and height swap.
		int width = preview_height;
		int height = preview_width;

		// QR読み取り範囲のvalue調整
		crop_top = (int)(crop_top - 45 * mPreviewHeightRatio);
		int crop_width = crop_right - crop_left;
		int crop_height = crop_bottom - crop_top;

    Log.d("display_width", String.valueOf(width));
    Log.d("display_height",String.valueOf(height));
    Log.d("left2",String.valueOf(crop_left));
    Log.d("top2",String.valueOf(crop_top));
    Log.d("right2",String.valueOf(crop_width));
    Log.d("buttom2",String.valueOf(crop_height));

		// This is the image byte array only for region in blue rectangle
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
		  rotated_data,
		  width,
		  height,
		  crop_left,
		  crop_top,
		  crop_width,
		  crop_height,
		  false);

		// Binarize the source image
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		// Decode the source to result
		MultiFormatReader reader = new MultiFormatReader();
		// decode throws NotFoundException, a ReaderException, when the crop holds no readable
		// code, which is the usual case; the catch just logs it so the next frame is tried.
		try {
			Result result = reader.decode(bitmap);
			getURL  = result.getText();

			// バーコードの読み取りかどうかを判断する
			Intent intent = getIntent();
			boolean barcode_reader_flg = intent.getBooleanExtra("barcode_reader_flg", false);

			String shop_id = intent.getStringExtra("shop_id");
			
			// トップメニューIDを取得
			top_menu_id = intent.getStringExtra("top_menu_id");
			
			// In barcode mode any decoded text is sent, whatever its format.
			if(barcode_reader_flg){

				isLoading = true;
				_showQRProgress(true);

				// Autofocus stops while the request runs; only surfaceChanged or _restartCamera
				// start it again.
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				
				if (rq == null) rq = Volley.newRequestQueue(this);
				BarcodeReaderApi barcodeApi = new BarcodeReaderApi(this, rq, shop_id);
				barcodeApi.load(getURL, top_menu_id);

			}else{

				// In stamp mode only valid URLs with the stamp API prefix are sent; other valid
				// URLs show a toast, and text that is not a URL is ignored.
				if (URLUtil.isValidUrl(getURL)) {

					if (getURL.startsWith("http://stamp-service.example/api/stamp-qr/stamp")) {

						isLoading = true;

					  // A URL that last answered 201 is not sent again; the count rises instead,
					  // and at five the stored URL and count are cleared.
					  if(!getURL.equals(error_201_url)){

							// スタンプ取得APIを呼び出す
							_showQRProgress(true);
							if(mTimer != null){
								mTimer.cancel();
								mTimer = null;
							}

							if (rq == null) rq = Volley.newRequestQueue(this);
							StampQRApi api = new StampQRApi(this, rq);
							// Coordinates may still be null or "0" when no fix is available.
							api.setGeo(mLat, mLng);
							api.load(getURL);

						}else{
							// 201エラーのURLの場合はカウントする
							error_201_count++;
							if(error_201_count >= 5){
								error_201_count = 0;
								error_201_url = "";
							}
						}

					}else{
						// Clearing the flag lets the next frame be decoded.
						Toast.makeText(getApplicationContext(), R.string.error_unsupported_qr, Toast.LENGTH_SHORT).show();
						isLoading = false;
					}
				}
			}

		} catch(ReaderException e) {
			Log.d("error", "ReaderException: " + e.toString());
		}
	}

	/**
	 * After a successful focus, the next frame is passed to onPreviewFrame once, so a frame taken
	 * right after focusing is decoded.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		if(success) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Cancels any earlier timer so one runs at a time; the task runs on the timer's own thread
	 * after 100 ms and then every 1500 ms.
	 */
	private void _autoFocusRepeat(){
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask(){
			public void run(){
				if(mCamera != null && hasFeatureAutoFocus(getApplicationContext())){
					try{
						// An uncaught exception would end the Timer thread and stop all later
						// focus attempts, so errors from autoFocus are ignored.
						mCamera.autoFocus(StampQRActivity.this);
					}catch(Throwable th){
					}
				}
			}
		}, 100, 1500);
	}

	/**
	 * Only acts when onPause has released the camera. It reuses mPreviewSize from setPreviewSize
	 * and does the work of surfaceCreated and surfaceChanged, but sets no continuous frame
	 * callback, so frames reach onPreviewFrame through the one-shot callback set in onAutoFocus.
	 */
	private void _restartCamera(){
		if(mCamera == null) {
			// 他のアプリが使用中などでカメラを開けない場合は何もしない
			try {
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				return;
			}
			try {
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());

				setCameraDisplayOrientation(mCamera);

			}catch (IOException ioe) {
				Log.e(TAG, "IOException caused by setPreviewDisplay()", ioe);
			}

			Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
			mCamera.setParameters(params);

			mCamera.startPreview();
			_autoFocusRepeat();
		}
	}

	private void _showQRProgress(boolean is_show){
		if(is_show){
			layout_progress.setVisibility(View.VISIBLE);
		}else{
			layout_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the stamp API outcome. On "000" the stamp dialog opens and isLoading stays set, so
	 * nothing is scanned behind it. "499" offers the location settings, and any other code shows
	 * the message and finishes the activity when closed.
	 */
	public void result(String result, String stamp_url, String result_desc){
		_showQRProgress(false);

		if ("000".equals(result)) {

			// ダイアログで取得状態を表示
			FragmentManager fm = getSupportFragmentManager();
			StampGetDialogFragment dialog = new StampGetDialogFragment();
			// 取得したいスタンプのURLをダイアログに渡す
			Bundle bundle = new Bundle();
			bundle.putString("stampUrl", stamp_url);
			bundle.putBoolean("qr_code", true);
			dialog.setArguments(bundle);
			dialog.show(fm, "getstamp");

		}else if (result.equals("499")) {

			new AlertDialog.Builder(this)
			.setMessage(result_desc)
			.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StampQRActivity.this.finish();
				}
			})
			.setNegativeButton("設定する", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					StampQRActivity.this.finish();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            startActivity(intent);
				}
			}).show();
			// Scanning resumes as soon as the dialog is shown, not when it is closed.
			isLoading = false;

		} else {
			// Remembered so onPreviewFrame does not resend this URL.
			if ("201".equals(result)) error_201_url = getURL;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(result_desc);
			alertDialog.setButton(
					Dialog.BUTTON_POSITIVE,
					getString(R.string.dialog_close_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StampQRActivity.this.finish();
						}
					});
			alertDialog.show();

			isLoading = false;
		}
	}

	//　バーコードリーダ用リザルト
	public void resultBarcodeReader(String result, String read_data, String result_desc, String target_flg){
		_showQRProgress(false);

		if ("000".equals(result)) {
			// success 000

			String page_id = String.format("http://stamp-service.example/sp/setting/barcode-reader?sid=%1$s&uid=%2$s&top_menu_id=%3$s&read_data=%4$s", "3496", Uri.encode(SharedData.getUUID(getApplicationContext())), Uri.encode(top_menu_id), Uri.encode(read_data));

			// "1"の場合は外部ブラウザで開く
			if(target_flg.equals("1")){
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(page_id)));

			}else{
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("topmenu", "slide_link_page");
				intent.putExtra("page_id", page_id);
				startActivity(intent);
			}

			// Finishing after the page starts means going back skips the scanner.
			finish();
			isLoading = false;

		}else if (result.equals("499")) {

			// Here and in the branch below, isLoading stays set until the dialog button is
			// pressed, so no scanning happens while the message shows.
			new AlertDialog.Builder(this)
			.setMessage(result_desc)
			.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StampQRActivity.this.finish();
					isLoading = false;
				}
			}).show();

		}else{

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setMessage(result_desc);
			alertDialog.setButton(
					Dialog.BUTTON_POSITIVE,
					getString(R.string.dialog_close_text),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StampQRActivity.this.finish();
							isLoading = false;
						}
					});
			alertDialog.show();
		}
	}

    /**
    *
    * 縦横の角度調整
    */
    public void setCameraDisplayOrientation(Camera camera){

        // Loops over all cameras: a front camera sets a rotation, but a back camera overrides it
        // and ends the loop. The result is the back camera's orientation, the front one's only
        // when no back camera exists, and 0 with no cameras. Example: back orientation 90 gives
        // (90 + 360) % 360 = 90.
        int rotation = 0;
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; ++i){

            Camera.CameraInfo info = new Camera.CameraInfo();

            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){

            	rotation = (360 - info.orientation % 360) % 360;
            	Log.w(TAG, "----- CAMERA INFO FRONT " + rotation);
            }


            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){

            	rotation = (info.orientation + 360) % 360;
            	Log.w(TAG, "----- CAMERA INFO BACK " + rotation);
                break;
            }
        }
        camera.setDisplayOrientation(rotation);
    }


    /**
    *
    * デバイスがオートフォーカスに対応しているかの判定
    */
    public static boolean hasFeatureAutoFocus(Context context){
        // Called on every autofocus timer tick, so devices without autofocus never get autoFocus
        // calls.
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

    }


	@Override
	public void onLocationChanged(Location location) {
		// Saving to SharedData lets a later getLocation in GPS mode start from this fix.
		SharedData.setLat(getApplicationContext(), String.valueOf(location.getLatitude()));
		SharedData.setLng(getApplicationContext(), String.valueOf(location.getLongitude()));

		mLat = String.valueOf(location.getLatitude());
		mLng = String.valueOf(location.getLongitude());

		Log.d("location", "location: " + mLat + "/" + mLng);
	}


	/**
	 * Required by LocationListener; provider changes are not handled by this class.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}


	@Override
	public void onProviderEnabled(String provider) {
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
