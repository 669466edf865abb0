/*
 * Sends the device's Firebase messaging token to the server for the logged-in provider and
 * schedules the next check. Each intent resets the attempt counter and asks FirebaseInstanceId for
 * the token asynchronously. On success the token goes to AtualizarFcm with the provider ID, and a
 * successful server reply stores it locally as FCM_ID. Failed uploads are resent with the same
 * values, up to five attempts in total. When the service is destroyed, setAlarm plans another run
 * 30 minutes ahead if the provider still counts as connected.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificarFcmService extends IntentService {

    private static String TAG = VerificarFcmService.class.getSimpleName();
    /**
     * Counts attempts, not retries: counting from 1, up to four resends follow the first failure.
     */
    private static final int TENTATIVAS_QTDE = 5;

    private SharedPreferences preferences;
    private int mTentativa = 1;

    public VerificarFcmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        preferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        mTentativa = 1;
        verificarFCM();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, so rescheduling does not depend on whether the token request
        // succeeded.
        setAlarm(getApplicationContext());
    }

    private void verificarFCM() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token task ends the work for this run, and no upload is
                        // attempted.
                        if (!task.isSuccessful()) {
                            LogUtil.w(TAG, "isSuccessful: " + task.isSuccessful());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        processarToken(token);
                    }
                });
    }

    private void processarToken(String fcmId) {
        long usuarioId = preferences.getLong("USUARIO_ID", 0);

        // Nothing is uploaded without a stored provider ID; 0 is the default when none is saved.
        if (usuarioId > 0) {
            atualizarFCM(usuarioId, fcmId);
        }
    }

    private void atualizarFCM(long usuarioId, String fcmId) {
        String url = getString(R.string.server_url_webservices) + "Prestador/AtualizarFcm";
        String urlComplete = url + "?prestadorID=" + usuarioId;

        Map<String, String> params = new HashMap<>();
        params.put("fcmId", fcmId);
        params.put("plataforma", "A"); //"A" - Android

        // Carried back to the callbacks, so a retry resends the same provider ID and token, and a
        // success stores exactly the token that was sent.
        Map<String, Object> volleyParams = new HashMap<>();
        volleyParams.put("usuarioId", usuarioId);
        volleyParams.put("fcmId", fcmId);

        VolleyController.getInstance(getApplicationContext()).makeRequest(
                Request.Method.POST, urlComplete, params, atualizarFCMCallbackParams, volleyParams, "FCM_ATUALIZAR");
    }

    private VolleyCallbackParams atualizarFCMCallbackParams = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject response, Map<String, Object> volleyParams) throws JSONException {
            String newFcmId = (String) volleyParams.get("fcmId");

            //Salvar FCM no app
            SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).edit().putString("FCM_ID", newFcmId).commit();

            boolean atualizar = response.optBoolean("AtualizarFcm");
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> volleyParams) {
            LogUtil.d(TAG, "atualizarFCMCallbackParams: onError: " + errorMessage);

            // The ID was put in as a long and boxed to Long, so this cast unboxes it.
            long usuarioId = (long) volleyParams.get("usuarioId");
            String fcmId = (String) volleyParams.get("fcmId");

            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE) {
                atualizarFCM(usuarioId, fcmId);
            }
        }
    };

    public static void setAlarm(Context context) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context);

        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        boolean isPrestadorAtivo = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        long ativoSolicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        // Connected means a positive provider ID plus either the active flag or a positive
        // active-request ID. With ID 7, the flag false and no active request, no alarm is set.
        boolean usuarioConectado = (usuarioId > 0 && (isPrestadorAtivo || ativoSolicitacaoId > 0));

        if (usuarioConectado) {
            Calendar calendar = Calendar.getInstance();
            // The alarm time is now plus 30 minutes; AlarmUtil registers the FCM action for that
            // time.
            calendar.add(Calendar.MINUTE, 30);
            AlarmUtil.setAlarm(context, "br.com.wellaren.cluber.ACTION_ALARME_FCM", calendar);
        }
    }
}
