/*
 * Shows the splash layout for three seconds, then opens MenuActivity and removes itself. On a
 * first run, when no "lang_id" is stored, it saves 1 so that every later screen starts in English.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.pelvodex.globals.OldMyApp;

public class SplashActivity extends Activity
{

	private SharedPreferences shared_preferences;

	private Editor shared_preferences_editor;
	
	private int lang_id;
	
	/**
	 * Delay in milliseconds before MenuActivity opens.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	
	private TextView splash_text;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
	

		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

		// contains tells a never-set key apart from a stored value; the default of getInt alone
		// could not.
		boolean data_exists = shared_preferences.contains("lang_id");

		OldMyApp.FluryEvent(getBaseContext(), "Splash Screen", "Splash Screen Viewed");
		
		
	
		
		if (!data_exists)
		{
			// Let's set the default language to English
			shared_preferences_editor = shared_preferences.edit();
			shared_preferences_editor.putInt("lang_id", 1);
			// commit writes synchronously, so the value is stored before MenuActivity reads it.
			shared_preferences_editor.commit();
		}

		lang_id = shared_preferences.getInt("lang_id", 0);
		
		
		
		
		 // The Handler posts to the looper of the thread running onCreate, so the runnable runs
		 // there; finish removes the splash from the back stack.
		 new Handler().postDelayed(() -> {
			Intent startIntent = new Intent(SplashActivity.this, MenuActivity.class);
			SplashActivity.this.startActivity(startIntent);
			SplashActivity.this.finish();

			
		 }, SPLASH_TIME_OUT);
	
	
	}

}
