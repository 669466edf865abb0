/*
 * Runs a driver's ride on NavigationActivity's map under Robolectric against the test server.
 * corridaAceita edits request 3 on the server and in prefs to make it the active ride. abrirMapa
 * builds the activity, feeds one GPS fix at MOTORISTA and waits for the GoogleMap. The tests then
 * swipe SwipeButtons and poll the server, prefs and the map, whose markers, polylines and circles
 * are copied by reflection from GoogleMap's private fields. The looper is advanced by hand to fire
 * the periodic status and zone queries, and the last two tests exercise PrevisaoDialogFragment in
 * a bare activity.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.CanceladoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoOkActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The ride on the main map: MapsFragment in NavigationActivity, with the map stand-in in place of Google's. */
@RunWith(RobolectricTestRunner.class)
public class CorridaNoMapaTest {

    // dados.json: where driver 1 was last seen; request 3 picks up at Avenida Paulista, 1578 and
    // goes to Rua dos Pinheiros, 800
    private static final LatLng MOTORISTA = new LatLng(-23.5617, -46.6560);
    private static final LatLng ORIGEM = new LatLng(-23.5631, -46.6544);
    private static final LatLng DESTINO = new LatLng(-23.5658, -46.6843);

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so parar can take the main screen through pause, stop and destroy.
     */
    private ActivityController<NavigationActivity> controle;
    /**
     * Filled by the getMapAsync callback in abrirMapa; it stays null until the map is ready.
     */
    private GoogleMap mapa;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the screen opens, so the GPS path runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // what the login leaves for an approved driver
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("APROVADO", true).putBoolean("PRESTADOR_ATIVO", true).commit();
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        // Only tests that opened the map have a controller; the dialog tests leave it null.
        if (controle != null)
            controle.pause().stop().destroy();
        servidor.parar();
    }

    private JsonObject solicitacao(int id) {
        // Request ids start at 1 and list indexes at 0, so request 3 is index 2.
        return servidor.colecao("solicitacoes").get(id - 1).getAsJsonObject();
    }

    /** Request 3 accepted by driver 1 and held by the app as its active ride. */
    private void corridaAceita() {
        // Edits to the server's data are made holding the server's monitor, as in every other test
        // here that changes it.
        synchronized (servidor) {
            // Dropping the offer and setting status 2 with PrestadorID 1 turns the open offer into
            // a ride accepted by driver 1.
            solicitacao(3).remove("OfertaPrestadorID");
            solicitacao(3).addProperty("StatusSolicitacaoID", 2);
            solicitacao(3).addProperty("PrestadorID", 1);
        }
        // The active-ride key points at request 3, so the map opens on it.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 3).commit();
    }

    /** Opens the main screen; the GPS reports the driver's position and the map comes up. */
    private View abrirMapa() {
        controle = Robolectric.buildActivity(NavigationActivity.class).setup();
        // A GPS fix at MOTORISTA with 5 m accuracy and the current clocks; routes drawn from the
        // driver must start here, as rotaAte checks.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(MOTORISTA.latitude);
        fix.setLongitude(MOTORISTA.longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // One second of looper time delivers the simulated fix before the map is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tela = controle.get().findViewById(R.id.content_frame);
        ((MapView) tela.findViewById(R.id.mapView)).getMapAsync(googleMap -> mapa = googleMap);
        Ambiente.aguardar(() -> mapa != null);
        return tela;
    }

    /** What the map stand-in keeps: its markers, polylines or circles. */
    @SuppressWarnings("unchecked")
    private <T> List<T> noMapa(String lista) {
        try {
            Field campo = GoogleMap.class.getDeclaredField(lista);
            campo.setAccessible(true);
            // Returns a copy, so callers iterate a snapshot rather than the map's own list.
            return new ArrayList<>((List<T>) campo.get(mapa));
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test through an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private List<Polyline> rotas() {
        return noMapa("mPolylines");
    }

    private List<Marker> marcadores() {
        return noMapa("mMarkers");
    }

    private static boolean perto(LatLng a, LatLng b) {
        // Each axis must differ by less than 1e-4 degrees, about 11 m of latitude; for example
        // -23.5631 and -23.56315 count as near.
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    /** The route drawn goes from the driver to that point, and the request's marker is there. */
    private void rotaAte(LatLng ponto) {
        // Waits for exactly one route ending near the target, then requires it to start at the
        // driver and the single marker to sit on the target.
        Ambiente.aguardar(() -> rotas().size() == 1 && perto(ultimo(rotas().get(0).getPoints()), ponto));
        assertTrue(perto(rotas().get(0).getPoints().get(0), MOTORISTA));
        assertEquals(1, marcadores().size());
        assertTrue(perto(marcadores().get(0).getPosition(), ponto));
    }

    private static LatLng ultimo(List<LatLng> pontos) {
        return pontos.get(pontos.size() - 1);
    }

    /** Drags the handle from the left end to the right end, as the driver does. */
    private static void deslizar(View tela, int id) {
        Ambiente.textos(tela.getRootView());
        SwipeButton botao = tela.findViewById(id);
        assertTrue(botao.isShown());
        // Down at x=5, a move to the full width, then up there, 100 ms apart, so the handle
        // crosses the whole track.
        long t = SystemClock.uptimeMillis();
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, botao.getWidth(), 5, 0));
        botao.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, botao.getWidth(), 5, 0));
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    @Test
    public void corridaDoEmbarqueAoFimComARotaNoMapa() {
        corridaAceita();
        View tela = abrirMapa();
        // Before boarding, the route leads to the pickup and the panel shows the client and the
        // pickup address.
        rotaAte(ORIGEM);
        assertEquals("Ana Paula Ferreira", texto(tela, R.id.maps_text_cliente_nome));
        assertEquals("Avenida Paulista, 1578 - Bela Vista, São Paulo - SP", texto(tela, R.id.maps_text_endereco));

        // the driver tells the passenger and waits: the route is drawn again, the start swipe shows
        deslizar(tela, R.id.maps_btn_swipe_avisar);
        Ambiente.aguardar(() -> tela.findViewById(R.id.maps_btn_swipe_acao).isShown());
        // After the notice the route is drawn again and still ends at the pickup.
        rotaAte(ORIGEM);
        // The notice flags PrestadorChegouOrigem and stores one entry in avisosCliente.
        assertTrue(solicitacao(3).get("PrestadorChegouOrigem").getAsBoolean());
        assertEquals(1, servidor.colecao("avisosCliente").size());

        // The second swipe starts the ride: status 3, the route now goes to the destination, and
        // destination 3 becomes the active one in prefs.
        deslizar(tela, R.id.maps_btn_swipe_acao);
        Ambiente.aguardar(() -> solicitacao(3).get("StatusSolicitacaoID").getAsInt() == 3);
        rotaAte(DESTINO);
        assertEquals("Rua dos Pinheiros, 800 - Pinheiros, São Paulo - SP", texto(tela, R.id.maps_text_endereco));
        assertEquals(3, prefs.getLong("KEY_ATIVO_DESTINO_ID", 0));

        // The third swipe ends the ride: the trip panel hides and the status becomes 4.
        deslizar(tela, R.id.maps_btn_swipe_acao);
        Ambiente.aguardar(() -> !tela.findViewById(R.id.maps_layout_viagem).isShown());
        assertEquals(4, solicitacao(3).get("StatusSolicitacaoID").getAsInt());
        Intent fim = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so recorded intents are skipped until
        // SolicitacaoOkActivity.
        while (!fim.getComponent().getClassName().equals(SolicitacaoOkActivity.class.getName()))
            fim = shadowOf(app).getNextStartedActivity();
        assertEquals(4, ((SolicitacaoPrestador) fim.getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY)).getObjSolicitacao().getStatusSolicitacaoID());
        // The active ride is cleared and the map left with no route or marker.
        assertEquals(0, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertTrue(rotas().isEmpty() && marcadores().isEmpty());
    }

    @Test
    public void paradaNoCaminhoAntesDoDestinoFinal() {
        corridaAceita();
        // Puts the ride in progress and appends a copy of the first destination with id 30,
        // sequence 2 and new address and coordinates, so the first destination becomes a stop on
        // the way.
        synchronized (servidor) {
            solicitacao(3).addProperty("StatusSolicitacaoID", 3);
            JsonArray destinos = solicitacao(3).getAsJsonArray("lstDestino");
            JsonObject parada = destinos.get(0).getAsJsonObject().deepCopy();
            parada.addProperty("DestinoID", 30);
            parada.addProperty("Sequencia", 2);
            parada.addProperty("DestinoEndereco", "Avenida Rebouças, 2000 - Pinheiros, São Paulo - SP");
            parada.addProperty("Lat", "-23.5660");
            parada.addProperty("Lon", "-46.6800");
            destinos.add(parada);
        }
        View tela = abrirMapa();
        rotaAte(DESTINO);
        // Two destinations give the label "Parada 1 de 2", and the finish swipe stays hidden until
        // the last one.
        assertEquals("Parada 1 de 2", texto(tela, R.id.maps_text_destino_steps));
        assertFalse(tela.findViewById(R.id.maps_btn_swipe_acao).isShown());

        // Arriving at the stop flags Chegou on the first destination, moves the route to the added
        // point and makes destination 30 active. With the last destination next, the finish swipe
        // shows and the destinations panel hides.
        deslizar(tela, R.id.maps_btn_swipe_chegou);
        rotaAte(new LatLng(-23.5660, -46.6800));
        assertTrue(solicitacao(3).getAsJsonArray("lstDestino").get(0).getAsJsonObject().get("Chegou").getAsBoolean());
        assertEquals(30, prefs.getLong("KEY_ATIVO_DESTINO_ID", 0));
        assertTrue(tela.findViewById(R.id.maps_btn_swipe_acao).isShown());
        assertFalse(tela.findViewById(R.id.maps_layout_destinos).isShown());
    }

    @Test
    public void clienteCancelaEAConsultaDeStatusAvisa() {
        corridaAceita();
        View tela = abrirMapa();
        rotaAte(ORIGEM);
        synchronized (servidor) {
            // The server now reports status 6 for the ride, and the app is not told directly.
            solicitacao(3).addProperty("StatusSolicitacaoID", 6);
        }

        // the status is asked every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Ambiente.aguardar(() -> !tela.findViewById(R.id.maps_layout_viagem).isShown());
        Intent aviso = shadowOf(app).getNextStartedActivity();
        // Recorded intents are skipped until CanceladoActivity, which must carry the identifier CA
        // and status 6.
        while (!aviso.getComponent().getClassName().equals(CanceladoActivity.class.getName()))
            aviso = shadowOf(app).getNextStartedActivity();
        assertEquals("CA", aviso.getStringExtra("EXTRA_IDENTIFICADOR"));
        assertEquals(6, aviso.getLongExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, 0));
        assertEquals(0, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertTrue(rotas().isEmpty() && marcadores().isEmpty());
    }

    @Test
    public void mapaDeTarifaDinamicaSeRenovaEEscondeOsFatoresNaCorrida() {
        // The dynamic-fare table is turned on before the map opens, so the zones are asked for at
        // start.
        prefs.edit().putBoolean("LIBERA_UTILIZA_TABELA_DINAMICA", true).commit();
        abrirMapa();
        // dados.json: two active zones within 10 km of the driver, asked again every 5 minutes
        Ambiente.aguardar(() -> noMapa("mCircles").size() == 2);
        assertEquals(2, marcadores().size());
        assertTrue(marcadores().get(0).isVisible() && marcadores().get(1).isVisible());
        // Keeps the first circle so the renewed set can be told apart: after the refresh neither
        // circle may be this instance.
        Circle paulista = this.<Circle>noMapa("mCircles").get(0);
        // The first zone's radius is 1500 m; delta 0 asks for an exact match.
        assertEquals(1500, paulista.getRadius(), 0);

        // a ride accepted: only its marker shows, also after the zones are asked again
        corridaAceita();
        // The broadcast makes the screen load the accepted ride and draw its route.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_INICIAR_EMBARQUE"));
        Ambiente.aguardar(() -> rotas().size() == 1);
        // Five minutes of looper time fire the periodic zone query again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Ambiente.aguardar(() -> noMapa("mCircles").size() == 2 && !noMapa("mCircles").contains(paulista));
        List<Marker> visiveis = new ArrayList<>();
        // Zone markers stay on the map but hidden, so only visible markers are counted: one, at
        // the pickup.
        for (Marker marcador : marcadores())
            if (marcador.isVisible())
                visiveis.add(marcador);
        assertEquals(1, visiveis.size());
        assertTrue(perto(visiveis.get(0).getPosition(), ORIGEM));
    }

    /** Opens the list of that field and picks the choice with that label. */
    private static void escolher(View campo, String rotulo) {
        // The tap opens a list dialog, and every item whose text equals the label is clicked.
        campo.performClick();
        android.app.AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] itens = shadowOf(lista).getItems();
        for (int i = 0; i < itens.length; i++)
            if (itens[i].toString().equals(rotulo))
                shadowOf(lista).clickOnItem(i);
    }

    @Test
    public void previsaoDeChegadaVaiAoCliente() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // dados.json: the delivery 7 and its first stop
        PrevisaoDialogFragment previsao = PrevisaoDialogFragment.newInstance(7, 7);
        previsao.show(activity.getSupportFragmentManager(), "previsao");
        // Idling the main looper lets the dialog be created and shown before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) previsao.getDialog();

        // Confirming with no times chosen only shows a toast.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Escolha os dois tempos.", ShadowToast.getTextOfLatestToast());

        escolher(dialogo.findViewById(R.id.previsao_edit_de), "10 min");
        escolher(dialogo.findViewById(R.id.previsao_edit_ate), "20 min");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ambiente.aguardar(() -> !dialogo.isShowing());
        // With both times chosen, the notice is expected as the first avisosCliente entry, with
        // DestinoID 7 and both times joined into its message.
        JsonObject aviso = servidor.colecao("avisosCliente").get(0).getAsJsonObject();
        assertEquals(7, aviso.get("DestinoID").getAsInt());
        assertEquals("Previsão de chegada: Entre 10 min e 20 min", aviso.get("Mensagem").getAsString());
    }

    @Test
    public void telaGiradaComAPrevisaoAEnviarNaoQuebraNemDeixaOAguardeAberto() {
        ActivityController<AppCompatActivity> tela = Robolectric.buildActivity(AppCompatActivity.class).setup();
        PrevisaoDialogFragment previsao = PrevisaoDialogFragment.newInstance(7, 7);
        previsao.show(tela.get().getSupportFragmentManager(), "previsao");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) previsao.getDialog();
        escolher(dialogo.findViewById(R.id.previsao_edit_de), "10 min");
        escolher(dialogo.findViewById(R.id.previsao_edit_ate), "20 min");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm leaves a wait dialog showing while the request is out.
        android.app.Dialog aguarde = ShadowDialog.getLatestDialog();
        assertTrue(aguarde.isShowing());

        // turned before the server answers; its late answer finds the old dialog gone
        tela.recreate();
        // The request still reaches the server after the recreate.
        Ambiente.aguardar(() -> servidor.colecao("avisosCliente").size() == 1);
        // One more second lets the late answer run on the main looper; the old wait dialog must
        // end up closed, and nothing may throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(aguarde.isShowing());
        // This controller is local, so it is torn down here rather than in parar.
        tela.pause().stop().destroy();
    }
}
