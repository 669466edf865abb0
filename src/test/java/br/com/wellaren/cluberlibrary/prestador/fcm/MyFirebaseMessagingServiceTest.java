/*
 * Tests how MyFirebaseMessagingService handles pushes whose "message" JSON carries an
 * Identificador, a UsuarioID and an Objeto. An "S" push only starts RecebeuSolicitacaoService,
 * which the test then runs by hand; that service opens AceitarActivity with the time left to
 * accept. "CA" and "AT" pushes send local broadcasts, open CanceladoActivity or post a
 * notification, depending on whether they concern the stored active ride or the next one. A
 * receiver registered in setup records the broadcast actions in avisos, and iniciada keeps every
 * started activity in telas so later lookups still find it.
 */
package br.com.wellaren.cluberlibrary.prestador.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPush;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuSolicitacaoService;
import br.com.wellaren.cluberlibrary.prestador.ui.AceitarActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.CanceladoActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/** The ride-request and cancellation pushes: the host (Google Play services) is absent, so the test hands them over. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Actions of the three watched local broadcasts in arrival order; tests compare it to exact
     * lists, so both count and order matter.
     */
    private final List<String> avisos = new ArrayList<>();
    /**
     * Every activity intent drained from the application so far; tests clear it when they need to
     * prove that nothing new opened.
     */
    private final List<Intent> telas = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // Driver 1 is the session's user; pushes addressed to any other UsuarioID must be ignored.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        IntentFilter filtro = new IntentFilter("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        filtro.addAction("ACTION_PROXIMA_SOLICITACAO");
        filtro.addAction("ACTION_ATUALIZAR_SOLICITACAO");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, filtro);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Objeto is pasted into the message text as it is, so it must already be JSON text: an object,
     * or a quoted string for the malformed case.
     */
    private void receber(String identificador, long usuarioId, String objeto) {
        // A fresh service instance handles each push.
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String mensagem = "{\"Identificador\":\"" + identificador + "\",\"UsuarioID\":" + usuarioId + ",\"Objeto\":" + objeto + "}";
        servico.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", mensagem)).build());
        // Runs the work posted to the main thread, such as broadcasts and activity starts, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An activity of that class the app has started, or null. */
    private Intent iniciada(Class<?> classe) {
        // getNextStartedActivity consumes each intent it returns, so intents are moved into telas;
        // this lets the three lookups in the first test all find the same AceitarActivity.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            telas.add(intent);
        for (Intent tela : telas)
            if (tela.getComponent().getClassName().equals(classe.getName()))
                return tela;
        return null;
    }

    // dados.json: request 3, offered to driver 1 and not yet received
    private static final String OFERTA = "{\"SolicitacaoID\":3,\"TipoSolicitacao\":1,\"TimeoutAceiteSolicitacao\":30,"
            + "\"ServicoNome\":\"Carro Comum\",\"ClienteNome\":\"Ana Paula Ferreira\",\"ExibeCliente\":true,\"ExibeEndereco\":true,"
            + "\"OrigemEndereco\":\"Avenida Paulista, 1578\",\"OrigemLat\":\"-23.5631\",\"OrigemLon\":\"-46.6544\",\"lstDestino\":[]}";

    @Test
    public void pushDeCorridaAvisaOServidorEAbreATelaDeAceiteUmaVez() {
        // The push itself starts only the service; the screen waits until that service runs.
        receber("S", 1, OFERTA);
        Intent servico = shadowOf(app).getNextStartedService();
        assertEquals(RecebeuSolicitacaoService.class.getName(), servico.getComponent().getClassName());
        assertEquals(3, ((SolicitacaoPush) servico.getSerializableExtra(SolicitacaoPush.EXTRA_KEY)).getSolicitacaoID());

        // Runs the intent service's work on the test thread; the screen then opens after the
        // server answers, hence the wait.
        Robolectric.buildIntentService(RecebeuSolicitacaoService.class, servico).create().handleIntent();
        Ambiente.aguardar(() -> iniciada(AceitarActivity.class) != null);
        // the server's clock for the offer started now: about 30 s left, as the rules in dados.json say
        long tempo = iniciada(AceitarActivity.class).getLongExtra(AceitarActivity.EXTRA_TIME_IN_MILLIS, 0);
        // The range 25 000 to 30 000 ms allows for the time that passed since the server stamped
        // the offer.
        assertTrue(String.valueOf(tempo), tempo > 25_000 && tempo <= 30_000);
        assertEquals("S", iniciada(AceitarActivity.class).getStringExtra(MyFirebaseMessagingService.EXTRA_IDENTIFICADOR));
        // The offer time is now stored on the server record of request 3.
        assertNotNull(servidor.colecao("solicitacoes").get(2).getAsJsonObject().get("OfertaDataHora"));

        // the same request pushed again opens nothing more, not even when the server is slow
        // and the screen would open after 2 s with the push's time
        telas.clear();
        Robolectric.buildIntentService(RecebeuSolicitacaoService.class, servico).create().handleIntent();
        // Advancing 2 s covers the delay after which the screen would open with the push's own
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(iniciada(AceitarActivity.class));
    }

    @Test
    public void servidorQueNaoRespondeEmDoisSegundosAbreATelaDeAceiteComOTempoDoPush() throws IOException {
        receber("S", 1, OFERTA);
        Intent servico = shadowOf(app).getNextStartedService();
        // the server takes the acknowledgement and does not answer
        servidor.parar();
        // The bound socket accepts connections but never reads or answers, so the acknowledgement
        // hangs.
        try (ServerSocket mudo = new ServerSocket()) {
            // Allows binding the port the stopped server has just released.
            mudo.setReuseAddress(true);
            mudo.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(app.getString(R.string.server_url_webservices)).getPort()));
            // as the system runs it: the intent handled, then the service stopped
            Robolectric.buildIntentService(RecebeuSolicitacaoService.class, servico).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // With no reply, the full TimeoutAceiteSolicitacao of the push, 30 s, reaches the
            // screen: 30 × 1000 = 30 000 ms.
            assertEquals(30_000, iniciada(AceitarActivity.class).getLongExtra(AceitarActivity.EXTRA_TIME_IN_MILLIS, 0));
        }
        // Restarted so the @After method has a running server to stop.
        servidor = Ambiente.iniciarServidor();
    }

    @Test
    public void pushDeOutroMotoristaOuMalFormadoNaoFazNada() {
        // UsuarioID 2 does not match the stored user 1.
        receber("S", 2, OFERTA);
        // Here Objeto is a JSON string, not an object.
        receber("S", 1, "\"sem objeto\"");

        // Neither push may start a service or a screen.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelamentoDaCorridaAtivaAbreOAvisoDoCliente() {
        // Request 3 is the active ride, so its cancellation is shown to the driver.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 3).commit();
        receber("CA", 1, "{\"SolicitacaoID\":3,\"StatusSolicitacaoID\":6,\"DataHoraFim\":\"/Date(1717430400000)/\"}");

        // Exactly one broadcast, the one for a cancelled active ride.
        assertEquals(List.of("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO"), avisos);
        Intent aviso = iniciada(CanceladoActivity.class);
        assertEquals("CA", aviso.getStringExtra(MyFirebaseMessagingService.EXTRA_IDENTIFICADOR));
        // The status from the push, 6, is passed on to the notice screen.
        assertEquals(6, aviso.getLongExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, 0));
    }

    @Test
    public void cancelamentoDaProximaCorridaTiraAFilaENotifica() {
        // Request 3 is queued as the next ride; the key is written with the trailing space these
        // tests use throughout.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 1).putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 3).commit();
        receber("CA", 1, "{\"SolicitacaoID\":3,\"StatusSolicitacaoID\":9}");

        // The default of 0 comes back, so the queued ride has been taken out of the preferences.
        assertEquals(0, prefs.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0));
        assertEquals(List.of("ACTION_PROXIMA_SOLICITACAO"), avisos);
        // A cancelled next ride opens no screen; a notification is posted instead.
        assertNull(iniciada(CanceladoActivity.class));
        NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("A central cancelou a sua próxima viagem.",
                shadowOf(notificacoes).getNotification(0).extras.getCharSequence("android.text").toString());

        // a request that is neither active nor next is left alone
        avisos.clear();
        // Request 4 is neither active nor queued.
        receber("CA", 1, "{\"SolicitacaoID\":4,\"StatusSolicitacaoID\":6}");
        assertTrue(avisos.isEmpty());
    }

    @Test
    public void trajetoAlteradoAvisaUmaVezPorVersao() {
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 3).commit();
        // TrajetoAlterado is the route version; the app stores it and reacts only when the stored
        // value differs.
        String alterada = "{\"objSolicitacao\":{\"SolicitacaoID\":3,\"StatusSolicitacaoID\":3,\"TrajetoAlterado\":1},\"lstDestino\":[]}";
        receber("AT", 1, alterada);

        // The version from the push, 1, is now stored.
        assertEquals(1, prefs.getInt("ATIVO_TRAJETO_ALTERADO", 0));
        assertEquals(List.of("ACTION_ATUALIZAR_SOLICITACAO"), avisos);
        assertEquals("AT", iniciada(CanceladoActivity.class).getStringExtra(MyFirebaseMessagingService.EXTRA_IDENTIFICADOR));

        telas.clear();
        // The same version a second time adds no broadcast and opens no screen, so avisos keeps
        // its one entry.
        receber("AT", 1, alterada);
        assertEquals(1, avisos.size());
        assertNull(iniciada(CanceladoActivity.class));
    }
}
