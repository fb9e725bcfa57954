/*
 * Sends a scanned barcode to the server's barcode check endpoint through Volley and passes the
 * answer back to StampQRActivity. The constructor uses the given request queue or creates one.
 * load builds a GET URL from the UUID, shop id, top menu id and read data. The response listener
 * passes the parsed fields to resultBarcodeReader, and network failures reach the activity's
 * result method with code "999".
 */
package com.callato.android.api;

import android.net.Uri;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callato.android.StampQRActivity;
import com.callato.android.common.DeployUtil;
import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeReaderApi {

	private StampQRActivity context = null;

	private RequestQueue rq = null;
	
	private String shopId = null;

	public BarcodeReaderApi(StampQRActivity context, RequestQueue queue, String shopId) {
		this.context = context;

		this.shopId  = shopId;
		if (queue == null) {
			this.rq = Volley.newRequestQueue(context);
		} else {
			this.rq = queue;
		}
	}

	public void load(String readData, String topMenuId) {
		// Only readData goes through Uri.encode, because scanned content can hold characters such
		// as "&" or "=" that would break the query. The other values go in as they are.
		String url = String.format("http://backend.example/api/barcode-reader/check?key=YOUR_API_KEY&uid=%1$s&sid=%2$s&top_menu_id=%3$s&read_data=%4$s", SharedData.getUUID(context), shopId, topMenuId, Uri.encode(readData));

		DeployUtil.debugLog(context, "API_URL_STAMP_QR", url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				responseListener, errorlistener);
		rq.add(jsObjRequest);
	}
	

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			String statusCode = null;
			String msg = null;
			String readData = null;
			String targetFlg = null;
			
			try {
				// statusCode is the only required field; if it is missing, a JSONException is
				// raised and the activity gets no callback.
				statusCode = response.getString("statusCode");
				// A missing alert_message arrives as null and a missing read_data as an empty
				// string. optString gives an empty target_flg when that key is absent.
				msg = response.has("alert_message") ? response.getString("alert_message"): null;
				readData =  response.has("read_data") ? response.getString("read_data") : "";
				targetFlg = response.optString("target_flg");
				context.resultBarcodeReader(statusCode, readData, msg, targetFlg);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Any other exception, including one thrown from resultBarcodeReader, becomes a
				// long error toast with the status code, or "null" if that was never read.
				Toast.makeText(context, "エラー: " + statusCode,
						Toast.LENGTH_LONG).show();
			}
		}
	};
	private Response.ErrorListener errorlistener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Volley failures get the fixed code "999", no read data and the shared network error
			// message, so the activity handles them like a server error.
			context.result("999", null, context.getString(R.string.msg_volley_error));
		}
	};

}
