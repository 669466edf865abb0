/*
 * Runs the history screens against the in-process server with driver 1 signed in. The ride list is
 * a fragment hosted in a bare AppCompatActivity; tapping a row only records an intent for result
 * on that host, so abrirDetalhe builds the detail activity from it by hand, the same is done for
 * the rating and fare screens, and results are passed back through receiveResult. lista() is the
 * wait every list read goes through: it blocks until the RecyclerView has an adapter with at least
 * one row. abrirHistorico must run before abrirDetalhe, which reads the host it stores in
 * activity.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.fragment.HistoricoFragment;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import servidor.Servidor;

/** Ride history and its detail (rate, occurrence, fare), and the rating, points and suspension histories. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {

    private Servidor servidor;
    /**
     * The fragment's host, set by abrirHistorico; abrirDetalhe and the result hand-back read
     * started activities from it.
     */
    private AppCompatActivity activity;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // Each screen loads the data of this driver; the suspension test switches to driver 3
        // before building its screen.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static RecyclerView lista(Activity tela, int id) {
        // Finds the list on the screen and waits for its rows through the overload below.
        return lista((RecyclerView) tela.findViewById(id));
    }

    private static RecyclerView lista(RecyclerView lista) {
        // Blocks until rows arrive; a list that stays empty cannot be read through here.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        // The texts returned are dropped; the call is kept for what it does to the views before
        // callers read children with getChildAt.
        Ambiente.textos(lista);
        return lista;
    }

    private RecyclerView abrirHistorico() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HistoricoFragment fragment = HistoricoFragment.newInstance(0);
        // commitNow adds the fragment synchronously, so getView() below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return lista((RecyclerView) fragment.getView().findViewById(R.id.historico_recyclerView));
    }

    /** Taps the row and opens the detail screen the history asks for. */
    private SolicitacaoDetalheActivity abrirDetalhe(RecyclerView historico, int linha, ShadowActivity.IntentForResult[] pedido) {
        // getChildAt counts the rows on screen, so linha matches the adapter position only while
        // the list is unscrolled; the request is stored in pedido[0] so the caller can later
        // return the detail's result to the history host.
        historico.getChildAt(linha).performClick();
        pedido[0] = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SolicitacaoDetalheActivity.class, pedido[0].intent).setup().get();
    }

    private static void tocar(RatingBar estrelas) {
        // A single ACTION_UP at x = 1, y = 1, with no ACTION_DOWN before it, is the whole touch
        // sent to the stars.
        estrelas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void historicoAbreODetalheEAvaliaOClienteUmaVezSo() {
        // dados.json: driver 1's rides 2 (cancelled by the client, newest) and 1 (finished, not rated)
        RecyclerView historico = abrirHistorico();
        // Two rides, newest first, so row 1 is the finished, unrated one.
        assertEquals(2, historico.getAdapter().getItemCount());
        List<String> linha = Ambiente.textos(historico.getChildAt(1));
        assertTrue(linha.toString(), linha.contains("Finalizada") && linha.contains("Parque Ibirapuera, Portão 3 - Vila Mariana, São Paulo - SP"));

        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        SolicitacaoDetalheActivity detalhe = abrirDetalhe(historico, 1, pedido);
        assertEquals("Avenida Paulista, 1000 - Bela Vista, São Paulo - SP",
                ((TextView) detalhe.findViewById(R.id.solicitacao_detalhe_text_endereco)).getText().toString());
        RatingBar estrelas = detalhe.findViewById(R.id.solicitacao_detalhe_cliente_avaliacao);
        // On an unrated ride the touch starts the rating screen for a result.
        tocar(estrelas);

        ShadowActivity.IntentForResult avaliar = shadowOf(detalhe).getNextStartedActivityForResult();
        AvaliacaoActivity avaliacao = Robolectric.buildActivity(AvaliacaoActivity.class, avaliar.intent).setup().get();
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText("Cliente pontual.");
        avaliacao.findViewById(R.id.avaliacao_btn_enviar).performClick();
        // Waits until the rating screen closes itself after sending, before the server is read.
        Ambiente.aguardar(avaliacao::isFinishing);

        // Index 1, because the server already holds one rating, the one the rating-history test
        // lists, and the new one is appended after it.
        JsonObject nota = servidor.colecao("avaliacoes").get(1).getAsJsonObject();
        assertEquals("PC", nota.get("TipoAvaliacao").getAsString());
        assertEquals(4, nota.get("Nota").getAsInt());
        // The rating screen's result goes back to the detail, which then shows the four stars
        // given.
        shadowOf(detalhe).receiveResult(avaliar.intent, shadowOf(avaliacao).getResultCode(), shadowOf(avaliacao).getResultIntent());
        assertEquals(4, estrelas.getRating(), 0.01);

        // the history reloads and the ride comes back rated: touching the stars opens nothing
        shadowOf(activity).receiveResult(pedido[0].intent, shadowOf(detalhe).getResultCode(), shadowOf(detalhe).getResultIntent());
        // Waits on the same RecyclerView for the reloaded rows before row 1 is tapped again.
        historico = lista(historico);
        // pedido[0] is overwritten with the new request.
        SolicitacaoDetalheActivity outraVez = abrirDetalhe(historico, 1, pedido);
        RatingBar avaliadas = outraVez.findViewById(R.id.solicitacao_detalhe_cliente_avaliacao);
        assertEquals(4, avaliadas.getRating(), 0.01);
        tocar(avaliadas);
        // Null: a rated ride's stars start no screen.
        assertNull(shadowOf(outraVez).getNextStartedActivityForResult());
    }

    @Test
    public void detalheAbreAOcorrenciaEOValorDaViagem() {
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        // Row 1 is the finished ride, whose id 1 the occurrence intent must carry.
        SolicitacaoDetalheActivity detalhe = abrirDetalhe(abrirHistorico(), 1, pedido);

        detalhe.findViewById(R.id.solicitacao_detalhe_btn_ocorrencia).performClick();
        Intent ocorrencia = shadowOf(detalhe).getNextStartedActivity();
        assertEquals(OcorrenciaActivity.class.getName(), ocorrencia.getComponent().getClassName());
        assertEquals(1, ocorrencia.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));

        detalhe.findViewById(R.id.solicitacao_detalhe_text_valor).performClick();
        // The fare screen is started without a result, so it is taken from getNextStartedActivity
        // and built from that intent.
        SolicitacaoOkDetalheActivity valor = Robolectric.buildActivity(SolicitacaoOkDetalheActivity.class,
                shadowOf(detalhe).getNextStartedActivity()).setup().get();
        // dados.json: ride 1 costs R$ 25.40 in all, R$ 10.40 of it for the distance
        assertEquals(valor.getString(R.string.valor, valor.getString(R.string.moeda), 25.4),
                ((TextView) valor.findViewById(R.id.valor_detalhe_text_total)).getText().toString());
        // Like the total above, the expected distance text is built with the app's own valor and
        // moeda strings, so it follows whatever number format those strings apply.
        assertEquals(valor.getString(R.string.valor, valor.getString(R.string.moeda), 10.4),
                ((TextView) valor.findViewById(R.id.valor_detalhe_text_distancia)).getText().toString());
    }

    @Test
    public void historicoDeAvaliacoesMostraAsNotasDosClientes() {
        // No extra is passed: the screen lists the ratings of the signed-in driver.
        AvaliacaoHistoricoActivity tela = Robolectric.buildActivity(AvaliacaoHistoricoActivity.class).setup().get();
        // dados.json: client 1 gave driver 1 five stars for ride 1
        RecyclerView linhas = lista(tela, R.id.historico_recyclerView);
        // One rating, so row 0 holds its ride number, comment and five stars.
        assertEquals(1, linhas.getAdapter().getItemCount());
        List<String> linha = Ambiente.textos(linhas.getChildAt(0));
        assertTrue(linha.toString(), linha.contains("Solicitação nº 1") && linha.contains("Motorista educado e pontual."));
        assertEquals(5, ((RatingBar) linhas.getChildAt(0).findViewById(R.id.item_avaliacao_nota)).getRating(), 0.01);
    }

    @Test
    public void historicoDePontosMostraGanhosEPerdasComOSaldoDePontos() {
        synchronized (servidor) {
            // Added under the server lock before the screen is built, so the screen's first load
            // includes it: a loss of 5 points leaving a balance of 95.
            servidor.colecao("pontosHistorico").add(JsonParser.parseString("{\"PontosPrestadorHistoricoID\":1,\"PrestadorID\":1,"
                    + "\"SolicitacaoID\":3,\"Pontos\":-5,\"SaldoPontos\":95,\"MotivoPontos\":\"Solicitação recusada\","
                    + "\"DataHoraCriacao\":\"2024-06-01T08:16:00\"}"));
        }
        PontosHistoricoActivity tela = Robolectric.buildActivity(PontosHistoricoActivity.class).setup().get();

        // Row 0 is read, so the added entry must come first in the list; its points, reason and
        // balance line are checked.
        List<String> linha = Ambiente.textos(lista(tela, R.id.historico_recyclerView).getChildAt(0));
        assertTrue(linha.toString(), linha.contains("-5") && linha.contains("Solicitação recusada") && linha.contains("Saldo: 95 pontos"));
    }

    @Test
    public void historicoDeSuspensoesMostraAsRegrasEAsSuspensoesRecebidas() {
        // dados.json: driver 3 was suspended on 01/05/2024 until 31/12/2099; one general points rule is on
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 3).commit();
        // Built after USUARIO_ID is set to 3, so it loads that driver's rules and suspensions.
        SuspensaoHistoricoActivity tela = Robolectric.buildActivity(SuspensaoHistoricoActivity.class).setup().get();

        RecyclerView linhas = lista(tela, R.id.historico_recyclerView);
        // Five items in all, mixing the two section headers with the rows under them.
        assertEquals(5, linhas.getAdapter().getItemCount());
        // All texts are joined with | so one string serves every check and shows in full when one
        // fails.
        String textos = String.join("|", Ambiente.textos(linhas));
        assertTrue(textos, textos.contains("Regras de suspensão") && textos.contains("Suspensões recebidas")
                && textos.contains("Pontuação mínima atingida") && textos.contains("De 01/05/2024 08:00 até 31/12/2099 23:59"));
    }
}
