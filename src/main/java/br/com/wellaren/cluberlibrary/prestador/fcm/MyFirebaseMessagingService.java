/*
 * Receives Firebase Cloud Messaging callbacks for the provider app. It keeps the device token in
 * shared preferences in step with the server, and dispatches each data push by its "Identificador"
 * code. onNewToken hands the token to processToken, which sends it with a PUT only when a token
 * and a user ID are already stored, and saves the new token only after the server accepts it.
 * onMessageReceived passes the "message" data entry to handleNow. handleNow parses that JSON,
 * drops alerts aimed at another user, and then, depending on the code, deserializes "Objeto" into
 * a model, updates preferences, sends local broadcasts, starts services or activities, or posts
 * notifications. Shared state is the app preferences (USUARIO_ID, ATIVO_SOLICITACAO_ID,
 * ATIVO_TRAJETO_ALTERADO, SALDO and others) plus static flags on activities that tell whether a
 * screen is created or resumed.
 */
package br.com.wellaren.cluberlibrary.prestador.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.classe.PerfilPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPush;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuSolicitacaoService;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.ui.CanceladoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.prestador.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point registered with Firebase; every push and token refresh for the app arrives through
 * the two overridden callbacks below.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Intent extra key carrying the push code, such as "S" or "CA". It is set for
     * RecebeuSolicitacaoService and CanceladoActivity so they can tell which kind of alert started
     * them.
     */
    public static final String EXTRA_IDENTIFICADOR = "EXTRA_IDENTIFICADOR";

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        LogUtil.w(TAG, "Refreshed token: " + token);

        // The token is passed on immediately; whether it gets persisted depends on the server
        // check inside processToken.
        processToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only the "message" entry of the data map is read, as a JSON string; any other keys
            // in the data payload are ignored.
            handleNow(remoteMessage.getData().get("message"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; it triggers no app logic.
            LogUtil.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Decides between saving the token locally and syncing it with the server first, so FCM_ID
     * only changes once the server knows the token whenever a user is logged in.
     */
    private void processToken(String token) {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        String oldToken = preferences.getString("FCM_ID", "");
        long usuarioId = preferences.getLong("USUARIO_ID", 0);

        // With no stored token or no user (USUARIO_ID 0), there is nobody to update on the server,
        // so the token is just saved locally.
        if (TextUtils.isEmpty(oldToken) || usuarioId == 0) {
            preferences.edit().putString("FCM_ID", token).commit();
        } else {
            try {
                // A negative user ID neither sends nor saves. If the server rejects the token,
                // FCM_ID keeps the old value, so the next token refresh attempts the sync again.
                if (usuarioId > 0 && sendNewTokenToServer(usuarioId, token)) {
                    preferences.edit().putString("FCM_ID", token).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the token to the provider resource and reports success. The URL is the
     * server_url_webservices string plus "Prestador/" and the ID, so user 42 gives a URL ending in
     * "Prestador/42". The result is read directly from synchronousRequest, which receives the PUT
     * method, the parameter map and the "FCM_ATUALIZAR" argument.
     */
    private boolean sendNewTokenToServer(long usuarioId, String token) throws JSONException {
        LogUtil.d(TAG, "sendNewTokenToServer");

        String url = getString(R.string.server_url_webservices) + "Prestador/" + usuarioId;

        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        params.put("fcmID", token);
        params.put("Plataforma", "A");

        JSONObject resultado = VolleyController.getInstance(getApplicationContext())
                .synchronousRequest(Request.Method.PUT, url, params, "FCM_ATUALIZAR");

        LogUtil.d(TAG, "Result: " + (resultado != null ? resultado.toString() : "null"));

        // Success means a non-null response without an "error" key. A response like {"error":"x"}
        // returns false, and so does a null response.
        return resultado != null && !resultado.has("error");
    }

    /**
     * Parses one push and routes it by "Identificador", compared case-insensitively. Unknown codes
     * fall through with no effect. Every step runs inside one try, so a missing key or a bad
     * "Objeto" stops that push after whatever side effects already happened.
     */
    private void handleNow(String payload) {
        LogUtil.d(TAG, "Short lived task is done.");

        try {
            String title = getString(R.string.app_name);
            String message = getString(R.string.msg_notification_alerta);

            SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
            long usuarioID = preferences.getLong("USUARIO_ID", 0);

            JSONObject alerta = new JSONObject(payload);
            // getString throws when "Identificador" is missing, which drops the whole push through
            // the catch below.
            String identificador = alerta.getString("Identificador");
            long usuarioIDAlerta = alerta.optLong("UsuarioID", 0);

            // The alert is handled only when UsuarioID is absent or 0, is -1, or equals the stored
            // user. For example, with stored user 42, an alert for 7 is discarded, while alerts
            // for 42, 0 or -1 go on.
            if (usuarioIDAlerta != 0 && usuarioIDAlerta != usuarioID && usuarioIDAlerta != -1) return;

            if (identificador.equalsIgnoreCase("S") ||
                    identificador.equalsIgnoreCase("D") ||
                    identificador.equalsIgnoreCase("V") ||
                    identificador.equalsIgnoreCase("SE")) {

                // These four codes use a plain Gson with no custom Date adapter, unlike the
                // branches below. The parsed object and the code are then handed to
                // RecebeuSolicitacaoService to handle.
                SolicitacaoPush solicitacao = new Gson().fromJson(alerta.getString("Objeto"), SolicitacaoPush.class);

                Intent intent = new Intent(this, RecebeuSolicitacaoService.class);
                intent.putExtra(EXTRA_IDENTIFICADOR, identificador);
                intent.putExtra(SolicitacaoPush.EXTRA_KEY, solicitacao);
                startService(intent);

            } else if (identificador.equalsIgnoreCase("CA")) {
                GsonBuilder builder = new GsonBuilder();
                // Converts dates sent as text with digits inside, for example "/Date(1000)/". All
                // non-digits are stripped and the remaining "1000" is read as epoch milliseconds.
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        String dateString = json.getAsString();

                        dateString = dateString.replaceAll("[^0-9]", "");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(dateString));

                        // Subtracts the local zone offset at that instant. In a zone at UTC-3,
                        // getOffset returns -10,800,000, so multiplying by -1 adds three hours to
                        // the parsed time.
                        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                        return (calendar.getTime());
                    }
                });

                Gson gson = builder.create();

                Solicitacao solicitacao = gson.fromJson(alerta.getString("Objeto"), Solicitacao.class);

                // ATIVO_SOLICITACAO_ID is the active solicitation and the second key the queued
                // next one; both default to 0 when unset. The second key includes a trailing
                // space, and it is read and removed here with exactly that string.
                long solicitacaoID = preferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                long solicitacaoProximaID = preferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0);
                long statusSolicitacaoID = solicitacao.getStatusSolicitacaoID();

                // A cancel for the active solicitation refreshes open screens and then shows the
                // cancellation screen. A cancel for the queued next one only clears it and
                // notifies. A cancel for any other ID is ignored.
                if (solicitacaoID == solicitacao.getSolicitacaoID()) {
                    // The broadcast goes out before CanceladoActivity starts, so screens already
                    // open learn of the cancel even if the activity launch fails.
                    Intent intent = new Intent("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(intent);

                    // Abrir app
                    if (!MyLifecycleHandler.isApplicationOpen()) {
                        AppUtil.openApplication(this);
                    }

                    // Mostrar os dados do cancelamento
                    Intent intentCancelado = new Intent(MyFirebaseMessagingService.this, CanceladoActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context rather than from an activity.
                    intentCancelado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentCancelado.putExtra(EXTRA_IDENTIFICADOR, identificador);
                    // The status ID goes to the cancellation screen along with the code "CA".
                    intentCancelado.putExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, statusSolicitacaoID);
                    startActivity(intentCancelado);

                } else if (solicitacaoProximaID > 0 && solicitacaoProximaID == solicitacao.getSolicitacaoID()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The queued ID is removed before the broadcasts, so any listener that rereads
                    // preferences already sees no next solicitation.
                    editor.remove("ATIVO_PROXIMA_SOLICITACAO_ID ");
                    editor.commit();

                    Intent localIntent = new Intent("ACTION_PROXIMA_SOLICITACAO");
                    // false tells listeners that no next solicitation remains.
                    localIntent.putExtra("EXTRA_PROXIMA_SOLICITACAO", false);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                    Intent msgIntent = new Intent("ACTION_CHAT_CLOSE");
                    // Asks any open chat for the cancelled next solicitation to close, identified
                    // by its ID.
                    msgIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoProximaID);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgIntent);

                    String notificationTitle = getString(R.string.msg_notification_proxima_solicitacao_cancelada_titulo);
                    // Status 6 selects the string resource ending in _cliente; any other status,
                    // for example 5, selects the one ending in _adm.
                    String notificationMessage = getString(statusSolicitacaoID == 6L
                            ? R.string.msg_notification_proxima_solicitacao_cancelada_texto_cliente
                            : R.string.msg_notification_proxima_solicitacao_cancelada_texto_adm);

                    Intent resultIntent = new Intent(MyFirebaseMessagingService.this, SolicitacaoDetalheActivity.class);
                    resultIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacao.getSolicitacaoID());
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Posted with notification id 0, the same id the UL and FCM branches use, and
                    // tapping it opens the solicitation detail.
                    NotificationUtil.sendNotification(this, 0, R.drawable.ic_notification,
                            notificationTitle, notificationMessage, false, resultIntent);
                }
            } else if (identificador.equalsIgnoreCase("AT")) {
                // Route change for the active solicitation. It uses the same Date conversion as
                // CA, but "Objeto" is a SolicitacaoPrestador wrapping the solicitation.
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        String dateString = json.getAsString();

                        dateString = dateString.replaceAll("[^0-9]", "");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(dateString));

                        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                        return (calendar.getTime());
                    }
                });

                Gson gson = builder.create();

                SolicitacaoPrestador solicitacaoPrestador = gson.fromJson(alerta.getString("Objeto"), SolicitacaoPrestador.class);
                Solicitacao solicitacao = solicitacaoPrestador.getObjSolicitacao();

                long solicitacaoID = preferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                int trajetoAlterado = preferences.getInt("ATIVO_TRAJETO_ALTERADO", 0);

                // A solicitação recebida é igual à atual e a versão do trajeto é maior do que a atual
                // e a tela de cancelado não está instanciada
                if (solicitacaoID == solicitacao.getSolicitacaoID() &&
                        solicitacao.getTrajetoAlterado() > trajetoAlterado &&
                        !CanceladoActivity.mCreated) {
                    // The new route version is stored before broadcasting, so repeats are
                    // filtered. Example: stored 2 and incoming 3 means the push is handled and 3
                    // is saved, so a later push carrying 3 again fails the greater-than test.
                    preferences.edit().putInt("ATIVO_TRAJETO_ALTERADO", solicitacao.getTrajetoAlterado()).commit();

                    Intent localIntent = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                    // The broadcast carries the whole SolicitacaoPrestador, not only the inner
                    // solicitation.
                    localIntent.putExtra(SolicitacaoPrestador.EXTRA_KEY, solicitacaoPrestador);
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(localIntent);

                    // Abrir app
                    if (!MyLifecycleHandler.isApplicationOpen()) {
                        AppUtil.openApplication(this);
                    }

                    Intent intentCancelado = new Intent(MyFirebaseMessagingService.this, CanceladoActivity.class);
                    intentCancelado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentCancelado.putExtra(EXTRA_IDENTIFICADOR, identificador);
                    // Unlike CA, no status extra is set; the activity receives only the code "AT".
                    startActivity(intentCancelado);

                }
            } else if (identificador.equalsIgnoreCase("FU")) {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        String dateString = json.getAsString();

                        dateString = dateString.replaceAll("[^0-9]", "");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(dateString));

                        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                        return (calendar.getTime());
                    }
                });

                Gson gson = builder.create();

                // Follow-up for a return; the same Date conversion applies to FollowUpObjetos.
                FollowUpObjetos followUp = gson.fromJson(alerta.getString("Objeto"), FollowUpObjetos.class);

                // Reads the static resume flag of the return detail screen. If it is showing, the
                // follow-up is broadcast to it; otherwise a notification with id 2 is posted.
                if (DevolucaoDetalheActivity.mResume) {
                    Intent localIntent = new Intent("ACTION_FOLLOW_UP");
                    localIntent.putExtra(FollowUpObjetos.EXTRA_KEY, followUp);
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(localIntent);
                } else {
                    String notificationDTitle = getString(R.string.msg_notification_devolucao_follow_up_titulo);
                    String notificationDMessage = getString(R.string.msg_notification_devolucao_follow_up_texto);

                    Intent resultIntent = new Intent(MyFirebaseMessagingService.this, DevolucaoDetalheActivity.class);
                    resultIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, followUp.getSolicitacaoID());
                    // CLEAR_TOP brings an existing return detail instance forward, dropping the
                    // activities above it, instead of stacking a new one.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    NotificationUtil.sendNotification(this, 2, R.drawable.ic_notification,
                            notificationDTitle, notificationDMessage, false, resultIntent);
                }
            } else if (identificador.equalsIgnoreCase("MCN")) {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        String dateString = json.getAsString();

                        dateString = dateString.replaceAll("[^0-9]", "");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(dateString));

                        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                        return (calendar.getTime());
                    }
                });

                Gson gson = builder.create();

                // Chat message whose date fields are converted with the same adapter as above.
                MensagemChat mensagem = gson.fromJson(alerta.getString("Objeto"), MensagemChat.class);

                long solicitacaoID = preferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                long solicitacaoProximaID = preferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0);

                // Accepts type 1 only when the message belongs to the active or the queued next
                // solicitation, and accepts type 4 for any solicitation. Example: active 10, next
                // 0, and a type-1 message for 11 is ignored, while a type-4 message for 11 passes.
                if ((mensagem.getTipoSolicitacao() == 1 &&
                        (solicitacaoID == mensagem.getSolicitacaoID()
                                || (solicitacaoProximaID > 0 && solicitacaoProximaID == mensagem.getSolicitacaoID())))
                        || mensagem.getTipoSolicitacao() == 4) {

                    Intent serviceIntent = new Intent(MyFirebaseMessagingService.this, RecebeuMensagemChatService.class);
                    serviceIntent.putExtra(MensagemChat.EXTRA_KEY, mensagem);
                    // The chat service receives every accepted message, whether or not the chat
                    // screen is visible.
                    startService(serviceIntent);

                    if (ChatActivity.mResume) {
                        Intent intent = new Intent("ACTION_CHAT_MENSAGEM");
                        intent.putExtra(MensagemChat.EXTRA_KEY, mensagem);

                        // EXTRA_CHAT_TIPO is 0 when a client ID is present and greater than 0, 1
                        // when only an administrator ID is, and left out when neither is.
                        if (mensagem.getClienteID() != null && mensagem.getClienteID() > 0) {
                            intent.putExtra("EXTRA_CHAT_TIPO", 0);
                        } else if (mensagem.getAdministradorID() != null && mensagem.getAdministradorID() > 0) {
                            intent.putExtra("EXTRA_CHAT_TIPO", 1);
                        }

                        // With the chat screen resumed, the message is delivered to it by
                        // broadcast instead of opening a new screen.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else {
                        Intent resultIntent = new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                        // NEW_TASK is needed from this service context. CLEAR_TOP reuses an
                        // existing chat instance, and EXTRA_TOCAR is set to true for it.
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        resultIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, mensagem.getSolicitacaoID());
                        resultIntent.putExtra(Destino.EXTRA_DESTINO_ID, mensagem.getDestinoID());
                        resultIntent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, mensagem.getTipoSolicitacao());
                        resultIntent.putExtra(ChatActivity.EXTRA_TOCAR, true);

                        if (mensagem.getClienteID() != null && mensagem.getClienteID() > 0) {
                            resultIntent.putExtra("EXTRA_CHAT_TIPO", 0);
                        } else if (mensagem.getAdministradorID() != null && mensagem.getAdministradorID() > 0) {
                            resultIntent.putExtra("EXTRA_CHAT_TIPO", 1);
                        }

                        // The chat screen is opened directly, with no notification in between.
                        startActivity(resultIntent);
                    }
                }
            } else if (identificador.equalsIgnoreCase("MCV")) {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        String dateString = json.getAsString();

                        dateString = dateString.replaceAll("[^0-9]", "");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(dateString));

                        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                        return (calendar.getTime());
                    }
                });

                Gson gson = builder.create();

                // Unlike MCN, there is no solicitation or request-type filter here; only the user
                // check above applies.
                MensagemChat mensagem = gson.fromJson(alerta.getString("Objeto"), MensagemChat.class);

                // The sale chat broadcast is sent unconditionally. The notification below (id 3)
                // is added only when the sale detail screen is not resumed.
                Intent intent = new Intent("ACTION_CHAT_MENSAGEM_VENDA");
                intent.putExtra(MensagemChat.EXTRA_KEY, mensagem);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                if (!VendaDetalheActivity.mResume) {
                    String notificationDTitle = getString(R.string.msg_notification_venda_mensagem_chat_titulo);
                    String notificationDMessage = getString(R.string.msg_notification_venda_mensagem_chat_texto);

                    Intent resultIntent = new Intent(MyFirebaseMessagingService.this, VendaDetalheActivity.class);
                    resultIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, mensagem.getSolicitacaoID());
                    // Tapping the notification opens the sale detail for the message's
                    // solicitation.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    NotificationUtil.sendNotification(this, 3,
                            R.drawable.ic_notification, notificationDTitle, notificationDMessage, false, resultIntent);
                }
            } else if (identificador.equalsIgnoreCase("UL")) {
                // Logout runs first, then the broadcast with the logout text, then a notification
                // with id 0 and a null intent.
                Prestador.logout(getApplicationContext());

                Intent intent = new Intent("ACTION_LOGOUT");
                intent.putExtra("EXTRA_MESSAGE", getString(R.string.msg_notification_usuario_logout_texto));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                title = getString(R.string.msg_notification_usuario_logout_titulo);
                message = getString(R.string.msg_notification_usuario_logout_texto);
                NotificationUtil.sendNotification(this, 0, R.drawable.ic_notification,
                        title, message, false, null);
            } else if (identificador.equalsIgnoreCase("FCM")) {
                // Test push: it fires a broadcast and posts a fixed notification, also with id 0
                // and no target intent.
                Intent intent = new Intent("ACTION_FCM_TESTE");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                title = getString(R.string.msg_notification_fcm_teste_titulo);
                message = getString(R.string.msg_notification_fcm_teste_texto);
                NotificationUtil.sendNotification(this, 0, R.drawable.ic_notification,
                        title, message, false, null);
            } else if (identificador.equalsIgnoreCase("AL")) {
                Intent intentAlerta = new Intent(getApplicationContext(), AlertaNotificacaoIndicadorService.class);
                // EXTRA_REFRESH is set to true when the alert indicator service is started.
                intentAlerta.putExtra("EXTRA_REFRESH", true);
                startService(intentAlerta);
            } else if (identificador.equalsIgnoreCase("SL")) {
                // SL and SP each only send an action-only broadcast; no preference is changed.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_PRESTADOR_SALDO_ULTRAPASSOU_LIMITE"));
            } else if (identificador.equalsIgnoreCase("SP")) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_PRESTADOR_SALDO_POSITIVO"));
            } else if (identificador.equalsIgnoreCase("AS")) {
                // optDouble yields NaN when "Objeto" is missing or not numeric. The value is
                // narrowed to float before being saved as SALDO.
                double saldo = alerta.optDouble("Objeto");
                preferences.edit().putFloat("SALDO", (float) saldo).commit();

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));
            } else if (identificador.equalsIgnoreCase("CS")) {
                ConfigSistema configSistema = new Gson().fromJson(alerta.getString("Objeto"), ConfigSistema.class);
                // The parsed configuration is saved with false as the second argument, and then
                // listeners are told through ACTION_CONFIG_SISTEMA.
                configSistema.saveConfig(getApplicationContext(), false);

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("ACTION_CONFIG_SISTEMA"));
            } else if (identificador.equalsIgnoreCase("VU")) {
                Intent intentVUsuario = new Intent(getApplicationContext(), VerificarUsuarioService.class);
                // Same pattern as AL: the user check service is started with EXTRA_REFRESH set to
                // true.
                intentVUsuario.putExtra("EXTRA_REFRESH", true);
                startService(intentVUsuario);
            } else if (identificador.equalsIgnoreCase("AP")) {
                // Each of the three fields is written only when present, each with its own commit.
                // A payload holding only Saldo therefore updates SALDO and leaves NOTA_MEDIA and
                // PRESTADOR_PONTOS untouched.
                PerfilPrestador saldoPrestador = new Gson().fromJson(alerta.getString("Objeto"), PerfilPrestador.class);

                if (saldoPrestador.getNotaMedia() != null)
                    preferences.edit().putFloat("NOTA_MEDIA", saldoPrestador.getNotaMedia()).commit();

                if (saldoPrestador.getSaldo() != null)
                    preferences.edit().putFloat("SALDO", saldoPrestador.getSaldo()).commit();

                if (saldoPrestador.getPontos() != null)
                    preferences.edit().putInt("PRESTADOR_PONTOS", saldoPrestador.getPontos()).commit();

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));
            }
        } catch (Exception e) {
            // Every exception in any branch ends here and is only printed. Effects already
            // applied, such as preference commits or broadcasts, are not undone.
            e.printStackTrace();
        }
    }
}
