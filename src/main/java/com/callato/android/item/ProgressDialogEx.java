/*
 * A dialog that shows the progress_dialog layout under the Theme_ProgressDialogEx style, fully set
 * up in its constructor.
 */
package com.callato.android.item;

import android.app.Dialog;
import android.content.Context;

import com.callato.android.ta03496.R;

public class ProgressDialogEx extends Dialog {
    public ProgressDialogEx(Context context){
        super(context, R.style.Theme_ProgressDialogEx);
        this.setContentView(R.layout.progress_dialog);
    }
}
