/*
 * Screen that submits a typed user number and PIN through UserSegmentApi's change action. The OK
 * handler checks that both fields are filled, disables itself and sends them with the stored
 * registration id; the result override then either re-enables OK or saves the entered values to
 * SharedData and closes the screen. The shop id comes from the launching intent's shopId extra and
 * is handed to the API object.
 */
package com.callato.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.api.UserSegmentApi;
import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModelChangeActivity extends UserAccount{
	private RequestQueue rq = null;
	private TextView userIdText = null;
	private TextView userPinText = null;
	private Button okBtn = null;
	private String shopId = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.model_change);

		// VolleyのRequestQueueを作成
		if (rq == null) {
			rq = Volley.newRequestQueue(getApplicationContext());
		}

		Intent intent = getIntent();
		//ShopIDを取得
		shopId = intent.getStringExtra("shopId");

		userIdText = (TextView) findViewById(R.id.userIdText);
		userPinText = (TextView) findViewById(R.id.pinText);

		Button cancelBtn = (Button) findViewById(R.id.cancel_button);
		okBtn = (Button) findViewById(R.id.create_button);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id is checked before the PIN, so only the first empty field is reported.
				if (userIdText.getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_empty_userId), Toast.LENGTH_LONG)
						.show();
				} else if (userPinText.getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_empty_userPin), Toast.LENGTH_LONG)
						.show();
				} else {
					// Disabling OK stops repeated submissions while the request is pending; only
					// result(true) enables it again.
					okBtn.setEnabled(false);
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// The typed id goes under uno, the PIN under mcp and the stored registration
					// id under rid.
					params.add(new BasicNameValuePair("uno", userIdText.getText().toString()));
					params.add(new BasicNameValuePair("mcp", userPinText.getText().toString()));
					params.add(new BasicNameValuePair("rid", SharedData.getRegistrationId(getApplicationContext())));
					UserSegmentApi api = new UserSegmentApi(ModelChangeActivity.this, rq, shopId);
					api.setParam(params);
					api.load("change");
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 現画面終了
				finish();
			}
		});
	}

	public void notFound() {

	}

	@Override
	public void result(boolean isError) {
		if (isError) {
			okBtn.setEnabled(true);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_model_change_complete), Toast.LENGTH_SHORT ).show();
			SharedData.setUserId(getApplicationContext(), userIdText.getText().toString());
			SharedData.setUserPin(getApplicationContext(), userPinText.getText().toString());
			finish();
		}
	}

}
