/*
 * Shows and edits the user's name, birthday and gender, and submits them through UserSegmentApi
 * with the update action. onCreate wires the views and click handlers, and onStart reloads the
 * saved values into the fields. The date picker writes the chosen date into birthday as
 * yyyy-MM-dd. The name, birthday and genderIndex fields carry values from onStart and the picker
 * into the OK handler, and then into result, overridden from UserAccount, which saves them to
 * SharedData only when there is no error and then closes the screen.
 */
package com.callato.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callato.android.api.UserSegmentApi;
import com.callato.android.common.SharedData;
import com.callato.android.ta03496.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ユーザー情報登録&変更画面.
 */
public class AccountActivity extends UserAccount {

	/**
	 * Request parameter names added by the OK handler; a parameter is left out whenever its value
	 * is null.
	 */
	private static final String PARAM_NAME = "name";
	private static final String PARAM_BIRTHDAY = "birthday";
	private static final String PARAM_GENDER = "gender";

	private RequestQueue rq = null;
	/**
	 * Birthday as yyyy-MM-dd, set by onStart from SharedData or by the date picker; while null or
	 * empty, the 1990-01-01 default calendar is used.
	 */
	private String birthday = null;
	/**
	 * Gender code sent and stored: "1" for spinner position 0, "2" for any other position.
	 */
	private String genderIndex = null;
	private String name = null;
	private Spinner gender = null;
	private TextView nameText = null;
	private TextView text_birthday = null;
	private TextView userIdText = null;
	private TextView userPinText = null;
	private LinearLayout layout_birth = null;
	private LinearLayout model_change_layout = null;
	private Button okBtn = null;
	private String shopId = null;
	/**
	 * Seeds the date picker and the future-date check; re-parsed from birthday whenever birthday
	 * is non-empty.
	 */
	private Calendar bithdayCalendar = null;
    private DatePickerDialog datePickerDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		if (rq == null) {
			rq = Volley.newRequestQueue(getApplicationContext());
		}
		Intent intent = getIntent();
		// Forwarded unchanged to ModelChangeActivity and UserSegmentApi; null when the extra is
		// absent.
		shopId = intent.getStringExtra("shopId");

		text_birthday = (TextView) findViewById(R.id.text_birthday);
		layout_birth = (LinearLayout) findViewById(R.id.layout_birth);

		userIdText = (TextView) findViewById(R.id.userIdText);
		userPinText = (TextView) findViewById(R.id.pinText);
		model_change_layout = (LinearLayout) findViewById(R.id.model_change_layout);
		nameText = (TextView) findViewById(R.id.nameText);
		Button cancelBtn = (Button) findViewById(R.id.cancel_button);

		okBtn = (Button) findViewById(R.id.create_button);
		gender = (Spinner) findViewById(R.id.gender_spinner);
		// Default position 1, which the OK handler maps to "2" unless onStart selects the saved
		// gender.
		gender.setSelection(1);
		//生年月日の初期値をセット
		bithdayCalendar = stringToCalendar("1990-01-01", "yyyy-MM-dd");

		//ユーザー情報入力画面からの初回表示か判断
		if(SharedData.isFirstSegment(getApplicationContext())){
			// The first-display flag is read here before being cleared further down in onCreate,
			// so the label choice must stay ahead of that reset.
			cancelBtn.setText(R.string.button_later);
		}else{
			cancelBtn.setText(R.string.button_back);
		}

		model_change_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), ModelChangeActivity.class);
				intent.putExtra("shopId", shopId);
				// Request code 0; onActivityResult reads neither the codes nor the returned data.
				startActivityForResult(intent, 0);
			}
		});

		layout_birth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int year;
				int month;
				int day;
				//生年月日設定
				if(birthday!=null && birthday.length()!=0){
					// Opens the picker on the chosen date, e.g. "2001-05-09" gives year 2001,
					// zero-based month 4, day 9.
					bithdayCalendar = stringToCalendar(birthday, "yyyy-MM-dd");
				}
				year = bithdayCalendar.get(Calendar.YEAR);
				month = bithdayCalendar.get(Calendar.MONTH);
				day = bithdayCalendar.get(Calendar.DAY_OF_MONTH);
				datePickerDialog = new DatePickerDialog(AccountActivity.this, DateSetListener, year, month, day);
		        datePickerDialog.show();
			}
		});

		//初回表示フラグを解除
		SharedData.setFirstSegment(getApplicationContext(), false);

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled to block repeated taps while submitting; it is re-enabled here only
				// when the date check fails.
				okBtn.setEnabled(false);
				Calendar now = Calendar.getInstance();

				//生年月日設定
				if(birthday!=null && birthday.length()!=0){
					bithdayCalendar = stringToCalendar(birthday, "yyyy-MM-dd");
				}
				// A birthday later than the current moment makes compareTo negative, e.g.
				// tomorrow's date, so a toast is shown and nothing is sent.
				if(now.compareTo(bithdayCalendar) < 0){
					Toast.makeText(getApplicationContext(), getString(R.string.msg_not_future_date), Toast.LENGTH_LONG).show();
					okBtn.setEnabled(true);
					return;
				}

				gender = (Spinner) findViewById(R.id.gender_spinner);
				if(gender.getSelectedItemPosition() == 0){
					genderIndex = "1";
				}else{
					genderIndex = "2";
				}

				// The name is trimmed, and an empty result is still sent because only null is
				// skipped.
				if (nameText != null){
					name = nameText.getText().toString().trim();
				}

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				if(name != null){
					nameValuePairs.add(new BasicNameValuePair(PARAM_NAME, name));
				}
				if(birthday != null){
					nameValuePairs.add(new BasicNameValuePair(PARAM_BIRTHDAY, birthday));
				}
				if(genderIndex != null){
					nameValuePairs.add(new BasicNameValuePair(PARAM_GENDER, genderIndex));
				}
				UserSegmentApi userSegmentApi = new UserSegmentApi(AccountActivity.this, rq, shopId);
				userSegmentApi.setParam(nameValuePairs);
				userSegmentApi.load("update");
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		//**************************
		//ユーザー本人登録情報表示(次回以降)
		//**************************
		//保存済みのユーザ情報を取得
		name = SharedData.getName(getApplicationContext());
		// Runs on every start, including return from ModelChangeActivity, so the in-memory name,
		// birthday and gender are replaced by the stored ones.
		genderIndex = SharedData.getGender(getApplicationContext());
		birthday = SharedData.getBirthDay(getApplicationContext());
		
		userIdText.setText(SharedData.getUserId(getApplicationContext()));
		userPinText.setText(SharedData.getUserPin(getApplication()));
		
		//ユーザー情報入力画面からの初回表示か判断
		if(!SharedData.isFirstSegment(getApplicationContext())){
			//名前設定
			nameText.setText(name);
			
			//生年月日設定
			if(birthday!=null && birthday.length()!=0){
				bithdayCalendar = stringToCalendar(birthday, "yyyy-MM-dd");
				int bithdayCalendar_year = bithdayCalendar.get(Calendar.YEAR);
				int bithdayCalendar_month = bithdayCalendar.get(Calendar.MONTH);
				int bithdayCalendar_day = bithdayCalendar.get(Calendar.DAY_OF_MONTH);
				// The month is zero-based in Calendar, hence +1; e.g. 1990-01-01 displays as
				// 1990年01月01日.
				text_birthday.setText(String.format("%s年",bithdayCalendar_year) +
										String.format("%1$02d月",bithdayCalendar_month+1) +
										String.format("%1$02d日",bithdayCalendar_day));
			}

			//性別設定
			if(genderIndex != null){
				Spinner spinner = (Spinner)findViewById(R.id.gender_spinner);
				// Mirrors the OK mapping: "2" selects position 1 and any other code selects
				// position 0.
				if(genderIndex.equals("2")){
					spinner.setSelection(1);
				}else{
					spinner.setSelection(0);
				}
			}
		}
	}


	@Override
	public void result(boolean isError){
		// The submitted values are saved locally only when the update worked. The screen
		// closes either way.
		if(!isError){
			String success = getString(R.string.msg_regist_complete);
			Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
			SharedData.setName(getApplicationContext(), name);
			SharedData.setBirthDay(getApplicationContext(), birthday);
			SharedData.setGender(getApplicationContext(), String.valueOf(genderIndex));
		}
		finish();

	}

	//文字列⇒カレンダーに変換
	public Calendar stringToCalendar(String s, String format){

		Date d = null;
		// The applied pattern replaces the MEDIUM style; a ParseException is rethrown unchecked,
		// so a malformed birthday string ends the calling handler with a RuntimeException.
		SimpleDateFormat sdf =
			(SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);

		sdf.applyPattern(format);

		try {
			d = sdf.parse(s);
		} catch (ParseException e) {
			throw new RuntimeException(e);  // ここでは変換エラーは対処できない。
		}

		Calendar myCalendar = Calendar.getInstance();

		myCalendar.setTime(d);

		return myCalendar;
	}

	//年月日をStringに変換
	public String dateStringFormat(int year, int monthOfYear, int dayOfMonth){

		// monthOfYear is zero-based as the DatePicker reports it, e.g. (2001, 4, 9) formats to
		// "2001-05-09"; the current time of day is kept but not printed.
		Calendar c = Calendar.getInstance();
		c.set(c.YEAR, year);
		c.set(c.MONTH, monthOfYear);
		c.set(c.DAY_OF_MONTH, dayOfMonth);


		SimpleDateFormat sdf =
			(SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);

		sdf.applyPattern("yyyy-MM-dd");

		return sdf.format(c.getTime());
	}

	/**
	 * Only updates the in-memory birthday and its label; nothing is stored until result succeeds.
	 */
	DatePickerDialog.OnDateSetListener DateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			birthday = dateStringFormat(year, monthOfYear, dayOfMonth);

			text_birthday.setText(String.format("%s年",year) +
									String.format("%1$02d月",monthOfYear+1) +
									String.format("%1$02d日",dayOfMonth));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever ModelChangeActivity returns, this activity's own onRestart is called directly.
		onRestart();
	}

}
