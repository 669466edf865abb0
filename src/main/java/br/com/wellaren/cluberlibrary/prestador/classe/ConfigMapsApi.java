/*
 * Holds the map-provider settings that decodeJson reads from JSON, and saveConfig copies them into
 * the app's SharedPreferences. Several getters change a value before it is returned: a zero
 * provider ID or route mode becomes the matching ClUber.Defaults constant, and TS_Places becomes 0
 * when Places_MapsApiID is 1. saveConfig reads through these getters, so it stores the changed
 * values, not the raw decoded fields.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ConfigMapsApi {

    private String GoogleWebServicesApiKey;
    private String MapboxWebServicesApiKey;
    private String HereWebServicesApiKey;
    private String HereAppID;
    private String HereAppCode;
    /**
     * Zero here means "use ClUber.Defaults" in the getter. That includes a key missing from the
     * JSON, because Gson then leaves the int at 0.
     */
    private int StaticMaps_MapsApiID;
    private int MapaWeb_MapsApiID;
    private int Places_MapsApiID;
    private float TS_Places;
    private boolean GeocodeGoogleContingencia;
    private boolean DirectionsGoogleContingencia;
    private int ModoDirectionsRota;
    /**
     * Read through isGeocodeMapaNativo and stored under GEOCODE_MAPA_NATIVO.
     */
    private boolean GeocodeMapaNativoAndroid;
    private boolean PlacesDevBase;

    public String getGoogleWebServicesApiKey() {
        return GoogleWebServicesApiKey;
    }

    public String getMapboxWebServicesApiKey() {
        return MapboxWebServicesApiKey;
    }

    public String getHereWebServicesApiKey() {
        return HereWebServicesApiKey;
    }

    public String getHereAppID() {
        return HereAppID;
    }

    public String getHereAppCode() {
        return HereAppCode;
    }

    public int getStaticMaps_MapsApiID() {
        // Example: a decoded value of 0 returns ClUber.Defaults.STATIC_MAPS_MAPS_API. Any non-zero
        // value, negative included, is returned unchanged.
        return StaticMaps_MapsApiID == 0 ? ClUber.Defaults.STATIC_MAPS_MAPS_API : StaticMaps_MapsApiID;
    }

    public int getMapaWeb_MapsApiID() {
        return MapaWeb_MapsApiID == 0 ? ClUber.Defaults.MAPA_WEB_MAPS_API : MapaWeb_MapsApiID;
    }

    /**
     * Example: Places_MapsApiID 2 with TS_Places 1.5 returns 1.5. Places_MapsApiID 1 returns 0
     * whatever TS_Places holds, and saveConfig stores that 0 under TS_PLACES.
     */
    public float getTS_Places() {
        // com Places_MapsApiID 1 o TS_Places nao e utilizado
        return Places_MapsApiID == 1 ? 0 : TS_Places;
    }

    public boolean isGeocodeGoogleContingencia() {
        return GeocodeGoogleContingencia;
    }

    public boolean isDirectionsGoogleContingencia() {
        return DirectionsGoogleContingencia;
    }

    public int getModoDirectionsRota() {
        return ModoDirectionsRota == 0 ? ClUber.Defaults.MODO_DIRECTIONS_ROTA : ModoDirectionsRota;
    }

    public boolean isPlacesDevBase() {
        return PlacesDevBase;
    }

    public void saveConfig(Context context) {
        SharedPreferences.Editor prefsEditor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();
        // Passing null to putString removes the key. So an API key missing from the JSON clears
        // any key stored earlier instead of writing null.
        prefsEditor.putString("GOOGLE_WEBSERVICES_API_KEY", getGoogleWebServicesApiKey());
        prefsEditor.putString("MAPBOX_WEBSERVICES_API_KEY", getMapboxWebServicesApiKey());
        prefsEditor.putString("HERE_WEBSERVICES_API_KEY", getHereWebServicesApiKey());
        prefsEditor.putString("HERE_APP_ID", getHereAppID());
        prefsEditor.putString("HERE_APP_CODE", getHereAppCode());
        prefsEditor.putInt("STATIC_MAPS_MAPS_API", getStaticMaps_MapsApiID());
        prefsEditor.putInt("MAPA_WEB_MAPS_API", getMapaWeb_MapsApiID());
        prefsEditor.putFloat("TS_PLACES", getTS_Places());
        prefsEditor.putBoolean("GEOCODE_GOOGLE_CONTINGENCIA", isGeocodeGoogleContingencia());
        prefsEditor.putBoolean("DIRECTIONS_GOOGLE_CONTINGENCIA", isDirectionsGoogleContingencia());
        prefsEditor.putBoolean("GEOCODE_MAPA_NATIVO", isGeocodeMapaNativo());
        prefsEditor.putInt("MODO_DIRECTIONS_ROTA", getModoDirectionsRota());
        prefsEditor.putBoolean("PLACES_DEVBASE", isPlacesDevBase());
        // commit writes on the calling thread, and its boolean result is not checked here.
        prefsEditor.commit();
    }

    public boolean isGeocodeMapaNativo() {
        return GeocodeMapaNativoAndroid;
    }

    /**
     * Gson matches JSON names to the field names exactly as declared, such as
     * "GoogleWebServicesApiKey". Malformed JSON makes fromJson throw JsonSyntaxException.
     */
    public static ConfigMapsApi decodeJson(String jsonConfigMapsApi) {
        Gson g = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return g.fromJson(jsonConfigMapsApi, ConfigMapsApi.class);
    }
}
