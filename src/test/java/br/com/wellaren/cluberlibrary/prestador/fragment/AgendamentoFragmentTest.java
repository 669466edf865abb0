/*
 * Drives the scheduled-rides list and its detail screen under Robolectric against the test server
 * from Ambiente, checking both the screens and the server's records. Each test logs in as driver 1
 * and sets CONFIG_ASSUMIR_AGENDAMENTO. abrirDetalhe then adds AgendamentoFragment to a bare
 * activity, waits for the one listed ride, taps it, and builds AgendamentoDetalheActivity from the
 * intent the list started for a result. The host activity, the list and that captured request stay
 * in fields, so a test can later hand the detail's result code back to the list. Server and screen
 * changes are polled with Ambiente.aguardar rather than read once.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.ui.AgendamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AgendamentoFragmentTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    private AppCompatActivity activity;
    private RecyclerView lista;
    /**
     * Set by abrirDetalhe. It is the request the list started for a result, reused to return the
     * detail's result or to open a second detail screen.
     */
    private ShadowActivity.IntentForResult pedido;

    @Before
    public void iniciar() {
        // A new server is started before each test and stopped in parar, so each test begins from
        // the same data.
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // commit rather than apply, so the user id is written before any screen reads it.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** dados.json: ride 4, scheduled for 15/06/2030 05:30 and taken by nobody. */
    private JsonObject agendamento() {
        // The collection is zero-based, so index 3 is ride 4.
        return servidor.colecao("solicitacoes").get(3).getAsJsonObject();
    }

    /** Lists the scheduled rides, taps the only one and opens its detail as the list asks. */
    private AgendamentoDetalheActivity abrirDetalhe(int configAssumir) {
        // The setting is written before the fragment exists. Tests pass 1, where a free ride shows
        // the take button, and 2, where it does not.
        prefs.edit().putInt("CONFIG_ASSUMIR_AGENDAMENTO", configAssumir).commit();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AgendamentoFragment fragment = AgendamentoFragment.newInstance(0);
        // commitNow attaches the fragment synchronously, so getView on the next line already has
        // the layout.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        lista = fragment.getView().findViewById(R.id.agendamento_recyclerView);
        // Waits until the adapter is set and holds exactly one row, the only scheduled ride the
        // data offers driver 1.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        assertTrue(Ambiente.textos(lista).contains("Aeroporto de Congonhas - Campo Belo, São Paulo - SP"));

        lista.getChildAt(0).performClick();
        // Robolectric only records the started activity, so the request is read from the shadow
        // and the detail is built by hand on the next line.
        pedido = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(AgendamentoDetalheActivity.class, pedido.intent).setup().get();
    }

    private static boolean visivel(AgendamentoDetalheActivity detalhe, int id) {
        return detalhe.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void confirmar(AgendamentoDetalheActivity detalhe, int botao) {
        detalhe.findViewById(botao).performClick();
        // Clicks the positive button of the newest dialog, so the tapped button must have opened a
        // confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void assumeEDesisteDoAgendamentoEAListaRecarrega() {
        AgendamentoDetalheActivity detalhe = abrirDetalhe(1);
        assertTrue(visivel(detalhe, R.id.agendamento_detalhe_btn_assumir));
        // Before the ride is taken, finding the passenger is not offered.
        assertFalse(visivel(detalhe, R.id.agendamento_detalhe_btn_encontrar_passageiro));

        confirmar(detalhe, R.id.agendamento_detalhe_btn_assumir);
        // The server record is polled first, then the buttons, which switch on the screen's own
        // timing after the answer.
        Ambiente.aguardar(() -> agendamento().get("PrestadorID").getAsLong() == 1);
        Ambiente.aguardar(() -> visivel(detalhe, R.id.agendamento_detalhe_btn_desistir));
        assertTrue(visivel(detalhe, R.id.agendamento_detalhe_btn_encontrar_passageiro));
        assertFalse(visivel(detalhe, R.id.agendamento_detalhe_btn_assumir));

        confirmar(detalhe, R.id.agendamento_detalhe_btn_desistir);
        // Giving up sets PrestadorID back to 0 on the server, and the take button returns.
        Ambiente.aguardar(() -> agendamento().get("PrestadorID").getAsLong() == 0);
        Ambiente.aguardar(() -> visivel(detalhe, R.id.agendamento_detalhe_btn_assumir));

        // Keeps the current adapter so the reload shows as a different adapter instance, since the
        // row count stays at one.
        RecyclerView.Adapter<?> antes = lista.getAdapter();
        // Delivers the detail's result code to the list as if the detail had returned; the wait
        // below expects the list to set a new adapter.
        shadowOf(activity).receiveResult(pedido.intent, shadowOf(detalhe).getResultCode(), null);
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter() != antes);
    }

    @Test
    public void iniciaOAgendamentoDiretoEPedeOMapa() {
        // Collects every ACTION_ABRIR_MAPA broadcast, so the test can check at the end that
        // exactly one was sent.
        List<Intent> pedidos = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pedidos.add(intent);
            }
        }, new IntentFilter("ACTION_ABRIR_MAPA"));

        // setting 2: an unassigned ride is started at once, with no taking or giving up
        AgendamentoDetalheActivity detalhe = abrirDetalhe(2);
        assertFalse(visivel(detalhe, R.id.agendamento_detalhe_btn_assumir));
        assertFalse(visivel(detalhe, R.id.agendamento_detalhe_btn_desistir));

        confirmar(detalhe, R.id.agendamento_detalhe_btn_encontrar_passageiro);
        // The detail finishing ends the start flow, and only then are the server record and prefs
        // read.
        Ambiente.aguardar(detalhe::isFinishing);

        // Starting gives status 2 and driver 1 on the server, and makes ride 4 the app's active
        // ride.
        assertEquals(2, agendamento().get("StatusSolicitacaoID").getAsLong());
        assertEquals(1, agendamento().get("PrestadorID").getAsLong());
        assertEquals(4, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertEquals(1, pedidos.size());
    }

    @Test
    public void comViagemAtivaFicaComoProximaEUmaSegundaProximaNaoEAceita() {
        // Ride 1 is already active, so starting ride 4 must leave it in place and store 4 as the
        // next ride.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 1).commit();
        AgendamentoDetalheActivity detalhe = abrirDetalhe(2);
        confirmar(detalhe, R.id.agendamento_detalhe_btn_encontrar_passageiro);
        Ambiente.aguardar(detalhe::isFinishing);
        assertEquals(1, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertEquals(4, prefs.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0));

        // A second detail from the same request tries to start ride 4 again while a next ride is
        // already held.
        AgendamentoDetalheActivity outro = Robolectric.buildActivity(AgendamentoDetalheActivity.class, pedido.intent).setup().get();
        confirmar(outro, R.id.agendamento_detalhe_btn_encontrar_passageiro);
        // The attempt is refused with a toast carrying the next-ride message, and this detail
        // stays open.
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(outro.getString(R.string.msg_agendamento_detalhe_encontrar_passageiro_proxima_viagem), ShadowToast.getTextOfLatestToast());
        assertFalse(outro.isFinishing());
    }
}
