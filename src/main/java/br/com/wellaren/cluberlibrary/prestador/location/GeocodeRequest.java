package br.com.wellaren.cluberlibrary.prestador.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the address of a point. With the setting GEOCODE_MAPA_NATIVO the device's own
 * android.location.Geocoder answers, and Google's geocoding web service only when
 * GEOCODE_GOOGLE_CONTINGENCIA is also set and the device found nothing or failed; without it
 * Google answers. The Google key comes from the settings, encrypted as ConfigMapsApi stored it.
 */
public class GeocodeRequest {
    private static final String TAG = GeocodeRequest.class.getSimpleName();

    private static final int MAPS_API_GOOGLE = 1;
    private static final int MAPS_API_NATIVO = 4;

    private static final String GOOGLE_GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    /**
     * UF of each Brazilian state, keyed by its name without accents, in lower case.
     */
    private static final Map<String, String> SIGLAS = new HashMap<>();
    static {
        String[] estados = {"AC:acre", "AL:alagoas", "AP:amapa", "AM:amazonas", "BA:bahia", "CE:ceara",
                "DF:distrito federal", "ES:espirito santo", "GO:goias", "MA:maranhao", "MT:mato grosso",
                "MS:mato grosso do sul", "MG:minas gerais", "PA:para", "PB:paraiba", "PR:parana",
                "PE:pernambuco", "PI:piaui", "RJ:rio de janeiro", "RN:rio grande do norte",
                "RS:rio grande do sul", "RO:rondonia", "RR:roraima", "SC:santa catarina",
                "SP:sao paulo", "SE:sergipe", "TO:tocantins"};
        for (String estado : estados) {
            SIGLAS.put(estado.substring(3), estado.substring(0, 2));
        }
    }

    public interface GeocodeCallback {
        void onSuccess(@Nullable Geocode geocode, @NonNull Map<String, Object> extras);
        void onError(Exception exception, @NonNull Map<String, Object> extras);
        void notFound(@NonNull Map<String, Object> extras);
    }

    /**
     * Exactly one callback runs, on the UI thread: onSuccess with the address, notFound when
     * there is none, onError with any exception. A null callbackParams becomes an empty map.
     * googleContingencia and mapaNativo add to the settings: the first turns the Google fallback
     * on, the second set to false keeps the device's geocoder out.
     */
    public static void getGeocode(final Activity activity, final GeocodeSearch geocodeSearch, final GeocodeCallback callback, Map<String, Object> callbackParams, final boolean googleContingencia, final boolean mapaNativo) {
        final Map<String, Object> callbackParamsFinal = callbackParams != null ? callbackParams : new HashMap<String, Object>();
        final Context context = activity.getApplicationContext();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Geocode geocode = getGeocodeSynchronous(context, geocodeSearch, googleContingencia, mapaNativo);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (geocode != null)
                                callback.onSuccess(geocode, callbackParamsFinal);
                            else
                                callback.notFound(callbackParamsFinal);
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        });

        t.start();
    }

    /**
     * Blocks, so it must not run on the UI thread. Null when no address is found.
     */
    public static Geocode getGeocodeSynchronous(Context context, GeocodeSearch geocodeSearch, boolean googleContingencia, boolean mapaNativo) throws Exception {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        boolean nativo = mapaNativo && sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", ClUber.Defaults.GEOCODE_MAPA_NATIVO);
        boolean contingencia = googleContingencia || sharedPreferences.getBoolean("GEOCODE_GOOGLE_CONTINGENCIA", ClUber.Defaults.GEOCODE_GOOGLE_CONTINGENCIA);

        if (!nativo)
            return getGeocodeGoogle(context, sharedPreferences, geocodeSearch.getLatLng());

        Geocode geocode;
        try {
            geocode = getGeocodeNativo(context, geocodeSearch.getLatLng());
        } catch (Exception ex) {
            if (!contingencia) throw ex;
            LogUtil.w(TAG, "Geocoder: " + ex + "; usando o Google");
            geocode = null;
        }

        if (geocode == null && contingencia)
            geocode = getGeocodeGoogle(context, sharedPreferences, geocodeSearch.getLatLng());

        return geocode;
    }

    private static Geocode getGeocodeNativo(Context context, LatLng latLng) throws IOException {
        if (!Geocoder.isPresent())
            throw new IOException("Geocoder indisponível");

        Geocoder geocoder = new Geocoder(context, new Locale("pt", "BR"));
        List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        if (addresses == null || addresses.isEmpty())
            return null;

        Address address = addresses.get(0);
        String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();

        return new Geocode(address.getAddressLine(0), address.getPostalCode(), latLng.latitude, latLng.longitude,
                null, MAPS_API_NATIVO, city, getSigla(address.getAdminArea()));
    }

    private static Geocode getGeocodeGoogle(Context context, SharedPreferences sharedPreferences, LatLng latLng) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("latlng", latLng.latitude + "," + latLng.longitude);
        params.put("language", "pt-BR");
        params.put("key", CryptoSecurity.decrypt(sharedPreferences.getString("GOOGLE_WEBSERVICES_API_KEY", "")));

        JSONObject rootObject = VolleyController.getInstance(context).synchronousRequest(Request.Method.GET, GOOGLE_GEOCODE_URL, params, "GEOCODE_API", false);
        if (rootObject == null)
            throw new IOException("Geocode Google sem resposta");

        String status = rootObject.optString("status");
        if (status.equals("ZERO_RESULTS"))
            return null;
        if (!status.equals("OK"))
            throw new IOException("Geocode Google: " + status);

        // Only the first, most precise result is read.
        JSONObject result = rootObject.getJSONArray("results").getJSONObject(0);

        String postalCode = null, locality = null, municipio = null, state = null;
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            String types = component.getJSONArray("types").toString();
            if (types.contains("\"postal_code\"")) postalCode = component.getString("long_name");
            else if (types.contains("\"locality\"")) locality = component.getString("long_name");
            else if (types.contains("\"administrative_area_level_2\"")) municipio = component.getString("long_name");
            else if (types.contains("\"administrative_area_level_1\"")) state = component.getString("short_name");
        }

        // In Brazil the city often comes only as administrative_area_level_2.
        return new Geocode(result.optString("formatted_address"), postalCode, latLng.latitude, latLng.longitude,
                result.optString("place_id", null), MAPS_API_GOOGLE, locality != null ? locality : municipio, getSigla(state));
    }

    /**
     * "São Paulo" or "State of São Paulo" give "SP"; a two-letter value is kept in upper case; an
     * unknown name is returned as it came.
     */
    private static String getSigla(String estado) {
        if (estado == null) return null;
        if (estado.length() == 2) return estado.toUpperCase(Locale.ROOT);

        String nome = Normalizer.normalize(estado, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceFirst("^(state of|estado de|estado do|estado da) ", "")
                .trim();
        String sigla = SIGLAS.get(nome);
        return sigla != null ? sigla : estado;
    }
}
