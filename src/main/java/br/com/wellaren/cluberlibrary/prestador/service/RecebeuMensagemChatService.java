/*
 * Tells the server that a chat message reached the app. It reads the MensagemChat from the intent
 * extra and POSTs its ID to MensagemChat/RecebeuMensagem. onHandleIntent runs on the IntentService
 * worker thread, so the blocking request does not touch the main thread. The response is only
 * logged, and there is no retry.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecebeuMensagemChatService extends IntentService {
    private static String TAG = RecebeuMensagemChatService.class.getSimpleName();

    // Mensagem recebida
    private MensagemChat objMensagemChat;
    // Preferências do aplicativo
    private SharedPreferences sharedPreferences;
    // Usuario ID
    private long usuarioId;

    public RecebeuMensagemChatService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Recebe objMensagem
        objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
        // Carrega sharedPreferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Recebeu a mensagem
        recebeuMensagem();
    }

    /**
     * Retorna ao servidor que mensagem chegou no aplicativo
     */
    private void recebeuMensagem() {
        String url = getString(R.string.server_url_webservices) + "MensagemChat/RecebeuMensagem";

        // The message ID travels in the query string, while the body params map stays empty.
        url += "?mensagemChatID=" + String.valueOf(objMensagemChat.getMensagemChatID());

        Map<String, String> params = new HashMap<>();

        JSONObject result = VolleyController.getInstance(getApplicationContext()).synchronousRequest(Request.Method.POST, url, params, "MENSAGEM_CHAT_RECEBEU");
        // A null result means there was no response; in either case nothing beyond this log
        // happens.
        LogUtil.d(TAG, "Result: " + (result != null ? result.toString() : "null"));
    }
}
