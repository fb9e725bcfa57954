/*
 * Shows a borderless dialog with a transparent background that downloads a stamp image from the
 * "stampUrl" argument and displays it. A progress bar is hidden once an image or an error arrives.
 * The dialog's button dismisses it, then either finishes the host activity when the "qr_code"
 * argument is true, or asks the host WebViewActivity to reload its stamp page. The request queue
 * field is created in onCreateDialog and stopped in onDestroy, so loads do not outlive the
 * fragment.
 */
package com.callato.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.callato.android.WebViewActivity;
import com.callato.android.common.BitmapCache;
import com.callato.android.ta03496.R;

public class StampGetDialogFragment extends DialogFragment {
    private RequestQueue mRequestQueue = null;

    /*
   onCreateDialog()でダイアログを生成する
   */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //引数からデータを取得
        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle, because a null one makes this
        // call throw a NullPointerException.
        String stampUrl = args.getString("stampUrl");
        // Defaults to false when the key is absent, so the button then takes the WebViewActivity
        // path.
        final boolean isQR = args.getBoolean("qr_code", false);

        final Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView, since Android rejects window feature requests after
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);      // タイトルを消す場合

        dialog.setContentView(R.layout.stamp_get_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));                 // 背景透明の場合

        // イメージの表示処理 //
        mRequestQueue = Volley.newRequestQueue(getActivity());
        // A new queue and loader are built each time the dialog is created; the queue is stopped
        // when the fragment is destroyed.
        ImageLoader mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());

        final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
        // Passing 0 as the error resource below means a failed load leaves the image empty and
        // only hides the progress bar.
        ImageView stampImg = (ImageView)dialog.findViewById(R.id.stampImg);

        // The progress bar stays visible until a non-null bitmap or an error arrives.
        mImageLoader.get(stampUrl, getImageListener(stampImg, progressBar, 0));

        //ボタンをタップ
        View okBtn = dialog.findViewById(R.id.btn_cancel);
        // The view with id btn_cancel acts as the OK button here.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // True closes the host activity. Otherwise the host must be a WebViewActivity, or
                // the cast throws ClassCastException.
                if(isQR) {
                    getActivity().finish();
                } else {
                    ((WebViewActivity) getActivity()).getStampPage();
                }
            }
        });
        return dialog;
    }
    /**
     * Builds a listener that writes into the given view. An error image is set only for a nonzero
     * resource id, and progressBar may be null.
     */
    public ImageLoader.ImageListener getImageListener(final ImageView view, final ProgressBar progressBar, final int errorImageResId) {
        return new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader first calls onResponse with a null bitmap when the image is
                // not cached, so this check keeps the spinner until the real bitmap comes.
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
    }
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateDialog never ran. stop() halts the queue's dispatchers so pending
        // loads do not call back into a destroyed fragment.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }
}
