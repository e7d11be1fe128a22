package com.pelvodex.globals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.pelvodex.activity.R;

/**
 * Classe servicio encargada de identificarnos la geolocalización del telefono.
 *
 */
public class GPSTrackerService extends Service implements LocationListener {
    
    /**
     * showSettingsAlert casts this to Activity, so it must be an Activity whenever that method is
     * called.
     */
    private final Context mContext;
    
    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for location availability
    boolean canGetLocation = false;

    Location location; // location
    double latitude; // latitude
    double longitude; // longitude
    
    private SharedPreferences shared_preferences;
    private int lang_id;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
    // Declaring a Location Manager
    protected LocationManager locationManager;
    
    /**
     * Contructor
     * @param context
     */
    public GPSTrackerService(Context context) {
        this.mContext = context;
        shared_preferences =  context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // A missing key reads as 0. Only 1 selects the eng strings in showSettingsAlert; every
        // other value selects the cy strings.
        lang_id = shared_preferences.getInt("lang_id", 0);
        // Constructing the object already registers this listener with the enabled providers, so
        // stopUsingGPS is needed to unregister it.
        getLocation();
    }
    
    /**
     * Obtiene la localización por el provider de red o gps
     * @return
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, location keeps its previous value but canGetLocation is
            // cleared, so callers prompt for the settings.
            if (!isGPSEnabled && !isNetworkEnabled) {
                //GPS y Network's not enabled
                this.canGetLocation = false;
            } else {
                // This is set as soon as either provider is enabled, even if no last known fix
                // exists, so it does not guarantee a non-null location.
                this.canGetLocation = true;
                // Each call reads a fresh fix, so an earlier one does not skip GPS below.
                location = null;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // The listener callbacks below are empty. Fields only change through the
                    // getLastKnownLocation reads in this method.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // GPS is only consulted when the network gave no fix in this call.
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception is swallowed, including SecurityException when location permission is
            // missing; canGetLocation is then cleared, so callers do not take the location as read.
            e.printStackTrace();
            this.canGetLocation = false;
        }

        // This can be null when neither provider has a last known fix.
        return location;
    }

    /**
     * Recupera la latitud
     * @return
     */
    public double getLatitude() {
        // With no fix ever obtained, this returns the field default of 0.0.
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Recupera la longitud
     * @return
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        return longitude;
    }

    /**
     * Para de recuperar la localización
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            // Both provider registrations use this same listener, so one call removes them all.
            locationManager.removeUpdates(GPSTrackerService.this);
        }
    }

    /**
     * Se comprueba si el dispositivo obtiene la localización o no.
     * @return
     */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Función para obtener alerts dialog cuando no estén disponibles los servicios de localización.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        final Activity act = (Activity)mContext;
        // Setting Dialog Title
        if(lang_id == 1){
        	alertDialog.setTitle(act.getResources().getString(R.string.eng_gps_settings_title));
		}else{
			alertDialog.setTitle(act.getResources().getString(R.string.cy_gps_settings_title));
		}

        // Setting Dialog Message
        if(lang_id == 1){
        	alertDialog.setMessage(act.getResources().getString(R.string.eng_gps_settings_message));
		}else{
			alertDialog.setMessage(act.getResources().getString(R.string.cy_gps_settings_message));
		}
        
        String positive;
        String negative;
        if(lang_id == 1){
        	positive = act.getResources().getString(R.string.eng_settings);
        	negative = act.getResources().getString(R.string.eng_cancel);
		}else{
			positive = act.getResources().getString(R.string.cy_settings);
			negative = act.getResources().getString(R.string.cy_cancel);
		}
        // On pressing Settings button
        alertDialog.setPositiveButton(positive, (DialogInterface dialog, int which) -> {
	            	// Opens the system location settings. The provider flags are not re-read on
	            	// return; getLocation must be called again.
	            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                mContext.startActivity(intent);
	        });
			
			// on pressing cancel button
		alertDialog.setNegativeButton(negative, (DialogInterface dialog, int which) -> dialog.cancel())

        // Showing Alert Message
        .show();
    }

    /**
     * Updates delivered here are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; null tells callers there is no interface to bind to.
        return null;
    }
}
