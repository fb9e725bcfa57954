/*
 * Requests a stamp with the URL read from a QR code and reports the outcome to
 * StampQRActivity.result as a status, stamp URL and message. setGeo stores a position that load
 * adds, with the API key and device UUID, as query parameters on the scanned URL. Each parsed
 * response and each network error ends in result, and a network error is reported as status "999"
 * with the Volley error text.
 */
package com.callato.android.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.StampQRActivity;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QRコードでスタンプ取得
 */
public class StampQRApi {

	private StampQRActivity context = null;

	private RequestQueue rq = null;

	private String lat = null;

	private String lng = null;

	public StampQRApi(StampQRActivity context, RequestQueue queue) {
		this.context = context;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context);
		} else {
			this.rq = queue;
		}
	}

	/**
	 * Call before load to send a position; values left unset are sent as empty parameters.
	 */
	public void setGeo(String lat, String lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * @param qrUrl
	 *            QRコードから読み取ったスタンプのURL
	 */
	public void load(String qrUrl) {
		// The separator depends on the scanned URL: one ending "stamp" gets "?key=…", while one
		// ending "stamp?id=5" already has a query and gets "&key=…".
		String url = String.format("%1$s%2$skey=YOUR_API_KEY&uid=%3$s&lat=%4$s&lng=%5$s", qrUrl, qrUrl.contains("?") ? "&" : "?", SharedData.getUUID(context), StringUtil.null2string(lat), StringUtil.null2string(lng));

		DeployUtil.debugLog(context, "API_URL_STAMP_QR", url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				responseListener, errorlistener);
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jsObjRequest);
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// A missing "message" becomes "" and a missing "stamp_url" becomes null.
				context.result(response.getString("statusCode"), response.optString("stamp_url", null), response.optString("message", ""));
			} catch (JSONException e) {
				// If "statusCode" is missing, the activity gets no result at all.
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			context.result("999", null, context.getString(R.string.msg_volley_error));
		}
	};
}
