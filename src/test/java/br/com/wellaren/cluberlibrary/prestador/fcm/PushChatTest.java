/*
 * Tests pushes of chat messages ("MCN"), the effect of a cancellation push on an open chat, and
 * FCM token renewal. Each message is first added to the test server's mensagensChat collection and
 * then pushed in the server's wire form. With the chat closed, the push starts
 * RecebeuMensagemChatService and opens ChatActivity; with the chat open, the message appears in
 * the list of the tab for its sender. Setup assigns ride 3 to driver 1 in the server data, and
 * teardown takes any opened chat through pause, stop and destroy before stopping the server. Token
 * tests call onNewToken on a separate thread and read fcmID from the first prestadores record.
 */
package br.com.wellaren.cluberlibrary.prestador.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.prestador.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import servidor.Servidor;

/** The pushes of the chats and of the FCM token; the push host is absent, the test does its part. */
@RunWith(RobolectricTestRunner.class)
public class PushChatTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    /**
     * Shadow of the application; it records the services and activities the app starts.
     */
    private ShadowApplication sistema;
    private ActivityController<?> tela;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        Application app = RuntimeEnvironment.getApplication();
        sistema = shadowOf(app);
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        // dados.json: ride 3, offered to driver 1, taken by him
        synchronized (servidor) {
            JsonObject corrida = registro("solicitacoes", 3);
            corrida.addProperty("PrestadorID", 1);
            corrida.addProperty("StatusSolicitacaoID", 2);
        }
    }

    @After
    public void parar() {
        if (tela != null)
            tela.pause().stop().destroy();
        servidor.parar();
    }

    /**
     * Searches the collection by SolicitacaoID and throws an AssertionError naming the collection
     * and id when no record matches, so a missing record fails the test.
     */
    private JsonObject registro(String colecao, long id) {
        for (JsonElement e : servidor.colecao(colecao))
            if (e.getAsJsonObject().get("SolicitacaoID").getAsLong() == id)
                return e.getAsJsonObject();
        throw new AssertionError(colecao + " " + id);
    }

    /** A message the client (ClienteID) or the administrator (AdministradorID) sent, as the server stores it. */
    private JsonObject mensagem(long id, long solicitacaoId, int tipoSolicitacao, String remetente, String texto) {
        // The JSON text is written leniently, with unquoted keys and single-quoted strings; a text
        // containing an apostrophe would break it. TipoEntidadeID is 1 for a ClienteID sender and
        // 3 otherwise.
        JsonObject m = JsonParser.parseString("{MensagemChatID: " + id + ", SolicitacaoID: " + solicitacaoId + ", DestinoID: 0, "
                + remetente + ": 1, Mensagem: '" + texto + "', DataHoraEnviou: '2024-06-01T08:20:00', TipoEntidadeID: "
                + (remetente.equals("ClienteID") ? 1 : 3) + ", TipoSolicitacao: " + tipoSolicitacao + ", ParaTipoEntidadeID: 2}").getAsJsonObject();
        synchronized (servidor) {
            // The message is stored on the server as well as returned, so the server holds the
            // same record the push carries.
            servidor.colecao("mensagensChat").add(m);
        }
        return m;
    }

    /** The push the server sends with that record: dates as "/Date(ms)/", the wall time as if UTC. */
    private void push(String identificador, long usuarioId, JsonObject objeto) {
        // The copy keeps the server's stored record in its ISO form while the push gets the /Date/
        // form.
        JsonObject o = objeto.deepCopy();
        // For example, '2024-06-01T08:20:00' read as UTC becomes "/Date(1717230000000)/".
        if (o.has("DataHoraEnviou"))
            o.addProperty("DataHoraEnviou", "/Date(" + LocalDateTime.parse(o.get("DataHoraEnviou").getAsString()).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/");
        JsonObject alerta = new JsonObject();
        alerta.addProperty("Identificador", identificador);
        alerta.addProperty("UsuarioID", usuarioId);
        alerta.add("Objeto", o);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", alerta.toString())).build());
        // Runs posted main-thread work so that service starts and list updates are visible to the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView lista(ChatActivity chat, int tipoChat) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // tipoChat is the tab position; these tests use 0 for the client and 1 for the central.
        RecyclerView lista = chat.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.chat_tab_viewpager + ":" + tipoChat)
                .getView().findViewById(R.id.chat_recyclerView);
        // The adapter is set only once the page has loaded, so the test waits for it.
        Ambiente.aguardar(() -> lista.getAdapter() != null);
        return lista;
    }

    @Test
    public void mensagemDoClienteComOChatFechadoAbreOChatEConfirmaAChegada() {
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 3).commit();
        // Ride 3 is active, so the client's message is accepted.
        push("MCN", 1, mensagem(91, 3, 1, "ClienteID", "Estou no portão principal."));

        Intent servico = sistema.getNextStartedService();
        assertEquals(RecebeuMensagemChatService.class.getName(), servico.getComponent().getClassName());
        assertEquals(91, ((MensagemChat) servico.getSerializableExtra(MensagemChat.EXTRA_KEY)).getMensagemChatID());
        Intent abrir = sistema.getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), abrir.getComponent().getClassName());
        // EXTRA_TOCAR asks the chat that opens to alert the driver.
        assertTrue(abrir.getBooleanExtra(ChatActivity.EXTRA_TOCAR, false));

        // the phone on vibrate: the chat that opens vibrates
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        tela = Robolectric.buildActivity(ChatActivity.class, abrir).setup();
        ChatActivity chat = (ChatActivity) tela.get();
        assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // A client message selects tab 0.
        assertEquals(0, ((ViewPager) chat.findViewById(R.id.chat_tab_viewpager)).getCurrentItem());
        assertTrue(Ambiente.textos(lista(chat, 0)).contains("Estou no portão principal."));
    }

    @Test
    public void mensagemDaCentralComOChatAbertoEntraNaConversa() {
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 3).commit();
        tela = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 3L)
                .putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 1)).setup();
        ChatActivity chat = (ChatActivity) tela.get();
        RecyclerView central = lista(chat, 1);
        // The central tab starts with no messages.
        assertEquals(0, central.getAdapter().getItemCount());

        push("MCN", 1, mensagem(92, 3, 1, "AdministradorID", "Confirme o destino com o passageiro."));
        assertEquals(1, central.getAdapter().getItemCount());
        assertTrue(Ambiente.textos(central).contains("Confirme o destino com o passageiro."));
        // The central's message switches the pager to tab 1.
        assertEquals(1, ((ViewPager) chat.findViewById(R.id.chat_tab_viewpager)).getCurrentItem());
        // The chat is already open, so no new activity starts.
        assertNull(sistema.getNextStartedActivity());
    }

    @Test
    public void soChegamAsMensagensDaCorridaAtivaOuDeEntregas() {
        // No active ride is stored, so this ride message is dropped.
        push("MCN", 1, mensagem(93, 3, 1, "ClienteID", "Já estou esperando."));
        assertNull(sistema.getNextStartedService());
        assertNull(sistema.getNextStartedActivity());

        // dados.json: message 2, from the administrator about delivery 7
        push("MCN", 1, servidor.colecao("mensagensChat").get(1).getAsJsonObject());
        assertEquals(RecebeuMensagemChatService.class.getName(), sistema.getNextStartedService().getComponent().getClassName());
        Intent abrir = sistema.getNextStartedActivity();
        // The chat opens for delivery 7, of type 4, on the central tab.
        assertEquals(7, abrir.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
        assertEquals(4, abrir.getIntExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 0));
        assertEquals(1, abrir.getIntExtra(ChatActivity.EXTRA_CHAT_TIPO, 0));
    }

    @Test
    public void cancelamentoDaProximaCorridaFechaOSeuChat() {
        // Ride 3 is the queued next ride, and its chat is open.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 1).putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 3).commit();
        tela = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 3L)).setup();

        push("CA", 1, JsonParser.parseString("{SolicitacaoID: 3, StatusSolicitacaoID: 6}").getAsJsonObject());
        // Cancelling the queued ride finishes its chat.
        assertTrue(tela.get().isFinishing());
    }

    private void novoToken(String token) {
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // the host calls it off the main thread; the upload waits for Volley's delivery on it
        Thread host = new Thread(() -> servico.onNewToken(token));
        host.start();
        // The thread ends once onNewToken returns, so after this wait the upload has finished.
        Ambiente.aguardar(() -> !host.isAlive());
    }

    private String tokenNoServidor() {
        synchronized (servidor) {
            // Reads the first prestadores record, which the tests treat as driver 1.
            return servidor.colecao("prestadores").get(0).getAsJsonObject().get("fcmID").getAsString();
        }
    }

    @Test
    public void novoTokenVaiAoServidorEFicaGuardado() {
        prefs.edit().putString("FCM_ID", "token-antigo").commit();
        novoToken("token-novo");

        // The new token reaches the server and replaces the old one stored on the device.
        assertEquals("token-novo", tokenNoServidor());
        assertEquals("token-novo", prefs.getString("FCM_ID", null));
    }

    @Test
    public void novoTokenSemSessaoFicaNoAparelhoERecusadoNaoSubstituiOAntigo() {
        // A USUARIO_ID of 0 counts as no session: the token is stored on the device and nothing is
        // sent.
        prefs.edit().putLong("USUARIO_ID", 0).commit();
        novoToken("token-sem-sessao");
        assertEquals("token-sem-sessao", prefs.getString("FCM_ID", null));
        // The server's fcmID keeps the value it started with.
        assertEquals("", tokenNoServidor());

        // a driver the server does not know: 404
        prefs.edit().putLong("USUARIO_ID", 99).commit();
        // The server answers 404 for driver 99, so the token it refused is not stored and the
        // earlier one stays.
        novoToken("token-recusado");
        assertEquals("token-sem-sessao", prefs.getString("FCM_ID", null));
    }
}
