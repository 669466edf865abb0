package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.AppVersion;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.ConfigMapsApiService;
import br.com.wellaren.cluberlibrary.prestador.service.ConfigSistemaService;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.GifDrawableImageViewTarget;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * First screen, opened by AppOpenActivity. While the splash image shows, the system settings load
 * through ConfigSistemaService (answered by the local broadcast ACTION_CONFIG_SISTEMA) and the
 * maps settings through ConfigMapsApiService; then the app version is checked, and after at least
 * ClUber.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH ms the main screen opens for a logged-in provider,
 * the login otherwise.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private Handler handler;

    private ImageView imgSplash;
    private ProgressBar progressBar;

    /**
     * When the screen started showing, so the minimum display time counts the loading too.
     */
    private long inicioExibicao;

    /**
     * True while a settings load is awaited. A later ACTION_CONFIG_SISTEMA (e.g. from a push) is
     * then ignored, so the next screen opens only once.
     */
    private boolean aguardandoConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        handler = new Handler(Looper.getMainLooper());
        inicioExibicao = SystemClock.elapsedRealtime();

        imgSplash = findViewById(R.id.splash_img);
        progressBar = findViewById(R.id.splash_progress);

        // 0 means no splash image was set for this build.
        if (ClUber.Defaults.SPLASH_GIF_RES != 0) {
            Glide.with(activity)
                    .load(ClUber.Defaults.SPLASH_GIF_RES)
                    .into(new GifDrawableImageViewTarget(imgSplash, ClUber.Defaults.SPLASH_GIF_LOOP_COUNT));
        }

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mConfigSistemaReceiver, new IntentFilter("ACTION_CONFIG_SISTEMA"));

        // The maps settings are stored by the service and broadcast nothing, so nothing waits for
        // them.
        startService(new Intent(getApplicationContext(), ConfigMapsApiService.class));

        carregarConfigSistema();
    }

    private void carregarConfigSistema() {
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        aguardandoConfig = true;

        startService(new Intent(getApplicationContext(), ConfigSistemaService.class));
    }

    /**
     * The service broadcasts once per run: EXTRA_OK true when the settings were saved, false after
     * its last attempt failed.
     */
    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());

            if (!aguardandoConfig || !"ACTION_CONFIG_SISTEMA".equals(intent.getAction()))
                return;

            aguardandoConfig = false;

            // Settings saved earlier by this same build are good enough when the server can't be
            // reached now; settings of another build, or none, are not.
            boolean ok = intent.getBooleanExtra(ConfigSistemaService.EXTRA_OK, false);
            if (ok || sharedPreferences.getInt("APP_BUILD_VERSION_CODE", -1) == ClUber.AppBuild.VERSION_CODE) {
                verificarVersao();
            } else {
                progressBar.setVisibility(View.GONE);
                showErrorView(getString(R.string.msg_splash_config_erro_default), new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        carregarConfigSistema();
                    }
                });
            }
        }
    };

    private void verificarVersao() {
        String url = getString(R.string.server_url_webservices) + "AppVersion";

        Map<String, String> params = new HashMap<>();
        params.put("plataforma", "A");
        params.put("tipoEntidadeID", String.valueOf(2));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, appVersionVolleyCallback, "APP_VERSION_CONSULTAR");
    }

    private VolleyCallback appVersionVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "appVersionVolleyCallback: onSuccess: " + response.toString());

            AppVersion appVersion = new Gson().fromJson(response.getString("AppVersion"), AppVersion.class);

            if (appVersion != null && appVersion.needUpdate())
                exibirAtualizacao(appVersion);
            else
                abrirProximaTela();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "appVersionVolleyCallback: onError: " + error);

            // Only a version the server reports as required stops the app; when the check can't be
            // made, the app goes on.
            abrirProximaTela();
        }
    };

    /**
     * The required update can't be dismissed: the button opens the store page and the app closes.
     */
    private void exibirAtualizacao(final AppVersion appVersion) {
        progressBar.setVisibility(View.GONE);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_splash_atualizacao_titulo)
                .setMessage(R.string.msg_splash_atualizacao)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_splash_atualizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(appVersion.getStoreAppUrl()))
                            AppUtil.openWebPage(activity, appVersion.getStoreAppUrl());
                        finish();
                    }
                })
                .show();
    }

    private void abrirProximaTela() {
        long exibido = SystemClock.elapsedRealtime() - inicioExibicao;
        long espera = Math.max(0, ClUber.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH - exibido);

        handler.postDelayed(abrirTelaRunnable, espera);
    }

    private Runnable abrirTelaRunnable = new Runnable() {
        @Override
        public void run() {
            // A stored provider id means a session is open.
            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

            Intent intent = new Intent(activity, usuarioId > 0 ? NavigationActivity.class : LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(abrirTelaRunnable);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mConfigSistemaReceiver);
        VolleyController.getInstance(activity).cancelRequest("APP_VERSION_CONSULTAR");
    }
}
