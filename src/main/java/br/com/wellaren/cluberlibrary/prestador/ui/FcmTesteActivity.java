/*
 * Runs a push-notification diagnostic in steps and shows each step's result with a progress bar,
 * an icon and a message. iniciarTeste checks battery optimization synchronously, then fetches the
 * Firebase token; a successful fetch posts it to the server, and a successful post saves it to
 * preferences under "FCM_ID" and asks the server to send a test push. The push counts as received
 * only when a local broadcast with action "ACTION_FCM_TESTE" arrives; the receiver is registered
 * in onCreate and unregistered in onDestroy, which also cancels both tagged requests. Any failure
 * ends the chain: the step turns red, the diagnostic is marked complete and the test button comes
 * back so the user can rerun it. A device-specific help row is shown only when XiaomiUtil detects
 * such a device.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.util.XiaomiUtil;

import com.android.volley.Request;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmTesteActivity extends BaseActivity {

    private static String TAG = "FcmTesteActivity";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextView textDiagnosticoMsg;
    private TextView textTokenMsg;
    private TextView textPushMsg;
    private TextView textOtimizacaoMsg;
    private ImageView imgToken;
    private ImageView imgPush;
    private ImageView imgOtimizacao;
    private ProgressBar progressBarToken;
    private ProgressBar progressBarPush;
    private Button btnTeste;
    private ViewGroup viewOtimizacao;
    private ViewGroup viewXiaomi;
    private View viewXiaomiLinha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_teste);
        setDisplayHomeAsUpEnabled(true, true);

        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this);


        textDiagnosticoMsg = findViewById(R.id.fcm_teste_text_diagnostico_msg);
        textTokenMsg = findViewById(R.id.fcm_teste_text_token_msg);
        textPushMsg = findViewById(R.id.fcm_teste_text_push_msg);
        textOtimizacaoMsg = findViewById(R.id.fcm_teste_text_otimizacao_msg);
        imgToken = findViewById(R.id.fcm_teste_img_token);
        imgPush = findViewById(R.id.fcm_teste_img_push);
        imgOtimizacao = findViewById(R.id.fcm_teste_img_otimizacao);
        progressBarToken = findViewById(R.id.fcm_teste_progress_token);
        progressBarPush = findViewById(R.id.fcm_teste_progress_push);
        btnTeste = findViewById(R.id.fcm_teste_btn);
        viewOtimizacao = findViewById(R.id.fcm_teste_view_otimizacao);
        viewXiaomi = findViewById(R.id.fcm_teste_view_xiaomi);
        viewXiaomiLinha = findViewById(R.id.fcm_teste_linha_xiaomi);

        btnTeste.setOnClickListener(btnTesteClickListener);
        viewOtimizacao.setOnClickListener(viewOtimizacaoClickListener);
        viewXiaomi.setOnClickListener(viewXiaomiClickListener);

        // Registrar receiver
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(mFcmTesteReceiver, new IntentFilter("ACTION_FCM_TESTE"));

        isXiaomi();
        iniciarTeste();
    }

    /**
     * Returns every step to its empty state. The optimization row is disabled here and is enabled
     * again only when isIgnoringBatteryOptimizations finds a warning, so tapping does nothing
     * otherwise.
     */
    private void resetViews() {
        textDiagnosticoMsg.setText(null);
        imgToken.setImageDrawable(null);
        textTokenMsg.setText(null);
        progressBarToken.setVisibility(View.GONE);
        textPushMsg.setText(null);
        imgPush.setImageDrawable(null);
        progressBarPush.setVisibility(View.GONE);
        textOtimizacaoMsg.setText(null);
        imgOtimizacao.setImageDrawable(null);
        viewOtimizacao.setEnabled(false);
        btnTeste.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: reset first, then the synchronous battery check, then verificarFCM, which
     * starts the asynchronous token, server and push chain.
     */
    private void iniciarTeste() {
        // Reset views
        resetViews();

        // Iniciar processamento
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_processando);
        // INVISIBLE keeps the button's layout space, so the screen does not shift while the test
        // runs.
        btnTeste.setVisibility(View.INVISIBLE);
        isIgnoringBatteryOptimizations();

        verificarFCM();
    }

    private void verificarFCM() {
        // Recuperar token do FCM
        progressBarToken.setVisibility(View.VISIBLE);
        textTokenMsg.setText(R.string.msg_fcm_teste_token_firebase_processando);

        // The listener runs when the Firebase task finishes; on failure showErrorToken ends the
        // diagnostic and the push step never starts.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            LogUtil.w(TAG, "isSuccessful: " + task.isSuccessful());
                            showErrorToken(getString(R.string.msg_fcm_teste_token_firebase_erro_default));
                            return;
                        }

                        // Recuperar token
                        String token = task.getResult().getToken();

                        // Atualizar token
                        atualizarFCM(token);
                    }
                });
    }

    /**
     * The token goes into two maps: body is sent to the server, while params is handed back to the
     * callback so onSuccess can read the token without fetching it again.
     */
    private void atualizarFCM(final String token) {
        // Processando
        textTokenMsg.setText(R.string.msg_fcm_teste_token_web_processando);

        // Recuperar usuarioId
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);

        // URL
        String baseUrl = getString(R.string.server_url_webservices);
        String url = baseUrl + "Prestador/AtualizarFcm?prestadorID=" + usuarioId;

        // Body
        Map<String, String> body = new HashMap<>();
        body.put("fcmId", token);
        body.put("plataforma", "A");

        // Params
        Map<String, Object> params = new HashMap<>();
        params.put("fcmId", token);

        // Atualizar token para o prestador
        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.POST, url, body, atualizarFCMCallbackParams, params, "FCM_ATUALIZAR");
    }

    private VolleyCallbackParams atualizarFCMCallbackParams = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            // Recuperar token
            String token = (String) params.get("fcmId");

            // Salvar token nas preferences
            SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("FCM_ID", token)
                    .apply();

            // Obter response
            String success = null;
            if (response.optBoolean("AtualizarFcm")) {
                success = getString(R.string.msg_fcm_teste_token_web_ok);
            }

            progressBarToken.setVisibility(View.GONE);
            imgToken.setImageResource(R.drawable.ic_check_circle_green_24dp);
            textTokenMsg.setText(success);

            // Verificar push
            verificarPush();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "atualizarFCMCallbackParams: onError: " + errorMessage);

            // Tratativa de erros
            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_fcm_teste_token_web_erro_default);
            }
            showErrorToken(errorMsg);
        }
    };

    /**
     * Sends a POST with an empty body; the provider id travels only in the query string.
     */
    private void verificarPush() {
        // Enviar push
        progressBarPush.setVisibility(View.VISIBLE);
        textPushMsg.setText(R.string.msg_fcm_teste_push_processando);

        // Recuperar usuarioId
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);

        // Request
        String baseUrl = getString(R.string.server_url_webservices);
        String url = baseUrl + "Prestador/EnviarPush?prestadorID=" + usuarioId;

        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.POST, url, params, enviarPushCallback, "FCM_ENVIAR_PUSH");
    }

    private VolleyCallback enviarPushCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // The push bar is visible only while this step is pending, since resetViews,
            // showErrorPush and the receiver all hide it. If the broadcast arrived before this
            // HTTP reply, the reply is dropped and does not overwrite the finished state.
            if (progressBarPush.getVisibility() != View.VISIBLE) {
                return;
            }

            // OK
            int success = response.optInt("success");
            // A positive count only means the server sent the push. The progress bar stays visible
            // until the broadcast arrives, and the button is shown so the test can be run again.
            if (success > 0) {
                String msg = getString(R.string.msg_fcm_teste_push_web_ok);
                textPushMsg.setText(msg);
                btnTeste.setVisibility(View.VISIBLE);
            } else {
                // Request failure
                int failure = response.optInt("failure");
                String msg;
                // For example, a reply with success 0, failure 1 and a "results" string formats
                // that string into the error text; with failure also 0 the generic push error is
                // used.
                if (failure > 0) {
                    String results = response.optString("results");
                    msg = getString(R.string.msg_fcm_teste_push_web_erro, results);
                } else {
                    msg = getString(R.string.msg_fcm_teste_push_erro_default);
                }
                // Sent through onError so server-reported failures reach the screen by the same
                // path as network errors.
                onError(new ErrorMessage(0, msg));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "enviarPushCallbackParams: onError: " + errorMessage);

            // Tratativa de erros
            String errorMsg = errorMessage.getMessage();
            // An empty message falls back to the default push error so the step never ends with
            // blank text.
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_fcm_teste_push_erro_default);
            }
            showErrorPush(errorMsg);
        }
    };

    /**
     * Ends the diagnostic at the token step: red icon, message, "complete" status and the test
     * button shown again.
     */
    private void showErrorToken(String errorMsg) {
        progressBarToken.setVisibility(View.GONE);
        imgToken.setImageResource(R.drawable.ic_error_red_24dp);
        textTokenMsg.setText(errorMsg);
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
        btnTeste.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showErrorToken but for the push step, used for both network errors and failures the
     * server reports.
     */
    private void showErrorPush(String errorMsg) {
        progressBarPush.setVisibility(View.GONE);
        imgPush.setImageResource(R.drawable.ic_error_red_24dp);
        textPushMsg.setText(errorMsg);
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
        btnTeste.setVisibility(View.VISIBLE);
    }

    /**
     * Only on API 23 and newer, and only when the app is not exempt, does the row show a yellow
     * warning and become tappable; the early return skips the green check. Older versions, a null
     * PowerManager or any exception all end with the green check.
     */
    private void isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) activity.getSystemService(POWER_SERVICE);
                if (pm != null) {
                    if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        imgOtimizacao.setImageResource(R.drawable.ic_warning_yellow_24dp);
                        textOtimizacaoMsg.setText(R.string.msg_fcm_teste_otimizacao_titulo_warning);
                        viewOtimizacao.setEnabled(true);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        imgOtimizacao.setImageResource(R.drawable.ic_check_circle_green_24dp);
    }

    private View.OnClickListener btnTesteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            iniciarTeste();
        }
    };

    private View.OnClickListener viewOtimizacaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the same API level test as isIgnoringBatteryOptimizations, so on older versions
            // the tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    AppUtil.openWebView(activity, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener viewXiaomiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtil.openWebView(activity, 2);
        }
    };

    /**
     * The receiving end of the test: on the expected action it marks the push step green, clears
     * its text, marks the diagnostic complete and shows the button again.
     */
    private BroadcastReceiver mFcmTesteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mFcmTesteReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_FCM_TESTE")) {
                progressBarPush.setVisibility(View.GONE);
                imgPush.setImageResource(R.drawable.ic_check_circle_green_24dp);
                textPushMsg.setText(null);
                textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
                btnTeste.setVisibility(View.VISIBLE);
            }
        }
    };

    private void isXiaomi() {
        // The row and its divider line are shown or hidden together.
        if (XiaomiUtil.isXiaomi()) {
            viewXiaomi.setVisibility(View.VISIBLE);
            viewXiaomiLinha.setVisibility(View.VISIBLE);
        } else {
            viewXiaomi.setVisibility(View.GONE);
            viewXiaomiLinha.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Volley: Cancelar request
        VolleyController.getInstance(getApplicationContext())
                .cancelRequest("FCM_ATUALIZAR", "FCM_ENVIAR_PUSH");

        // Desregistrar receiver
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(mFcmTesteReceiver);
    }
}
