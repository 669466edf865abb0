/*
 * Holds a latitude and longitude as strings. The LatLng constructor converts each double with
 * String.valueOf, and listByLatLngs maps a LatLng list to a new list in the same order.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AppLatLng {
    private String lat, lng;

    public AppLatLng(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public AppLatLng(LatLng latLng) {
        this.lat = String.valueOf(latLng.latitude);
        this.lng = String.valueOf(latLng.longitude);
    }

    /**
     * An empty input gives an empty list, and a null list makes the for-each throw a
     * NullPointerException.
     */
    public static List<AppLatLng> listByLatLngs(List<LatLng> listLatLng) {
        List<AppLatLng> listAppLatLng = new ArrayList<>();
        for (LatLng latLng : listLatLng) {
            listAppLatLng.add(new AppLatLng(latLng));
        }
        return listAppLatLng;
    }
}
