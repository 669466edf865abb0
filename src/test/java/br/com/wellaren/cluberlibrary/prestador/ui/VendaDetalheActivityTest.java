/*
 * Follows a sale through three paths: the sales tab's follow list, the sale detail screen with its
 * client chat, and the push service that delivers chat messages. All of it runs against the
 * in-process server and its seed data. The detail is started for result from a tap on the list, so
 * the captured request is kept in a field for returning the result to the host activity. Setup
 * sets the static mResume flags of the sale and return detail screens to false and starts the GPS
 * service through Ambiente. Checks read the server's solicitacoes and mensagensChat, the
 * preferences, local broadcasts and notifications.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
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
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.VendaTabFragment;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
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

/** Sales: the list to follow, the chat with the client (typed and pushed), attend and cancel. */
@RunWith(RobolectricTestRunner.class)
public class VendaDetalheActivityTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    private AppCompatActivity activity;
    /**
     * Assigned inside the wait in abrirDetalhe, which is why it is a field and not a local.
     */
    private RecyclerView acompanhar;
    /**
     * The request that started the detail, kept for receiveResult in the cancel test.
     */
    private ShadowActivity.IntentForResult pedido;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        DevolucaoDetalheActivity.mResume = false;
        VendaDetalheActivity.mResume = false;
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** dados.json: request 6, a sale of driver 1 to client 1, waiting for the driver. */
    private JsonObject venda() {
        return servidor.colecao("solicitacoes").get(5).getAsJsonObject();
    }

    /** Opens the sales screen on the list to follow, taps the sale and opens its detail. */
    private VendaDetalheActivity abrirDetalhe() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VendaTabFragment fragment = new VendaTabFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list is looked up again on each poll. The wait ends only when exactly one sale is
        // waiting to be followed.
        Ambiente.aguardar(() -> {
            acompanhar = fragment.getView().findViewById(R.id.venda_acompanhar_recyclerView);
            return acompanhar != null && acompanhar.getAdapter() != null && acompanhar.getAdapter().getItemCount() == 1;
        });
        assertTrue(Ambiente.textos(acompanhar).contains("Carro Comum"));

        // Tapping the sale starts the detail for result, and its intent builds the real detail
        // screen.
        acompanhar.getChildAt(0).performClick();
        pedido = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(VendaDetalheActivity.class, pedido.intent).setup().get();
    }

    private static RecyclerView conversa(VendaDetalheActivity detalhe, int itens) {
        RecyclerView lista = detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        // Waits for an exact item count, so it also confirms that one message was added.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == itens);
        return lista;
    }

    private static String dica(VendaDetalheActivity detalhe) {
        // String.valueOf turns a null hint into "null" instead of throwing.
        return String.valueOf(((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).getHint());
    }

    @Test
    public void respondeAoClienteNoChatDaVenda() {
        VendaDetalheActivity detalhe = abrirDetalhe();
        assertTrue(Ambiente.textos(conversa(detalhe, 1)).contains("Boa tarde! O produto ainda está disponível?"));
        // Before the driver writes, the field shows the reply hint. After sending, it shows the
        // plain hint, as checked at the end.
        assertEquals(detalhe.getString(R.string.follow_up_observacao_resposta_hint), dica(detalhe));

        ((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).setText("Sim, posso levar agora.");
        detalhe.findViewById(R.id.venda_detalhe_btn_follow_up_enviar).performClick();
        // The sent text joins the chat as the second item.
        assertTrue(Ambiente.textos(conversa(detalhe, 2)).contains("Sim, posso levar agora."));

        JsonArray mensagens = servidor.colecao("mensagensChat");
        // The last entry in mensagensChat is the message just sent.
        JsonObject enviada = mensagens.get(mensagens.size() - 1).getAsJsonObject();
        assertEquals("Sim, posso levar agora.", enviada.get("Mensagem").getAsString());
        assertEquals(6, enviada.get("SolicitacaoID").getAsLong());
        assertEquals(detalhe.getString(R.string.follow_up_observacao_hint), dica(detalhe));
    }

    @Test
    public void atendeAVendaEPedeOMapa() {
        List<String> avisos = new ArrayList<>();
        IntentFilter filtro = new IntentFilter("ACTION_INICIAR_EMBARQUE");
        filtro.addAction("ACTION_ABRIR_MAPA");
        // Registered before the detail opens, so both broadcasts sent on attend are caught in
        // order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, filtro);

        VendaDetalheActivity detalhe = abrirDetalhe();
        // The chat must have loaded before attending.
        conversa(detalhe, 1);
        detalhe.findViewById(R.id.venda_detalhe_btn_atender).performClick();
        Ambiente.aguardar(detalhe::isFinishing);

        // Attending sets status 3 and stores sale 6 as the active request in the preferences.
        assertEquals(3, venda().get("StatusSolicitacaoID").getAsLong());
        assertEquals(6, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertTrue(prefs.getBoolean("ATIVO_VENDA", false));
        // Boarding start is broadcast before the map request.
        assertEquals(List.of("ACTION_INICIAR_EMBARQUE", "ACTION_ABRIR_MAPA"), avisos);
    }

    @Test
    public void cancelaAVendaEAListaFicaVazia() {
        VendaDetalheActivity detalhe = abrirDetalhe();
        conversa(detalhe, 1);
        detalhe.findViewById(R.id.venda_detalhe_btn_cancelar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ambiente.aguardar(detalhe::isFinishing);

        // Cancelling sets status 5, and the result carries EXTRA_CANCELADO as true.
        assertEquals(5, venda().get("StatusSolicitacaoID").getAsLong());
        assertTrue(shadowOf(detalhe).getResultIntent().getBooleanExtra(MapsFragment.EXTRA_CANCELADO, false));
        // Returning the result makes the tab reload. With its only sale cancelled, the tab shows
        // the empty message.
        shadowOf(activity).receiveResult(pedido.intent, shadowOf(detalhe).getResultCode(), shadowOf(detalhe).getResultIntent());
        Ambiente.aguardar(() -> Ambiente.textos(activity.getWindow().getDecorView())
                .contains(app.getString(R.string.msg_venda_acompanhar_listar_vazio)));
    }

    private void receberMensagem(long id, String texto) {
        // A service that Robolectric has built and created receives the push through
        // onMessageReceived, as Firebase would call it.
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The chat message for request 6 goes as Objeto inside an envelope with Identificador MCV
        // and user 1. The envelope is sent under the "message" data key.
        String objeto = "{\"MensagemChatID\":" + id + ",\"SolicitacaoID\":6,\"ClienteID\":1,\"Mensagem\":\"" + texto
                + "\",\"DataHoraEnviou\":\"/Date(1717431660000)/\",\"TipoEntidadeID\":1,\"TipoSolicitacao\":3}";
        String mensagem = "{\"Identificador\":\"MCV\",\"UsuarioID\":1,\"Objeto\":" + objeto + "}";
        servico.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", mensagem)).build());
        // Runs the work the service posted to the main looper, so notifications and chat updates
        // happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mensagemPorPushViraNotificacaoQueAbreAVendaEComElaAbertaSoChegaNaConversa() {
        // with no sale screen in front the push becomes notification 3, which opens the sale by its id
        receberMensagem(10, "Qual o prazo de entrega?");
        NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent saved in notification 3's PendingIntent and builds the detail from it,
        // as a tap on the notification would.
        Intent abrir = shadowOf(shadowOf(notificacoes).getNotification(3).contentIntent).getSavedIntent();
        VendaDetalheActivity detalhe = Robolectric.buildActivity(VendaDetalheActivity.class, abrir).setup().get();
        conversa(detalhe, 1);
        assertEquals("Carro Comum", Ambiente.textos(detalhe.findViewById(R.id.venda_detalhe_text_servico)).get(0));
        // Opening the sale clears notification 3.
        assertNull(shadowOf(notificacoes).getNotification(3));

        // with the sale screen in front the message joins its conversation and no notification is shown
        receberMensagem(11, "Pode ser amanhã?");
        assertTrue(Ambiente.textos(conversa(detalhe, 2)).contains("Pode ser amanhã?"));
        // Still no notification: the message went into the open screen's chat.
        assertNull(shadowOf(notificacoes).getNotification(3));
        View campo = detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs);
        // The client's new message puts the reply hint back in the field.
        assertEquals(detalhe.getString(R.string.follow_up_observacao_resposta_hint), String.valueOf(((EditText) campo).getHint()));
    }

    @Test
    public void pelaGavetaDasDevolucoesParaAsVendasAVendaAparece() {
        // APROVADO is committed before the navigation screen is built.
        prefs.edit().putBoolean("APROVADO", true).commit();
        NavigationActivity navegacao = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // dados.json: one return and one sale to follow; the list left is destroyed after the new one has sent
        for (int[] tela : new int[][]{{R.id.nav_devolucao, R.id.devolucao_acompanhar_recyclerView}, {R.id.nav_venda, R.id.venda_acompanhar_recyclerView}}) {
            RecyclerView lista = Ambiente.abrirPelaGaveta(navegacao, tela[0], tela[1]);
            Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        }
    }
}
