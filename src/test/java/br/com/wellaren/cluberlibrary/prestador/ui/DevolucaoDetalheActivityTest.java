/*
 * Tests the lost-item return flow. DevolucaoTabFragment lists returns inside a plain
 * AppCompatActivity host, and tapping one starts DevolucaoDetalheActivity for result. The cases
 * are a typed follow-up, a cancel that moves the return to the history tab, starting the return
 * with its local broadcasts, and follow-ups pushed through MyFirebaseMessagingService. iniciar
 * starts the local server, logs in driver 1, clears DevolucaoDetalheActivity.mResume and switches
 * on the GPS service. abrirDetalhe keeps the host, the tabs' view and the for-result request in
 * fields, so a test can hand the detail's result back to the list.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fcm.MyFirebaseMessagingService;
import br.com.wellaren.cluberlibrary.prestador.fragment.DevolucaoTabFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import servidor.Servidor;

/** Lost-item returns: the lists, follow-ups (typed and pushed), cancel and start of the return. */
@RunWith(RobolectricTestRunner.class)
public class DevolucaoDetalheActivityTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by abrirDetalhe and used afterwards to deliver the detail's result to the host and to
     * read the tabs.
     */
    private AppCompatActivity activity;
    private View abas;
    private ShadowActivity.IntentForResult pedido;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        // mResume is a static field, so its value would carry over between tests run in the same
        // JVM; it is cleared before each one.
        DevolucaoDetalheActivity.mResume = false;
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** dados.json: request 5, driver 1's return of a brown leather wallet, waiting for the driver. */
    private JsonObject devolucao() {
        // Index 4 is the fifth entry of the fixture's solicitacoes, request 5.
        return servidor.colecao("solicitacoes").get(4).getAsJsonObject();
    }

    /**
     * Waits until the list with this id exists in the tab view and its adapter holds exactly itens
     * rows; the view is looked up on every check because it may not exist yet.
     */
    private RecyclerView lista(int id, int itens) {
        Ambiente.aguardar(() -> {
            RecyclerView lista = abas.findViewById(id);
            return lista != null && lista.getAdapter() != null && lista.getAdapter().getItemCount() == itens;
        });
        RecyclerView lista = abas.findViewById(id);
        Ambiente.textos(lista);
        return lista;
    }

    /** Opens the returns screen on the list to follow, taps the return and opens its detail. */
    private DevolucaoDetalheActivity abrirDetalhe() {
        // Robolectric only records activities started from this host, so the detail is later built
        // by hand from the recorded intent.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DevolucaoTabFragment fragment = new DevolucaoTabFragment();
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        abas = fragment.getView();
        RecyclerView acompanhar = lista(R.id.devolucao_acompanhar_recyclerView, 1);
        assertTrue(Ambiente.textos(acompanhar).contains("Carteira de couro marrom"));

        // Tapping the only row starts the detail for result; the recorded request stays in pedido
        // for receiveResult.
        acompanhar.getChildAt(0).performClick();
        pedido = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(DevolucaoDetalheActivity.class, pedido.intent).setup().get();
    }

    /**
     * Waits until the follow-up list's adapter has exactly itens entries.
     */
    private static RecyclerView followUps(DevolucaoDetalheActivity detalhe, int itens) {
        RecyclerView lista = detalhe.findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up);
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == itens);
        return lista;
    }

    /**
     * The note field's hint shows its mode: the reply hint while the client's follow-up is
     * unanswered, and the normal hint after the driver sends one.
     */
    private static String dica(DevolucaoDetalheActivity detalhe) {
        return String.valueOf(((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).getHint());
    }

    @Test
    public void respondeAoClienteComUmFollowUp() {
        DevolucaoDetalheActivity detalhe = abrirDetalhe();
        // dados.json: the client's follow-up about the wallet left on the back seat
        assertTrue(Ambiente.textos(followUps(detalhe, 1)).contains("Esqueci a carteira no banco de trás do carro."));
        assertEquals(detalhe.getString(R.string.follow_up_observacao_resposta_hint), dica(detalhe));

        ((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).setText("Encontrei, vou levar hoje.");
        // Sending appends the driver's follow-up, taking the list from 1 to 2 rows, and posts it
        // to the server.
        detalhe.findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar).performClick();
        assertTrue(Ambiente.textos(followUps(detalhe, 2)).contains("Encontrei, vou levar hoje."));

        // Index 1 is the follow-up appended after the fixture's one; it carries
        // TipoClientePrestadorID 2, while the pushed follow-ups below carry 1.
        JsonObject enviado = servidor.colecao("followUps").get(1).getAsJsonObject();
        assertEquals("Encontrei, vou levar hoje.", enviado.get("Observacao").getAsString());
        assertEquals(2, enviado.get("TipoClientePrestadorID").getAsLong());
        assertEquals(detalhe.getString(R.string.follow_up_observacao_hint), dica(detalhe));
    }

    @Test
    public void cancelaADevolucaoQuePassaAoHistorico() {
        DevolucaoDetalheActivity detalhe = abrirDetalhe();
        // Waits for the detail's data before tapping cancel, which then asks for confirmation.
        followUps(detalhe, 1);
        detalhe.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of that dialog confirms the cancel.
        Ambiente.aguardar(detalhe::isFinishing);

        // The server now holds status 5 for request 5, and the result intent flags the cancel with
        // MapsFragment.EXTRA_CANCELADO.
        assertEquals(5, devolucao().get("StatusSolicitacaoID").getAsLong());
        assertTrue(shadowOf(detalhe).getResultIntent().getBooleanExtra(MapsFragment.EXTRA_CANCELADO, false));
        // The detail's result goes to the host as it would after a real return; the list to follow
        // must then show its empty message.
        shadowOf(activity).receiveResult(pedido.intent, shadowOf(detalhe).getResultCode(), shadowOf(detalhe).getResultIntent());
        Ambiente.aguardar(() -> Ambiente.textos(abas).contains(app.getString(R.string.msg_devolucao_acompanhar_listar_vazio)));

        ((BottomNavigationView) abas.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_devolucao_historico);
        // Switching the bottom navigation to history shows the cancelled return with its status
        // text.
        assertTrue(Ambiente.textos(lista(R.id.devolucao_historico_recyclerView, 1)).contains("Cancelada pelo motorista"));
    }

    @Test
    public void iniciaADevolucaoEPedeOMapa() {
        // Records the action of each local broadcast of either kind in arrival order, so the test
        // checks both were sent and in which order.
        List<String> avisos = new ArrayList<>();
        IntentFilter filtro = new IntentFilter("ACTION_INICIAR_EMBARQUE");
        filtro.addAction("ACTION_ABRIR_MAPA");
        // Registered before the screen exists, so no broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, filtro);

        DevolucaoDetalheActivity detalhe = abrirDetalhe();
        followUps(detalhe, 1);
        detalhe.findViewById(R.id.devolucao_detalhe_btn_devolver).performClick();
        Ambiente.aguardar(detalhe::isFinishing);

        // Starting moves the request to status 3 and stores it as the active request flagged as a
        // return.
        assertEquals(3, devolucao().get("StatusSolicitacaoID").getAsLong());
        assertEquals(5, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertTrue(prefs.getBoolean("ATIVO_DEVOLUCAO", false));
        assertEquals(List.of("ACTION_INICIAR_EMBARQUE", "ACTION_ABRIR_MAPA"), avisos);
    }

    private void receberFollowUp(long id, String texto) {
        // A real service instance; onMessageReceived is called directly with a RemoteMessage built
        // by hand.
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The follow-up JSON for request 5, sent with TipoClientePrestadorID 1, is nested as
        // Objeto in an "FU" envelope for user 1 under the "message" data key. The text is inserted
        // unescaped, so it must not contain quotes.
        String objeto = "{\"FollowUpObjetosID\":" + id + ",\"SolicitacaoID\":5,\"TipoClientePrestadorID\":1,\"Observacao\":\""
                + texto + "\",\"DataHora\":\"/Date(1717430460000)/\"}";
        String mensagem = "{\"Identificador\":\"FU\",\"UsuarioID\":1,\"Objeto\":" + objeto + "}";
        servico.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", mensagem)).build());
        // Idling lets the work the service posted reach the notification manager or the open
        // screen before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followUpPorPushViraNotificacaoQueAbreADevolucaoEComElaAbertaChegaNaLista() {
        // with no return screen in front the push becomes notification 2, which opens the return by its id
        receberFollowUp(2, "Ainda não encontrou?");
        NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notificacao = shadowOf(notificacoes).getNotification(2);
        // The notification's content PendingIntent keeps the intent it wraps; a detail built from
        // it must load return 5 and its follow-up.
        Intent abrir = shadowOf(notificacao.contentIntent).getSavedIntent();
        DevolucaoDetalheActivity detalhe = Robolectric.buildActivity(DevolucaoDetalheActivity.class, abrir).setup().get();
        followUps(detalhe, 1);
        assertEquals("Carteira de couro marrom", Ambiente.textos(detalhe.findViewById(R.id.solicitacao_detalhe_text_objeto)).get(0));
        // Opening the detail from the notification clears notification 2.
        assertNull(shadowOf(notificacoes).getNotification(2));

        // with the screen in front the follow-up goes straight into its list
        receberFollowUp(3, "Posso buscar amanhã?");
        // With the detail open, the second push goes straight into its list, from 1 to 2 rows, and
        // the screen stays open.
        assertTrue(Ambiente.textos(followUps(detalhe, 2)).contains("Posso buscar amanhã?"));
        assertFalse(detalhe.isFinishing());
    }
}
