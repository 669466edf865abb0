/*
 * Looks up an address for a Brazilian postal code (CEP) by trying three web services in turn on a
 * background thread. The first parsed result, or not-found, is reported on the UI thread. One
 * shared instance keeps the last Activity given to getInstance: requestEndereco captures it for
 * the UI post, while each lookup method reads the field again for its Volley request. Each lookup
 * returns null on any exception, including a null response or a missing required key, and that
 * null makes the next service be tried.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import android.app.Activity;

import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CepWebApiRequest {
    private static final String TAG = CepWebApiRequest.class.getSimpleName();
    /**
     * Created lazily in getInstance and shared by every caller.
     */
    private static CepWebApiRequest mInstance;
    private Activity mActivity;

    private CepWebApiRequest(Activity a) {
        this.mActivity = a;
    }

    /**
     * The Activity passed most recently is used for later calls.
     */
    public static synchronized CepWebApiRequest getInstance(Activity a) {
        if (mInstance == null) {
            mInstance = new CepWebApiRequest(a);
        } else {
            mInstance.mActivity = a;
        }
        return mInstance;
    }

    public interface CepWebApiCallback {
        void onSuccess(CepWebApi cepWebApi, Map<String, Object> callbackParams);
        void notFound();
    }

    public void requestEndereco(final String cep, final CepWebApiCallback callback, Map<String, Object> callbackParams) {
        // A null params map becomes an empty one, so onSuccess never receives null.
        final Map<String, Object> callbackParamsFinal = callbackParams != null ? callbackParams : new HashMap<String, Object>();
        // Captured here for the UI post, but the lookup methods read mActivity only when they run,
        // so they can use a newer Activity set in the meantime.
        final Activity activity = mActivity;
        final Thread threadCep = new Thread(new Runnable() {
            @Override
            public void run() {
                // The fallback order is getViaCep, then getPostmon, then getRepublicaVirtual, and
                // a service is queried only when the one before it returned null.
                CepWebApi innerCepWebApi = getViaCep(cep);
                if (innerCepWebApi == null) {
                    innerCepWebApi = getPostmon(cep);
                    if (innerCepWebApi == null) {
                        innerCepWebApi = getRepublicaVirtual(cep);
                    }
                }

                final CepWebApi finalCepWebApi = innerCepWebApi;
                // This posts to the activity that was current when the request was made.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalCepWebApi != null) { //sucesso ao encontrar o cep
                            callback.onSuccess(finalCepWebApi, callbackParamsFinal);
                        } else { //não encontrado
                            callback.notFound();
                        }
                    }
                });
            }
        });

        // Returns at once, and the callback runs later on the UI thread.
        threadCep.start();
    }

    private CepWebApi getViaCep(String cep) {
        try {
            String url = "https://viacep.com.br/ws/" + cep + "/json/";
            HashMap<String, String> params = new HashMap<>();
            // Runs on the worker thread started in requestEndereco. A null result makes getString
            // below throw, and the catch turns that into null.
            JSONObject object = VolleyController.getInstance(mActivity).synchronousRequest(Request.Method.GET, url, params, "CEP_CONSULTAR", false);

            LogUtil.d(TAG, "Result: " + (object != null ? object.toString() : "null"));

            // getString throws when a key is missing, so any absent field counts as a failure of
            // this service.
            String endereco = object.getString("logradouro").trim();
            String bairro = object.getString("bairro").trim();
            String cidade = object.getString("localidade").trim();
            String estado = object.getString("uf").trim();

            return new CepWebApi(endereco, bairro, cidade, estado, cep);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private CepWebApi getPostmon(String cep) {
        try {
            String url = "http://api.postmon.com.br/v1/cep/" + cep;
            HashMap<String, String> params = new HashMap<>();
            JSONObject object = VolleyController.getInstance(mActivity).synchronousRequest(Request.Method.GET, url, params, "CEP_CONSULTAR", false);

            LogUtil.d(TAG, "Result: " + (object != null ? object.toString() : "null"));

            // optString gives an empty string for a missing street or district, so this service
            // needs only city and state.
            String endereco = object.optString("logradouro").trim();
            String bairro = object.optString("bairro").trim();
            String cidade = object.getString("cidade").trim();
            String estado = object.getString("estado").trim();

            return new CepWebApi(endereco, bairro, cidade, estado, cep);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private CepWebApi getRepublicaVirtual(String cep) {
        try {
            String url = "http://cep.republicavirtual.com.br/web_cep.php";
            Map<String, String> params = new HashMap<>();
            // Unlike the other two services, the CEP is sent in the params map rather than in the
            // URL path.
            params.put("cep", cep);
            params.put("formato", "json");
            JSONObject object = VolleyController.getInstance(mActivity).synchronousRequest(Request.Method.GET, url, params, "CEP_CONSULTAR", false);

            LogUtil.d(TAG, "Result: " + (object != null ? object.toString() : "null"));

            String tipo_logradouro = object.getString("tipo_logradouro").trim();
            String logradouro = object.getString("logradouro").trim();
            // Joins the street type and name, so "Avenida" and "Paulista" give "Avenida Paulista".
            // The trim removes the leftover space when the type is empty.
            String endereco = (tipo_logradouro + " " + logradouro).trim();
            String bairro = object.getString("bairro").trim();
            String cidade = object.getString("cidade").trim();
            String estado = object.getString("uf").trim();

            return new CepWebApi(endereco, bairro, cidade, estado, cep);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
