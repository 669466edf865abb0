/*
 * Shows the provider's award campaigns in a vertical list loaded from the web service. onCreate
 * sets up the views, reads the stored user id and starts one GET request. The shared
 * campanhasPremiacaoVolleyCallback then fills the list, shows an empty message, or shows an error
 * view whose retry repeats the same request. The tag the request is sent with is the same string
 * onDestroy cancels, so the two must stay equal.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.CampanhaPremiacaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.CampanhaPremiacao;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CampanhaPremiacaoActivity extends BaseActivity {

    private static final String TAG = CampanhaPremiacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private CampanhaPremiacaoAdapter adapter;
    private ProgressBar progressBar;
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campanha_premiacao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.campanha_premiacao_progress);
        recyclerView = findViewById(R.id.campanha_premiacao_recyclerView);

        LinearLayoutManager darPremioLayoutManager = new LinearLayoutManager(activity);
        darPremioLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(darPremioLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Falls back to 0 when no user id is stored, and that 0 is still sent as the prestadorID
        // header.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        listarCampanhasPremiacao();
    }

    private void listarCampanhasPremiacao(){
        String endPoint = getString(R.string.server_url_webservices) + "CampanhaPremiacao/" + "CampanhasPremiacao";
        Map<String, String> headers = new HashMap<>();

        // The provider id goes in a request header rather than the URL; for example, usuarioId 42
        // becomes the header prestadorID = "42".
        headers.put("prestadorID", String.valueOf(usuarioId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Detaching the adapter clears rows from an earlier load, so a retry starts from an empty
        // list while the progress bar shows.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, endPoint, headers, campanhasPremiacaoVolleyCallback, "CAMPANHA_PREMIACAO_LISTAR");
    }

    private VolleyCallback campanhasPremiacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The list arrives as a string under CampanhaPremiacao, not as a JSON array. A missing
            // key throws JSONException out of onSuccess after the progress bar is hidden but
            // before the list is touched.
            String objApp = response.getString("CampanhaPremiacao");
            List<CampanhaPremiacao> campanhas = CampanhaPremiacao.decodeJsonList(objApp);

            // A null list leaves the screen with neither rows nor an empty view, only the hidden
            // progress bar.
            if (activity != null && campanhas != null) {
                if (!campanhas.isEmpty()) { // Lista Dados
                    adapter = new CampanhaPremiacaoAdapter(activity, campanhas);
                    recyclerView.setAdapter(adapter);
                } else { // Lista Vazia
                    showEmptyView(getString(R.string.msg_campanha_premiacao_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "campanhasPremiacaoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            // An empty server message is replaced by the default listing error text, so the error
            // view never shows a blank message.
            if (msg.isEmpty()) msg = getString(R.string.msg_campanha_premiacao_listar_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry repeats the whole load, which also hides the error view and clears the
                    // list again.
                    listarCampanhasPremiacao();
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag string as the request in listarCampanhasPremiacao; the two must match
        // for this cancel to target that request.
        VolleyController.getInstance(activity)
                .cancelRequest("CAMPANHA_PREMIACAO_LISTAR");
    }
}
