/*
 * Tests the pickup stage of a delivery, request 7 in the fixture, against the local test server.
 * The cases are the detail screen that starts the trip and opens navigation, a refused start,
 * confirming the pickup, reporting it as not done with a reason, and abandoning it. iniciar logs
 * in driver 1, turns off asking for a map app, installs one and switches on the GPS service.
 * coletaEmAndamento starts the trip on the server and opens the in-progress screen from the
 * server's own answer. voltouAoInicio checks how each ending closes that screen and restarts the
 * main screen.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Motivo;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Pickup of a delivery: detail and start, confirm, not done, abandon. dados.json: request 7 awaits its pickup. */
@RunWith(RobolectricTestRunner.class)
public class EntregaColetaTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void iniciar() throws PackageManager.NameNotFoundException {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // Turning APP_MAPA_SELECIONAR off makes navigation go straight to a map intent instead of
        // asking which app to use.
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("APP_MAPA_SELECIONAR", false).commit();
        Ambiente.instalarAppDeMapa();
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The pickup trip of request 7 under way, as the map screen reads it from the server. */
    private SolicitacaoRealizarActivity coletaEmAndamento() throws Exception {
        // Starts the trip through the server endpoint, then stores 7 as the active request, the
        // state a real start leaves behind.
        Ambiente.pedir(Request.Method.POST, "Prestador/IniciarViagem?solicitacaoID=7", new HashMap<>());
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 7).commit();
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", "1");
        params.put("solicitacaoID", "7");
        // The in-progress data is decoded from the SolicitacaoAndamentoEntrega field of the
        // server's answer for driver 1 and request 7, then passed to the screen as its extra.
        SolicitacaoAndamentoEntrega coleta = SolicitacaoAndamentoEntrega.decodeJson(
                Ambiente.pedir(Request.Method.GET, "Prestador/Solicitacoes", params).getString("SolicitacaoAndamentoEntrega"));
        Intent intent = new Intent(app, SolicitacaoRealizarActivity.class).putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, coleta);
        return Robolectric.buildActivity(SolicitacaoRealizarActivity.class, intent).setup().get();
    }

    private JsonObject solicitacao7() {
        // dados.json lists requests 1 to 8 in order
        return servidor.colecao("solicitacoes").get(6).getAsJsonObject();
    }

    private static void confirmar() {
        // Presses the positive button of the latest alert dialog, used after each action that asks
        // for confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The request is over for this screen: the active ids are gone and the main screen starts anew. */
    private void voltouAoInicio(Activity tela) {
        Ambiente.aguardar(tela::isFinishing);
        // contains is checked instead of a default value: the key must be removed, not set to
        // zero.
        assertFalse(prefs.contains("ATIVO_SOLICITACAO_ID"));
        Intent inicio = shadowOf(tela).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), inicio.getComponent().getClassName());
        // Exact equality: the main screen must start in a new task with the old one cleared, and
        // with no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, inicio.getFlags());
    }

    @Test
    public void detalheDaColetaIniciaAViagemENavegaAteAOrigem() {
        Intent intent = new Intent(app, EntregaSolicitacaoDetalheActivity.class)
                .putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 7L).putExtra(EntregaSolicitacaoDetalheActivity.ARG_ACOMPANHAR, true);
        EntregaSolicitacaoDetalheActivity tela = Robolectric.buildActivity(EntregaSolicitacaoDetalheActivity.class, intent).setup().get();
        RecyclerView destinos = tela.findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        // Request 7 has two destinations; waiting on that count ensures the detail has loaded
        // before its texts are read.
        Ambiente.aguardar(() -> destinos.getAdapter() != null && destinos.getAdapter().getItemCount() == 2);
        List<String> textos = Ambiente.textos(tela.findViewById(R.id.view_data));
        assertTrue(textos.toString(), textos.contains("Praça da Sé, 50 - Sé, São Paulo - SP") && textos.contains("Sílvia Ramos")
                && textos.contains("Rua Tabapuã, 300 - Itaim Bibi, São Paulo - SP"));

        // After confirmation the screen finishes, the request has status 3 and is stored as
        // active, and a geo: intent points to the first address's coordinates.
        tela.findViewById(R.id.solicitacao_detalhe_btn_fazer).performClick();
        confirmar();
        Ambiente.aguardar(tela::isFinishing);
        assertEquals(3, solicitacao7().get("StatusSolicitacaoID").getAsInt());
        assertEquals(7, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertEquals("geo:-23.5503,-46.6339?q=-23.5503,-46.6339", shadowOf(tela).getNextStartedActivity().getDataString());
    }

    @Test
    public void semAcompanharSoMostraEInicioRecusadoAvisa() {
        // from the history: nothing to start
        Intent intent = new Intent(app, EntregaSolicitacaoDetalheActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 8L);
        EntregaSolicitacaoDetalheActivity historico = Robolectric.buildActivity(EntregaSolicitacaoDetalheActivity.class, intent).setup().get();
        // Without ARG_ACOMPANHAR, the start button stays hidden once the data view is shown.
        Ambiente.aguardar(() -> historico.findViewById(R.id.view_data).isShown());
        assertFalse(historico.findViewById(R.id.solicitacao_detalhe_btn_fazer).isShown());

        // request 8 is under way already: the server refuses and the screen stays
        intent.putExtra(EntregaSolicitacaoDetalheActivity.ARG_ACOMPANHAR, true);
        // A second screen built from the same intent, now with ARG_ACOMPANHAR true.
        EntregaSolicitacaoDetalheActivity tela = Robolectric.buildActivity(EntregaSolicitacaoDetalheActivity.class, intent).setup().get();
        Ambiente.aguardar(() -> tela.findViewById(R.id.view_data).isShown());
        tela.findViewById(R.id.solicitacao_detalhe_btn_fazer).performClick();
        confirmar();
        Ambiente.aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal arrives as a toast starting with the server's message; the screen stays open
        // and no active request is stored.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Esta solicitação não pode ser iniciada"));
        assertFalse(tela.isFinishing());
        assertFalse(prefs.contains("ATIVO_SOLICITACAO_ID"));
    }

    @Test
    public void coletaRealizadaMarcaOsDestinosColetados() throws Exception {
        SolicitacaoRealizarActivity tela = coletaEmAndamento();
        // Texts from the whole window: the pickup button label and the note that nothing is to be
        // charged.
        List<String> textos = Ambiente.textos(tela.getWindow().getDecorView());
        assertTrue(textos.toString(), textos.contains("Coleta realizada") && textos.contains("Nada a cobrar de Sílvia."));

        tela.findViewById(R.id.solicitacao_realizar_btn_realizado).performClick();
        confirmar();
        voltouAoInicio(tela);
        assertTrue(solicitacao7().get("DataHoraColeta").isJsonPrimitive());
        // DataHoraColeta must now hold a value, and both destinations must have status 2.
        for (int i = 0; i < 2; i++)
            assertEquals(2, solicitacao7().getAsJsonArray("lstDestino").get(i).getAsJsonObject().get("StatusDestinoID").getAsInt());
    }

    @Test
    public void coletaNaoRealizadaPedeOMotivoERegistraAOcorrencia() throws Exception {
        SolicitacaoRealizarActivity tela = coletaEmAndamento();
        tela.findViewById(R.id.solicitacao_realizar_btn_nao_realizado).performClick();
        // The not-done button starts OcorrenciaActivity for result; its recorded request is built
        // by hand and kept to return the result later.
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        OcorrenciaActivity ocorrencia = Robolectric.buildActivity(OcorrenciaActivity.class, pedido).setup().get();
        // The test waits below until the four reasons from the server have loaded.
        ClickToSelectEditText<Motivo> motivo = ocorrencia.findViewById(R.id.ocorrencia_edit_motivo);
        // dados.json: four reasons for drivers
        Ambiente.aguardar(() -> motivo.getItems().size() == 4);

        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        // Submitting with no reason only sets the error on the reason field.
        assertEquals("Escolha o motivo.", String.valueOf(((TextInputLayout) ocorrencia.findViewById(R.id.ocorrencia_textInput_motivo)).getError()));

        motivo.performClick();
        // The first reason in the list dialog shows as "Cliente ausente" and is stored as MotivoID
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) ocorrencia.findViewById(R.id.ocorrencia_edit_observacao)).setText("Loja fechada");
        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        // Polls the server until request 7 reaches status 13, then reads the first registered
        // occurrence.
        Ambiente.aguardar(() -> solicitacao7().get("StatusSolicitacaoID").getAsInt() == 13);
        JsonObject registrada = servidor.colecao("ocorrencias").get(0).getAsJsonObject();
        assertEquals("Cliente ausente", motivo.getText().toString());
        assertEquals(1, registrada.get("MotivoID").getAsInt());
        assertEquals("Loja fechada", registrada.get("Observacao").getAsString());

        // The occurrence screen sets RESULT_OK and then asks for confirmation before finishing;
        // the result reaches the pickup screen only after it finishes.
        Ambiente.aguardar(() -> shadowOf(ocorrencia).getResultCode() == Activity.RESULT_OK);
        confirmar();
        Ambiente.aguardar(ocorrencia::isFinishing);
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, null);
        voltouAoInicio(tela);
    }

    @Test
    public void coletaAbandonadaVoltaParaOutroPrestador() throws Exception {
        SolicitacaoRealizarActivity tela = coletaEmAndamento();
        tela.findViewById(R.id.solicitacao_realizar_btn_detalhe).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        EntregaSolicitacaoAndamentoDetalheActivity detalhe = Robolectric.buildActivity(EntregaSolicitacaoAndamentoDetalheActivity.class, pedido).setup().get();
        RecyclerView destinos = detalhe.findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        Ambiente.textos(destinos);
        // Both stops of the pickup appear as rows.
        assertEquals(2, destinos.getChildCount());

        // a stop still to pick up only shows
        destinos.getChildAt(0).performClick();
        Intent parada = shadowOf(detalhe).getNextStartedActivity();
        EntregaAndamentoDetalheActivity destino = Robolectric.buildActivity(EntregaAndamentoDetalheActivity.class, parada).setup().get();
        assertTrue(Ambiente.textos(destino.getWindow().getDecorView()).contains("Rua Tabapuã, 300 - Itaim Bibi, São Paulo - SP"));
        // The stop's own stop button is not shown there.
        assertFalse(destino.findViewById(R.id.entrega_detalhe_btn_parar).isShown());

        // Abandoning from the detail: after confirmation the server holds status 1 with
        // PrestadorID 0, and the result intent carries MapsFragment.EXTRA_PAROU.
        detalhe.findViewById(R.id.solicitacao_detalhe_btn_parar).performClick();
        confirmar();
        Ambiente.aguardar(detalhe::isFinishing);
        assertEquals(1, solicitacao7().get("StatusSolicitacaoID").getAsInt());
        assertEquals(0, solicitacao7().get("PrestadorID").getAsInt());
        Intent resultado = shadowOf(detalhe).getResultIntent();
        assertTrue(resultado.getBooleanExtra(MapsFragment.EXTRA_PAROU, false));
        // Handing that result back to the pickup screen makes it end like the other outcomes.
        shadowOf(tela).receiveResult(pedido, shadowOf(detalhe).getResultCode(), resultado);
        voltouAoInicio(tela);
    }
}
