/*
 * Lists the history items (acompOuHist "H", devolucao true) for the stored USUARIO_ID, and tapping
 * a row opens DevolucaoDetalheActivity. onCreateView prepares the list and calls listarHistorico.
 * That method hides the error view, shows progress, clears the adapter and sends a Volley GET
 * tagged "HISTORICO_LISTAR". historicoVolleyCallback then sets a DevolucaoAdapter, shows the empty
 * message, or shows an error view whose retry repeats the load. onDestroy cancels the pending
 * request by that tag.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.DevolucaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DevolucaoHistoricoFragment extends BaseFragment {

    private static final String TAG = DevolucaoHistoricoFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    private DevolucaoAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devolucao_historico, container, false);

        // The error and data views are bound before listarHistorico runs, since it and its
        // callback switch between them.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // The cached Activity serves as the Context for views, adapter, intents and
        // VolleyController, and is null-checked before the adapter is built.
        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.devolucao_historico_progress);

        recyclerView = view.findViewById(R.id.devolucao_historico_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The history is requested on every view creation.
        listarHistorico();

        return view;
    }

    /**
     * CallBack
     */
    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        // The progress bar is hidden before anything else, so it never stays visible after a
        // reply. A null decoded list or null activity leaves the screen without rows or message.
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + result.toString());

            progressBar.setVisibility(View.GONE);

            // A reply without the "SolicitacaoPrestador" key makes getString throw JSONException
            // out of onSuccess.
            List<SolicitacaoPrestador> list = SolicitacaoPrestador.decodeJsonList(result.getString("SolicitacaoPrestador"));
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    // A fresh adapter per successful load carries listClickListener, so taps open
                    // the detail screen.
                    adapter = new DevolucaoAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_devolucao_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // An empty server message is replaced by the default history error text, so the error
            // view always has text.
            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_historico_listar_erro_default);
            }

            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry repeats the full load, hiding the error view and showing progress
                    // again.
                    listarHistorico();
                }
            });
        }
    };

    /**
     * Listener de click
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoPrestador>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoPrestador item) {
            // The tapped item is passed under EXTRA_KEY and the detail screen is started with
            // request code 1001.
            Intent intent = new Intent(activity, DevolucaoDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, item);
            startActivityForResult(intent, 1001);
        }
    };

    /**
     * Listar Historico
     * */
    private void listarHistorico() {
        // A missing USUARIO_ID falls back to 0. For example, a stored 7 sends prestadorID=7,
        // acompOuHist=H, solicitacaoID=0, devolucao=true.
        long usuario = sharedPreferences.getLong("USUARIO_ID", 0);

        String webServiceUrl = getString(R.string.server_url_webservices);
        String url = webServiceUrl + "Prestador/Solicitacoes";

        // prestadorID=prestadorID&acompOuHist=acompOuHist&solicitacaoID=solicitacaoID
        // acompOuHist = A ou H
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuario));
        params.put("acompOuHist", "H");
        params.put("solicitacaoID", String.valueOf(0L));
        params.put("devolucao", String.valueOf(true));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removing the adapter clears the previous rows while the new request is pending.
        recyclerView.setAdapter(null);
        // "HISTORICO_LISTAR" is the tag cancelled in onDestroy, so both strings must stay equal.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, historicoVolleyCallback, "HISTORICO_LISTAR");
    }

    /**
     * Result da activity de Detalhe
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // It only delegates to super, so coming back from the detail screen with code 1001 does
        // not reload the history.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cancel uses the same tag as makeRequest, so only this screen's pending list request
        // is dropped.
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_LISTAR");
    }
}
