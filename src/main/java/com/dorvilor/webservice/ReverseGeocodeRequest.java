/*
 * Runs the platform Geocoder on a background thread to add region, locality and country code to an
 * ArtisanLocation. It then stores the result as the last location of the service's location
 * listener. reverseGeocode builds a new ArtisanLocation from the position and asks for at most one
 * address; with no address, the location is stored without those fields. Any failure, including
 * the geocoder's IOException wrapped in ArtisanException, is logged in run and leaves the listener
 * unchanged.
 */
package com.dorvilor.webservice;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeRequest  implements Runnable {
    
    ArtisanLocation location = null;
    IArtisanService service = null;
    public ReverseGeocodeRequest(ArtisanLocation location, IArtisanService service) {
        this.location = location; 
        this.service = service;
    }
    
    private ArtisanLocation reverseGeocode(Location loc) {
        ArtisanLocation location = new ArtisanLocation(loc);
        // Locale.getDefault chooses the language of the returned region and locality names.
        Geocoder geocoder = new Geocoder (service.getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation 
                (loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                location.setAdministrativeArea(address.getAdminArea());
                location.setLocality(address.getLocality());
                location.setCountry(address.getCountryCode());
            }
            return location;
        }
        catch (IOException e) {
            throw new ArtisanException("problem reverse geocoding", e);
        }
    }
    
    @Override
    public void run() {
        try {
            ArtisanLocation locationWithAddress = reverseGeocode(location);
            ArtisanLocationListener listener = service.getAnalyticsManager().getLocationListener();
            listener.setLastLocation(locationWithAddress);
        }
        catch(Exception e) {
            ArtisanDebug.e("problem reverse geocoding location");
        }
    }
}
