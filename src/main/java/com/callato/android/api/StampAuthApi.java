/*
 * Sends a stamp authentication code to the backend and reports the answer to a
 * StampAuthDialogFragment. load builds a GET URL from the device UUID, the constructor's shop id
 * and the caller's code and count, then adds a JSON request to a shared or newly created Volley
 * queue. A response with status "801" and a message shows that message, and every parsed response
 * then reaches the fragment's result with its status and optional "stamp_url". A network error
 * only shows a toast and never calls result.
 */
package com.callato.android.api;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.fragment.StampAuthDialogFragment;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 認証コードでスタンプ取得
 */
public class StampAuthApi {

	private StampAuthDialogFragment context = null;

	private RequestQueue rq = null;

	private String shopId = null;

	public StampAuthApi(StampAuthDialogFragment context, RequestQueue queue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		// A new queue is built from the fragment's activity, so the fragment must be attached when
		// this object is created.
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context.getActivity());
		} else {
			this.rq = queue;
		}
	}

	/**
	 * @param code
	 *            URIエンコード済みの認証コード
	 * @param count
	 *            スタンプ数
	 */
	public void load(String code, String count) {
		// code goes in as given, so the caller must encode it first; count is also inserted
		// without encoding.
		String url = String.format("http://backend.example/api/stamp/auth?key=YOUR_API_KEY&uid=%1$s&sid=%2$s&code=%3$s&count=%4$s", SharedData.getUUID(context.getActivity()), shopId, code, count);

		DeployUtil.debugLog(context.getActivity(), "API_URL_STAMP_AUTH", url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				responseListener, errorlistener);
		// Volley's default timeout, retry count and backoff multiplier.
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
				if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context.getActivity(), response.getString("message"),
							Toast.LENGTH_LONG).show();
				}
				// optString with a null default passes null when the response has no "stamp_url".
				context.result(statusCode, response.optString("stamp_url", null));
			} catch (JSONException e) {
				// A response without "statusCode" ends here, and the fragment gets no result.
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context.getActivity(), context.getString(R.string.msg_volley_error),
					Toast.LENGTH_SHORT).show();
		}
	};
}
