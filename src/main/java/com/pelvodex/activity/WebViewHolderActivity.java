/*
 * Shows a web page named by the "url" extra, with a title from the "title" extra and a Back button
 * labelled by lang_id. The URL is passed through SilverRailApi.serverUrl before loading, and
 * JavaScript is enabled. A WebViewClient intercepts links. A URL with the journey-planner suffix
 * opens JourneyPlannerActivity. PDF and mailto links go to ACTION_VIEW and tel links go to the
 * dialer. Every other URL loads inside the view. Back logs an event and finishes.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvodex.globals.OldMyApp;
import com.pelvodex.http.SilverRailApi;

public class WebViewHolderActivity extends FragmentActivity
{
	private WebView webview;

	private String url;

	private String title;

	private Button back;

	private TextView header_text;

	private String back_text = "";

	private Context context;

	private Activity activity;

	private Button near_me;

	private int lang_id;

	private SharedPreferences shared_preferences;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both references are captured later by the WebViewClient and the Back listener.
		context = this;
		activity = this;
		super.onCreate(savedInstanceState);
		OldMyApp.internetNotAvailable(this, getBaseContext());
		setContentView(R.layout.activity_webview);

		
		
		shared_preferences = getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		lang_id = shared_preferences.getInt("lang_id", 0);
		
		near_me= (Button) findViewById(R.id.near_me);
		near_me.setVisibility(View.GONE);
		
		
		
		back = (Button) findViewById(R.id.back);
		header_text = (TextView) findViewById(R.id.header_text);
		
		
		OldMyApp.createFont(context, header_text, "gorditamedium-webfont.ttf");
		
		webview = (WebView) findViewById(R.id.webView1);


		
		
		// lang_id 1 gives the English label; 0 or any other value gives the Welsh one.
		if (lang_id == 1)
		{
			back_text = getResources().getString(R.string.back_eng);
		}
		else
		{
			back_text = getResources().getString(R.string.back_cy);
		}
		
		back.setText(back_text);
		
		Bundle extras = getIntent().getExtras();

		// With no extras, or no "url" key, nothing loads and no WebViewClient is set.
		if (extras != null)
		{
			if (extras.containsKey("title"))
			{
				title = extras.getString("title");
				header_text.setText(title);
			}

			if (extras.containsKey("url"))
			{
				url = SilverRailApi.serverUrl(extras.getString("url"));
				webview.loadUrl(url);
				WebSettings webSettings = webview.getSettings();
			
				webSettings.setJavaScriptEnabled(true);
				
		
				webview.setWebViewClient(new WebViewClient()
				{
					// Returning true stops the WebView from loading the URL because another
					// activity or app handles it; returning false lets it load in place. The
					// checks run in order, and the first match wins.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// endsWith with the trailing slash matches only a URL that ends exactly at
						// that site's root path.
						if (url.endsWith("traveline.cymru/"))
						{
							Intent journey_planner = new Intent(activity, JourneyPlannerActivity.class);
							startActivity(journey_planner);
							
							return true;
						}
						
						else if (url.endsWith(".pdf"))
						{
							// If no app handles the intent, startActivity throws
							// ActivityNotFoundException, and the page stays as it is.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

							try { startActivity(i); } catch (ActivityNotFoundException e) { }
							return true;
						}
						else if (url.startsWith("mailto:"))
						{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							try { startActivity(i); } catch (ActivityNotFoundException e) { }
							return true;
						}
						else if (url.startsWith("tel:"))
						{
							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place a call.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							try { startActivity(intent); } catch (ActivityNotFoundException e) { }
							return true;
						}
						else
						{
							return false;
						}

					}

				});
			}
		}

		back.setOnClickListener(view -> {
			// If no "title" extra was given, title is null and the labels start with "null".
			OldMyApp.FluryEvent(context, title + " - Back", title + "Favourites Back");

			finish();
		});

		
	}
	}
