/*
 * Loads the provider's suspension rules and then their suspension history from the web service,
 * and shows both in one RecyclerView list. onCreate reads the user id from shared preferences and
 * calls consultarRegras. Its success callback stores the parsed rules in objSuspensaoRegras and
 * only then calls listarHistorico, so the history callback can read those rules through
 * montarRegras while it builds the list. A failure of either request goes to the history error
 * handler, which hides the progress bar and offers a retry that restarts the whole chain.
 * onDestroy cancels both requests by their tags.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.SuspensaoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.ConfigPontos;
import br.com.wellaren.cluberlibrary.prestador.classe.ConfigSuspensao;
import br.com.wellaren.cluberlibrary.prestador.classe.SuspensaoHist;
import br.com.wellaren.cluberlibrary.prestador.classe.SuspensaoRegras;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The suspension rules in force, with the provider's progress towards each, followed by the
 * suspensions the provider received. The rules load first and the history after them.
 */
public class SuspensaoHistoricoActivity extends BaseActivity {

    private static final String TAG = SuspensaoHistoricoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private SuspensaoHistoricoAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Sent as prestadorID in both requests, so the rules and the history always belong to the same
     * provider.
     */
    private long usuarioId;

    /**
     * Written only by the rules callback, before the history request starts, and read by
     * montarRegras; it stays null until the rules arrive or when the response carries no rules.
     */
    private SuspensaoRegras objSuspensaoRegras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.historico_progress);
        recyclerView = findViewById(R.id.historico_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        consultarRegras();
    }

    private void consultarRegras() {
        // Both endpoints are the server_url_webservices string plus a path, called with GET and
        // the provider id as the only parameter.
        String endPoint = getString(R.string.server_url_webservices) + "Prestador/SuspensaoRegras";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        // Clears any error shown by an earlier attempt, so a retry shows the progress bar alone.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Drops rows from an earlier load, so stale rules or suspensions are not shown while the
        // new responses are pending.
        recyclerView.setAdapter(null);
        // The tag is what onDestroy passes to cancelRequest, so it must match there.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, regrasVolleyCallback, "SUSPENSAO_REGRAS_CONSULTAR");
    }

    /**
     * Leaves the progress bar alone: consultarRegras already made it visible, and the history
     * callback hides it on success or error.
     */
    private void listarHistorico() {
        String endPoint = getString(R.string.server_url_webservices) + "Prestador/SuspensaoHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, params, historicoVolleyCallback, "SUSPENSAO_HISTORICO");
    }

    private VolleyCallback regrasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // A null "SuspensaoRegras" leaves the rules out and shows the history alone.
            objSuspensaoRegras = new Gson().fromJson(response.getString("SuspensaoRegras"), SuspensaoRegras.class);

            // Requested only after the rules are parsed, so the list built on the history response
            // includes them.
            listarHistorico();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            // A rules failure reuses the history error handling: the same progress hiding, message
            // fallback and retry.
            historicoVolleyCallback.onError(errorMessage);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // Date fields of SuspensaoHist are read with this pattern, which has seconds and no
            // time zone part.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // A JSON null here parses to a null list, which the check below handles like an empty
            // one.
            List<SuspensaoHist> suspensoes = gson.fromJson(response.getString("SuspensaoHist"),
                    new TypeToken<ArrayList<SuspensaoHist>>(){}.getType());

            // Holds section headers, Regra rows and SuspensaoHist rows in display order; the
            // adapter receives this mixed list as it is.
            List<Object> itens = new ArrayList<>();

            List<Object> regras = montarRegras();
            // A header is added only when its section has rows, so no empty heading appears. With
            // no rules and two suspensions the list has three items: the suspensions header and
            // the two suspensions.
            if (!regras.isEmpty()) {
                itens.add(GenericObject.createSection(getString(R.string.suspensao_historico_section_regras)));
                itens.addAll(regras);
            }
            if (suspensoes != null && !suspensoes.isEmpty()) {
                itens.add(GenericObject.createSection(getString(R.string.suspensao_historico_section_suspensoes)));
                itens.addAll(suspensoes);
            }

            // The empty view appears only when there are neither rules nor suspensions.
            if (!itens.isEmpty()) { // Lista Dados
                adapter = new SuspensaoHistoricoAdapter(activity, itens);
                recyclerView.setAdapter(adapter);
            } else { // Lista Vazia
                showEmptyView(getString(R.string.msg_suspensao_historico_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            // LogUtil.d writes only in debug builds.
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the default error text, so the error view
            // never shows a blank message.
            if (msg.isEmpty()) msg = getString(R.string.msg_suspensao_historico_listar_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Starts again from the rules, so both parts are fresh.
                    consultarRegras();
                }
            });
        }
    };

    /**
     * The points rules, then one row per enabled suspension criterion. The text methods of
     * ConfigSuspensao do not check the flags, so each criterion is checked here. The general
     * points criterion follows the points balance itself and has no progress.
     */
    private List<Object> montarRegras() {
        List<Object> regras = new ArrayList<>();
        // The empty result makes the history callback skip the rules section and its header.
        if (objSuspensaoRegras == null) return regras;

        Resources resources = getResources();
        ConfigPontos objConfigPontos = objSuspensaoRegras.getObjConfigPontos();
        ConfigSuspensao objConfigSuspensao = objSuspensaoRegras.getObjConfigSuspensao();
        SuspensaoRegras.Progresso objProgresso = objSuspensaoRegras.getObjSuspensaoProgresso();
        // Without progress every target is passed as 0, which shows the text alone.
        boolean progresso = objProgresso != null;

        if (objConfigPontos != null) {
            // The points rules are a single text row built from six configured values; the zero
            // progress and target show the text alone.
            regras.add(new SuspensaoHistoricoAdapter.Regra(getString(R.string.suspensao_regras_text_pontos,
                    objConfigPontos.getPontosIniciais(), objConfigPontos.getPontosMaximo(),
                    objConfigPontos.getPontosAceitar(), objConfigPontos.getPontosRejeitar(),
                    objConfigPontos.getPontosTimeout(), objConfigPontos.getPontosCancelar()), 0, 0));
        }

        if (objConfigSuspensao != null) {
            if (objConfigSuspensao.isPtsGeralSuspende()) {
                regras.add(new SuspensaoHistoricoAdapter.Regra(objConfigSuspensao.getPtsGeralSuspensaoText(resources), 0, 0));
            }
            if (objConfigSuspensao.isPtsPeriodoSuspende()) {
                // The configured quantity is passed both to the progress getter and as the row's
                // target.
                int max = objConfigSuspensao.getPtsPeriodoQtde();
                regras.add(new SuspensaoHistoricoAdapter.Regra(objConfigSuspensao.getPtsPeriodoSuspensaoText(resources),
                        progresso ? objProgresso.getPontosPeriodoProgressoOrMin(max) : 0, progresso ? max : 0));
            }
            if (objConfigSuspensao.isPtsSeguidosPerdaSuspende()) {
                // Same pattern as the period rule: the configured quantity is the target, and
                // progress is only read when the response had it.
                int max = objConfigSuspensao.getPtsSeguidosQtde();
                regras.add(new SuspensaoHistoricoAdapter.Regra(objConfigSuspensao.getPtsSeguidosPerdaSuspensaoText(resources),
                        progresso ? objProgresso.getPontosSeguidosProgressoOrMin(max) : 0, progresso ? max : 0));
            }
            if (objConfigSuspensao.isSuspGeral()) {
                // Each criterion follows the same pattern, adding a row only when its flag is on,
                // so disabled criteria produce no row.
                int max = objConfigSuspensao.getSuspGeralQtde();
                regras.add(new SuspensaoHistoricoAdapter.Regra(objConfigSuspensao.getSuspGeralSuspensaoText(resources),
                        progresso ? objProgresso.getSuspensoesSeguidasProgressoOrMin(max) : 0, progresso ? max : 0));
            }
            if (objConfigSuspensao.isSuspPeriodo()) {
                int max = objConfigSuspensao.getSuspPeriodoQtde();
                regras.add(new SuspensaoHistoricoAdapter.Regra(objConfigSuspensao.getSuspPeriodoSuspensaoText(resources),
                        progresso ? objProgresso.getSuspensoesPeriodoProgressoOrMin(max) : 0, progresso ? max : 0));
            }
        }

        // Order is fixed: points rules first, then the enabled criteria in the order checked
        // above.
        return regras;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tags keeps a response that arrives after the activity is gone from
        // reaching the callbacks, which touch its views.
        VolleyController.getInstance(activity).cancelRequest("SUSPENSAO_REGRAS_CONSULTAR", "SUSPENSAO_HISTORICO");
    }
}
