/*
 * Shows a confirmation dialog to use or delete a ticket, identified by the "tid", "ticket_status"
 * and "shopId" arguments. Tapping the ticket button disables it and sends a TicketUseApi request
 * built from this fragment, the shared queue and the shop id. result() ends the flow: it dismisses
 * the dialog, shows a toast for deletions, and has the host WebViewActivity reload the ticket
 * page.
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
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.WebViewActivity;
import com.callato.android.api.TicketUseApi;
import com.callato.android.ta03496.R;

public class TicketUseDialogFragment extends DialogFragment {
    // API
    private RequestQueue rq = null;

    /**
     * Filled in onCreateDialog and read later by the click handler and result(), so result() needs
     * the dialog to have been created first.
     */
    private String tid = null;
    private String ticketStatus = null;
    private Button ticketBtn = null;
    private String shopId = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One queue per fragment instance, reused if the dialog is rebuilt and stopped when the
        // fragment is destroyed.
        if(null == rq) {
            rq = Volley.newRequestQueue(getActivity());
        }
        //引数からデータを取得
        Bundle args = getArguments();
        tid = args.getString("tid");
        // Must be present, since the equals calls below throw a NullPointerException on null.
        ticketStatus = args.getString("ticket_status");
        shopId =  args.getString("shopId");

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);      // タイトルを消す場合

        dialog.setContentView(R.layout.ticket_use_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));                 // 背景透明の場合

        ticketBtn = (Button)dialog.findViewById(R.id.btn_ticket);
        // Only "use" gets the use label; any other value, "delete" included, shows the delete
        // label.
        if(ticketStatus.equals("use")) {
            ticketBtn.setText(R.string.msg_btn_ticket_use);
        } else{
            ticketBtn.setText(R.string.msg_btn_ticket_del);
        }

        //チケットボタンをタップ
        ticketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second tap from sending a duplicate request; nothing in this class
                // re-enables the button.
                ticketBtn.setEnabled(false);
                TicketUseApi ticket = new TicketUseApi(TicketUseDialogFragment.this, rq, shopId);
                ticket.load(ticketStatus, tid);
            }
        });

        //キャンセルボタンをタップ
        View cancelBtn = dialog.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending any request.
                dismiss();
            }
        });
        return dialog;
    }

    public void result() {
        dismiss();
        // The toast appears only for the exact status "delete"; "use" reloads silently. The host
        // must be a WebViewActivity for the cast below.
        if(ticketStatus.equals("delete")) {
            Toast.makeText(getActivity(), "削除しました。", Toast.LENGTH_LONG).show();
        }
        ((WebViewActivity) getActivity()).getTicketPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateDialog never ran.
        if (rq != null) {
            rq.stop();
        }
    }
}
