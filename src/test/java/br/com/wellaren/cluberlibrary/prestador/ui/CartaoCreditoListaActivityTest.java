/*
 * Robolectric tests exercise the credit card list against the local server: listing the cards,
 * deleting one card, deleting two cards in quick succession, showing a server error, and adding a
 * card through the registration screen. The list holds one row per card plus a trailing add-card
 * row, so the two seeded cards give three items. Tests wait on exact adapter counts or on the
 * error view becoming visible before asserting. Card rows are reached by child index, so the row
 * order the assertions rely on is cards first, then the add-card row.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class CartaoCreditoListaActivityTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // commit stores driver 1 synchronously before any screen asks the server for that driver's
        // cards.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Looked up again on every call, so waits keep reading the live view.
     */
    private static RecyclerView lista(Activity activity) {
        return activity.findViewById(R.id.forma_pagamento_recyclerView);
    }

    @Test
    public void mostraOsCartoesDoServidorEExcluiUm() {
        CartaoCreditoListaActivity activity = Robolectric.buildActivity(CartaoCreditoListaActivity.class).setup().get();
        // dados.json: cards 1111 and 4444 for driver 1, then the add-card row
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null && lista(activity).getAdapter().getItemCount() == 3);
        // Joins every row's texts with "|", so a single contains check can find both card numbers.
        String textos = String.join("|", Ambiente.textos(lista(activity)));
        assertTrue(textos, textos.contains("1111") && textos.contains("4444"));

        // Deleting the first row leaves two items, the remaining card and the add-card row, and
        // one card on the server.
        lista(activity).getChildAt(0).findViewById(R.id.item_forma_pagamento_btn_cartao_credito_excluir).performClick();
        Ambiente.aguardar(() -> lista(activity).getAdapter().getItemCount() == 2);
        assertEquals(1, servidor.colecao("cartoesCredito").size());
    }

    @Test
    public void doisCartoesExcluidosSeguidosSaemAmbosEAListaFicaVazia() {
        CartaoCreditoListaActivity activity = Robolectric.buildActivity(CartaoCreditoListaActivity.class).setup().get();
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null && lista(activity).getAdapter().getItemCount() == 3);
        Ambiente.textos(lista(activity));

        // the second card is deleted before the first delete is answered
        lista(activity).getChildAt(0).findViewById(R.id.item_forma_pagamento_btn_cartao_credito_excluir).performClick();
        // Child 1 is still the second card, because the list has not shrunk yet when it is
        // clicked.
        lista(activity).getChildAt(1).findViewById(R.id.item_forma_pagamento_btn_cartao_credito_excluir).performClick();
        // With no cards left, the list is replaced by the error view, which shows the empty-list
        // message.
        Ambiente.aguardar(() -> activity.findViewById(R.id.error_view).isShown());
        assertEquals(0, servidor.colecao("cartoesCredito").size());
        String textos = String.join("|", Ambiente.textos(activity.findViewById(R.id.error_view)));
        assertTrue(textos, textos.contains(activity.getString(R.string.msg_cartao_credito_listar_vazio)));
    }

    @Test
    public void erroDoServidorChegaATela() {
        // A wrong server password makes the server refuse the request. The screen shows the
        // server's "unauthorized" message in its error view instead of a list.
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        CartaoCreditoListaActivity activity = Robolectric.buildActivity(CartaoCreditoListaActivity.class).setup().get();
        Ambiente.aguardar(() -> activity.findViewById(R.id.error_view).isShown());

        String textos = String.join("|", Ambiente.textos(activity.findViewById(R.id.error_view)));
        assertTrue(textos, textos.contains("Acesso não autorizado."));
    }

    @Test
    public void cadastraUmCartaoEAListaVolta() {
        ActivityController<CartaoCreditoListaActivity> controle = Robolectric.buildActivity(CartaoCreditoListaActivity.class).setup();
        CartaoCreditoListaActivity activity = controle.get();
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null && lista(activity).getAdapter().getItemCount() == 3);
        Ambiente.textos(lista(activity));
        // Child 2 is the add-card row, which opens the registration screen for a result.
        lista(activity).getChildAt(2).performClick();

        // The captured intent is used to build the registration screen, as the system would have
        // started it.
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        CartaoCadastroActivity cadastro = Robolectric.buildActivity(CartaoCadastroActivity.class, pedido).setup().get();
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_numero)).setText("5555666677778888");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_nome)).setText("JOAO C SILVA");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_mes)).setText("12");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_ano)).setText("2031");
        ((EditText) cadastro.findViewById(R.id.cartao_cadastro_edit_cvv)).setText("123");
        cadastro.findViewById(R.id.cartao_cadastro_btn).performClick();
        // The registration screen finishing marks a successful save on the server.
        Ambiente.aguardar(cadastro::isFinishing);

        // receiveResult hands RESULT_OK and the registration screen's result intent back to the
        // list. That triggers a reload, which now shows four items and the new card's final
        // digits.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, shadowOf(cadastro).getResultIntent());
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null && lista(activity).getAdapter().getItemCount() == 4);
        assertTrue(String.join("|", Ambiente.textos(lista(activity))).contains("8888"));
    }
}
