/*
 * Lists the partnerships for the logged-in user and reloads them when needed. onCreateView builds
 * the vertical list and starts listarParcerias, which clears the list, shows the progress bar and
 * sends a GET tagged "PARCERIA_LISTAR". The callback turns the JSON "Parceria" array into Parceria
 * objects with Gson and shows either an adapter or the empty-state message. On failure it shows an
 * error view whose retry runs the same load again. Tapping a row opens ParceriaDetalheActivity
 * with request code 1000, and only an OK result from it triggers a reload; onDestroy cancels any
 * pending request under the same tag.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ParceriaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.ParceriaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ParceriaParceirosFragment extends BaseFragment {
    public static final String TAG = ParceriaParceirosFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ParceriaAdapter adapter;

    //region Single Instance

    public ParceriaParceirosFragment() {
    }

    /**
     * Takes no arguments, so no Bundle is attached.
     */
    public static ParceriaParceirosFragment newInstance() {
        return new ParceriaParceirosFragment();
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parceria_parceiros, container, false);
        // Hands the error-view and data-view ids to BaseFragment before listarParcerias calls
        // hideErrorView and the callbacks show error or empty states.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // Cached because the click listener and both network callbacks use it after onCreateView
        // returns.
        this.activity = getActivity();
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.parceria_parceiros_progress);
        recyclerView = view.findViewById(R.id.parceria_parceiros_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Safe here because the RecyclerView's own size does not depend on how many rows the
        // adapter holds.
        recyclerView.setHasFixedSize(true);

        // Runs on every onCreateView, so a recreated view fetches the list again.
        listarParcerias();

        return view;
    }

    /**
     * Given to ParceriaAdapter; the request code 1000 must match the check in onActivityResult for
     * a reload to happen.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Parceria>() {
        @Override
        public void onClickListener(View view, int position, Parceria parceria) {
            Intent intent = new Intent(activity, ParceriaDetalheActivity.class);
            intent.putExtra(Parceria.EXTRA_KEY, parceria);
            startActivityForResult(intent, 1000);
        }
    };

    //region Requisitions

    private void listarParcerias() {
        // Falls back to 0 when no user id is stored, and the request is still sent with "0".
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removes the old rows while loading, including when a retry or a returning detail screen
        // starts a reload.
        recyclerView.setAdapter(null);

        String url = getString(R.string.server_url_webservices) + "Parceria/ListaParceria";
        Map<String, String> params = new HashMap<String, String>();
        params.put("tipoClientePrestadorID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));

        // The tag must match the one passed to cancelRequest in onDestroy.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, parceriasVolleyCallback, "PARCERIA_LISTAR");
    }

    private VolleyCallback parceriasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "parceriasVolleyCallback: onSuccess: " + result.toString());

            // Hidden before parsing, so it is already gone if getJSONArray throws because the
            // "Parceria" key is missing.
            progressBar.setVisibility(View.GONE);

            JSONArray listJson = result.getJSONArray("Parceria");
            // The anonymous TypeToken subclass keeps the element type ArrayList<Parceria>, which a
            // plain class literal would lose to erasure.
            Type type = new TypeToken<ArrayList<Parceria>>() {
            }.getType();
            List<Parceria> list = new Gson().fromJson(listJson.toString(), type);

            // An empty array such as [] gives an empty list, which shows the empty-state message
            // instead of an adapter.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    adapter = new ParceriaAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_parceria_parceiros_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "parceriasVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // A blank server message is replaced by the default error string.
            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_parceria_parceiros_listar_erro_default);
            }
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry repeats the whole load, which hides this error view and shows the
                    // progress bar again.
                    listarParcerias();
                }
            });
        }
    };

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or other result from the detail screen leaves the current list as it is.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            listarParcerias();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any request still pending under "PARCERIA_LISTAR".
        VolleyController.getInstance(activity).cancelRequest("PARCERIA_LISTAR");
    }
}
