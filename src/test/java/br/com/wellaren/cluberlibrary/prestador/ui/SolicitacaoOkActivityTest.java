/*
 * Checks the screen shown after a ride ends, the rating screen it leads to, and the fare detail.
 * All of them are fed a SolicitacaoPrestador fetched from the in-process server through the app's
 * own Volley endpoint, not built by hand. Each screen gets that object in its intent under
 * SolicitacaoPrestador.EXTRA_KEY. Outcomes are checked on the screen texts and, for ratings, on
 * the server's avaliacoes collection. Seed data is edited under the server's lock to add a pending
 * balance or a rating made elsewhere.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class SolicitacaoOkActivityTest {

    private Servidor servidor;
    /**
     * The Robolectric application, used for resources, preferences and the Volley singleton.
     */
    private Application app;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The finished request as the server describes it to the driver (the map gets it so from FinalizarViagem). */
    private SolicitacaoPrestador solicitacao(long id) {
        // These are the parameters of the Prestador/Solicitacoes query: driver 1, a blank
        // acompOuHist, and the one request ID wanted.
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", "1");
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(id));
        JSONObject[] resposta = new JSONObject[1];
        // synchronousRequest returns the response directly, so it runs on its own thread. The
        // one-element array carries the answer out of the lambda.
        Thread pedido = new Thread(() -> resposta[0] = VolleyController.getInstance(app).synchronousRequest(Request.Method.GET,
                app.getString(R.string.server_url_webservices) + "Prestador/Solicitacoes", params, null));
        pedido.start();
        // Once the thread has ended, resposta[0] has been written.
        Ambiente.aguardar(() -> !pedido.isAlive());
        // Only element 0 of the SolicitacaoPrestador array is decoded, since the query asks for a
        // single ID.
        return SolicitacaoPrestador.decodeJson(resposta[0].optJSONArray("SolicitacaoPrestador").optJSONObject(0).toString());
    }

    private SolicitacaoOkActivity abrir(SolicitacaoPrestador solicitacao) {
        Intent intent = new Intent(app, SolicitacaoOkActivity.class).putExtra(SolicitacaoPrestador.EXTRA_KEY, solicitacao);
        return Robolectric.buildActivity(SolicitacaoOkActivity.class, intent).setup().get();
    }

    private String valor(double valor) {
        return app.getString(R.string.valor, app.getString(R.string.moeda), valor);
    }

    @Test
    public void cobraEmDinheiroEAvaliaOPassageiro() {
        // dados.json: request 1 of Ana Paula Ferreira, R$ 25,40 in cash; with a pending balance of R$ 4,60
        synchronized (servidor) {
            // The 4.60 pending added to the 25.40 fare makes 30.00 to collect, as asserted below.
            servidor.colecao("solicitacoes").get(0).getAsJsonObject().addProperty("SaldoPendente", 4.6);
        }
        SolicitacaoOkActivity ok = abrir(solicitacao(1));
        List<String> textos = Ambiente.textos(ok.getWindow().getDecorView());
        // The collect line names the client by first name only, and the method is cash.
        assertTrue(textos.toString(), textos.contains("Receba de Ana:") && textos.contains(valor(30.0)) && textos.contains("Dinheiro"));
        // A cash request shows the collect layout, so the no-charge layout stays hidden.
        assertFalse(ok.findViewById(R.id.solicitacao_ok_layout_nao_cobrar).isShown());

        ok.findViewById(R.id.solicitacao_ok_btn_avaliacao).performClick();
        // Going to the rating finishes this screen right away.
        assertTrue(ok.isFinishing());
        Intent pedido = shadowOf(ok).getNextStartedActivity();
        assertEquals(AvaliacaoActivity.class.getName(), pedido.getComponent().getClassName());
        AvaliacaoActivity avaliacao = Robolectric.buildActivity(AvaliacaoActivity.class, pedido).setup().get();
        assertEquals("Ana Paula Ferreira", ((TextView) avaliacao.findViewById(R.id.avaliacao_text_cliente)).getText().toString());

        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText(" Passageira pontual. ");
        avaliacao.findViewById(R.id.avaliacao_btn_enviar).performClick();
        Ambiente.aguardar(avaliacao::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(avaliacao).getResultCode());
        // Besides RESULT_OK, the result carries the Avaliacao with the chosen 4 stars.
        assertEquals(4, ((Avaliacao) shadowOf(avaliacao).getResultIntent().getSerializableExtra(Avaliacao.EXTRA_KEY)).getNota());
        // Index 1 because the seed already holds one rating, so the new one is second.
        JsonObject nova = servidor.colecao("avaliacoes").get(1).getAsJsonObject();
        assertEquals("PC", nova.get("TipoAvaliacao").getAsString());
        assertEquals(1, nova.get("ClienteID").getAsInt());
        assertEquals("Passageira pontual.", nova.get("Comentario").getAsString());
    }

    @Test
    public void avaliacaoSemEstrelasOuRepetidaNaoPassa() {
        AvaliacaoActivity avaliacao = Robolectric.buildActivity(AvaliacaoActivity.class,
                new Intent(app, AvaliacaoActivity.class).putExtra(SolicitacaoPrestador.EXTRA_KEY, solicitacao(1))).setup().get();
        // With no stars the send is refused on the screen with a toast.
        avaliacao.findViewById(R.id.avaliacao_btn_enviar).performClick();
        assertEquals("Escolha de 1 a 5 estrelas.", ShadowToast.getTextOfLatestToast());

        // meanwhile rated from another device
        JsonObject feita = new JsonObject();
        feita.addProperty("AvaliacaoID", 2);
        feita.addProperty("SolicitacaoID", 1);
        feita.addProperty("TipoAvaliacao", "PC");
        synchronized (servidor) {
            // A rating of the same request and type now exists, so the next send must be refused.
            servidor.colecao("avaliacoes").add(feita);
        }
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(5);
        avaliacao.findViewById(R.id.avaliacao_btn_enviar).performClick();
        // The refusal arrives asynchronously, so the test waits for that exact toast text.
        Ambiente.aguardar(() -> "Esta solicitação já foi avaliada.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(avaliacao.isFinishing());
        // Still 2, the seed rating plus the one added above: the screen stored nothing.
        assertEquals(2, servidor.colecao("avaliacoes").size());
    }

    @Test
    public void pagoPeloAplicativoNaoHaNadaAReceber() {
        // dados.json: request 2 of Carlos Eduardo Santos, paid by credit card in the app
        SolicitacaoOkActivity ok = abrir(solicitacao(2));

        // An app-paid request hides the collect layout and shows the no-charge one.
        assertFalse(ok.findViewById(R.id.solicitacao_ok_layout_cobrar).isShown());
        List<String> textos = Ambiente.textos(ok.findViewById(R.id.solicitacao_ok_layout_nao_cobrar));
        // Exactly two texts, in this order: the message and the fare of 14.90.
        assertEquals(List.of("Nada a receber de Carlos: o pagamento é feito pelo aplicativo.", valor(14.9)), textos);
    }

    @Test
    public void detalheDoValorMostraAsPartesDaTarifa() {
        SolicitacaoOkActivity ok = abrir(solicitacao(1));
        ok.findViewById(R.id.solicitacao_ok_layout_detalhe).performClick();
        Intent pedido = shadowOf(ok).getNextStartedActivity();
        assertEquals(SolicitacaoOkDetalheActivity.class.getName(), pedido.getComponent().getClassName());
        SolicitacaoOkDetalheActivity detalhe = Robolectric.buildActivity(SolicitacaoOkDetalheActivity.class, pedido).setup().get();
        Ambiente.textos(detalhe.getWindow().getDecorView());

        // dados.json: base R$ 3,50, distance R$ 10,40, time R$ 6,60, fixed fee R$ 1,00; no minimum, factor 1
        assertEquals("Carro Comum", texto(detalhe, R.id.valor_detalhe_text_servico));
        assertEquals(valor(3.5), texto(detalhe, R.id.valor_detalhe_text_base));
        assertEquals(valor(10.4), texto(detalhe, R.id.valor_detalhe_text_distancia));
        // Subtotal 3.50 + 10.40 + 6.60 + 1.00 = 21.50.
        assertEquals(valor(21.5), texto(detalhe, R.id.valor_detalhe_text_subtotal));
        assertEquals(valor(25.4), texto(detalhe, R.id.valor_detalhe_text_total));
        // The minimum, factor, discount and extra-stop rows must be GONE, not only hidden.
        for (int linha : new int[]{R.id.valor_detalhe_layout_minimo, R.id.valor_detalhe_layout_fator,
                R.id.valor_detalhe_layout_desconto, R.id.valor_detalhe_layout_parada_adicional})
            assertEquals(View.GONE, detalhe.findViewById(linha).getVisibility());
    }

    private static String texto(Activity activity, int id) {
        // Fails on a hidden view, so every value read through here is also shown.
        assertTrue(activity.findViewById(id).isShown());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
