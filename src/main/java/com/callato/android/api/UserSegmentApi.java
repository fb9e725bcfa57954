/*
 * Sends member profile data to the backend in a mode chosen by the caller and tells UserAccount
 * whether the call failed. setParam supplies name/value pairs, and load appends them with encoded
 * values after the UUID, the constructor's shop id and the mode. result(false) is called only for
 * status "000". Every other outcome, including "801", any other status, a response without
 * "statusCode" and a network error, calls result(true) after any toast.
 */
package com.callato.android.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.UserAccount;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.ta03496.R;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 会員情報の登録（update）と機種変更（change）
 */
public class UserSegmentApi {

	private UserAccount context = null;

	private RequestQueue rq = null;

	private String shopId = null;

	/**
	 * Starts empty, so load with no setParam call sends only the base parameters.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public UserSegmentApi(UserAccount context, RequestQueue queue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context);
		} else {
			this.rq = queue;
		}
	}

	/**
	 * Replaces the whole list rather than adding to it; the list passed in is kept, not copied.
	 */
	public void setParam(List<NameValuePair> params) {
		this.params = params;
	}

	public void load(String mode) {
		StringBuilder url = new StringBuilder(String.format("http://backend.example/api/user/segment?key=YOUR_API_KEY&uid=%1$s&sid=%2$s&mode=%3$s", SharedData.getUUID(context), shopId, mode));
		for (NameValuePair param : params) {
			// Names go in as given and only values are encoded, so the pair ("tel", "090 1234")
			// appends "&tel=090+1234".
			url.append("&").append(param.getName()).append("=").append(StringUtil.url2encode(param.getValue()));
		}

		DeployUtil.debugLog(context, "API_URL_USER_SEGMENT", url.toString());
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url.toString(), null,
				responseListener, errorlistener);
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		rq.add(jsObjRequest);
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			String statusCode = null;
			try {
				statusCode = response.getString("statusCode");
				if ("000".equals(statusCode)) {
					context.result(false);
					// Returning here keeps the failure call at the end from also running after
					// success.
					return;
				}
				if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
				} else {
					// Also reached for "801" when the response has no message.
					Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached after either toast or after a JSONException, so the caller always hears of
			// the failure.
			context.result(true);
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error),
					Toast.LENGTH_SHORT).show();
			context.result(true);
		}
	};
}
