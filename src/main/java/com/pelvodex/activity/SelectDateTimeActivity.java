/*
 * Lets the user pick a date, a time and an arrive-or-depart option, then returns them with the
 * journey details it was given as an activity result. onCreate loads English or Welsh labels and
 * month names from lang_id, puts those month names into the DatePicker through reflection, copies
 * the incoming extras into fields and presets the pickers to the current moment. The Today,
 * Tomorrow and Now buttons move the pickers and then submit at once; Done submits whatever is on
 * the pickers. submitResult builds a "yyyy-MM-ddTHH:mm" string, reads the checked radio button's
 * position and returns everything with RESULT_OK before finishing.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvodex.globals.OldMyApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class SelectDateTimeActivity extends Activity
{
	private Context context;

	private Button back;

	private SharedPreferences shared_preferences;

	private int lang_id;

	private Button today;

	private Button tommorow;

	private Button now;

	private Button done;

	private String header_text_txt;

	private String today_txt;

	private String tommorow_txt;

	private String now_txt;

	private String done_txt;

	private String back_text;

	private String arr_text;

	private String dept_text;

	private TimePicker timePicker1;

	private DatePicker datepicker1;

	private RadioButton dept;

	private RadioButton arr;

	private RadioGroup radioButtonGroup;

	private String from_location;

	private double from_lat;

	private double from_lng;

	private String to_location;

	private double to_lat;

	private double to_lng;

	private String[] months;

	/**
	 * Taken from the "type" extra and handed back unchanged in the result.
	 */
	private int type;

	
	/**
	 * Starts at 1 or the "depart" extra, but submitResult always overwrites it with the position
	 * of the checked radio button.
	 */
	private int depart = 1;

	
	/**
	 * Any incoming display_time or api_time is discarded; submitResult rebuilds both from the
	 * pickers.
	 */
	private String display_time = null;

	private String api_time = null;

	private String transport = null;

	
	/**
	 * Milliseconds: 1000*60*5 = 300000, five minutes, until onCreate replaces it from a resource.
	 */
	private long default_journey_time = 1000 * 60 * 5;

	private Button near_me;
	
	

	private TextView header_text;

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_time);

		context = this;

		
		
		// The resource holds whole minutes; "10" becomes 10*60*1000 = 600000 ms, and text that is
		// not an integer throws NumberFormatException, which ends onCreate.
		default_journey_time = Integer.parseInt(getResources().getString(R.string.deafult_journey_time))*60*1000;
		
		timePicker1 = (TimePicker) findViewById(R.id.timePicker1);
		
		datepicker1 = (DatePicker) findViewById(R.id.datePicker1);
		
		radioButtonGroup =(RadioGroup)findViewById(R.id.group1);
		
		
		// In 24-hour view, getCurrentHour returns 0 to 23, which submitResult pads to two digits.
		timePicker1.setIs24HourView(true);

		
		near_me = (Button) findViewById(R.id.near_me);

		near_me.setVisibility(View.GONE);
		
		header_text = (TextView) findViewById(R.id.header_text);
		
		OldMyApp.createFont(getBaseContext(), header_text, "gorditamedium-webfont.ttf");


		
		back = (Button) findViewById(R.id.back);
		
		
		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		
		
		today = (Button) findViewById(R.id.today);
		
		OldMyApp.createFont(getBaseContext(), today, "gorditamedium-webfont.ttf");

		

		tommorow = (Button) findViewById(R.id.tommorow);
		
		OldMyApp.createFont(getBaseContext(), tommorow, "gorditamedium-webfont.ttf");


		now = (Button) findViewById(R.id.now);
		
		OldMyApp.createFont(getBaseContext(), now, "gorditamedium-webfont.ttf");


		done = (Button) findViewById(R.id.done);

		
		arr = (RadioButton) findViewById(R.id.arr);
		
		
		dept = (RadioButton) findViewById(R.id.dept);


		// The default 0 falls through to the Welsh branch, the same as any value other than 1.
		lang_id = shared_preferences.getInt("lang_id", 0);

		
		if (lang_id == 1)
		{
			header_text_txt = getResources().getString(
					R.string.eng_outbound);
			today_txt = getResources().getString(R.string.eng_today);
			tommorow_txt = getResources().getString(R.string.eng_tommorow);
			now_txt = getResources().getString(R.string.eng_now);
			done_txt = getResources().getString(R.string.eng_done);
			back_text = getResources().getString(R.string.back_eng);
			arr_text = getResources().getString(R.string.arriving_eng);
			dept_text = getResources().getString(R.string.departing_eng);

			months= getResources().getStringArray(R.array.months_eng);
		}
		else
		{
			header_text_txt = getResources().getString(R.string.cy_outbound);
			today_txt = getResources().getString(R.string.cy_today);
			tommorow_txt = getResources().getString(R.string.cy_tommorow);
			now_txt = getResources().getString(R.string.cy_now);
			done_txt = getResources().getString(R.string.cy_done);
			back_text = getResources().getString(R.string.back_cy);
			arr_text = getResources().getString(R.string.arriving_cy);
			dept_text = getResources().getString(R.string.departing_cy);

			months= getResources().getStringArray(R.array.months_cy);
			
		}
		
		// Runs after the months array has been chosen, so the picker shows month names in the
		// selected language.
		initPicker(context, months);
		
		today.setText(today_txt);
		tommorow.setText(tommorow_txt);
		now.setText(now_txt);
		done.setText(done_txt);
		back.setText(back_text);
		
		header_text.setText(header_text_txt);
		
		arr.setText(dept_text);
		dept.setText(arr_text);

		Intent intent = getIntent();

		// Only keys that are present are copied; a missing key leaves its field at the declared
		// value (depart 1, type 0, coordinates 0.0, strings null). All of them are echoed back in
		// submitResult.
		if (intent.getExtras() != null)
		{

			if (intent.getExtras().containsKey("type"))
			{
				type = intent.getExtras().getInt("type");
			}

			if (intent.getExtras().containsKey("depart"))
			{
				depart = intent.getExtras().getInt("depart");
			}

			if (intent.getExtras().containsKey("display_time"))
			{
				display_time = intent.getExtras().getString("display_time");
			}

			if (intent.getExtras().containsKey("api_time"))
			{
				api_time = intent.getExtras().getString("api_time");
			}

			if (intent.getExtras().containsKey("transport"))
			{
				transport = intent.getExtras().getString("transport");
			}

			if (intent.getExtras().containsKey("from_lat"))
			{
				from_lat = intent.getExtras().getDouble("from_lat");
			}

			if (intent.getExtras().containsKey("from_lng"))
			{
				from_lng = intent.getExtras().getDouble("from_lng");
			}

			if (intent.getExtras().containsKey("from_location"))
			{
				from_location = intent.getExtras().getString("from_location");
			}

			if (intent.getExtras().containsKey("to_lat"))
			{
				to_lat = intent.getExtras().getDouble("to_lat");
			}

			if (intent.getExtras().containsKey("to_lng"))
			{
				to_lng = intent.getExtras().getDouble("to_lng");
			}

			if (intent.getExtras().containsKey("to_location"))
			{
				to_location = intent.getExtras().getString("to_location");
			}

		}




		// Finishing without setResult leaves the caller with RESULT_CANCELED, so the caller's
		// journey data stays as it was.
		back.setOnClickListener(view -> {
			OldMyApp.FluryEvent(context, "Outbound - Back", "Outbound - Back");

			finish();
		});

		// Today resets only the date; the time already on the time picker is kept.
		today.setOnClickListener(view -> {
			OldMyApp.FluryEvent(context, "Outbound - Today", "Outbound - Today");
			setNow(false);
			submitResult();
		});

		tommorow.setOnClickListener(view -> {
			OldMyApp.FluryEvent(context, "Outbound - Tomorrow", "Outbound - Tomorrow");
			setTommorow();
			submitResult();
		});

		now.setOnClickListener(view -> {
			OldMyApp.FluryEvent(context, "Outbound - Now", "Outbound - Now");
			setNow(true);
			submitResult();
		});

		done.setOnClickListener(view -> {
			OldMyApp.FluryEvent(context, "Outbound - Done", "Outbound - Done");
			submitResult();
		});

		
		// Presets both pickers to the current date and time, so a bare Done submits the current
		// moment.
		setNow(true);

	}

	
	/**
	 * Sets the date picker to today, and also sets the time picker to the current hour and minute
	 * when tm is true. Passing null would throw on unboxing.
	 */
	public void setNow(Boolean tm)
	{
		
		Calendar calendar = Calendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		
		datepicker1.updateDate(year, month, day);
		if(tm)
		{
			timePicker1.setCurrentHour(hour);
			timePicker1.setCurrentMinute(minute);
		}
		
	}
	

	public void setTommorow()
	{
		// 1000*60*60*24 = 86400000, which fits in an int before it is added to the long clock
		// value, so the pickers show this moment 24 hours on.
		long future_time = System.currentTimeMillis() + 1000*60*60*24;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(future_time);
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		datepicker1.updateDate(year, month, day);
		timePicker1.setCurrentHour(hour);
		timePicker1.setCurrentMinute(minute);
	}

	

	/**
	 * Sets both pickers to the current date and time, the same effect as setNow(true).
	 */
	public void setFuture()
	{
		System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		datepicker1.updateDate(year, month, day);
		timePicker1.setCurrentHour(hour);
		timePicker1.setCurrentMinute(minute);
	}

	/**
	 * Reads the pickers, builds api_time, and returns it with every journey field as RESULT_OK
	 * before finishing.
	 */
	public void submitResult()
	{
		
		final int year = datepicker1.getYear();
		// DatePicker months run from 0 to 11, so adding 1 gives 1 to 12 for the string.
		final int month = datepicker1.getMonth() + 1;
		final int day = datepicker1.getDayOfMonth();
		final int hour = timePicker1.getCurrentHour();
		final int minute = timePicker1.getCurrentMinute();

		display_time = "";
		api_time = "";
	    api_time = api_time + year;
	    // Each part below 10 gets a leading zero: month 3 becomes "-03", hour 7 becomes "T07:",
	    // minute 5 becomes "05", and hour 14 becomes "T14:".
	    if(month > 9)
	    {
	        api_time= api_time + "-" + month;
	    }
	    else
	    {
	        api_time = api_time + "-0" + month;
	    }
	   
	    
	    if(day > 9)
	    {
	        api_time= api_time + "-" + day;
	    }
	    else
	    {
	    	 api_time = api_time + "-0" + day;
	    }
	   
	    if(hour > 9)
	    {
	        api_time =api_time  + "T" + hour + ":";
	    }
	    else
	    {
	    	api_time = api_time + "T0" + hour + ":";
	    }
	   
	    if(minute > 9)
	    {
	    	api_time =api_time  + minute;
	    }
	    else
	    {
	    	api_time = api_time  + "0" + minute;
	    }
		
		
		
		// With nothing checked the id is -1, findViewById returns null and indexOfChild gives -1.
		// Otherwise depart is the button's position among the group's children, so it depends on
		// the layout order.
		int checked_id = radioButtonGroup.getCheckedRadioButtonId();
		
		View radioButton = radioButtonGroup.findViewById(checked_id);

		depart = radioButtonGroup.indexOfChild(radioButton);
		
		 Intent intent = new Intent();
		 intent.putExtra("type", type);
		 intent.putExtra("depart", depart);
		 // The display form is derived from the api_time string just built, in the current
		 // language, rather than taken from any incoming display_time.
		 intent.putExtra("display_time", OldMyApp.convertDate(api_time, "", context, lang_id));
		 intent.putExtra("api_time", api_time);
		 intent.putExtra("transport", transport);
		 intent.putExtra("from_lat", from_lat);
		 intent.putExtra("from_lng", from_lng);
		 intent.putExtra("from_location", from_location);
		 intent.putExtra("to_lat", to_lat);
		 intent.putExtra("to_lng", to_lng);
		 intent.putExtra("to_location", to_location);
		 
		 
		 // The result must be set before finish so that the caller receives RESULT_OK with these
		 // extras.
		 setResult(Activity.RESULT_OK, intent);
		 

		finish();

	}

	/**
	 * Walks the DatePicker's own declared fields by name: "mShortMonths" is set to the array, and
	 * the month spinner's displayed values are replaced. Fields of superclasses are not searched,
	 * and any reflection failure is caught, so the picker keeps its default names. updateSpinners
	 * is then called to redraw the picker with the changes.
	 */
	public void initPicker(final Context context, final String[] months) {
		
		// The private month field is named "mMonthSpinner" from API 14 and "mMonthPicker" below
		// that; the same version test chooses which method is called on it.
		final String mMonthSpinner = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "mMonthSpinner" : "mMonthPicker";
		
		// Replace the DatePicker's month names through reflection
		try {
			Field[] datePickerDialogFields = datepicker1.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				
				if (datePickerDialogField.getName().equals("mShortMonths"))
				{
					datePickerDialogField.setAccessible(true);
					datePickerDialogField.set(datepicker1, months);
				}
				
				else if (datePickerDialogField.getName().equals(mMonthSpinner)) {
					datePickerDialogField.setAccessible(true);
					Object monthPicker = datePickerDialogField.get(datepicker1);
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						Method m = monthPicker.getClass().getDeclaredMethod("setDisplayedValues", String[].class);
						m.setAccessible(true);
						m.invoke(monthPicker, new Object[] { months });
					}
					else
					{
						// For SDK < 14
						Method m = monthPicker.getClass().getDeclaredMethod("setRange", int.class, int.class, String[].class);
						m.setAccessible(true);
						// The older picker takes its range and labels together, so months is shown
						// for values 1 to 12.
						m.invoke(monthPicker, 1, 12, months);
					}
					
				}
			}
		} catch (Exception e) {
		}

		// Update changes
		try {
			Method m = datepicker1.getClass().getDeclaredMethod("updateSpinners");
			m.setAccessible(true);
			m.invoke(datepicker1);
			m.setAccessible(false);
		} catch (Exception e) {
		}
	}

}
