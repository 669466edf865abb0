/*
 * Requests the provider's weekly earnings detail and shows it as pages in a ViewPager linked to a
 * TabLayout. While loading, the tab strip is hidden and a progress bar is shown. On success the
 * tabs are labelled and shown. A missing or empty week list shows the empty view instead. A
 * failure shows an error view whose retry repeats the same request, and onDestroy cancels it by
 * its tag.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DashboardDetalhePagerAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DashboardDetalhe;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Weekly detail of the earnings: one tab per week, in the order the server sends them, each
 * labelled with the week's period.
 */
public class DashboardDetalheTabActivity extends BaseActivity {

    private static final String TAG = DashboardDetalheTabActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_detalhe_tab);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        tabLayout = findViewById(R.id.dashboard_detalhe_tabs);
        viewPager = findViewById(R.id.dashboard_detalhe_viewpager);
        progressBar = findViewById(R.id.dashboard_detalhe_progress);

        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        carregarDados();
    }

    private void carregarDados() {
        // The provider id goes in the query string; with no stored id this asks for provider 0.
        String url = getString(R.string.server_url_webservices) + "Prestador/DashboardDetalhe?prestadorID=" + usuarioId;

        hideErrorView();
        // Hiding the tabs on each load keeps tabs from an earlier result off screen during a
        // retry.
        tabLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, new HashMap<String, String>(), dashboardDetalheVolleyCallback, "DASHBOARD_DETALHE");
    }

    private VolleyCallback dashboardDetalheVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "dashboardDetalheVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            DashboardDetalhe objDashboardDetalhe = DashboardDetalhe.decodeJson(response.getString("DashboardDetalhe"));
            // A null decode result or a null week list both lead to the empty view below.
            List<DashboardDetalhe.Semana> semanas = objDashboardDetalhe == null ? null : objDashboardDetalhe.getLstSemana();

            if (semanas != null && !semanas.isEmpty()) {
                viewPager.setAdapter(new DashboardDetalhePagerAdapter(getSupportFragmentManager(), semanas));
                // Links the tabs to the pager, so tab i and page i both show week i of semanas.
                tabLayout.setupWithViewPager(viewPager);

                // The pager adapter has no page titles, so each tab is labelled here.
                for (int i = 0; i < semanas.size(); i++) {
                    DashboardDetalhe.Semana semana = semanas.get(i);
                    // Each label fills the period string with start and end dates formatted as
                    // "dd/MM".
                    tabLayout.getTabAt(i).setText(getString(R.string.dashboard_detalhe_periodo,
                            AppUtil.formatDateTime(semana.getDataInicio(), "dd/MM"),
                            AppUtil.formatDateTime(semana.getDataFim(), "dd/MM")));
                }
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                showEmptyView(getString(R.string.msg_dashboard_detalhe_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "dashboardDetalheVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the generic load-failure string.
            if (msg.isEmpty()) msg = getString(R.string.msg_dashboard_detalhe_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request if it is still pending, so its callback does not update views of a
        // destroyed screen.
        VolleyController.getInstance(activity).cancelRequest("DASHBOARD_DETALHE");
    }
}
