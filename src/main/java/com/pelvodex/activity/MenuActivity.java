/*
 * Builds the home screen from two non-scrolling GridViews that show one list of menu labels,
 * chosen in English or Welsh from the "lang_id" value in the "SETTINGS" preferences. onCreate
 * starts a background data fetch, checks Google Play Services, fills the shared names list and
 * gives each grid its own MenuAdapter with a different index pair. The language button flips
 * lang_id, saves it, reloads the labels into the same list and rebuilds both adapters. checkSurvey
 * runs at the end of onCreate and again on every onResume.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvodex.adapters.MenuAdapter;
import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;

import java.util.ArrayList;

public class MenuActivity extends Activity
{

	/**
	 * Top grid's adapter, built with the index pair 0 and 5 over the shared names list; it is
	 * replaced each time the language changes.
	 */
	private MenuAdapter adapter = null;

	/**
	 * Bottom grid's adapter, built with the index pair 6 and 10 over the same names list as
	 * adapter.
	 */
	private MenuAdapter adapter2 = null;

	private String[] mMenuArray;
	
	private GridView lv;
	
	private GridView lv2;

	private Button lang_button;

	/**
	 * Single list that both adapters are built on; it is cleared and refilled in place on a
	 * language change rather than replaced.
	 */
	private ArrayList<String> names = new ArrayList<String>();

	private SharedPreferences shared_preferences;

	private Editor shared_preferences_editor;

	private Activity act;

	/**
	 * 1 selects the English arrays and strings; any other value, including the default 0 and the
	 * toggled value 2, selects Welsh.
	 */
	private int lang_id;
	
	
	private int view_survey;
	
	private int viewed_survey;
	
	
	private SilverRailApi sra;
	
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		act = this;
		
		lv = (GridView) findViewById(R.id.menu_list);
		
		lv2 = (GridView) findViewById(R.id.menu_list_below);
		lang_button = (Button) findViewById(R.id.lang_button);
		lv.setVerticalScrollBarEnabled(false);
		lv.setVerticalScrollBarEnabled(false);
	
		
		context = getApplicationContext();
		sra = new SilverRailApi(context);
		// The fetch runs on its own thread so onCreate is not held up; nothing here waits for it
		// or reads its result.
		new Thread(() -> sra.getDataSet(true)).start();
		// Block scrolling of the menu grids
		lv.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);


		
		// Returning true only for ACTION_MOVE consumes drag events so the grid cannot scroll,
		// while down and up events still pass through for taps.
		lv2.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
		
		OldMyApp.FluryEvent(context, "Home - Screen Viewed", "Home - Screen Viewed");
		

		
		// Check to get language
		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// Falls back to 0 when nothing is stored, which lands in the Welsh branch below;
		// SplashActivity stores 1 on first run.
		lang_id = shared_preferences.getInt("lang_id", 0);
		shared_preferences_editor = shared_preferences.edit();
		
		if (lang_id == 1)
		{
			mMenuArray = getResources().getStringArray(R.array.eng_menu);
			lang_button.setText(getResources().getString(R.string.english));
		}
		else
		{
			mMenuArray = getResources().getStringArray(R.array.cy_menu);
			lang_button.setText(getResources().getString(R.string.welsh));
		}
		
		// When the status is not SUCCESS, the library's error dialog for that status is shown,
		// with 10 as its request code.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (code != ConnectionResult.SUCCESS)
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, 10);
			dialog.show();
		}
		
		
		
		
		// An empty array leaves both grids without an adapter.
		if(mMenuArray.length > 0)
		{
			for (int i = 0; i < mMenuArray.length; i++)
			{
				names.add(mMenuArray[i].toString());
			}
			
			adapter = new MenuAdapter(act, names, lang_id, 0, 5);
			adapter2 = new MenuAdapter(act, names, lang_id, 6, 10);
			lv.setAdapter(adapter);
			lv2.setAdapter(adapter2);
		}
		
		
		lang_button.setOnClickListener(view -> {

            // Toggles between 1 and 2; every value other than 1, including 0, shows Welsh and so
            // becomes 1.
            if (lang_id != 1)
            {
                lang_id = 1;
                OldMyApp.FluryEvent(context, "Home - Language changed to English", "Home - Language changed to English");
            }
            else
            {
                OldMyApp.FluryEvent(context, "Home - Language changed to Cymraeg", "Home - Language changed to Cymraeg");
                lang_id = 2;
            }

            // commit writes synchronously, so the new value is stored before another screen reads
            // "lang_id".
            shared_preferences_editor.putInt("lang_id", lang_id);
            shared_preferences_editor.commit();

            if (lang_id == 1)
            {
                mMenuArray = getResources().getStringArray(R.array.eng_menu);
                lang_button.setText(getResources().getString(R.string.english));
            }
            else
            {
                mMenuArray = getResources().getStringArray(R.array.cy_menu);
                lang_button.setText(getResources().getString(R.string.welsh));
            }
            if(mMenuArray.length > 0)
            {
                try {
					lv2.destroyDrawingCache();
					lv2.invalidateViews();
					lv2.scrollBy(0, 0);
					
					lv.destroyDrawingCache();
					lv.invalidateViews();
					lv.scrollBy(0, 0);
					
					
					// Clearing and refilling the existing list keeps it the same object that both
					// adapters are given.
					names.clear();
					
					
					for (int j = 0; j < mMenuArray.length; j++)
					{
						names.add(mMenuArray[j].toString());
					}
					
					if (names.size() > 0)
					{
						adapter = new MenuAdapter(act, names, lang_id, 0, 5);
						adapter2 = new MenuAdapter(act, names, lang_id, 6, 10);
						
						lv2.setAdapter(adapter2);
						lv.setAdapter(adapter);
						
						
						// The adapters are read back from the grids and given lang_id before being
						// notified, so both redraw with the new language.
						adapter2 = (MenuAdapter) lv2.getAdapter();
						adapter2.setLangId(lang_id);
						adapter2.notifyDataSetChanged();
						
						adapter = (MenuAdapter) lv.getAdapter();
						adapter.setLangId(lang_id);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					
				}
                
            }
        
		});
		
		checkSurvey();

		
		
	}
	
	
	/**
	 * Reloads the SETTINGS preferences and editor and reads the two survey flags; when
	 * viewed_survey is 1, view_survey is cleared.
	 */
	public void checkSurvey()
	{

		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		view_survey = shared_preferences.getInt("view_survey_2016", 0);
		
		viewed_survey = shared_preferences.getInt("viewed_survey_2016", 0);
		
		if(viewed_survey == 1)
		{
			view_survey = 0;
		}
		
		shared_preferences_editor = shared_preferences.edit();
		view_survey = 0;
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		checkSurvey();
		
	}

}
