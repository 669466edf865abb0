/*
 * Two chained GET requests drive the screen: listarTipos fills the type selector and, on success,
 * calls listarParceiros, which the search button and the error view's retry also call. Both
 * callbacks share the progress bar, the RecyclerView and the error and empty views, and they read
 * the activity and the preferences cached in onCreateView, so onCreateView must run before any
 * request. Each request carries a tag, and onDestroy cancels both tags.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ParceiroAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceiro;
import br.com.wellaren.cluberlibrary.prestador.classe.TipoParceiro;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.ParceriaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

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

/**
 * Searches the partners by type and name. The partner types are loaded first, then every partner
 * is listed; the search button repeats the listing with the chosen filters. Tapping a partner opens
 * its detail, where the partnership is made.
 */
public class ParceriaBuscarFragment extends BaseFragment {
    /**
     * Prefixes the log lines of both callbacks.
     */
    public static final String TAG = ParceriaBuscarFragment.class.getSimpleName();

    /**
     * Cached in onCreateView and used by the requests, the callbacks and the row click; it is null
     * until then.
     */
    private Activity activity;
    /**
     * Source of USUARIO_ID, which every partner listing sends to the server.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Supplies the type filter; its items come from the first request, and getSelectedItem may
     * return null when no type is chosen.
     */
    private ClickToSelectEditText<TipoParceiro> editTipo;
    private EditText editNome;
    private Button btnBuscar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new adapter on every non-empty result instead of being updated in place.
     */
    private ParceiroAdapter adapter;

    //region Single Instance

    public ParceriaBuscarFragment() {
    }

    /**
     * Takes no arguments; all state comes from the requests made once the view exists.
     */
    public static ParceriaBuscarFragment newInstance() {
        return new ParceriaBuscarFragment();
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parceria_buscar, container, false);
        // Links the error and empty views to the data view, which showErrorView, showEmptyView and
        // hideErrorView later switch between.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        this.activity = getActivity();
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        editTipo = view.findViewById(R.id.parceria_buscar_edit_tipo);
        editNome = view.findViewById(R.id.parceria_buscar_edit_nome);
        btnBuscar = view.findViewById(R.id.parceria_buscar_btn);
        // Field initializers run at construction, before onCreateView, so the listener is already
        // non-null here even though it is declared below.
        btnBuscar.setOnClickListener(btnBuscarClickListener);

        progressBar = view.findViewById(R.id.parceria_buscar_progress);
        recyclerView = view.findViewById(R.id.parceria_buscar_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Changes in the adapter's contents do not resize the RecyclerView itself, so it can skip
        // re-measuring.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Starts the chain; partners are only listed after the types arrive.
        listarTipos();

        return view;
    }

    private View.OnClickListener btnBuscarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listarParceiros();
        }
    };

    /**
     * Opens the detail screen, passing the tapped partner as an extra under Parceiro.EXTRA_KEY.
     */
    private RecyclerViewListenerHack.OnClickListener<Parceiro> listClickListener = new RecyclerViewListenerHack.OnClickListener<Parceiro>() {
        @Override
        public void onClickListener(View view, int position, Parceiro parceiro) {
            Intent intent = new Intent(activity, ParceriaDetalheActivity.class);
            intent.putExtra(Parceiro.EXTRA_KEY, parceiro);
            startActivity(intent);
        }
    };

    //region Requisitions

    /**
     * Also runs on retry. The search stays disabled until the types are loaded.
     */
    private void listarTipos() {
        // A retry starts here, so the error view left by a failure is cleared first.
        hideErrorView();
        btnBuscar.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Empties the list while the types load, for example on a retry after a listing was shown.
        recyclerView.setAdapter(null);

        String url = getString(R.string.server_url_webservices) + "TipoParceiro";
        // The types request sends no parameters.
        Map<String, String> params = new HashMap<>();

        // The tag lets onDestroy cancel this request if the fragment ends first.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, tiposVolleyCallback, "TIPO_PARCEIRO_LISTAR");
    }

    private VolleyCallback tiposVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "tiposVolleyCallback: onSuccess: " + result.toString());

            // Gson maps each element of the "TipoParceiro" array to a TipoParceiro by field name;
            // if the array is missing, getJSONArray throws JSONException.
            JSONArray listJson = result.getJSONArray("TipoParceiro");
            Type type = new TypeToken<ArrayList<TipoParceiro>>() {
            }.getType();
            List<TipoParceiro> tipos = new Gson().fromJson(listJson.toString(), type);
            editTipo.setItems(tipos);

            // The progress bar stays visible here; the partner request started next hides it when
            // it ends.
            btnBuscar.setEnabled(true);
            // With no type chosen and no name, the first listing shows every partner.
            listarParceiros();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "tiposVolleyCallback: onError: " + errorMessage);
            // The search button stays disabled after this failure, so only the retry can load the
            // types.
            progressBar.setVisibility(View.GONE);

            String message = errorMessage.getMessage();
            // An empty server message falls back to the screen's default text for a types failure.
            if (message.isEmpty()) {
                message = getString(R.string.msg_parceria_buscar_tipos_erro_default);
            }
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retrying repeats the whole chain, types first.
                    listarTipos();
                }
            });
        }
    };

    private void listarParceiros() {
        // With no stored ID, the listing sends 0.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        TipoParceiro tipo = editTipo.getSelectedItem();

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The previous result is dropped first, so a new search never shows stale partners.
        recyclerView.setAdapter(null);

        String url = getString(R.string.server_url_webservices) + "Parceiro/ListaParceiro";
        Map<String, String> params = new HashMap<String, String>();
        params.put("tipoClientePrestadorID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));
        // 0 and an empty name mean no filter.
        params.put("tipoParceiroID", String.valueOf(tipo == null ? 0 : tipo.getTipoParceiroID()));
        // Surrounding spaces are dropped: "  Ana " is sent as "Ana", and a name made only of
        // spaces becomes an empty string.
        params.put("nome", editNome.getText().toString().trim());

        // Uses the second tag that onDestroy cancels.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, parceirosVolleyCallback, "PARCEIRO_LISTAR");
    }

    private VolleyCallback parceirosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "parceirosVolleyCallback: onSuccess: " + result.toString());

            // Hidden before parsing, so a JSONException from a missing "Parceiro" array still
            // leaves the bar hidden.
            progressBar.setVisibility(View.GONE);

            JSONArray listJson = result.getJSONArray("Parceiro");
            Type type = new TypeToken<ArrayList<Parceiro>>() {
            }.getType();
            List<Parceiro> list = new Gson().fromJson(listJson.toString(), type);

            // If either value is null, the update is skipped: the list stays empty and no empty
            // view appears.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    adapter = new ParceiroAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    // An empty result shows the empty view with its message instead of a blank
                    // list.
                    showEmptyView(getString(R.string.msg_parceria_buscar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "parceirosVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String message = errorMessage.getMessage();
            // The same fallback as for the types, using the listing's own default text.
            if (message.isEmpty()) {
                message = getString(R.string.msg_parceria_buscar_erro_default);
            }
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // The retry reads the type, the name and the user ID again, so it uses the
                    // values current at retry time, not those of the failed search.
                    listarParceiros();
                }
            });
        }
    };

    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both tags are cancelled because either request may still be pending when the fragment is
        // destroyed.
        VolleyController.getInstance(activity).cancelRequest("TIPO_PARCEIRO_LISTAR", "PARCEIRO_LISTAR");
    }
}
