/*
 * Lists referral campaigns for the stored user and lets them generate and share a referral code
 * for each campaign. onCreate reads USUARIO_ID and starts a GET; the decoded campaigns get section
 * entries added and go into a CampanhaIndicacaoAdapter, while errors show an error view with a
 * retry. Item buttons either POST a code request or open a share sheet. The generate callback
 * searches the adapter's list for the matching campaign and updates it in place, or reloads the
 * whole list when no match is found. adapter is assigned only by a non-empty successful load, and
 * the generate callback reuses it. The options menu opens the referral history screen.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.CampanhaIndicacaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.prestador.classe.IndicacaoDE;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CampanhaIndicacaoActivity extends BaseActivity {

    private static final String TAG = CampanhaIndicacaoActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;

    private CampanhaIndicacaoAdapter adapter;

    private SharedPreferences sharedPreferences;

    private Activity activity;

    /**
     * Read once in onCreate, and 0 if the key is absent; it is sent as usuarioID in both requests.
     */
    private long usuarioId;

    /**
     * The clicked view's id picks the action. item is cast to CampanhaIndicacao, so these button
     * clicks must come from campaign rows and not from section entries.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Object>() {
        @Override
        public void onClickListener(View view, int position, Object item) {
            int id = view.getId();
            CampanhaIndicacao objCampanhaIndicacao = (CampanhaIndicacao) item;

            if (id == R.id.item_campanha_indicacao_btn_gerar) {
                gerarIndicacao(objCampanhaIndicacao);
            }
            else if (id == R.id.item_campanha_indicacao_btn_share) {
                compartilharCodigo(objCampanhaIndicacao);
            }

        }
    };

    private VolleyCallback campanhaIndicacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressBar.setVisibility(View.GONE);

            List<CampanhaIndicacao> list = CampanhaIndicacao.decodeJsonList(result.getString("CampanhaIndicacao"));
            // The adapter is set only for a non-empty list. An empty or null list leaves the
            // recycler empty, because listarCampanhaIndicacao cleared it, and shows no error view.
            if (activity != null && list != null && !list.isEmpty()) {
                // The returned list mixes section entries with campaigns, which is why items are
                // typed Object and later checked with instanceof.
                List<Object> listItems = CampanhaIndicacao.addSectionsToList(getResources(), list);

                adapter = new CampanhaIndicacaoAdapter(activity, listItems, listClickListener, null);
                recyclerView.setAdapter(adapter);
            }

        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "campanhaIndicacaoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_campanha_indicacao_load_erro_default);
            }

            // Retry reruns the whole load, which hides the error view again and shows the progress
            // bar.
            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarCampanhaIndicacao();
                }
            });
        }
    };

    private VolleyCallback gerarIndicacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            IndicacaoDE objIndicacaoDE = IndicacaoDE.decodeJson(result.getString("IndicacaoDE"));

            // -1 means no row matched the generated code's campaign.
            int indexItem = -1;

            if (objIndicacaoDE != null) {
                // Linear scan over the adapter's list that skips section entries and stops at the
                // first equal campanhaIndicacaoID. For example, with [section, campaign 5,
                // campaign 7] and a response for campaign 7, indexItem becomes 2.
                for (int i = 0, l = adapter.getItemCount(); i < l; i++) {
                    Object obj = adapter.getList().get(i);
                    if (obj instanceof CampanhaIndicacao) {
                        CampanhaIndicacao objCampanhaIndicacao = (CampanhaIndicacao) obj;
                        if (objIndicacaoDE.getCampanhaIndicacaoID() == objCampanhaIndicacao.getCampanhaIndicacaoID()) {
                            indexItem = i;
                            break;
                        }
                    }
                }
            }

            // On a match only that row's code is replaced and refreshed through changeItem. When
            // the response decodes to null or no row matches, the whole list is reloaded instead.
            if (indexItem > -1) {
                CampanhaIndicacao objCampanhaIndicacao = (CampanhaIndicacao) adapter.getList().get(indexItem);
                objCampanhaIndicacao.setCodigo(objIndicacaoDE.getCodigo());

                adapter.changeItem(indexItem, objCampanhaIndicacao);
            }
            else {
                listarCampanhaIndicacao();
            }

        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "gerarIndicacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_campanha_indicacao_gerar_erro_default);
            }

            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campanha_indicacao);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.campanha_indicacao_progress);
        recyclerView = findViewById(R.id.campanha_indicacao_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        listarCampanhaIndicacao();
    }

    private void listarCampanhaIndicacao() {

        String url = getString(R.string.server_url_webservices) + "CampanhaIndicacao";

        HashMap<String, String> params = new HashMap<>();
        // tipoEntidadeID is always 2 here, the same value appended to the URL in gerarIndicacao.
        params.put("tipoEntidadeID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removing the old adapter hides stale rows while the reload runs.
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, campanhaIndicacaoVolleyCallback, "CAMPANHA_INDICACAO_LISTAR");

    }

    private void gerarIndicacao(CampanhaIndicacao objCampanhaIndicacao) {

        // The non-cancelable dialog blocks further taps until gerarIndicacaoVolleyCallback or
        // onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_campanha_indicacao_gerar_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "CampanhaIndicacao/GerarIndicacao";

        // All arguments go in the query string, so the POST is sent with an empty params map.
        url += "?campanhaIndicacaoID=" + objCampanhaIndicacao.getCampanhaIndicacaoID();
        url += "&tipoEntidadeID=2";
        url += "&usuarioID=" + usuarioId;

        HashMap<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, gerarIndicacaoVolleyCallback, "CAMPANHA_INDICACAO_CODIGO_GERAR");

    }

    private void compartilharCodigo(CampanhaIndicacao objCampanhaIndicacao) {

        String shareUrl = "";

        // A target type of 1 selects url_store_cliente and 2 selects url_store_prestador; any
        // other value leaves shareUrl empty.
        if (objCampanhaIndicacao.getPARA_TipoEntidadeID() == 1) {
            shareUrl = getString(R.string.url_store_cliente);
        }
        else if (objCampanhaIndicacao.getPARA_TipoEntidadeID() == 2) {
            shareUrl = getString(R.string.url_store_prestador);
        }

        // The share text is formatted with the campaign's code first and then the store URL.
        String shareText = getString(R.string.msg_campanha_indicacao_share_text, objCampanhaIndicacao.getCodigo(), shareUrl);

        AppUtil.shareText(activity, getString(R.string.msg_campanha_indicacao_share_title), shareText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both request tags this screen uses, then closes any open dialog.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("CAMPANHA_INDICACAO_LISTAR", "CAMPANHA_INDICACAO_CODIGO_GERAR");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_campanha_indicacao, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The history item opens IndicacaoHistoricoActivity, and any other item is passed to the
        // superclass.
        if (id == R.id.menu_campanha_indicacao_historico) {
            Intent it = new Intent(activity, IndicacaoHistoricoActivity.class);
            startActivity(it);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
