package br.com.wellaren.cluberlibrary.prestador.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Query of a GeocodeRequest: the coordinates whose address is wanted (reverse geocoding).
 */
public class GeocodeSearch {

    private LatLng latLng;

    private GeocodeSearch(LatLng latLng) {
        this.latLng = latLng;
    }

    public static GeocodeSearch withLatLng(LatLng latLng) {
        return new GeocodeSearch(latLng);
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
