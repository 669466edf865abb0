/*
 * Robolectric tests of the offer screen AceitarActivity, run against a local server that Ambiente
 * starts before each test. Each test opens an offer the way RecebeuSolicitacaoService does, then
 * acts on it by swipe, click, back press or timeout. It then checks the server's collections, the
 * app's shared preferences and the local broadcasts gathered in avisos. Server records are read
 * live while the app's requests run on other threads, so checks poll with Ambiente.aguardar, and
 * edits from the test hold the server object's monitor.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuSolicitacaoService;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.ebanx.swipebtn.SwipeButton;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AceitarActivityTest {

    /**
     * Server whose collections are JSON arrays that the app's requests change in place, so every
     * read sees the current state.
     */
    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by abrirOferta, so it stays null in a test that never opened the screen; parar
     * checks for that.
     */
    private ActivityController<AceitarActivity> controle;
    /**
     * Every local broadcast whose action is in the filter below, in arrival order. JUnit makes a
     * new instance per test, so the list starts empty each time.
     */
    private final List<Intent> avisos = new ArrayList<>();

    @Before
    public void iniciar() {
        // Must run before the preferences are written or any screen opens, since the app's
        // requests go to this server; parar stops it.
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // The app acts as driver 1, the driver to whom request 3 is offered and whose points and
        // status the tests read.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        // the system's part: the offer comes over the lock screen, which the screen asks to
        // dismiss; the GPS service binds; the ring tone plays
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Ambiente.ligarServicoGps();
        // Registers the raw ring tone's URI with ShadowMediaPlayer: duration 3000 ms and no
        // preparation delay, so the screen can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.uber_call)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only these four actions reach avisos; any other broadcast the screen sends is not
        // recorded.
        IntentFilter filtro = new IntentFilter("ACTION_INICIAR_EMBARQUE");
        filtro.addAction("ACTION_ABRIR_MAPA");
        filtro.addAction("ACTION_PROXIMA_SOLICITACAO");
        filtro.addAction("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent);
            }
        }, filtro);
    }

    @After
    public void parar() {
        // the screen's flags are static: a screen left open would keep the next offer from opening
        if (controle != null)
            controle.pause().stop().destroy();
        servidor.parar();
    }

    /**
     * Ids map to list positions as id - 1, so request 3 is the third entry; this relies on the
     * collection being ordered by id from 1.
     */
    private JsonObject solicitacao(int id) {
        return servidor.colecao("solicitacoes").get(id - 1).getAsJsonObject();
    }

    private JsonObject prestador() {
        // The first driver record, which the points and status assertions take as driver 1.
        return servidor.colecao("prestadores").get(0).getAsJsonObject();
    }

    /**
     * The offer as the app opens it when the GPS upload brings its id: RecebeuSolicitacaoService
     * fetches it from the server and starts the screen.
     */
    private AceitarActivity abrirOferta(long id) {
        // The service reads the id of the request to fetch from this extra.
        Intent job = new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, id);
        // handleIntent runs the service's work on the test thread. The fetch and the start of the
        // screen can still land later, hence the wait below.
        Robolectric.buildIntentService(RecebeuSolicitacaoService.class, job).create().handleIntent();
        List<Intent> telas = new ArrayList<>();
        // Drains started activities until one targets AceitarActivity; any other start in the
        // queue is consumed and dropped.
        Ambiente.aguardar(() -> {
            Intent tela = shadowOf(app).getNextStartedActivity();
            if (tela != null && tela.getComponent().getClassName().equals(AceitarActivity.class.getName()))
                telas.add(tela);
            return !telas.isEmpty();
        });
        // Built from the very intent the service started, so the screen gets the extras the app
        // passes. setup drives it through create, start and resume to visible.
        controle = Robolectric.buildActivity(AceitarActivity.class, telas.get(0)).setup();
        Ambiente.textos(controle.get().getWindow().getDecorView());
        return controle.get();
    }

    /** Drags the handle from the left end to the right end, as the driver does. */
    private static void deslizar(SwipeButton botao) {
        // One downTime for all three events makes them a single gesture. The width is non-zero
        // only because setup has laid the screen out.
        long t = SystemClock.uptimeMillis();
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, botao.getWidth(), 5, 0));
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, botao.getWidth(), 5, 0));
    }

    /** The message of the dialog shown last, or null. */
    private static String mensagemDoAlerta() {
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was shown yet or the last one was dismissed.
        return alerta == null || !alerta.isShowing() ? null : String.valueOf(shadowOf(alerta).getMessage());
    }

    /**
     * Actions in arrival order, so a List.of comparison also checks the order of the broadcasts.
     */
    private List<String> acoes() {
        List<String> acoes = new ArrayList<>();
        for (Intent aviso : avisos)
            acoes.add(aviso.getAction());
        return acoes;
    }

    @Test
    public void mostraAOfertaEAceitaAbrindoOEmbarque() {
        AceitarActivity activity = abrirOferta(3);
        // dados.json: request 3 of Ana Paula Ferreira at Avenida Paulista
        List<String> textos = Ambiente.textos(activity.getWindow().getDecorView());
        assertTrue(textos.toString(), textos.contains("Carro Comum") && textos.contains("Ana")
                && textos.contains("Avenida Paulista, 1578 - Bela Vista, São Paulo - SP") && textos.contains("Portaria do museu"));
        // the screen told the server it was shown, and the tone played
        assertEquals(1, servidor.colecao("telasExibidas").size());
        // The shown-screen record carries a JSON null Exception.
        assertTrue(servidor.colecao("telasExibidas").get(0).getAsJsonObject().get("Exception").isJsonNull());

        // no GPS fix within 3 s: the route from the position the server holds for the driver
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The travel text is filled only once the route answer arrives, so the test waits for its
        // wording rather than reading it at once.
        TextView deslocamento = activity.findViewById(R.id.aceitar_text_deslocamento);
        Ambiente.aguardar(() -> deslocamento.getText().toString().contains("de você"));
        assertFalse(deslocamento.getText().toString(), deslocamento.getText().toString().startsWith("Cerca"));

        // Accepting goes through the swipe button, the default when ACEITAR_SWIPE_BUTTON is not
        // set.
        deslizar(activity.findViewById(R.id.aceitar_btn_swipe_aceitar));
        Ambiente.aguardar(activity::isFinishing);
        // After the accept the server shows status 2 on request 3, with driver 1 assigned to it.
        assertEquals(2, solicitacao(3).get("StatusSolicitacaoID").getAsInt());
        assertEquals(1, solicitacao(3).get("PrestadorID").getAsInt());
        // The accepted request becomes the active one in the preferences.
        assertEquals(3, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        // Waits for exactly two broadcasts: the boarding action first, then the map.
        Ambiente.aguardar(() -> avisos.size() == 2);
        assertEquals(List.of("ACTION_INICIAR_EMBARQUE", "ACTION_ABRIR_MAPA"), acoes());
    }

    @Test
    public void comUmaCorridaAtivaAAceitaFicaComoAProxima() {
        // Active ride 1 already running, and the swipe preference off, so the screen offers the
        // plain aceitar_btn_aceitar button, which the test clicks.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 1).putBoolean("ACEITAR_SWIPE_BUTTON", false).commit();
        AceitarActivity activity = abrirOferta(3);

        activity.findViewById(R.id.aceitar_btn_aceitar).performClick();
        Ambiente.aguardar(activity::isFinishing);
        // The running ride stays active; the new one is only queued.
        assertEquals(1, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        // The key includes a trailing space, so this passes only if the app writes the same
        // string.
        assertEquals(3, prefs.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0));
        Ambiente.aguardar(() -> !avisos.isEmpty());
        assertEquals(List.of("ACTION_PROXIMA_SOLICITACAO"), acoes());
        // The single broadcast carries EXTRA_PROXIMA_SOLICITACAO set to true.
        assertTrue(avisos.get(0).getBooleanExtra("EXTRA_PROXIMA_SOLICITACAO", false));
    }

    @Test
    public void recusarFechaATelaETiraPontos() {
        AceitarActivity activity = abrirOferta(3);

        deslizar(activity.findViewById(R.id.aceitar_btn_swipe_recusar));
        // Checked right after the swipe and before any server answer, so the screen closes without
        // waiting for the reject request.
        assertTrue(activity.isFinishing());
        // dados.json: 100 points, 5 lost on a reject
        Ambiente.aguardar(() -> prestador().get("Pontos").getAsInt() == 95);
        // Rejecting removes the offer from the request.
        assertFalse(solicitacao(3).has("OfertaPrestadorID"));
        assertEquals("Rejeitou", solicitacao(3).getAsJsonArray("Recusas").get(0).getAsJsonObject().get("Motivo").getAsString());
        // Checked once the points have dropped: a plain reject sends none of the four recorded
        // actions.
        assertTrue(avisos.isEmpty());
    }

    @Test
    public void recusaQueSuspendeAvisaAsTelas() {
        // Held while changing server data, as every test here does before an edit.
        synchronized (servidor) {
            // 52 points less the 5 a reject costs leaves 47, at or below the suspension limit.
            prestador().addProperty("Pontos", 52);
        }
        AceitarActivity activity = abrirOferta(3);

        deslizar(activity.findViewById(R.id.aceitar_btn_swipe_recusar));
        // dados.json: 50 points or less suspends for 24 hours
        Ambiente.aguardar(() -> !avisos.isEmpty());
        assertEquals(List.of("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS"), acoes());
        // The suspension is stored locally as a flag and as an end time later than now.
        assertTrue(prefs.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false));
        assertTrue(prefs.getLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", 0) > System.currentTimeMillis());
        // The server also changes the driver's status, to 4.
        assertEquals(4, prestador().get("StatusPrestadorID").getAsInt());
    }

    @Test
    public void voltarAvisaOServidorQueOMotoristaFechou() {
        AceitarActivity activity = abrirOferta(3);

        // Back press closes the screen at once; the server is told afterwards.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The refusal record appears only when the background request completes, so the test polls
        // for it.
        Ambiente.aguardar(() -> solicitacao(3).has("Recusas"));
        assertEquals("Fechou", solicitacao(3).getAsJsonArray("Recusas").get(0).getAsJsonObject().get("Motivo").getAsString());
    }

    @Test
    public void tempoEsgotadoAvisaOServidorEFechaDepoisDoAlerta() {
        AceitarActivity activity = abrirOferta(3);

        // 31 s of main-looper time lets the screen's acceptance timer run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("O tempo para aceitar a solicitação acabou.", mensagemDoAlerta());
        // The screen stays open while the timeout alert is up.
        assertFalse(activity.isFinishing());
        Ambiente.aguardar(() -> solicitacao(3).has("Recusas"));
        JsonObject recusa = solicitacao(3).getAsJsonArray("Recusas").get(0).getAsJsonObject();
        assertEquals("Timeout", recusa.get("Motivo").getAsString());
        // The timeout refusal is flagged as closing the shown screen.
        assertTrue(recusa.get("TelaExibidaFechamento").getAsBoolean());
        // A timeout costs 3 points here (100 to 97), against 5 for a reject.
        assertEquals(97, prestador().get("Pontos").getAsInt());

        // A further 15 s lets the alert's own delay close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ofertaQueJaFoiParaOutroMostraOErroDoServidor() {
        AceitarActivity activity = abrirOferta(3);
        // The offer moves to driver 2 after the screen opened, so the accept that follows is
        // refused by the server.
        synchronized (servidor) {
            solicitacao(3).addProperty("OfertaPrestadorID", 2);
        }

        deslizar(activity.findViewById(R.id.aceitar_btn_swipe_aceitar));
        // The server's refusal text is shown in an alert.
        Ambiente.aguardar(() -> "Esta solicitação não está mais disponível.".equals(mensagemDoAlerta()));
        assertFalse(activity.isFinishing());
        // The static error flag is set.
        assertTrue(AceitarActivity.mError);
        // Nothing was stored as active; 0 is the default read when the key is absent.
        assertEquals(0, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
    }

    @Test
    public void devolucaoSoPedeOk() {
        // dados.json: the lost-item return 5, offered here to driver 1
        synchronized (servidor) {
            // Request 5 gets status 1 and is offered to driver 1, so the service's fetch lets the
            // screen open it.
            solicitacao(5).addProperty("StatusSolicitacaoID", 1);
            solicitacao(5).addProperty("OfertaPrestadorID", 1);
        }
        AceitarActivity activity = abrirOferta(5);

        assertTrue(Ambiente.textos(activity.getWindow().getDecorView()).contains("Carteira de couro marrom"));
        // A return only offers the OK swipe; the accept and reject swipes are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.aceitar_btn_swipe_aceitar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.aceitar_btn_swipe_recusar).getVisibility());
        deslizar(activity.findViewById(R.id.aceitar_btn_swipe_ok));
        assertTrue(activity.isFinishing());
        // Runs any queued main-looper work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // OK leaves the offer on driver 1, unlike a reject, which removes it.
        assertEquals(1, solicitacao(5).get("OfertaPrestadorID").getAsInt());
    }
}
