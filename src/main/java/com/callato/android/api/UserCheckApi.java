/*
 * Fetches this device's member number and PIN from the backend and stores them in SharedData. load
 * sends the device UUID, the constructor's shop id and the encoded user agent as a GET request on
 * a shared or newly created Volley queue. Status "000" saves "user_no" and "user_pin". "801" with
 * a message shows that message, while any other status changes nothing. Results reach the rest of
 * the app only through SharedData, because the activity is never called back.
 */
package com.callato.android.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.WebViewActivity;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーチェック（会員番号とPINコードを取得）
 */
public class UserCheckApi {

	private WebViewActivity context = null;

	private RequestQueue rq = null;

	private String shopId = null;

	public UserCheckApi(WebViewActivity context, RequestQueue queue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context);
		} else {
			this.rq = queue;
		}
	}

	public void load() {
		// The user agent holds spaces, slashes, semicolons and parentheses, so it is URL-encoded
		// before it goes into the query.
		String url = String.format("http://backend.example/api/user/check?key=YOUR_API_KEY&uid=%1$s&sid=%2$s&ua=%3$s", SharedData.getUUID(context), shopId, StringUtil.url2encode(SharedData.getUA(context)));

		DeployUtil.debugLog(context, "API_URL_USER_CHECK", url);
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
				String statusCode = response.getString("statusCode");
				// The two checks are independent ifs, but a status cannot match both, so at most
				// one branch runs.
				if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"),
							Toast.LENGTH_LONG).show();
				}

				if ("000".equals(statusCode)) {
					// 会員番号とPINコードを保存
					SharedData.setUserId(context, response.getString("user_no"));
					// user_no is written before user_pin is read, so a "000" response without
					// "user_pin" keeps the new number next to the PIN stored before.
					SharedData.setUserPin(context, response.getString("user_pin"));
				}
			} catch (JSONException e) {
				// Missing fields end here with no message to the user.
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, context.getString(R.string.msg_volley_error),
					Toast.LENGTH_SHORT).show();
		}
	};
}
