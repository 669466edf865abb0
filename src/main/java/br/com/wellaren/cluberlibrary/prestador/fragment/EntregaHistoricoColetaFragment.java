/*
 * Shows the provider's pickup history as a vertical list loaded from the web service. onCreateView
 * builds the list, shows the spinner and sends one GET request. historicoVolleyCallback then fills
 * the list with a new adapter, shows the empty message, or shows the error view. That error view's
 * retry resets the screen and sends the request again. Tapping a row opens the request detail
 * screen for that row, and the request's tag lets onDestroy cancel it.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.SolicitacaoEntregaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaSolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaHistoricoColetaFragment extends BaseFragment {
    private static final String TAG = "EntregaHistoricoColetaFragment";

    /**
     * Set in onCreateView and used as the context for the adapter, the detail intent and the
     * Volley controller; the success callback checks it for null before touching the list.
     */
    private Activity activity;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoEntregaAdapter adapter;

    /**
     * Refreshed from preferences by each request; its only use is building the prestadorID
     * parameter.
     */
    private long usuarioId;

    private SharedPreferences sharedPreferences;

    public EntregaHistoricoColetaFragment() { }

    /**
     * Takes no arguments, so the fragment carries no Bundle; the tab screen creates a fresh
     * instance each time this tab is selected.
     */
    public static EntregaHistoricoColetaFragment newInstance() {
        return new EntregaHistoricoColetaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entrega_acompanhar_coleta, container, false);

        // Registers this layout's error and data views with the base fragment; it must run before
        // startProgress, whose hideErrorView and the later show calls take no view and rely on
        // this setup.
        setupErrorView(rootView, R.id.error_view, R.id.view_data);

        activity = getActivity();

        // Preferencias compartilhadas em arquivo
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = rootView.findViewById(R.id.entrega_acompanhar_coleta_progress);
        recyclerView = rootView.findViewById(R.id.entrega_acompanhar_coleta_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list's own bounds do not depend on how many rows it holds, so RecyclerView can skip
        // re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The loading state is set before the request goes out; both callback branches hide the
        // spinner again.
        startProgress();

        listarAcompanhar();

        return rootView;
    }

    /**
     * Puts the screen in its loading state: error view hidden, spinner shown, and old rows dropped
     * by removing the adapter, so a retry never shows stale rows under the spinner.
     */
    private void startProgress() {
        hideErrorView();

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
    }

    /**
     * Reads the user ID again on every call. If none is stored, 0 is sent as "0". The tag must
     * match the one cancelled in onDestroy(), and differ from the other lists': the screen left is
     * destroyed after this one has sent its request.
     */
    private void listarAcompanhar() {
        // ID do usuario logado
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Url do Web Service
        final String URL_HISTORICO_LISTAR = getString(R.string.server_url_webservices)
                + "Solicitacao/HistoricoColetas";

        // Parametros
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                URL_HISTORICO_LISTAR, params, historicoVolleyCallback, "HISTORICO_COLETA_LISTAR");
    }

    /**
     * Retry path from the error view: reset to loading, then send the same request again with a
     * freshly read user ID.
     */
    private void listarAcompanharNovamente() {
        startProgress();
        listarAcompanhar();
    }

    /**
     * Opens the request detail screen for the tapped row, passing only its request ID under
     * Solicitacao.EXTRA_SOLICITACAO_ID.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener =
            new RecyclerViewListenerHack.OnClickListener<SolicitacaoCountMercadoria>() {
                @Override
                public void onClickListener(View view, int position, SolicitacaoCountMercadoria solicitacaoCountMercadoria) {
                    Intent intent = new Intent(activity, EntregaSolicitacaoDetalheActivity.class);
                    intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoCountMercadoria.getSolicitacaoID());
                    startActivity(intent);
                }
            };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject responseObject) throws JSONException {
            LogUtil.d(TAG, "historicoVolleyCallback: onSuccess: " + responseObject.toString());

            // The spinner is hidden before decoding, so it is already gone even if the lines below
            // throw.
            progressBar.setVisibility(View.GONE);

            // getString throws JSONException when the response has no SolicitacaoCountMercadoria
            // key; onSuccess passes it on to its caller instead of showing the error view.
            List<SolicitacaoCountMercadoria> solicitacaoCountMercadoriaList =
                    SolicitacaoCountMercadoria.decodeJsonList(
                            responseObject.getString("SolicitacaoCountMercadoria"));

            // A null list leaves the screen blank: no rows and no empty message, since neither
            // branch below runs.
            if (activity != null && solicitacaoCountMercadoriaList != null) {
                if (!solicitacaoCountMercadoriaList.isEmpty()) {
                    // A new adapter is built for each response and takes the place of the one
                    // cleared in startProgress.
                    adapter = new SolicitacaoEntregaAdapter(activity, solicitacaoCountMercadoriaList,
                            listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_historico_coleta_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // An empty server message falls back to the screen's default text: getMessage()
            // returning "" shows msg_historico_coleta_listar_erro_default instead.
            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_historico_coleta_listar_erro_default);
            }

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
        // Cancels only requests carrying this list's tag, so the delivery list's request is left
        // alone.
        super.onDestroy();

        // Cancelar requisicoes
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_COLETA_LISTAR");
    }
}
