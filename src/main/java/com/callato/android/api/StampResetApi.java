/*
 * Asks the backend to reset this device's stamp card for a shop and, on success, reloads the stamp
 * page in WebViewActivity. resetStamp builds a GET URL from the device UUID and the constructor's
 * shop id and adds a JSON request to a shared or newly created Volley queue. Status "000" calls
 * getStampPage. Status "801" with a message shows that message, and any other status shows "エラー: "
 * with the code. A network error shows a generic toast.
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
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スタンプカードのリセット
 */
public class StampResetApi {

	private WebViewActivity context = null;

	private RequestQueue rq = null;

	private String shopId = null;

	/**
	 * When queue is null a new Volley queue is created from the activity.
	 */
	public StampResetApi(WebViewActivity context, RequestQueue queue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context);
		} else {
			this.rq = queue;
		}
	}

	public void resetStamp() {
		String url = String.format("http://backend.example/api/stamp/reset?key=YOUR_API_KEY&uid=%1$s&sid=%2$s", SharedData.getUUID(context), shopId);

		DeployUtil.debugLog(context, "API_URL_STAMP_RESET", url);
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
			String statusCode = null;
			try {
				statusCode = response.getString("statusCode");
				if ("000".equals(statusCode)) {
					// Only this branch changes the screen; each other outcome just shows a toast.
					context.getStampPage();
				} else if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
				} else {
					// Also reached for "801" when the response has no message.
					Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A response without "statusCode" lands here, and the user sees nothing.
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
