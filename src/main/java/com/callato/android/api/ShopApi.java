/*
 * Fetches the detail record for one shop and stores it through DataProvider, replacing the earlier
 * row. load sends the request only when none is in flight; both listeners clear the flag. On
 * status "000", every field is read into ContentValues, rows whose id matches shopId are deleted
 * and the new row is inserted. After that, the activity is asked to place its map marker if none
 * was passed to the constructor. Other statuses end without a toast; only "801" with a message and
 * network failures show one.
 */
package com.callato.android.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.Marker;
import com.callato.android.WebViewActivity;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.db.DataProvider;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopApi {

	private WebViewActivity context = null;

	private RequestQueue rq = null;

	/**
	 * Only checked for null: a null marker makes a successful load call context.setMarker.
	 */
	private Marker marker = null;

	private boolean isLoading = false;

	private String shopId = null;

	public ShopApi(WebViewActivity context, RequestQueue queue, Marker marker, String shopId) {
		this.context = context;
		this.marker = marker;
		this.shopId = shopId;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(this.context);
		} else {
			this.rq = queue;
		}
	}

	public void load() {
		// The user agent is URL-encoded; the shop id and UUID go into the URL as they are.
		String url = String.format("http://backend.example/api/shop/detail?key=YOUR_API_KEY&sid=%1$s&uid=%2$s&ua=%3$s", shopId, SharedData.getUUID(context), StringUtil.url2encode(SharedData.getUA(context)));

		DeployUtil.debugLog(context, "API_URL_SHOP_DETAIL", url);

		if (!isLoading) {
			isLoading = true;
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
					responseListener, errorlistener);
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
	                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			rq.add(jsObjRequest);
		}

	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			isLoading = false;
			try {
				String statusCode = response.getString("statusCode");
				if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"),
							Toast.LENGTH_LONG).show();
				}

				if ("000".equals(statusCode)) {

					// Replace the stored shop record with the fetched one
					ContentResolver contentResolver = context.getContentResolver();

					ContentValues contentValues = new ContentValues();
					// These ten fields are required, so a missing one raises a JSONException
					// before the delete and leaves the stored row as it was. tracking_id is the
					// only optional one.
					contentValues.put("id",
							response.getString("id"));
					contentValues.put("name",
							response.getString("name"));
					contentValues.put("description",
							response.getString("description"));
					contentValues.put("address1",
							response.getString("address1"));
					contentValues.put("address2",
							response.getString("address2"));
					contentValues.put("lat",
							response.getString("lat"));
					contentValues.put("lng",
							response.getString("lng"));
					contentValues.put("app_version",
							response.getString("app_version"));
					contentValues.put("download_url",
							response.getString("download_url"));

					contentValues.put("reserve_url",
							response.getString("reserve_url"));
					if (response.has("tracking_id")) {
						contentValues.put("tracking_id",
								response.getString("tracking_id"));
					}

					// Every field is read before the stored record is deleted
					String w = "id" + " = "
							+ StringUtil.singlequote(shopId);
					// The delete matches on the shopId this object was built with, not on the id
					// in the response, so the two are expected to be equal for the replacement to
					// hold one row.
					contentResolver.delete(DataProvider.getUri(context), w,
							null);
					contentResolver.insert(DataProvider.getUri(context), contentValues);
					// The stored row is written first, so setMarker can read the new coordinates.
					if (ShopApi.this.marker == null) {
						context.setMarker();
					}
				} else {
					// A non-"000" status is thrown to the generic catch, which does nothing; the
					// user sees no error for it.
					throw new Exception();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
	};
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Clearing the flag here lets load be called again after a network failure.
			isLoading = false;
			Toast.makeText(context, context.getString(R.string.msg_volley_error) ,
					Toast.LENGTH_SHORT).show();
		}
	};
}
