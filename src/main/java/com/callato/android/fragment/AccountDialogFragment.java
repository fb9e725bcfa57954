/*
 * Shows a full-screen dialog for entering member details: name, birth date and gender.
 * onCreateDialog sets default values, restores values saved in SharedData unless this is the first
 * time the dialog has run, and then clears that first-time flag. The OK handler reads the widgets
 * back into the fields, rejects a birth date in the future, and builds request parameters from the
 * fields that are not null. result() writes those same fields back to SharedData and closes the
 * dialog. stringToCalendar and dateStringFormat convert between "yyyy-MM-dd" strings and date
 * values in both directions.
 */
package com.callato.android.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 会員情報入力ダイアログ
 */
public class AccountDialogFragment extends DialogFragment {

    /**
     * Parameter names used when the OK handler builds its name/value list.
     */
    private static final String PARAM_NAME = "name";
    private static final String PARAM_TEL = "tel";
    private static final String PARAM_MAIL = "mail";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_GENDER = "gender";

    /**
     * Created in onCreateDialog and stopped in onDestroy.
     */
    private RequestQueue rq = null;
    /**
     * These five values are loaded from SharedData, overwritten by the OK handler, and saved again
     * by result().
     */
    private String birthday = null;
    private String genderIndex = null;
    private String name = null;
    private String tel = null;
    private String mail = null;
    private DatePicker birthDate = null;
    private Spinner gender = null;
    private TextView nameText = null;
    private TextView telText = null;
    private TextView mailText = null;
    private Button okBtn = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(rq==null) {
            rq = Volley.newRequestQueue(getActivity());
        }
        // A full-screen Holo Light theme whose window background is then made transparent, so only
        // the layout's own drawing shows.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//remove titlebar
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.account);
        final Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
        okBtn = (Button) dialog.findViewById(R.id.create_button);
        gender = (Spinner)dialog.findViewById(R.id.gender_spinner);
        birthDate = (DatePicker) dialog.findViewById(R.id.birthDate);
        birthDate.setVisibility(View.VISIBLE);
        // Default gender is spinner position 1, which the OK handler maps to "2".
        gender.setSelection(1);

        // Default birth date is 1990-01-01; Calendar.MONTH is zero-based, and so is the month that
        // updateDate expects, so the two line up.
        Calendar cd = stringToCalendar("1990-01-01","yyyy-MM-dd");
        birthDate.updateDate(cd.get(Calendar.YEAR),cd.get(cd.MONTH),cd.get(cd.DATE));
        name = SharedData.getName(getActivity()) ;
        tel = SharedData.getTel(getActivity());
        mail = SharedData.getMail(getActivity());
        genderIndex = SharedData.getGender(getActivity());
        birthday = SharedData.getBirthDay(getActivity());
        dialog.setTitle(R.string.user_insert);
        nameText = (TextView) dialog.findViewById(R.id.nameText);
        // Saved values are restored only after the first run; on the first run the defaults stay,
        // and the cancel button keeps the text from its layout.
        if(!SharedData.isFirstSegment(getActivity())) {
            if(birthday!=null&&birthday.length()!=0){
                // A stored birthday must be in yyyy-MM-dd form, otherwise stringToCalendar throws
                // a RuntimeException.
                cd = stringToCalendar(birthday,"yyyy-MM-dd");
                birthDate.updateDate(cd.get(cd.YEAR),cd.get(cd.MONTH),cd.get(cd.DATE));
            }
            if(genderIndex!=null) {
                Spinner sp = (Spinner) dialog.findViewById(R.id.gender_spinner);
                // Stored "2" selects position 1 and any other value selects 0, the reverse of the
                // OK handler's 0→"1", otherwise "2".
                if (genderIndex.equals("2")) {
                    sp.setSelection(1);
                } else {
                    sp.setSelection(0);
                }
            }
            nameText.setText(name);
            cancelBtn.setText(R.string.button_cancel);
        }
        // Cleared after the first creation so that every later opening restores the saved values.
        SharedData.setFirstSegment(getActivity(), false);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps; only the future-date path turns it back on.
                okBtn.setEnabled(false);
                // 端末日付チェック
                birthday = dateStringFormat(birthDate.getYear(),birthDate.getMonth(),birthDate.getDayOfMonth());
                Calendar now_date = Calendar.getInstance();
                Calendar nyu_date = stringToCalendar(birthday,"yyyy-MM-dd");
                // The parsed birthday is midnight of the chosen day, so today passes because
                // midnight is not after the current time, while tomorrow is rejected.
                if(now_date.compareTo(nyu_date)<0) {
                    Toast.makeText(getActivity(), getString(R.string.msg_not_future_date), Toast.LENGTH_LONG).show();
                    okBtn.setEnabled(true);
                    return;
                }

                gender = (Spinner)dialog.findViewById(R.id.gender_spinner);
                if(gender.getSelectedItemPosition()==0) {
                    genderIndex = "1";
                } else {
                    genderIndex = "2";
                }
                if(nameText!=null) name = nameText.getText().toString().trim();
                if(telText!=null) tel = telText.getText().toString().trim();
                if(mailText!=null) mail =  mailText.getText().toString().trim();
                // Only fields that are not null are added; an empty trimmed string is still added.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                if(name!=null) params.add(new BasicNameValuePair(PARAM_NAME, name));
                if(tel!=null) params.add(new BasicNameValuePair(PARAM_TEL,tel));
                if(mail!=null) params.add(new BasicNameValuePair(PARAM_MAIL,mail));
                if(birthday!=null) params.add(new BasicNameValuePair(PARAM_BIRTHDAY,birthday));
                if(genderIndex!=null) params.add(new BasicNameValuePair(PARAM_GENDER,genderIndex));
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rq != null) {
            rq.stop();
        }
    }

    /**
     * SharePreferenceに保存
     */
    public void result() {
        // Persists the current field values; if genderIndex is still null, String.valueOf stores
        // the text "null".
        Toast.makeText(getActivity(), getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
        SharedData.setName(getActivity(),name);
        SharedData.setTel(getActivity(),tel);
        SharedData.setMail(getActivity(),mail);
        SharedData.setBirthDay(getActivity(),birthday);
        SharedData.setGender(getActivity(), String.valueOf(genderIndex));
        dismiss();
    }

    /**
     * 文字列を日付型に変換する
     * @param str
     * @param format
     * @return
     */
    public Calendar stringToCalendar(String str,String format){
        // The MEDIUM Japanese format instance is used only as a SimpleDateFormat; its pattern is
        // replaced right after.
        SimpleDateFormat  simpleDateFormat  = (SimpleDateFormat)SimpleDateFormat .getDateInstance(SimpleDateFormat.MEDIUM, Locale.JAPAN);
        simpleDateFormat.applyPattern(format);
        Date date ;
        try {
            date = simpleDateFormat.parse(str);
        } catch (ParseException e) {
            // A string that does not match the pattern becomes an unchecked exception, so callers
            // get no ParseException to handle.
            throw new RuntimeException(e);
        }
        Calendar cal = Calendar.getInstance();
        // The parsed date has no time, so the Calendar holds midnight in the default time zone.
        cal.setTime(date);
        return cal;
    }

    /**
     * 表示用の文字列を作成
     * @param y
     * @param m
     * @param d
     * @return
     */
    public String dateStringFormat(int y,int m,int d) {
        // Starts from the current time; only year, month and day are replaced, and the time is
        // dropped again by the date-only pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH,m);
        cal.set(Calendar.DATE, d);
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.JAPAN);
        simpleDateFormat.applyPattern("yyyy-MM-dd");
        return simpleDateFormat.format(cal.getTime());

    }
}
