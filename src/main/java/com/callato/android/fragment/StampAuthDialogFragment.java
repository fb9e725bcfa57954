/*
 * Takes a stamp code and a count from the user, sends them with StampAuthApi, and reacts to the
 * status it returns. onCreateDialog builds the form, a count spinner and a loading dialog; the
 * send handler validates the code, shows loading and starts the request. result() hides the
 * loading dialog, then either opens StampGetDialogFragment with the returned stamp URL or shows an
 * error toast, closing this dialog for some statuses. The isToast flag, set when a toast is shown
 * and cleared when its view leaves the window, blocks new sends and new toasts while an error
 * toast is on screen.
 */
package com.callato.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.api.StampAuthApi;
import com.callato.android.item.ProgressDialogEx;
import com.callato.android.ta03496.R;

/**
 * スタンプ認証画面
 */
public class StampAuthDialogFragment extends DialogFragment {

    private Spinner selectSpinner = null;
    private EditText editText = null;
    private RequestQueue rq = null;
    private Button sendBtn = null;
    private ProgressDialogEx loading = null;
    private boolean isToast = false; // 複数トーストを出さないため
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // RequestQueueが存在しない場合にインスタンス化
        if(rq==null) {
            rq = Volley.newRequestQueue(getActivity());
        }
        Bundle arguments = this.getArguments();
        // Arguments must hold "shopId", which is passed to StampAuthApi with each request.
        shopId = arguments.getString("shopId");
        loading = new ProgressDialogEx(getActivity());
        loading.setCancelable(true);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//remove titlebar
        dialog.setContentView(R.layout.stamp_auth_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        editText = (EditText) dialog.findViewById(R.id.codeText);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        // Builds 31 entries: position 0 is blank and positions 1-30 read "N個", so the position
        // sent equals the number shown, e.g. "5個" sends "5" and blank sends "0".
        for (int i = 0; i <=30; i++) {
            if(i==0)
                adapter.add("");
            else
                adapter.add(i+"個");
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectSpinner =(Spinner)dialog.findViewById(R.id.count_spinner);
        selectSpinner.setAdapter(adapter);

        sendBtn = (Button) dialog.findViewById(R.id.btn_ok);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while an error toast is still on screen.
                if(isToast) return;
                String code = editText.getText().toString().trim();
                if(TextUtils.isEmpty(code)){
                    Toast.makeText(getActivity(),getString(R.string.msg_auth_code_empty),Toast.LENGTH_SHORT).show();
                    return;
                }
                loading.show();
                // スタンプ認証APIを実行する
                StampAuthApi stampAuthApi = new StampAuthApi(StampAuthDialogFragment.this,rq,shopId);
                // The code is URL-encoded, e.g. "a b" becomes "a%20b"; StampAuthApi later calls
                // result() on this fragment.
                stampAuthApi.load(Uri.encode(code), String.valueOf(selectSpinner.getSelectedItemPosition()));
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
     * スタンプカード認証APIから呼ばれる
     *
     * @param status
     * @param stamp_url
     */
    public void result(String status,String stamp_url) {

        String errorMsg = null;
        // The loading dialog is hidden before any status is handled.
        if(loading.isShowing()){
            loading.dismiss();
        }

        // Status "000" is success: this dialog closes and StampGetDialogFragment opens with the
        // returned URL.
        if("000".equals(status)) {
            // 別の画面に移動
            dismiss();
            Bundle args = new Bundle();
            args.putString("stampUrl", stamp_url);
            FragmentManager manager = getActivity().getSupportFragmentManager();
            StampGetDialogFragment dialog = new StampGetDialogFragment();
            dialog.setArguments(args);
            dialog.show(manager, "getstamp");
        }else {
            // 不正コードエラー
            if("401".equals(status)) {
                // A 401 keeps the dialog open so the user can retry, while 501 and 601 below close
                // it before the toast.
                errorMsg = getString(R.string.msg_auth_code_valid);
            }else if("501".equals(status)) {
                // コード終了
                dismiss();
                errorMsg = getString(R.string.msg_auth_code_end);
            }else if("601".equals(status)) {
                // 一定時間のエラーカウント
                dismiss();
                errorMsg = getString(R.string.msg_error_auth_lock);
            }

            // トーストメッセージ（消えたら再表示を許可する）
            final Toast toast = Toast.makeText(getActivity(),errorMsg,Toast.LENGTH_LONG);
            // Wrapping the toast view lets its detach from the window clear isToast, which makes
            // sending possible again once the toast disappears.
            FrameLayout toastContents = new FrameLayout(getActivity()) {
                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    isToast = false;
                }
            };
            toastContents.addView(toast.getView());
            toast.setView(toastContents);
            // Only one error toast is shown at a time; a second result while one is visible shows
            // nothing.
            if(isToast == false){
                toast.show();
                isToast = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue that onCreateDialog created and StampAuthApi used.
        if (rq != null) {
            rq.stop();
        }
    }
}
