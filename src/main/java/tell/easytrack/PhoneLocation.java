package tell.easytrack;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PhoneLocation implements LocationListener {
    private LocationManager locationManager;
    private static final int MIN_FIX_COUNT = 10;//sec
    public Handler handler;

    public PhoneLocation(boolean isGPS, boolean isNetwork, int final_upd_time, Handler handler) {
    	// init locationmanager
        locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

        if (isGPS) { // Request updates at startup
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (final_upd_time-MIN_FIX_COUNT)*1000, 0, this);
        }
        if (isNetwork) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (final_upd_time-MIN_FIX_COUNT)*1000, 0, this);
        }
        // register handlerClass
        this.handler  = handler;
    }


    public void stop() {
        // we remove registration for location updates.
        // if in the future we need again location updates only registration is needed
        locationManager.removeUpdates(this);
    }


    public LocationInfo newLocationInfo() {
        return new LocationInfo();
    }


    // Inner class that holds the location values received from the phone

    public class LocationInfo {
        public long   lastUpdatedTime;
        public double latitude;
        public double longitude;
        public float  accuracy;
        public int    speed;
        public String gpsProvider;
    } // LocationInfo


    // Methods and events in the LocationListener interface...

    @Override
    public void onProviderDisabled(String provider) {
    }


    @Override
    public void onProviderEnabled(String provider) {
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    // onLocationChanged -- passes the new location values to the handler

    @Override
    public void onLocationChanged(Location location) {
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.lastUpdatedTime = location.getTime();
        locationInfo.latitude = location.getLatitude();
        locationInfo.longitude = location.getLongitude();
        locationInfo.accuracy = location.getAccuracy();
        locationInfo.speed = (int) location.getSpeed();
        locationInfo.gpsProvider = location.getProvider();

        Message msg = this.handler.obtainMessage(0, locationInfo);
        handler.sendMessage(msg);
    }



} // Class PhoneLocation
