/*
 * Value object that GeocodeRequest fills from either provider; because it is Serializable, it can
 * travel in an Intent or a Bundle under EXTRA_KEY. Every field is set once in the constructor and
 * only read afterwards.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import java.io.Serializable;

/**
 * One geocoded address. The state is the UF abbreviation when the provider's name for it is
 * known (e.g. "SP"). mapsApiId tells the source: 1 Google, 4 the device's own geocoder.
 */
public class Geocode implements Serializable {

    /**
     * The fully qualified class name, which no other type shares.
     */
    public static String EXTRA_KEY = Geocode.class.getName();

    private String addressDescription;
    /**
     * Null when the provider returns no postal code.
     */
    private String postalCode;
    private double latitude;
    /**
     * GeocodeRequest stores the queried point here, not a position returned by the provider.
     */
    private double longitude;
    /**
     * Null for the device's geocoder; for Google it holds place_id, or null when the response has
     * none.
     */
    private String placeId;
    private int mapsApiId;
    private String city;
    private String state;

    public Geocode(String addressDescription, String postalCode, double latitude, double longitude,
                   String placeId, int mapsApiId, String city, String state) {
        this.addressDescription = addressDescription;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.city = city;
        this.state = state;
    }

    public String getAddressDescription() {
        return addressDescription;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }
}
