/*
 * Tells the server that a coupon was used and reports success to the owning
 * CouponUseDialogFragment. The request queue comes from the constructor or is created from the
 * fragment's activity, so the fragment has to be attached when this object is built and when load
 * runs. Only status "000" calls the fragment's result(). Any other status, or a network failure,
 * ends in a toast only.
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
import com.callato.android.fragment.CouponUseDialogFragment;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponUseApi {
	private CouponUseDialogFragment context = null;

	private RequestQueue rq = null;

	public CouponUseApi(CouponUseDialogFragment context, RequestQueue queue) {
		this.context = context;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context.getActivity());
		} else {
			this.rq = queue;
		}
	}

	public void load(String coupon_id) {
		String url = String.format("http://backend.example/api/coupon/used?key=YOUR_API_KEY&uid=%1$s&coupon_id=%2$s", SharedData.getUUID(this.context.getActivity()), coupon_id);
		DeployUtil.debugLog(this.context.getActivity(), "API_URL_COUPON_USE", url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				responseListener, errorlistener);
		// The retry policy is set explicitly with Volley's default timeout, retry count and
		// backoff.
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
				// Status "801" with a non-empty message shows that message first. It then falls
				// through to the else below, so the user also sees the error toast: for example,
				// {"statusCode":"801","message":"x"} shows "x" and then an error toast ending in
				// "801".
				if ("801".equals(response.getString("statusCode")) && !response.optString("message").equals("")) {
					Toast.makeText(context.getActivity(), response.getString("message"),
							Toast.LENGTH_LONG).show();
				}

				if ("000".equals(response.getString("statusCode"))) {
					context.result();
				} else {
					// Throwing sends every non-"000" status to the generic catch, which shows the
					// status code in an error toast.
					throw new Exception();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Toast.makeText(context.getActivity(),
						"エラー: " + statusCode, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	private Response.ErrorListener errorlistener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			 // On a network failure the fragment's result() is never called; only a short toast is
			 // shown.
			 Toast.makeText(context.getActivity(),
			 context.getString(R.string.msg_volley_error), Toast.LENGTH_SHORT).show();
		}
	};
}
