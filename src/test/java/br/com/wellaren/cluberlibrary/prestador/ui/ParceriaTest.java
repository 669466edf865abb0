/*
 * Robolectric tests of the partnership screens, using driver 1 against a stub server seeded from
 * dados.json. The list fragments are hosted in a bare AppCompatActivity with an action-bar theme.
 * Detail and card-list activities are built by hand from the intents the screens record, and the
 * card list's result is handed back with receiveResult. The tests check what is shown and what the
 * screens wrote into the stub's collections: a new partnership, its cancellation, and a purchase
 * with its discount.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.ParceriaParceirosFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.ParceriaTabFragment;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import servidor.Servidor;

/** Partnerships: search, tutorial, make and cancel one with a card, a purchase on one. */
@RunWith(RobolectricTestRunner.class)
public class ParceriaTest {

    private Servidor servidor;
    private AppCompatActivity activity;
    private View tela;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // Driver 1 is stored before any fragment loads, since the fragments read the logged-in id
        // from preferences.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
        // the main screen that holds these fragments has an action bar
        ActivityController<AppCompatActivity> controle = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so the window gets an action bar and
        // getSupportActionBar() is non-null for the title checks.
        controle.get().setTheme(R.style.AppTheme_ActionBar);
        activity = controle.setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private void abrir(Fragment fragment) {
        // commitNow makes the fragment's view exist right away, so tela is non-null for the
        // lookups that follow.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        tela = fragment.getView();
    }

    private RecyclerView lista(int id, int itens) {
        // Waits for the exact item count. A list that loads more or fewer rows keeps the wait
        // going, so the count doubles as a data check.
        Ambiente.aguardar(() -> {
            RecyclerView lista = tela.findViewById(id);
            return lista != null && lista.getAdapter() != null && lista.getAdapter().getItemCount() == itens;
        });
        RecyclerView lista = tela.findViewById(id);
        Ambiente.textos(lista);
        return lista;
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type throws
     * ClassCastException.
     */
    private static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void buscaParceirosPorTipoENome() {
        abrir(new ParceriaTabFragment());
        assertEquals(activity.getString(R.string.tab_item_parceria_buscar), activity.getSupportActionBar().getTitle());
        // dados.json: a fuel station and a garage, both active
        assertEquals(2, lista(R.id.parceria_buscar_recyclerView, 2).getAdapter().getItemCount());

        tela.findViewById(R.id.parceria_buscar_edit_tipo).performClick();
        // Picks index 1 of the type list. With dados.json that narrows the results to the garage,
        // one row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tela.findViewById(R.id.parceria_buscar_btn).performClick();
        assertTrue(Ambiente.textos(lista(R.id.parceria_buscar_recyclerView, 1)).contains("Oficina Mecânica Central"));

        ((EditText) tela.findViewById(R.id.parceria_buscar_edit_nome)).setText("posto");
        tela.findViewById(R.id.parceria_buscar_btn).performClick();
        Ambiente.aguardar(() -> Ambiente.textos(tela).contains(activity.getString(R.string.msg_parceria_buscar_vazio)));
    }

    @Test
    public void tutorialMostraOsPassosDaParceria() {
        abrir(new ParceriaTabFragment());
        ((BottomNavigationView) tela.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_parceria_tutorial);
        // The tab swap happens after selection, so the test waits for the pager to exist.
        Ambiente.aguardar(() -> tela.findViewById(R.id.parceria_tutorial_viewpager) != null);

        assertEquals(activity.getString(R.string.tab_item_parceria_tutorial), activity.getSupportActionBar().getTitle());
        ViewPager paginas = tela.findViewById(R.id.parceria_tutorial_viewpager);
        assertEquals(3, paginas.getAdapter().getCount());
        Ambiente.aguardar(() -> Ambiente.textos(paginas).contains(activity.getString(R.string.parceria_tutorial_buscar_titulo)));
    }

    /** Taps the row of the list and opens the partner's detail as the list asks. */
    private ParceriaDetalheActivity abrirDetalhe(RecyclerView lista, int linha, boolean comResultado) {
        // getChildAt uses attached child order, which matches adapter position only while the list
        // is unscrolled. comResultado must match how the list started the detail, or the popped
        // entry is null.
        lista.getChildAt(linha).performClick();
        return Robolectric.buildActivity(ParceriaDetalheActivity.class, comResultado
                ? shadowOf(activity).getNextStartedActivityForResult().intent : shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static String textos(Activity detalhe) {
        // Joined with "|" so one contains() can search all texts of the partner panel.
        return String.join("|", Ambiente.textos(detalhe.findViewById(R.id.parceria_detalhe_view_parceria)));
    }

    @Test
    public void fazParceriaComUmCartaoECancela() {
        abrir(new ParceriaTabFragment());
        // Row 1 of the two search results is partner 2, as the stored ParceiroID confirms below.
        ParceriaDetalheActivity detalhe = abrirDetalhe(lista(R.id.parceria_buscar_recyclerView, 2), 1, false);
        Ambiente.aguardar(() -> detalhe.findViewById(R.id.parceria_detalhe_btn_criar).isShown());
        assertTrue(textos(detalhe).contains(detalhe.getString(R.string.parceria_detalhe_sem_parceria)));

        detalhe.findViewById(R.id.parceria_detalhe_btn_criar).performClick();
        // Creating a partnership starts the card list for a result. That list is built from the
        // recorded intent, and its result is passed back to the detail by hand.
        ShadowActivity.IntentForResult pedido = shadowOf(detalhe).getNextStartedActivityForResult();
        CartaoCreditoListaActivity cartoes = Robolectric.buildActivity(CartaoCreditoListaActivity.class, pedido.intent).setup().get();
        RecyclerView linhas = cartoes.findViewById(R.id.forma_pagamento_recyclerView);
        Ambiente.aguardar(() -> linhas.getAdapter() != null && linhas.getAdapter().getItemCount() == 3);
        Ambiente.textos(linhas);
        // Row 1 of three cards is card 2, whose number ends in 4444.
        linhas.getChildAt(1).performClick();
        shadowOf(detalhe).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(cartoes).getResultIntent());

        Ambiente.aguardar(() -> detalhe.findViewById(R.id.parceria_detalhe_btn_cancelar).isShown());
        // Index 1 is the new partnership, appended after dados.json's existing one. The object is
        // kept so the later cancellation can be seen on the same record.
        JsonObject parceria = servidor.colecao("parcerias").get(1).getAsJsonObject();
        assertEquals(2, parceria.get("ParceiroID").getAsLong());
        assertEquals(2, parceria.get("CartaoCreditoID").getAsLong());
        assertTrue(textos(detalhe), textos(detalhe).contains("Situação da parceria: Em dia") && textos(detalhe).contains("4444")
                && textos(detalhe).contains("Vencimento todo dia 10"));
        // The detail sets RESULT_OK so the list that opened it can refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(detalhe).getResultCode());

        detalhe.findViewById(R.id.parceria_detalhe_btn_cancelar).performClick();
        confirmar();
        Ambiente.aguardar(() -> detalhe.findViewById(R.id.parceria_detalhe_btn_criar).isShown());
        // Read from the same object after the cancel, so the server changed the record in place.
        // The number is the status the test expects.
        assertEquals(6, parceria.get("StatusParceriaID").getAsLong());
    }

    @Test
    public void registraUmaCompraComODescontoDaParceria() {
        // dados.json: driver 1's partnership with the fuel station, 5% off
        abrir(ParceriaParceirosFragment.newInstance());
        // The partners list starts the detail for a result, so comResultado is true here.
        ParceriaDetalheActivity detalhe = abrirDetalhe(lista(R.id.parceria_parceiros_recyclerView, 1), 0, true);
        assertTrue(detalhe.findViewById(R.id.parceria_detalhe_btn_movimento).isShown());

        detalhe.findViewById(R.id.parceria_detalhe_btn_movimento).performClick();
        AlertDialog compra = (AlertDialog) ShadowDialog.getLatestDialog();
        // the dialog wires its confirm button once shown
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) compra.findViewById(R.id.parceria_movimento_edit_valor)).setText("10000");
        ((EditText) compra.findViewById(R.id.parceria_movimento_edit_litragem)).setText("2000");
        compra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The fields take digits with two implied decimals, as the asserted values show: 10000 is
        // 100.00 and 2000 is 20.00 litres. The 5% discount is 5.00, leaving 95.00 charged, and the
        // price per litre is 100/20 = 5.0.
        String valor = detalhe.getString(R.string.valor, detalhe.getString(R.string.moeda), 95.0);
        List<String> resumo = Ambiente.textos(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(resumo.toString(), String.join("|", resumo).contains(valor));
        confirmar();
        // The summary dialog's confirmation sends the purchase. The wait ends once the stub holds
        // exactly one movement.
        Ambiente.aguardar(() -> servidor.colecao("parceriasMovimento").size() == 1);

        JsonObject movimento = servidor.colecao("parceriasMovimento").get(0).getAsJsonObject();
        assertEquals(100.0, movimento.get("ValorTotal").getAsDouble(), 0.001);
        assertEquals(5.0, movimento.get("ValorDesconto").getAsDouble(), 0.001);
        assertEquals(95.0, movimento.get("ValorCobrado").getAsDouble(), 0.001);
        assertEquals(5.0, movimento.get("ValorLitro").getAsDouble(), 0.001);
    }
}
