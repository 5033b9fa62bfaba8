package com.dorvilor.analytics;

import android.location.Location;

public class ArtisanLocation extends Location {

	String country;
	String locality;
	String geocoordinate;
	String administrativeArea;

	public boolean isValid() {
		return valid;
	}

	/**
	 * Defaults to true; only the boolean constructor can set it to false, and a copy keeps it.
	 */
	boolean valid = true;

	public ArtisanLocation() {
		super("Artisan");
	}

	public ArtisanLocation(boolean valid) {
		super("Artisan");
		this.valid = valid;
	}

	public ArtisanLocation(Location in) {
		super(in);

		// Longitude comes first, then latitude: longitude 127.5 and latitude 37.25 give
		// "127.5,37.25".
		geocoordinate = in.getLongitude() + "," + in.getLatitude();
	}

	/**
	 * Copies the Location state through super, then the four text fields and the validity flag.
	 */
	public ArtisanLocation(ArtisanLocation copy) {
		super(copy);
		this.country = copy.country;
		this.locality = copy.locality;
		this.geocoordinate = copy.geocoordinate;
		this.administrativeArea = copy.administrativeArea;
		this.valid = copy.valid;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getGeocoordinate() {
		return geocoordinate;
	}

	public void setGeocoordinate(String geocoordinate) {
		this.geocoordinate = geocoordinate;
	}

	public String getAdministrativeArea() {
		return administrativeArea;
	}

	public void setAdministrativeArea(String administrativeArea) {
		this.administrativeArea = administrativeArea;
	}
}
