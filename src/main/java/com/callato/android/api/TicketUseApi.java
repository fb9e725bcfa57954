/*
 * Tells the backend to mark a ticket used or deleted, on behalf of a TicketUseDialogFragment. load
 * puts the device UUID, the constructor's shop id, the ticket id and the action into a GET URL and
 * adds a JSON request to a shared or newly created Volley queue. Status "000" calls the fragment's
 * parameterless result. "801" with a message shows that message, any other status shows "エラー: "
 * with the code, and a network error shows a generic toast without calling result.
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
import com.callato.android.fragment.TicketUseDialogFragment;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * チケットの使用・削除
 */
public class TicketUseApi {

	private TicketUseDialogFragment context = null;

	private RequestQueue rq = null;

	private String shopId = null;

	public TicketUseApi(TicketUseDialogFragment context, RequestQueue queue, String shopId) {
		this.context = context;
		this.shopId = shopId;
		if (queue == null) {
			// The fragment must be attached here, because its activity is used to create the
			// queue.
			this.rq = Volley.newRequestQueue(context.getActivity());
		} else {
			this.rq = queue;
		}
	}

	/**
	 * @param ticketStatus
	 *            use:使用 / delete:削除
	 * @param tid
	 *            チケットID
	 */
	public void load(String ticketStatus, String tid) {
		// tid and ticketStatus are inserted without encoding; the documented action values are
		// "use" and "delete".
		String url = String.format("http://backend.example/api/ticket/use?key=YOUR_API_KEY&uid=%1$s&sid=%2$s&tid=%3$s&act=%4$s", SharedData.getUUID(context.getActivity()), shopId, tid, ticketStatus);

		DeployUtil.debugLog(context.getActivity(), "API_URL_TICKET_USE", url);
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
					// Only success reaches the fragment, so a failed action leaves the dialog in
					// its current state.
					context.result();
				} else if ("801".equals(statusCode) && response.has("message")) {
					Toast.makeText(context.getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
				} else {
					// Also reached for "801" when the response has no message.
					Toast.makeText(context.getActivity(), "エラー: " + statusCode, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A response without "statusCode" ends here silently.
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
