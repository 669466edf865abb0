/*
 * Checks that the chat message service reports a received message to the test server. The message
 * is taken from the server's own data, turned into a MensagemChat with Gson and passed in the
 * intent. The service is run on its own thread and waited on. Since the server changes the same
 * JsonObject in place, the stored record shows afterwards that the delivery time was set.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class MensagemChatServiceTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void avisaOServidorQueAMensagemChegou() throws Exception {
        // The same object the server holds, so the change made by the request shows in it
        // afterwards.
        JsonObject mensagem = servidor.colecao("mensagensChat").get(0).getAsJsonObject();
        // The date pattern matches how dates are written in the server data; Gson needs it to
        // parse them into the message's date fields.
        Intent intent = new Intent().putExtra(MensagemChat.EXTRA_KEY, new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(mensagem, MensagemChat.class));
        RecebeuMensagemChatService servico = Robolectric.buildIntentService(RecebeuMensagemChatService.class, intent).create().get();

        // an IntentService runs on its worker thread, and the request blocks it until Volley
        // delivers on the main thread
        Thread trabalhador = new Thread(() -> servico.onHandleIntent(intent));
        trabalhador.start();
        Ambiente.aguardar(() -> !trabalhador.isAlive());

        // The server filled DataHoraRecebeu when it got the report.
        assertFalse(mensagem.get("DataHoraRecebeu").isJsonNull());
    }
}
