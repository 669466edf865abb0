/*
 * Shows the provider's delivery history as a vertical list, reusing the pickup list's layout and
 * view ids. onCreateView sets up the list and spinner and sends one GET request for destinations.
 * historicoVolleyCallback then shows the rows, an empty message, or an error view whose retry
 * sends the request again. Tapping a row opens the delivery detail screen with the whole row
 * object, and onDestroy cancels the request by its tag.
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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.EntregaAcompanharAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaHistoricoEntregaFragment extends BaseFragment {
    private static final String TAG = "EntregaHistoricoEntregaFragment";

    /**
     * Assigned in onCreateView; serves as context for the adapter, the intent and the Volley
     * controller, and is null-checked before the list is filled.
     */
    private Activity activity;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private EntregaAcompanharAdapter adapter;

    /**
     * Overwritten by each request from the stored user ID; only read to build the prestadorID
     * parameter.
     */
    private long usuarioId;

    private SharedPreferences sharedPreferences;

    public EntregaHistoricoEntregaFragment() { }

    /**
     * No Bundle is attached; each selection of this tab in the tab screen creates a new instance.
     */
    public static EntregaHistoricoEntregaFragment newInstance() {
        return new EntregaHistoricoEntregaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout as the pickup list, so the view ids looked up below are the pickup
        // list's ids.
        View rootView = inflater.inflate(R.layout.fragment_entrega_acompanhar_coleta, container, false);

        // Hands the error and data views to the base fragment; later calls to hideErrorView,
        // showErrorView and showEmptyView pass no view and depend on this having run first.
        setupErrorView(rootView, R.id.error_view, R.id.view_data);

        activity = getActivity();

        // Preferencias compartilhadas em arquivo
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = rootView.findViewById(R.id.entrega_acompanhar_coleta_progress);
        recyclerView = rootView.findViewById(R.id.entrega_acompanhar_coleta_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Row changes do not alter the list's own size, which lets RecyclerView avoid a full
        // re-layout when its data changes.
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Loading state first, so the spinner covers the whole wait; each callback branch hides
        // it.
        startProgress();

        listarAcompanhar();

        return rootView;
    }

    /**
     * Hides any error, shows the spinner and detaches the adapter, so old rows disappear while a
     * new request is pending.
     */
    private void startProgress() {
        hideErrorView();

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
    }

    /**
     * Reads the user ID again on every call. If none is stored, 0 is sent as "0". The tag must
     * match the one cancelled in onDestroy(), and differ from the pickup tab's: the tab left is
     * destroyed after the new one has sent its request.
     */
    private void listarAcompanhar() {
        // ID do usuario logado
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Url do Web Service
        final String URL_HISTORICO_LISTAR = getString(R.string.server_url_webservices)
                + "Destino/HistoricoEntregas";

        // Parametros
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                URL_HISTORICO_LISTAR, params, historicoVolleyCallback, "HISTORICO_ENTREGA_LISTAR");
    }

    /**
     * Called from the error view's retry: back to loading, then a new request that reads the user
     * ID again.
     */
    private void listarAcompanharNovamente() {
        startProgress();
        listarAcompanhar();
    }

    /**
     * Unlike the pickup list, passes the whole tapped DestinoMercadoria under its EXTRA_KEY rather
     * than just an ID.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener =
            new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
                @Override
                public void onClickListener(View view, int position, DestinoMercadoria destinoMercadoria) {
                    Intent intent = new Intent(activity, EntregaDetalheActivity.class);
                    intent.putExtra(DestinoMercadoria.EXTRA_KEY, destinoMercadoria);
                    startActivity(intent);
                }
            };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject responseObject) throws JSONException {
            LogUtil.d(TAG, "historicoVolleyCallback: onSuccess: " + responseObject.toString());

            // Hidden before decoding so the spinner goes away even when the decode below throws.
            progressBar.setVisibility(View.GONE);

            // A missing DestinoMercadoria key makes getString throw JSONException, which leaves
            // this method rather than reaching the error view.
            List<DestinoMercadoria> destinoMercadoriaList =
                    DestinoMercadoria.decodeJsonList(responseObject.getString("DestinoMercadoria"));

            // With a null list neither rows nor the empty message appear, and the screen stays
            // blank.
            if (activity != null && destinoMercadoriaList != null) {
                if (!destinoMercadoriaList.isEmpty()) {
                    // Each response gets its own adapter, replacing the null adapter left by
                    // startProgress.
                    adapter = new EntregaAcompanharAdapter(activity, destinoMercadoriaList,
                            listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_historico_entrega_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // An empty message from the error is swapped for the default text: a "" message shows
            // msg_historico_entrega_listar_erro_default.
            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_historico_entrega_listar_erro_default);
            }

            // Retrying goes through listarAcompanharNovamente, which hides this error view before
            // sending again.
            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarAcompanharNovamente();
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // Only requests tagged for this list are cancelled, leaving the pickup list's request
        // untouched.
        super.onDestroy();

        // Cancelar requisicoes
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_ENTREGA_LISTAR");
    }
}
