/*
 * Robolectric tests open the referral campaign screen, the referral history screen and the prize
 * campaign screen against a local server seeded from dados.json, then read the texts of the
 * rendered list rows. Each test starts the server and sets user id 1; one test switches to driver
 * 2 before opening its screen. Lists are fetched through lista, which waits until the adapter
 * reports an exact item count and then collects the list's texts before returning it. The referral
 * campaign list holds a section header followed by the campaign row, so campanha asks for two
 * items and takes the second child.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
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

import java.util.List;

import servidor.Servidor;

/** Referral campaigns (code and share), referral history and prize campaigns. */
@RunWith(RobolectricTestRunner.class)
public class CampanhaTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // Driver 1 is the default user; tests that need another user call usuario again before
        // building the screen.
        usuario(1);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * commit writes synchronously, so the id is stored before the activity reads it.
     */
    private static void usuario(long id) {
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", id).commit();
    }

    /**
     * Waits for an exact count, not a minimum. For example, 2 for the campaign list means header
     * plus campaign, and the check cannot pass while only the header is bound.
     */
    private static RecyclerView lista(Activity tela, int id, int itens) {
        RecyclerView lista = tela.findViewById(id);
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == itens);
        Ambiente.textos(lista);
        return lista;
    }

    /** dados.json: one campaign for drivers inviting drivers, under its section header. */
    private static View campanha(CampanhaIndicacaoActivity tela) {
        // getChildAt indexes the attached row views, not adapter positions. With only two items,
        // both are on screen, so child 1 is the campaign row.
        return lista(tela, R.id.campanha_indicacao_recyclerView, 2).getChildAt(1);
    }

    @Test
    public void geraOCodigoDeIndicacaoECompartilha() {
        // dados.json: driver 2 has no referral code yet
        usuario(2);
        CampanhaIndicacaoActivity tela = Robolectric.buildActivity(CampanhaIndicacaoActivity.class).setup().get();
        // Driver 2 has no code yet, so the code view starts hidden.
        assertFalse(campanha(tela).findViewById(R.id.item_campanha_indicacao_codigo).isShown());

        campanha(tela).findViewById(R.id.item_campanha_indicacao_btn_gerar).performClick();
        // The seed holds one referral (driver 1's code), so a second record proves the click
        // created a code on the server.
        Ambiente.aguardar(() -> servidor.colecao("indicacoes").size() == 2);
        JsonObject indicacao = servidor.colecao("indicacoes").get(1).getAsJsonObject();
        assertEquals(2, indicacao.get("UsuarioID").getAsLong());
        // The code is read back from the server, so the test does not depend on how codes are
        // generated.
        String codigo = indicacao.get("Codigo").getAsString();
        // campanha(tela) is fetched again on every check, because the row view may be rebound once
        // the new code arrives.
        Ambiente.aguardar(() -> Ambiente.textos(campanha(tela)).contains(tela.getString(R.string.campanha_indicacao_codigo, codigo)));

        campanha(tela).findViewById(R.id.item_campanha_indicacao_btn_share).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT carries the text intent. Its text is
        // expected to be the share message formatted with the code and the store link.
        Intent escolha = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent texto = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tela.getString(R.string.msg_campanha_indicacao_share_text, codigo, tela.getString(R.string.url_store_prestador)),
                texto.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void codigoJaGeradoApareceSemOBotaoDeGerar() {
        // dados.json: driver 1's code JOAO11 for the campaign
        CampanhaIndicacaoActivity tela = Robolectric.buildActivity(CampanhaIndicacaoActivity.class).setup().get();

        // An existing code is shown directly, with the generate button hidden and the share button
        // visible.
        assertTrue(Ambiente.textos(campanha(tela)).contains(tela.getString(R.string.campanha_indicacao_codigo, "JOAO11")));
        assertFalse(campanha(tela).findViewById(R.id.item_campanha_indicacao_btn_gerar).isShown());
        assertTrue(campanha(tela).findViewById(R.id.item_campanha_indicacao_btn_share).isShown());
    }

    @Test
    public void historicoDeIndicacoesMostraAsIsencoesGanhasEUsadas() {
        // Adds two history records while holding the server's monitor, the same lock the chat
        // tests take before changing server data. The first record is an earned referral worth 2
        // exemptions with Utilizacao false. The second is a fee exemption used on a ride, with
        // Utilizacao true and a later creation time.
        synchronized (servidor) {
            servidor.colecao("indicacoesHistorico").add(JsonParser.parseString("{\"IndicacaoHistoricoID\":1,\"DeTipoEntidadeID\":2,"
                    + "\"DeUsuarioID\":1,\"ParaTipoEntidadeID\":2,\"ParaUsuarioID\":2,\"Descricao\":\"Indicação de Maria Aparecida Souza\","
                    + "\"QuantidadeIsencoes\":2,\"DataHoraCriacao\":\"2024-04-20T18:30:00\",\"Utilizacao\":false,\"HistoricoPARA\":false}"));
            servidor.colecao("indicacoesHistorico").add(JsonParser.parseString("{\"IndicacaoHistoricoID\":2,\"DeTipoEntidadeID\":2,"
                    + "\"DeUsuarioID\":1,\"SolicitacaoID\":1,\"Descricao\":\"Isenção da taxa na solicitação nº 1\","
                    + "\"QuantidadeIsencoes\":1,\"DataHoraCriacao\":\"2024-05-10T14:31:00\",\"Utilizacao\":true,\"HistoricoPARA\":false}"));
        }
        CampanhaIndicacaoActivity campanhas = Robolectric.buildActivity(CampanhaIndicacaoActivity.class).setup().get();
        // The menu item starts the history activity. Robolectric only records that start, so the
        // test builds the history screen from the captured intent.
        shadowOf(campanhas).clickMenuItem(R.id.menu_campanha_indicacao_historico);
        IndicacaoHistoricoActivity tela = Robolectric.buildActivity(IndicacaoHistoricoActivity.class,
                shadowOf(campanhas).getNextStartedActivity()).setup().get();

        RecyclerView linhas = lista(tela, R.id.historico_recyclerView, 2);
        // The test expects the later, used record in the first row, with the "used" label next to
        // its description.
        List<String> uso = Ambiente.textos(linhas.getChildAt(0));
        assertTrue(uso.toString(), uso.contains("Isenção da taxa na solicitação nº 1") && uso.contains(tela.getString(R.string.indicacao_historico_isencao_utilizada)));
        List<String> ganho = Ambiente.textos(linhas.getChildAt(1));
        // The earned record comes second and must not carry the "used" label.
        assertTrue(ganho.toString(), ganho.contains("Indicação de Maria Aparecida Souza") && !ganho.contains(tela.getString(R.string.indicacao_historico_isencao_utilizada)));
    }

    @Test
    public void campanhaDePremiacaoMostraOPremioEOProgresso() {
        CampanhaPremiacaoActivity tela = Robolectric.buildActivity(CampanhaPremiacaoActivity.class).setup().get();

        // dados.json: R$ 100.00 for 50 finished and 60 accepted rides; driver 1 finished 1 and accepted 6
        List<String> campanha = Ambiente.textos(lista(tela, R.id.campanha_premiacao_recyclerView, 1).getChildAt(0));
        // The expected prize text is built from the same resources, with currency and 100.0, so
        // the test follows the app's number format. Progress is checked as finished and accepted
        // counts against the campaign targets, 1 of 50 and 6 of 60.
        String premio = tela.getString(R.string.campanha_premiacao_text_premio_valor_fixo,
                tela.getString(R.string.valor, tela.getString(R.string.moeda), 100.0));
        assertTrue(campanha.toString(), campanha.contains(premio) && campanha.contains("Viagens finalizadas: 1 de 50")
                && campanha.contains("Solicitações aceitas: 6 de 60"));
    }
}
