package com.pelvodex.globals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pelvodex.activity.ErrorDialog;
import com.pelvodex.activity.R;
import com.pelvodex.http.SilverRailApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import objects.Favourite;
import objects.Favourites;
import objects.RecentJourneys;

/**
 * Clase con algunas funcionalidades
 */
public class OldMyApp {
	
	/**
	 * These are overwritten on every convertDate call according to its lang_id.
	 */
	private static String[] months;
	private static String[] days;
	
	private static String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Función para crear la sisión de flurry
	 * @param context
	 */
	public static void FluryUserSession(Context context) {
    	FlurryAgent.init(context, FLURRY_APIKEY);
    }
	
	/**
	 * Función pra crear un evento de flurry
	 * @param context
	 * @param Event
	 * @param EventName
	 */
	public static void FluryEvent(Context context, String Event, String EventName) {
    	// The agent is initialised again before each event is logged.
    	FluryUserSession(context);
		
		Map<String, String> eventDetails = new HashMap<String, String>();
		// The parameter map holds a single entry keyed by the event name itself.
		eventDetails.put(Event, EventName);
		FlurryAgent.logEvent(Event, eventDetails);
	}
    
    /**
     * Función utilizada para obtener los favoritos guardados
     * @param context
     * @return
     */
    public static ArrayList<Favourite> getFavs(Context context){
    	SilverRailApi db = new SilverRailApi(context);
    	Favourites fav_feed= db.getFavLocationsFeed();
    	
    	ArrayList<Favourite> favourites = new ArrayList<Favourite>();
    	
    	// When no feed is stored, an empty list is returned rather than null.
    	if(fav_feed != null)
    	{
    		favourites = fav_feed.getFavourites();
    	}
    	
    	return favourites;
    }
    
    /**
     * Función utilizada para eliminar una ubicación de favoritos
     * @param context
     * @param stopuid
     */
        public static void deleteFav(Context context, String stopuid) {
	        SilverRailApi db = new SilverRailApi(context);
	    	Favourites fav_feed= db.getFavLocationsFeed();
	    	ArrayList<Favourite> favourites = new ArrayList<Favourite>();
	    	
	    	if(fav_feed != null)
	    	{
	    		favourites = fav_feed.getFavourites();
	    	}
	    	
	    	// Every entry whose stopuid matches ignoring case is removed, not just the first.
	    	if(fav_feed != null && favourites.size() > 0){
		    	Iterator<Favourite> itr = favourites.iterator();
		    	 
		    	while (itr.hasNext()){
		    		Favourite element = itr.next();
		    	
		    		if(element.getstopuid().equalsIgnoreCase(stopuid))
		    		{
		    			itr.remove();
		    		}
		    	}
	    	}  
	        
	        // The feed is always rewritten. If no feed existed, an empty favourites feed is
	        // stored.
	        db.cacheFeed("Fav", new Favourites(favourites));
    }
        
        /**
         * Función utilizada para obtener las ubicaciones recientes
         * @param context
         * @return
         */
        public static ArrayList<Favourite> getRecentLocations(Context context){
        	SilverRailApi db = new SilverRailApi(context);
        	RecentJourneys recent_favs= db.getRecentLocationsFeed();
        	ArrayList<Favourite> favourites = new ArrayList<Favourite>();
        	
        	if(recent_favs != null)
        	{
        		favourites = recent_favs.getFavourites();
        	}
        	return favourites;
        }
        
        /**
         * Comprueba si la lista contiene una ubicación con el mismo nombre
         * @param favourites
         * @param fav
         * @return
         */
        public static boolean containsLocationName(ArrayList<Favourite> favourites, Favourite fav)
        {
            // A null or empty list yields false. Names are compared ignoring case, so each element
            // and fav need a non-null location name.
            if(favourites != null && favourites.size() > 0){

	        	for (Favourite favourite : favourites) 
	            {
	            	if (favourite.getLocation_name().equalsIgnoreCase(fav.getLocation_name())) 
	            	{
	            		return true;
	            	}
	            }
            }

            return false;
        }
        
        /**
         * Función utilizada para añadir ubicaciones recientes y guardarlas
         * @param favm
         * @param context
         */
        public static void RecentLocation(ArrayList<Favourite> favm, Context context)
        {
        	SilverRailApi db = new SilverRailApi(context);
        	RecentJourneys recent_favs = db.getRecentLocationsFeed();
	    	ArrayList<Favourite> favourites = new ArrayList<Favourite>();
	    	
	    	if(recent_favs != null)
	    	{
	    		favourites = recent_favs.getFavourites();
	    	}
        	
	    	// favm holds the new entries. Stored entries whose name matches anything already in
	    	// favm are dropped; the rest are appended after it. Example: favm [A], stored [B, A,
	    	// C] gives [A, B, C]. Appended entries join favm, so a repeated stored name keeps only
	    	// its first occurrence.
	    	if(favm != null && favm.size() > 0){
	        	Iterator<Favourite> itr = favourites.iterator();
	        	 
	        	while (itr.hasNext()){
	        		Favourite element = itr.next();
	        		if((containsLocationName(favm, element))){
	        			itr.remove();
	        		}else{
	        			favm.add(element);
	        		}
	        	}
	        	
	        	// Nothing is cached when favm is null or empty.
	        	db.cacheFeed("Recent", new RecentJourneys(favm));
	    	}
        	        	
        }    
        
        /**
    	 * Función utilizada para comprobar si es o no un favorito; con add a true lo añade o lo elimina
    	 * @return true si la ubicación queda como favorito
    	 */
    	public static boolean Fav(double lat, double lon, String location_name, String stopuid, Context context, boolean add, String location_name_extra){
    		// With add true this toggles by stopuid: a present stop is removed and false returned,
    		// an absent one is appended and true returned. With add false it is only a lookup:
    		// true if present, false otherwise.
    		SilverRailApi db = new SilverRailApi(context);
            Favourite fav = new Favourite(lat,lon,location_name,stopuid, location_name_extra);
        	Favourites fav_feed= db.getFavLocationsFeed();
        	
        	
	    	ArrayList<Favourite> favourites = new ArrayList<Favourite>();
	    	
	    	if(fav_feed != null)
	    	{
	    		favourites = fav_feed.getFavourites();
	    	}
	    	
	    	boolean result = true;
	    	
	        // A missing or empty feed is handled like a stop that is not present.
	        if((fav_feed != null) && (favourites.size() > 0))
	        {
	        	boolean containsItem = false;
	        	for (Favourite favourite : favourites) 
	            {
	            	if (favourite.getstopuid().equalsIgnoreCase(stopuid)) 
	            	{
	            		containsItem = true;
	            	}
	            }
	        	
	        	if(containsItem == true)
	        	{
	        		if(add == true)
	        		{
	        			Iterator<Favourite> itr = favourites.iterator();
	        	    	 
	        	    	while (itr.hasNext()){
	        	    		Favourite element = itr.next();
	        	    	
	        	    		if(element.getstopuid().equalsIgnoreCase(stopuid))
	        	    		{
	        	    			itr.remove();
	        	    		}
	        	    	}
	        	    	
	        	    	// false means the stop is no longer a favourite after the toggle.
	        	    	result = false;
	        		}
	        	}
	        	else
	        	{
	        		if(add == true)
	        		{
	        			favourites.add(fav);
	        		}else{
	        			result = false;
	        		}
	        	}
	        }
	        else
	        {
	        	if(add == true)
	        	{
	        		favourites.add(fav);
	        	}else{
	        			result = false;
	        	}
	        }
	        
	        // Only the toggling mode writes the feed; a lookup never changes storage.
	        if(add == true){
	        	db.cacheFeed("Fav", new Favourites(favourites));
	        }
	        return result;
    	}
	
    
	/**
	 * <b>public static void</b> createFont(Context, TextView, String fontname)<br/>
	 * METHOD WTH NO RETURN.<br/>	 
	 * Sets the font properties and style to a typeface from TextView object.<br/>
	 * This method uses font files from assets/fonts folder.
	 * 
	 * @param context The view context or Activity context.
	 * @param txtView TextView containing text to which we want to apply the font.
	 * @param fontname Font file name inside assets/fonts.
	 *  
	 */

	    public static void createFont(Context context, TextView txtView, String fontname) {
	    	// The font is read from assets/fonts/<fontname>, and a new Typeface is created on each
	    	// call.
	    	txtView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontname));
	    }

	    
	    /**
	     * Formats a departure time: minutes remaining if under 30, otherwise HH:mm.
	     * @param date_text Departure date in yyyy-MM-dd'T'HH:mm:ss format.
	     * @param mins Suffix appended to the minutes.
	     * @return Formatted string, or null if the time has passed or cannot be parsed.
	     */
	    public static String convertHoursMinutesdeptNew(String date_text, String mins) {
	    	String formated_text = null;
    	    // With no zone in the pattern, the text is read in the device's default time zone.
    	    SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	    try {
    	        Date date = myDate.parse(date_text);
    			
    			long requestedTime = date.getTime();
    			long currentTime =System.currentTimeMillis();
    			// Integer division truncates toward zero. A departure 90 seconds ahead gives 1;
    			// anything under a minute ahead, or already past, gives 0 or less and so null.
    			int diffInMinutes = (int) (( requestedTime - currentTime)  / 60000);
    	       
    			// From 30 minutes ahead a clock time is shown instead. The hour is not
    			// zero-padded, e.g. 9:05.
    			if(diffInMinutes >= 30)
    			{
    				int minn =  date.getMinutes();
    				int hourr = date.getHours();        
    				String min = String.valueOf(minn);
    				String hour = String.valueOf(hourr);
    				if(minn<10) min = "0"+min;
    				formated_text = hour + ":" + min;  
    			}
    		    else if(diffInMinutes > 0)
    		    {
    		    	formated_text = String.valueOf(diffInMinutes) + mins;	        	        	
    		    } 
    		}
    	    catch (Exception e) 
    	    {
	        }
    	    // Null when parsing fails or the time is not at least one whole minute ahead.
    	    return formated_text;
    	}
	    
	    public static String convertHoursMinutesdept(String date_text, String mins) {	    	
        	// Only a ".000" fraction is stripped; any other fraction fails to parse and yields
        	// null. The 'Z' is a quoted literal, so the parser is set to UTC, which the 'Z' means.
        	String s = date_text.replace(".000","");
        	String formated_text = null;
    	    SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    	    myDate.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    try {
    	        Date date = myDate.parse(s);
    	        
    			long requestedTime = date.getTime();
    			long currentTime =System.currentTimeMillis();
    			int diffInMinutes = (int) (( requestedTime - currentTime)  / 60000);
    	       
    			if(diffInMinutes >= 30)
    			{
    				int minn =  date.getMinutes();
    				int hourr = date.getHours();        
    				String min = String.valueOf(minn);
    				String hour = String.valueOf(hourr);
    				if(minn<10) min = "0"+min;
    				formated_text = hour + ":" + min;  
    			}
    		    else if(diffInMinutes > 0)
    		    {
    		    	formated_text = String.valueOf(diffInMinutes) + mins;	        	        	
    		    } 
    		}
    	    catch (Exception e) 
    	    {
	        }
    	    
    	    return formated_text;
    	}
	    
	    // Splits a number of minutes into hours and remaining minutes
	    public static String convertHoursMinutes(int total_minutes, String hrs, String mins, Context context) {
	    	int hours = 0;
	    	// The integer division already truncates before Math.floor is applied.
	    	if (total_minutes >= 60) hours = (int) Math.floor(total_minutes / 60);
	    	
	    	int remainder = 0;
	    	if (hours > 0) remainder = total_minutes - (hours*60);
	    	else remainder = total_minutes;
	    	    	    
	    	return hours + hrs + " " + remainder + mins; 	
	    }
	    	    
	    public static String convertDateAdapterDate(String date_text, String Extra, Context context) {
    	    
	    	String formated_text = null;
    	    // Text after the minutes, such as seconds, is ignored by parse, so longer timestamps
    	    // still succeed.
    	    SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    	    try {
    	        Date date = myDate.parse(date_text);
    	       
    			int hourr = date.getHours();  
    			int minutrr =  date.getMinutes(); 
    		      		
    			String hour = String.valueOf(hourr);
    			String minut = String.valueOf(minutrr);
    			// Both parts are zero-padded here, e.g. 09:05.
    			if(Integer.parseInt(minut)<=9) minut = "0"+minut;
    			if(Integer.parseInt(hour)<=9) hour = "0"+hour;
    			
    			// When Extra is null, only the time is returned.
    			if(Extra != null){
    				formated_text = Extra + " " + hour+ ":" + minut;
    			}
    			else{
    				formated_text = hour+ ":" + minut;
    			}
    		}
    	    catch (Exception e) 
    	    {
	        }
    	    return formated_text;
    	}
	    
        /**
         * Function use to obtain the current time and format in HH:mm
         * @return
         */
        public static String getCurrentTime()
        {
	        Date date = new Date();
	        
	        // Device local time in 24-hour form, zero-padded, e.g. 07:05.
	        int hour = date.getHours();
    	    int min =  date.getMinutes();
    	    
    	    String hourText = String.valueOf(hour);
    	    String minText = String.valueOf(min);
    	    if(hour<10) hourText="0"+hourText;
    	    if(min<10)  minText = "0"+minText;
    	    
	        return hourText + ":" + minText;
        }
	    
        /**
		 * Check the GPS and Network is available. If are not available a alert dialog will show the message and to enable the GPS/Network.
	     * @param act
	     */
	    public static void CheckLocationServiceIsEnabled(final Context act){
	    	LocationManager locationManager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);

	    	boolean gpsProvider = false;
	    	boolean networkProvider = false;
	    	// Each provider is checked in its own try, so a failure counts that provider as
	    	// disabled without skipping the other check.
	    	try
	    	{
	    		gpsProvider =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	}catch(Exception ex)
	    	{
	    		
	    	}

	    	try
	    	{
	    		networkProvider =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	}catch(Exception ex)
	    	{
	    		
	    	}
    	
	    	// The dialog appears only when both providers are off.
	    	if(!gpsProvider && !networkProvider)
	    	{
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    	   builder.setMessage(act.getResources().getString(R.string.gps_network_not_enabled));
	    	   builder.setPositiveButton(act.getResources().getString(R.string.open_location_settings), (diaDialog, id) -> {
	    	       Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	       act.startActivity(intent);
	    	   });
	    	   builder.setNegativeButton(act.getString(R.string.cancel), (diaDialog, id) -> {});
	    	   builder.show();
	    	}
		  }
	    
	    public static String convertDate(String date_text, String Extra, Context context, int lang_id) {
	    	// Here 2 selects the cy arrays and every other value the eng arrays.
	    	if(lang_id == 2){
	    		months = context.getResources().getStringArray(R.array.months_cy); 
	    		days = context.getResources().getStringArray(R.array.days_of_week_cy); 
	    	}else{
	    		months = context.getResources().getStringArray(R.array.months_eng); 
	    		days = context.getResources().getStringArray(R.array.days_of_week_eng);
	    	}
	    	
	    	String formated_text = null;
    	    SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    	    try {
    	        Date date = myDate.parse(date_text);
    		    	
    		    	// Week day arrays start on Monday
    		    	int formattedDayOfWeek = 0;
    		    	int today = date.getDay();
    		    	// Date.getDay runs from 0 (Sunday) to 6; this shifts it so Monday is 0 and
    		    	// Sunday is 6. For example, Sunday 0 becomes 6 and Wednesday 3 becomes 2.
    		    	if(today == 0) formattedDayOfWeek = 6;
    		    	else if(today == 2) formattedDayOfWeek = 1;
    		    	else if(today == 3) formattedDayOfWeek = 2;
    		    	else if(today == 4) formattedDayOfWeek = 3;
    		    	else if(today == 5) formattedDayOfWeek = 4;
    		    	else if(today == 6) formattedDayOfWeek = 5;
    		    	else if(today == 1) formattedDayOfWeek = 0;
    		    	else formattedDayOfWeek = today;
    		    	
    		    	int dayMonth =  date.getDate();
    		    	int mn =  date.getMonth();
    		    	
    		    	String formatedDay = days[formattedDayOfWeek];
    		    	// getMonth is 0-based and indexes directly. months needs 12 entries and days
    		    	// 7; a shorter array throws inside the try and yields null.
    		    	String formatedMonthDate = months[mn];	
    	       
    			int hourr = date.getHours();  
    			int minutrr =  date.getMinutes(); 
    		      		
    			String hour = String.valueOf(hourr);
    			String minut = String.valueOf(minutrr);
    			if(Integer.parseInt(minut)<=9) minut = "0"+minut;
    			if(Integer.parseInt(hour)<=9) hour = "0"+hour;
    			
    		    		// Example shape: Extra + " <day> 5 <month> - 09:05". The day of the month
    		    		// is not padded.
    		    		formated_text = Extra + " " + formatedDay+ " " + dayMonth + " " + formatedMonthDate + " - " + hour+ ":" + minut;
    		}
    	    catch (Exception e) 
    	    {
	        }
    	    return formated_text;
    	}
	    
		/**
	     * Function to show the error dialog when there is no internet connection
	     * @param act the container that will display the message.
	     * @param context context used to check the connection.
	     */
	    public static void internetNotAvailable(Activity act, Context context){
	    	if(!isNetworkAvailable(context)){
	    		// The message is the same English text whatever the language setting.
	    		SetToastErrorMessage(act, "Internet not avaiable");
	    	}
	    }
	    
	    /**
	     * Function to show the error dialog with the given message
	     * @param act the container that will display the message.
	     * @param Error the message to display.
	     */
	    public static void SetToastErrorMessage(final Activity act, final String Error){
	    	// The dialog is posted to the UI thread, so this may be called from background
	    	// threads.
	    	act.runOnUiThread(() -> {

	    		final ErrorDialog ser = new ErrorDialog(act, Error);
	    			
	    			// Back presses and outside taps do not dismiss the dialog.
	    			ser.setCancelable(false);
	    			// A transparent window background leaves only the dialog's own layout visible.
	    			ser.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    			ser.show();
	    	});
	    }   
	    
	  //Function to know if internet connection exists return boolean if exists or not.
	    public static boolean isNetworkAvailable(Context context) {
	    	ConnectivityManager cm =
	            (ConnectivityManager)(context).getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    		boolean isWifi = false;
    		boolean isMovil = false;
    		// Type names are matched ignoring case. Only WIFI and MOBILE count; any other
    		// connected type is ignored.
    		for (NetworkInfo ni : netInfo) {
    			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
    			{
    				
    	                if (ni.isConnected())
    	                {
    	                	isWifi = true;
    	                }
    	         }
    			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
    			{
    				
    	                if (ni.isConnected())
    	                {
    	                	isMovil = true;
    	                }
    	         }
    		}
    	    // True if at least one WIFI or MOBILE network reports connected.
    	    return isWifi || isMovil;
	    }
}
