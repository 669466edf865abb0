/*
 * Drives the earnings dashboard fragment, hosted in a bare AppCompatActivity, against the Servidor
 * that is started before each test and stopped after it. Each screen the dashboard starts is built
 * from the intent it captured. Those screens are started for result, so a test hands their result
 * code back by hand with receiveResult, and that is what makes the dashboard reload its balance.
 * The server's JSON collections are read to check what was recorded. To set up cases, they are
 * also edited inside synchronized blocks on the server. Setup logs in as user 1, and the
 * settlement tests switch to user 3.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.DashboardFragment;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.Servidor;

/** Add balance (pre-paid), settlement (post-paid) and balance history, each opened from the earnings dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SaldoTest {

    private Servidor servidor;
    /**
     * Kept as a field so abrirAcerto can change the logged-in user after setup.
     */
    private SharedPreferences prefs;
    /**
     * Host of the dashboard fragment. It is also the activity whose started-for-result intents are
     * captured and to which results are handed back.
     */
    private AppCompatActivity painel;
    private View tela;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // USUARIO_ID selects which driver's data the screens load. commit writes it synchronously,
        // so it is in place before any activity starts.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        // Runs in @After, so the server is stopped even when a test fails.
        servidor.parar();
    }

    /**
     * Builds the expected text from the same R.string.valor and R.string.moeda the app formats
     * with, so assertions follow the resource format. It reads resources through painel, so it
     * needs abrirPainel first.
     */
    private String valor(double v) {
        return painel.getString(R.string.valor, painel.getString(R.string.moeda), v);
    }

    private String saldoNaTela() {
        return ((TextView) tela.findViewById(R.id.dashboard_text_saldo)).getText().toString();
    }

    /** Opens the dashboard and waits for the balance of dados.json. */
    private void abrirPainel(double saldo) {
        // setup() brings the host to resumed, so commitNow can attach the fragment and create its
        // view at once.
        painel = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DashboardFragment fragment = new DashboardFragment();
        painel.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Non-null here only because commitNow ran synchronously.
        tela = fragment.getView();
        // The balance comes from the server later. Waiting on the exact formatted text also checks
        // its value.
        Ambiente.aguardar(() -> saldoNaTela().equals(valor(saldo)));
    }

    private static RecyclerView lista(Activity activity, int id) {
        RecyclerView lista = activity.findViewById(id);
        // Rows only exist after the server answers, so the wait is for a non-empty adapter.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        // The result is dropped. The call is made before callers read rows through getChildAt.
        Ambiente.textos(lista);
        return lista;
    }

    /** The card list that the screen opened: the user taps the card of that row and the screen gets it back. */
    private static void escolherCartao(Activity quemPediu, int linha) {
        // This intent is also the one the list's result must be returned against.
        ShadowActivity.IntentForResult pedido = shadowOf(quemPediu).getNextStartedActivityForResult();
        // The request must carry EXTRA_PARCERIA set to true. A missing extra reads as false and
        // fails.
        assertTrue(pedido.intent.getBooleanExtra(CartaoCreditoListaActivity.EXTRA_PARCERIA, false));
        CartaoCreditoListaActivity cartoes = Robolectric.buildActivity(CartaoCreditoListaActivity.class, pedido.intent).setup().get();
        lista(cartoes, R.id.forma_pagamento_recyclerView).getChildAt(linha).performClick();
        // Tapping a card must finish the list with its result already set.
        assertTrue(cartoes.isFinishing());
        // Delivers the list's result intent as RESULT_OK, as Android would once the list has
        // finished.
        shadowOf(quemPediu).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(cartoes).getResultIntent());
    }

    private static AlertDialog confirmacao() {
        // This is the latest dialog of any kind. It is only right when called just after the step
        // that opens the confirmation, and the cast fails if that dialog is not an appcompat
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JsonObject prestador(int indice) {
        // The index is a position in the prestadores collection, not an ID.
        return servidor.colecao("prestadores").get(indice).getAsJsonObject();
    }

    @Test
    public void adicionaSaldoComDescontoPagandoComCartaoEOPainelRecarrega() {
        abrirPainel(35.5);
        tela.findViewById(R.id.dashboard_btn_pre_pago).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(painel).getNextStartedActivityForResult();
        // Built from the captured intent, so the screen gets whatever extras the dashboard set.
        SaldoAdicionarActivity adicionar = Robolectric.buildActivity(SaldoAdicionarActivity.class, pedido.intent).setup().get();

        // dados.json: packages of R$ 20.00, R$ 50.00 (5% off) and R$ 100.00 (R$ 10.00 off), all paid by card
        RecyclerView pacotes = lista(adicionar, R.id.saldo_adicionar_recyclerView);
        assertEquals(3, pacotes.getAdapter().getItemCount());
        // Row 1 is the R$ 50.00 package. With 5% off it costs 50.00 × 0.95 = 47.50, the amount
        // checked in the confirmation and the recharge.
        pacotes.getChildAt(1).performClick();
        // The card picked here must be the one shown as 4444 and stored as CartaoCreditoID 2.
        escolherCartao(adicionar, 1);

        String mensagem = String.join("|", Ambiente.textos(confirmacao().getWindow().getDecorView()));
        // The dialog's texts are joined with | and searched as one string. Passing the string as
        // the assertion message shows it on failure.
        assertTrue(mensagem, mensagem.contains("pagando " + valor(47.5)) && mensagem.contains("4444"));
        confirmacao().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the server answered, so the recharges collection can be
        // read next.
        Ambiente.aguardar(adicionar::isFinishing);

        JsonObject recarga = servidor.colecao("recargas").get(0).getAsJsonObject();
        assertEquals(47.5, recarga.get("ValorPago").getAsDouble(), 0.001);
        assertEquals(2, recarga.get("CartaoCreditoID").getAsLong());
        // The dashboard gets no result by itself here. Passing the add screen's result code is
        // what triggers the reload. The new balance is 35.50 + 50.00 = 85.50: the package value is
        // credited, not the 47.50 paid.
        shadowOf(painel).receiveResult(pedido.intent, shadowOf(adicionar).getResultCode(), null);
        Ambiente.aguardar(() -> saldoNaTela().equals(valor(85.5)));
    }

    @Test
    public void pacoteEscolhidoResisteAoGiroDaTelaEnquantoOCartaoEEscolhido() {
        // Built without an intent and without a dashboard, so painel stays null and amounts are
        // formatted through controle.get() instead.
        ActivityController<SaldoAdicionarActivity> controle = Robolectric.buildActivity(SaldoAdicionarActivity.class).setup();
        lista(controle.get(), R.id.saldo_adicionar_recyclerView).getChildAt(1).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(controle.get()).getNextStartedActivityForResult();
        CartaoCreditoListaActivity cartoes = Robolectric.buildActivity(CartaoCreditoListaActivity.class, pedido.intent).setup().get();
        // A card is tapped, but its result is only delivered after the recreate.
        lista(cartoes, R.id.forma_pagamento_recyclerView).getChildAt(1).performClick();

        // the screen is turned while the card list is open
        controle.recreate();
        // The result goes to the new instance, against the original request intent.
        shadowOf(controle.get()).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(cartoes).getResultIntent());
        String mensagem = String.join("|", Ambiente.textos(confirmacao().getWindow().getDecorView()));
        String pagar = controle.get().getString(R.string.valor, controle.get().getString(R.string.moeda), 47.5);
        assertTrue(mensagem, mensagem.contains("pagando " + pagar) && mensagem.contains("4444"));
    }

    /** dados.json: driver 3 is post-paid and owes R$ 12.00; the test hands it card 4444. */
    private SaldoAcertoActivity abrirAcerto(ShadowActivity.IntentForResult[] pedido) {
        // Server data is only edited inside synchronized(servidor), as everywhere in these tests.
        synchronized (servidor) {
            // Gives driver 3 a card, so the card list opened from the settlement has one to pick
            // at row 0.
            servidor.colecao("cartoesCredito").get(1).getAsJsonObject().addProperty("PrestadorID", 3);
        }
        // Switched before abrirPainel so the dashboard loads driver 3.
        prefs.edit().putLong("USUARIO_ID", 3).commit();
        // A debt of R$ 12.00 shows as a balance of -12.00.
        abrirPainel(-12.0);
        tela.findViewById(R.id.dashboard_btn_pos_pago).performClick();
        // Stored through the one-element array so the caller can later return the settlement's
        // result against it.
        pedido[0] = shadowOf(painel).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SaldoAcertoActivity.class, pedido[0].intent).setup().get();
    }

    @Test
    public void pagaOAcertoPosPagoComCartaoEOPainelRecarrega() {
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        SaldoAcertoActivity acerto = abrirAcerto(pedido);
        // The amount to pay is the debt as a positive number: -12.00 is shown as 12.00.
        assertEquals(valor(12.0), ((TextView) acerto.findViewById(R.id.saldo_acerto_text_valor_pagar)).getText().toString());

        acerto.findViewById(R.id.saldo_acerto_btn_pagar).performClick();
        escolherCartao(acerto, 0);
        confirmacao().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ambiente.aguardar(acerto::isFinishing);

        // Paying 12.00 takes driver 3, at position 2, from -12.00 to 0.
        assertEquals(0, prestador(2).get("Saldo").getAsDouble(), 0.001);
        assertEquals(12.0, servidor.colecao("acertos").get(0).getAsJsonObject().get("Valor").getAsDouble(), 0.001);
        shadowOf(painel).receiveResult(pedido[0].intent, shadowOf(acerto).getResultCode(), null);
        Ambiente.aguardar(() -> saldoNaTela().equals(valor(0.0)));
        // With nothing owed, the post-paid button is no longer shown.
        assertFalse(tela.findViewById(R.id.dashboard_btn_pos_pago).isShown());
    }

    @Test
    public void acertoQueMudouNoServidorNaoEPagoEATelaFica() {
        ShadowActivity.IntentForResult[] pedido = new ShadowActivity.IntentForResult[1];
        SaldoAcertoActivity acerto = abrirAcerto(pedido);
        synchronized (servidor) {
            // Raises the debt to 20.00 after the screen has shown 12.00, so the payment sends an
            // amount the server no longer agrees with.
            prestador(2).addProperty("Saldo", -20.0);
        }

        acerto.findViewById(R.id.saldo_acerto_btn_pagar).performClick();
        escolherCartao(acerto, 0);
        confirmacao().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal comes back asynchronously, so the test waits for a toast first.
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);

        assertEquals("O valor a pagar mudou. Atualize a tela e tente de novo.", ShadowToast.getTextOfLatestToast());
        // The screen stays open and no settlement is recorded.
        assertFalse(acerto.isFinishing());
        assertEquals(0, servidor.colecao("acertos").size());
    }

    @Test
    public void historicoDoSaldoMostraAsMovimentacoesMaisRecentesPrimeiro() {
        abrirPainel(35.5);
        // Tapping the balance text opens the history with a plain start, not for result.
        tela.findViewById(R.id.dashboard_text_saldo).performClick();
        Intent pedido = shadowOf(painel).getNextStartedActivity();
        SaldoHistoricoActivity historico = Robolectric.buildActivity(SaldoHistoricoActivity.class, pedido).setup().get();

        // dados.json: recharge of R$ 50.00, fee of ride 1, withdrawal of R$ 9.42
        RecyclerView linhas = lista(historico, R.id.historico_recyclerView);
        assertEquals(3, linhas.getAdapter().getItemCount());
        List<String> primeira = Ambiente.textos(linhas.getChildAt(0));
        // Newest first: row 0 is the withdrawal, shown as -9.42 along with the balance after it,
        // 35.50.
        assertTrue(primeira.toString(), primeira.contains("Retirada de saldo") && primeira.contains(valor(-9.42))
                && primeira.contains(historico.getString(R.string.historico_saldo_apos, valor(35.5))));
        assertTrue(Ambiente.textos(linhas.getChildAt(2)).contains("Recarga de saldo"));
    }
}
