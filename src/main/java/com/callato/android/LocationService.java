/*
 * Background service that listens for GPS fixes, records each fix in SharedData and reports it to
 * a geo API through Volley. onStartCommand registers for updates, onLocationChanged stores the
 * coordinates, builds the request URL and queues a JSON request, and onDestroy unregisters the
 * listener and stops the queue. The location manager and the lazily built request queue are the
 * state shared between these callbacks.
 */
package com.callato.android;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;

import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {

	private LocationManager lm;

	private RequestQueue rq;

	@Override
	public void onCreate() {
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);

	}

	@Override
	public void onDestroy() {
		if (lm != null) {
			lm.removeUpdates(this);
		}
		if (rq != null) {
			rq.stop();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (lm != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Updates come at most every 600000 ms (10 minutes) and only after moving at least
			// 1000 metres; nothing is requested without fine-location permission. Passing the same
			// listener again replaces the earlier request rather than adding a second one.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000,
					1000, this);
		}
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again, possibly with a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		SharedData.setLat(getApplicationContext(),
				String.valueOf(location.getLatitude()));
		SharedData.setLng(getApplicationContext(),
				String.valueOf(location.getLongitude()));

		Log.d("location", "location service: "
				+ String.valueOf(location.getLatitude()) + "/"
				+ String.valueOf(location.getLongitude()));
		
		// The user agent is URL-encoded because it is free text placed in a query parameter;
		// latitude and longitude go in as their String.valueOf decimal text.
		String url = String.format("http://shop-portal.example/api/geo?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&lat=%3$s&lng=%4$s",
				SharedData.getUUID(getApplicationContext()),
				StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
				String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		DeployUtil.debugLog(this, "API_URL_GEO", url);

		// VolleyのRequestQueueを作成（サービス終了時に停止）
		if (rq == null) {
			// Created on the first fix and reused for every later one; onDestroy stops it.
			rq = Volley.newRequestQueue(getApplicationContext());
		}

		// URLを作成してJson取得リクエストを投げる
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							String statusCode = response.getString("statusCode");
							// Status 801 with a non-empty message shows that message as a long
							// toast; getString throws JSONException on a missing key, which lands
							// in the catch below.
							if ("801".equals(statusCode)) {
								if (!response.getString("message").equals("")) {
									Toast.makeText(LocationService.this.getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
								}
							}
							if ("000".equals(statusCode)) {
							} else {
								throw new Exception();
							}
						} catch (Exception e) {

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		rq.add(jsObjRequest);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only as a started service.
		return null;
	}

}
