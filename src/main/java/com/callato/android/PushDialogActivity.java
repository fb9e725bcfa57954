/*
 * Shows a dialog when a push notification opens this activity, using the intent's "title" extra as
 * the message or a stock text when the extra is missing or empty. Choosing open records the push
 * as the current event in SharedData and starts WebViewActivity with the intent's "push_key".
 * Closing or cancelling only finishes the activity, so every way out of the dialog ends it.
 */
package com.callato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.callato.android.common.SharedData;
import com.callato.android.common.StringUtil;
import com.callato.android.ta03496.R;

/**
 * プッシュ通知ダイアログ
 */
public class PushDialogActivity extends Activity {

    // プッシュ通知からのイベント種別
    private static final String EVENT_TYPE_PUSH = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declared final so the anonymous button listener can pass it to open.
        final Intent intent = getIntent();
        // null2string turns a missing extra into "", which makes the length test below fall back
        // to msg_push_received.
        String title = StringUtil.null2string(intent.getStringExtra("title"));

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(title.length() != 0 ? title : getString(R.string.msg_push_received))
                .setPositiveButton(getString(R.string.button_open), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        open(intent);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_close_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * お知らせをウェブビューで開く
     */
    private void open(Intent push) {
        // Both values are saved before the web view starts, so they are already stored when it
        // runs.
        SharedData.setEventType(getApplicationContext(), EVENT_TYPE_PUSH);
        SharedData.setEventId(getApplicationContext(), StringUtil.null2string(push.getStringExtra("push_id")));

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.INTENT_MODEL_TYPE, "push");
        intent.putExtra(WebViewActivity.INTENT_SHOP_ID, "3496");
        intent.putExtra("push_key", push.getStringExtra("push_key"));
        startActivity(intent);
        // Finishing here removes the dialog activity, so back from the web view does not return to
        // it.
        finish();
    }
}
