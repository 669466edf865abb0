/*
 * Drives the pickup and delivery follow-up lists and the history tabs inside a Robolectric
 * activity against the test server, checking their rows, what a row click starts, and the retry
 * after an error. Setup stores driver id 1, grants fine location, gives the GPS provider a last
 * known fix and starts the GPS service. abrir commits a fragment synchronously and advances the
 * main looper so the list request can go out. esperarLinhas then waits for the expected row count.
 * Clicks are judged by the next started activity's intent extras, and the server is stopped after
 * each test.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaSolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class EntregaAcompanharTest {

    /**
     * Started in iniciar and stopped in parar, so each test gets its own server run.
     */
    private Servidor servidor;
    /**
     * Built once in setup, so every fragment a test opens shares this host and its queue of
     * started activities.
     */
    private AppCompatActivity activity;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so driver id 1 is in place before any fragment reads it.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putLong("USUARIO_ID", 1).commit();
        // the GPS has a fix on Av. Paulista; the system binds the screens to GpsServiceBind
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is built for GPS_PROVIDER, the same provider whose last known location the
        // shadow is given below.
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-23.5613);
        local.setLongitude(-46.6565);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, local);
        // Started only after the fix is set; the no-GPS test clears the fix and starts the service
        // again, so the service picks up the new state.
        Ambiente.ligarServicoGps();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private RecyclerView abrir(Fragment fragment) {
        // commitNow attaches the fragment at once, so getView below is already non-null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // the follow-up lists wait for the GPS poll, a second after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every list screen here exposes its list under this one id, so abrir serves the pickup
        // and delivery fragments alike.
        return fragment.getView().findViewById(R.id.entrega_acompanhar_coleta_recyclerView);
    }

    private static void esperarLinhas(RecyclerView lista, int linhas) {
        // Waits for an exact count, not a minimum, so a list with an extra row keeps the wait
        // going instead of passing.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == linhas);
        Ambiente.textos(lista);
    }

    @Test
    public void coletasAAcompanharVemComADistanciaEAbremODetalheParaIniciar() {
        RecyclerView lista = abrir(EntregaAcompanharColetaFragment.newInstance(0));
        // dados.json: request 7 of driver 1 awaits its pickup at Praça da Sé, 3 items
        esperarLinhas(lista, 1);
        List<String> textos = Ambiente.textos(lista);
        // The whole text list is the failure message, so a failed run shows what the rows actually
        // held.
        assertTrue(textos.toString(), textos.contains("Pedido 7") && textos.contains("3 volumes"));
        // the GPS fix went with the request: the server measured the distance to the origin
        assertTrue(textos.toString(), textos.stream().anyMatch(t -> t.matches("[1-9][.,]\\d km")));

        // Row 0 is the single row the wait confirmed.
        lista.getChildAt(0).performClick();
        Intent aberta = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntregaSolicitacaoDetalheActivity.class.getName(), aberta.getComponent().getClassName());
        // Default 0 makes a missing request id fail the check.
        assertEquals(7, aberta.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
        // Default false makes a missing flag fail, so the detail must be told it was opened for
        // following up.
        assertTrue(aberta.getBooleanExtra(EntregaSolicitacaoDetalheActivity.ARG_ACOMPANHAR, false));
    }

    @Test
    public void entregasAAcompanharAbremODestinoParaIniciar() {
        RecyclerView lista = abrir(EntregaAcompanharEntregaFragment.newInstance(0));
        // dados.json: stop 9 of request 8, picked up
        esperarLinhas(lista, 1);
        assertTrue(Ambiente.textos(lista).contains("Rua Bela Cintra, 900 - Consolação, São Paulo - SP"));

        lista.getChildAt(0).performClick();
        Intent aberta = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntregaDetalheActivity.class.getName(), aberta.getComponent().getClassName());
        // The stop travels as a serialized DestinoMercadoria, and its destination id must be 9.
        assertEquals(9, ((DestinoMercadoria) aberta.getSerializableExtra(DestinoMercadoria.EXTRA_KEY)).getObjDestino().getDestinoID());
        assertTrue(aberta.getBooleanExtra(EntregaDetalheActivity.ARG_ACOMPANHAR, false));
    }

    @Test
    public void semSinalDeGpsAsListasVemPelaUltimaPosicaoGuardada() {
        // indoors: the GPS service has no fix; the last one seen was on Av. Paulista
        Application app = RuntimeEnvironment.getApplication();
        // Passing null removes the last known fix, leaving the service with no position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Ambiente.ligarServicoGps();
        // The saved position is stored as strings under LATITUDE and LONGITUDE.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putString("LATITUDE", "-23.5613").putString("LONGITUDE", "-46.6565").commit();

        RecyclerView coletas = abrir(EntregaAcompanharColetaFragment.newInstance(0));
        // Gives three more seconds of looper time beyond the one in abrir before waiting on rows,
        // so the fragment's timed steps can run without a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        esperarLinhas(coletas, 1);
        // Same pattern as above: one non-zero digit, a point or comma, one digit and " km", e.g.
        // "2,4 km"; a distance under 1 or of 10 km or more would not match.
        assertTrue(Ambiente.textos(coletas).stream().anyMatch(t -> t.matches("[1-9][.,]\\d km")));
        // The second fragment is added on top of the first; abrir searches only the new fragment's
        // view, so it returns the delivery list.
        RecyclerView entregas = abrir(EntregaAcompanharEntregaFragment.newInstance(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        esperarLinhas(entregas, 1);
    }

    @Test
    public void erroNaListaMostraAMensagemETentarDeNovoCarrega() {
        // SERVER_PASSWORD is static; a value the server refuses makes the first load fail with its
        // unauthorized message.
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        abrir(EntregaAcompanharColetaFragment.newInstance(0));
        Ambiente.aguardar(() -> activity.findViewById(R.id.error_view).isShown());
        assertTrue(Ambiente.textos(activity.findViewById(R.id.error_view)).contains("Acesso não autorizado."));

        // credencial()[1] is the password the server accepts; it is set back before the retry
        // click so the reload succeeds.
        ClUber.Defaults.SERVER_PASSWORD = servidor.credencial()[1];
        // The retry control is the Button found inside the error view.
        Ambiente.encontrar(activity.findViewById(R.id.error_view), Button.class).performClick();
        esperarLinhas(activity.findViewById(R.id.entrega_acompanhar_coleta_recyclerView), 1);
        // The sort bar shows once the list has loaded.
        assertTrue(activity.findViewById(R.id.entrega_acompanhar_layout_sort).isShown());
    }

    @Test
    public void historicoMostraAsColetasEAsEntregasPorAba() {
        abrir(new EntregaHistoricoTabFragment());
        // Looked up through the activity rather than the fragment's view, since the tab fragment
        // holds its lists in nested views.
        RecyclerView lista = activity.findViewById(R.id.entrega_acompanhar_coleta_recyclerView);
        // dados.json: request 8 was picked up; no stop was delivered yet
        esperarLinhas(lista, 1);
        assertTrue(Ambiente.textos(lista).contains("Pedido 8"));
        lista.getChildAt(0).performClick();
        Intent aberta = shadowOf(activity).getNextStartedActivity();
        assertEquals(8, aberta.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
        // from the history the detail only shows
        assertFalse(aberta.hasExtra(EntregaSolicitacaoDetalheActivity.ARG_ACOMPANHAR));

        // Switching to the deliveries tab with nothing delivered ends in the error view with the
        // empty-history text.
        activity.findViewById(R.id.nav_entrega_historico_entrega).performClick();
        Ambiente.aguardar(() -> activity.findViewById(R.id.error_view).isShown());
        assertTrue(Ambiente.textos(activity.findViewById(R.id.error_view)).contains("Nenhuma entrega no histórico."));
    }

    @Test
    public void pelaGavetaAListaDeEntregasDaLugarAosHistoricosComSuasLinhas() {
        // APROVADO is set before NavigationActivity is built, so the approved screens are offered
        // from its drawer.
        SharedPreferencesUtil.getAppSharedPreferences(activity).edit().putBoolean("APROVADO", true).commit();
        NavigationActivity navegacao = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // abrirPelaGaveta picks a drawer item and returns the list with the given id from the
        // screen it opens.
        esperarLinhas(Ambiente.abrirPelaGaveta(navegacao, R.id.nav_entrega_entrega, R.id.entrega_acompanhar_coleta_recyclerView), 1);

        // the list left is destroyed after the history has sent its request
        RecyclerView coletas = Ambiente.abrirPelaGaveta(navegacao, R.id.nav_entrega_historico, R.id.entrega_acompanhar_coleta_recyclerView);
        esperarLinhas(coletas, 1);
        assertTrue(Ambiente.textos(coletas).contains("Pedido 8"));
        // the same from the deliveries list to the ride history; dados.json: two rides of driver 1
        esperarLinhas(Ambiente.abrirPelaGaveta(navegacao, R.id.nav_entrega_entrega, R.id.entrega_acompanhar_coleta_recyclerView), 1);
        // The ride history uses its own list id and expects two rows.
        esperarLinhas(Ambiente.abrirPelaGaveta(navegacao, R.id.nav_historico, R.id.historico_recyclerView), 2);
    }
}
