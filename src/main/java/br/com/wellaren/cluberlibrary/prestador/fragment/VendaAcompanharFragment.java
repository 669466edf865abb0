/*
 * Loads the provider's sales in follow-up state from the web service, lists them, and opens a
 * detail screen when one is tapped. onCreateView sets up the list and calls listarAcompanhar.
 * listarAcompanhar sends a GET tagged "VENDA_ACOMPANHAR_LISTAR" whose response goes to
 * acompanharVolleyCallback. That callback fills a VendaAdapter, shows an empty message, or shows
 * an error view whose retry repeats the request. Coming back from the detail screen with RESULT_OK
 * reloads the list, and onDestroy cancels pending requests under the same tag.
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
import br.com.wellaren.cluberlibrary.prestador.adapter.VendaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class VendaAcompanharFragment extends BaseFragment {

    private static final String TAG = VendaAcompanharFragment.class.getSimpleName();

    /**
     * Set in onCreateView and used as the context for the adapter, the detail intent and
     * VolleyController.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private VendaAdapter adapter;

    public static VendaAcompanharFragment newInstance() {
        return new VendaAcompanharFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venda_acompanhar, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getActivity();
        // Must be assigned before listarAcompanhar runs, since that method reads USUARIO_ID from
        // it.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        // Instânciando o ProgressBar
        progressBar = view.findViewById(R.id.venda_acompanhar_progress);

        // Instânciando o RecyclerView
        recyclerView = view.findViewById(R.id.venda_acompanhar_recyclerView);

        // Usar um LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Para melhorar o desempenho se as modificações
        // de conteúdo não alterarão o tamanho do layout
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Listar as vendas em acompanhamento
        listarAcompanhar();

        return view;
    }

    /**
     * Can be called again by the retry button and after the detail screen returns OK; each call
     * resets the screen before requesting. When USUARIO_ID is absent the default 0 is sent as
     * prestadorID "0".
     */
    private void listarAcompanhar() {

        // Capturando os dados das SharedPreferences
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Montando a url de chamada ao WebService
        String url = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";

        // Montando os parâmetros de chamada ao WebService
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));
        // "A" is what separates this request from the history fragment, which sends "H" to the
        // same endpoint with otherwise identical parameters.
        params.put("acompOuHist", "A");
        params.put("solicitacaoID", String.valueOf(0L));
        // String.valueOf(true) sends the literal text "true".
        params.put("venda", String.valueOf(true));

        // Limpa o erro, mostra o progressbar e limpa a recyclerview
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removing the adapter clears rows from a previous load while the new request is pending.
        recyclerView.setAdapter(null);

        // Entrando em contato com o WebService
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, acompanharVolleyCallback, "VENDA_ACOMPANHAR_LISTAR");
    }

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + result.toString());

            progressBar.setVisibility(View.GONE);

            // The response must contain a string field "SolicitacaoPrestador"; if it is missing,
            // getString throws JSONException, which leaves onSuccess.
            List<SolicitacaoPrestador> itens = SolicitacaoPrestador.decodeJsonList(result.getString("SolicitacaoPrestador"));

            // When the decoded list is null or the activity is gone, nothing is shown after the
            // progress bar hides.
            if (activity != null && itens != null) {
                if (!itens.isEmpty()) {

                    // Adapter
                    adapter = new VendaAdapter(activity, itens, listClickListener, null);

                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_venda_acompanhar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);

            // An empty server message is replaced with the screen's default error text.
            String message = error.getMessage().isEmpty() ? getString(R.string.msg_venda_acompanhar_listar_erro_default) : error.getMessage();

            // The retry calls listarAcompanhar, which hides this error view again before
            // requesting.
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarAcompanhar();
                }
            });
        }
    };

    /**
     * Opens VendaDetalheActivity with the tapped SolicitacaoPrestador as an extra.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoPrestador>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoPrestador o) {
            Intent intent = new Intent(activity, VendaDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, o);
            // Request code 1000 is the one onActivityResult checks to decide whether to reload.
            startActivityForResult(intent, 1000);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is refreshed only when the detail screen reports RESULT_OK; cancellation or
        // other request codes leave it as is.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            listarAcompanhar();
        }
    }

    @Override
    public void onDestroy() {
        // The tag passed here must match the one given to makeRequest in listarAcompanhar.
        super.onDestroy();

        // Cancelando a Requisição do WebService
        VolleyController.getInstance(activity).cancelRequest("VENDA_ACOMPANHAR_LISTAR");
    }
}
