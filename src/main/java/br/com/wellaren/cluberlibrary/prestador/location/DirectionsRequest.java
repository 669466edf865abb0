/*
 * Fetches a route from the app's own web service, whose reply names the maps provider used and
 * wraps that provider's response, and delivers the result as a Directions to a callback. The
 * public overloads wrap a single destination in a list and load the app's SharedPreferences. A
 * worker thread then makes the request, parses it with Directions.fromDevBase, and posts
 * onSuccess, notFound or onError to the Activity's UI thread. The caller's params map, or an empty
 * one if it was null, is handed to whichever callback runs.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DirectionsRequest {
    private static final String TAG = DirectionsRequest.class.getSimpleName();

    public interface DirectionsCallback {
        void onSuccess(Directions directions, Map<String, Object> callbackParams);
        void onError(Exception ex, Map<String, Object> callbackParams);
        void notFound(Map<String, Object> callbackParams);
    }

    public static void getDirections(final Activity activity, LatLng latLngOrigin, LatLng latLngDestination, final DirectionsCallback callback, Map<String, Object> callbackParams, boolean buscarAlternativa) {
        // Capacity 1 fits the single destination, which is then passed to the list overload.
        List<LatLng> listLatLngDestination = new ArrayList<>(1);
        listLatLngDestination.add(latLngDestination);
        DirectionsRequest.getDirections(activity, latLngOrigin, listLatLngDestination, callback, callbackParams, buscarAlternativa);
    }

    public static void getDirections(final Activity activity, LatLng latLngOrigin, final List<LatLng> listLatLngDestination, final DirectionsCallback callback, Map<String, Object> callbackParams, boolean buscarAlternativa) {
        // getDirectionsInner later reads the user id for the request from these preferences.
        final SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        DirectionsRequest.getDirections(activity, sharedPreferences, latLngOrigin, listLatLngDestination, callback, callbackParams, buscarAlternativa);
    }

    private static void getDirections(final Activity activity, final SharedPreferences sharedPreferences, final LatLng latLngOrigin, final List<LatLng> listLatLngDestination, final DirectionsCallback callback, Map<String, Object> callbackParams, final boolean buscarAlternativa) {
        final Map<String, Object> callbackParamsFinal = callbackParams != null ? callbackParams : new HashMap<String, Object>();

        // The request runs off the UI thread, and each result path posts back through
        // activity.runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Directions directions = getDirectionsInner(activity, sharedPreferences, latLngOrigin, listLatLngDestination, buscarAlternativa);
                    // Null means the provider response was not successful or the provider id was
                    // unknown, and it is reported as notFound.
                    if (directions != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(directions, callbackParamsFinal);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.notFound(callbackParamsFinal);
                            }
                        });
                    }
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

    //Pode retornar null
    private static Directions getDirectionsInner(Context context, SharedPreferences sharedPreferences, LatLng latLngOrigin, List<LatLng> listLatLngDestination, boolean buscarAlternativa) throws Exception {
        // When the USUARIO_ID preference is missing, 0 is sent as the user id.
        return getDirectionsDevBase(context, latLngOrigin, listLatLngDestination, sharedPreferences.getLong("USUARIO_ID", 0));
    }

    private static Directions getDirectionsDevBase(Context context, LatLng latLngOrigin, List<LatLng> listLatLngDestination, long usuarioId) throws Exception {
        JSONObject jsonObject = getJSONObjectDevBase(context, latLngOrigin, listLatLngDestination, usuarioId);
        return Directions.fromDevBase(context, jsonObject);
    }

    private static JSONObject getJSONObjectDevBase(Context context, LatLng latLngOrigin, List<LatLng> listLatLngDestination, long usuarioId) {
        // The endpoint path is appended to the base URL resource as is, with no separator added.
        String url = context.getString(R.string.server_url_webservices) + "ConfigMapsApi/Directions";

        Map<String, String> params = new HashMap<>();
        // A fixed entity type of 2 is sent with every request.
        params.put("TipoEntidadeID", String.valueOf(2));
        params.put("UsuarioID", String.valueOf(usuarioId));
        params.put("LatOrig", String.valueOf(latLngOrigin.latitude));
        params.put("LngOrig", String.valueOf(latLngOrigin.longitude));
        // The destinations are sent as a JSON array of AppLatLng objects holding lat and lng as
        // strings, for example [{"lat":"-23.5","lng":"-46.6"}].
        params.put("LatLngDestino", new Gson().toJson(AppLatLng.listByLatLngs(listLatLngDestination)));

        // Runs on the worker thread. Its result goes to Directions.fromDevBase, where a null makes
        // getJSONObject throw, which ends in onError.
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, url, params, "DIRECTIONS_API");
    }
}
