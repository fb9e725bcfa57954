/*
 * Asks the user to confirm using a coupon, then calls CouponUseApi with the coupon ID from the
 * fragment arguments. The API calls back result(), which closes the dialog and has the host
 * WebViewActivity reload the page given in "reloadUrl". The Volley queue made in onCreateDialog is
 * shared with the API and stopped in onDestroy.
 */
package com.callato.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.WebViewActivity;
import com.callato.android.api.CouponUseApi;
import com.callato.android.ta03496.R;

/**
 * クーポン使用確認ダイアログ
 */
public class CouponUseDialogFragment extends DialogFragment {
    private RequestQueue rq = null;
    private String couponId = null;
    private Button usedBtn = null;
    private String reloadUrl = null;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // RequestQueueが存在しない場合にインスタンス化
        if(rq==null) {
            rq = Volley.newRequestQueue(getActivity());
        }
        Bundle args = getArguments();
        // Arguments must be set before showing; "tid" holds the coupon ID.
        couponId = args.getString("tid");
        reloadUrl = args.getString("reloadUrl");
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//remove titlebar
        dialog.setContentView(R.layout.coupon_use_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        usedBtn = (Button) dialog.findViewById(R.id.btn_ticket);
        usedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the coupon use request is sent only once per dialog; no shown code
                // turns it back on.
                usedBtn.setEnabled(false);
                // クーポン使用APIを実行
                CouponUseApi couponUseApi = new CouponUseApi(CouponUseDialogFragment.this,rq);
                // On completion CouponUseApi calls result() on this fragment.
                couponUseApi.load(couponId);
            }
        });
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    /**
     * CouponUseApiクラスから呼ばれる
     */
    public void result() {
        // The host activity is cast to WebViewActivity, so this fragment works only inside that
        // activity.
        dismiss();
        ((WebViewActivity)getActivity()).getReloadPage(reloadUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rq != null) {
            rq.stop();
        }
    }
}
