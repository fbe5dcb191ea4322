/*
 * Stand-in for the Baidu location SDK (a location service that isn't served). It locates with the
 * platform's LocationManager (the last known fix of any provider) and names the place with its
 * Geocoder, then tells the listener on the main thread: type 161 with the address, or type 62
 * when there is no fix. Each start locates once, so stop() has nothing left to stop.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private BDAbstractLocationListener listener;
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the last listener, while Baidu's client keeps every registered one.
     */
    public void registerLocationListener(BDAbstractLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Locates synchronously on the caller's thread, Geocoder included, before posting; Baidu's
     * start() returns at once and locates in its service.
     */
    public void start() {
        final BDLocation location = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveLocation(location);
            }
        });
    }

    public void stop() {
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException);
        }
        Address address = null;
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException e) {
            address = null;
        }
        if (address == null) {
            return new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), option.coorType, null, null, null, null);
        }
        return new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), option.coorType,
                address.getAdminArea(), address.getLocality(), address.getSubLocality(), address.getThoroughfare());
    }
}
