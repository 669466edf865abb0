/*
 * Checks the chat of request 6 against the test server. The fragment loads the conversation and
 * shows the client's one message. A typed message sent with the send button then appears as a
 * second row and is expected as the last entry of the server's mensagensChat collection.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // Written before the fragment is created, so the conversation is loaded as driver 1.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void mostraAConversaComOClienteEEnviaUmaMensagem() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // dados.json: request 6, a sale of driver 1, with one message from its client
        ChatFragment chat = ChatFragment.newInstance(0, 6, 0, 3);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        RecyclerView lista = chat.getView().findViewById(R.id.chat_recyclerView);
        // Waits for the adapter and its single message before reading the texts.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        assertTrue(Ambiente.textos(chat.getView()).contains("Boa tarde! O produto ainda está disponível?"));

        ((EditText) chat.getView().findViewById(R.id.chat_text_mensagem)).setText("Sim, ainda está.");
        chat.getView().findViewById(R.id.chat_btn_enviar).performClick();
        // The count is polled because the message goes through the server before the list grows to
        // two.
        Ambiente.aguardar(() -> lista.getAdapter().getItemCount() == 2);
        assertTrue(Ambiente.textos(chat.getView()).contains("Sim, ainda está."));
        // Reads the last entry of mensagensChat, where the test expects the sent text.
        assertEquals("Sim, ainda está.", servidor.colecao("mensagensChat").get(servidor.colecao("mensagensChat").size() - 1)
                .getAsJsonObject().get("Mensagem").getAsString());
    }
}
