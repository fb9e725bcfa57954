/*
 * Loads the detail of one push notification, marked as read, and shows it in a WebViewActivity's
 * WebView or in an external app. load builds the URL from the UUID, the encoded user agent and the
 * push key, and it sends the request only when none is in flight. Both listeners clear that flag.
 * contents_type "3" or "4" opens the returned link through ACTION_VIEW. Any other type calls
 * setPushDetail on the activity and loads the link into the WebView passed to the constructor.
 */
package com.callato.android.api;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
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

public class PushDetailApi {

    private WebViewActivity context = null;

    private RequestQueue rq = null;

    private WebView webview = null;

    /**
     * Set by load and cleared by both listeners; while it is true, further load calls return
     * without sending anything.
     */
    private boolean isLoading = false;

    public PushDetailApi(WebViewActivity context, RequestQueue queue, WebView webview) {
        this.context = context;
        this.webview = webview;
        if (queue == null) {
            this.rq = Volley.newRequestQueue(this.context);
        } else {
            this.rq = queue;
        }
    }

    public void load(String pushKey) {
        // The user agent is URL-encoded because it usually holds spaces and slashes. act=read is
        // sent with every call.
        String url = String.format("http://backend.example/api/push/detail?key=YOUR_API_KEY&uid=%1$s&ua=%2$s&pk=%3$s&act=%4$s", SharedData.getUUID(context), StringUtil.url2encode(SharedData.getUA(context)), pushKey, "read");

        DeployUtil.debugLog(context, "API_URL_PUSH_DETAIL", url);
        if (!isLoading) {
            isLoading = true;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, responseListener,
                    errorlistener);
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            rq.add(jsObjRequest);
        }
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            // Cleared before parsing, so a failed or badly formed response still allows the next
            // load.
            isLoading = false;
            String statusCode = null;
            try {
                statusCode = response.getString("statusCode");
                if ("801".equals(statusCode) && response.has("message")) {
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG)
                            .show();
                }

                // contents_type and link are required; if either is missing, a JSONException is
                // raised and nothing is opened.
                String type = response.getString("contents_type");
                String pushLink = response.getString("link");
                if (type.equals("3") || type.equals("4")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushLink));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
                    // application context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(intent);
                } else {
                    // setPushDetail runs before loadUrl. null2string turns a null link into a
                    // string before it reaches the WebView.
                    context.setPushDetail();
                    webview.loadUrl(StringUtil.null2string(pushLink));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(context, "エラー: " + statusCode, Toast.LENGTH_LONG).show();
            }
        }
    };

    private Response.ErrorListener errorlistener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            isLoading = false;
            Toast.makeText(context, context.getString(R.string.msg_volley_error),
                    Toast.LENGTH_SHORT).show();
        }
    };
}
