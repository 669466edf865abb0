/*
 * Exercises the vehicle form in two ways: as a registration step built with CadastroActivityTest's
 * helpers, and as an edit started from the vehicle list. It also covers the list's bottom sheet,
 * which edits, activates or deletes a row. Each test acts on the screens, then reads the server's
 * veiculos collection by VeiculoID to see what was stored. Seed data is changed under the server's
 * lock before a screen opens, to make the cases needed: a single vehicle, or a second one that is
 * approved.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The vehicle form (registration step and edit) and the list that activates and deletes. */
@RunWith(RobolectricTestRunner.class)
public class VeiculoActivityTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private JsonObject veiculo(long id) {
        // Linear search by VeiculoID. It returns null when no vehicle has that ID, which the
        // delete test asserts.
        for (JsonElement e : servidor.colecao("veiculos"))
            if (e.getAsJsonObject().get("VeiculoID").getAsLong() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static VeiculoActivity formulario(Intent intent) {
        VeiculoActivity activity = Robolectric.buildActivity(VeiculoActivity.class, intent).setup().get();
        ClickToSelectEditText<?> tipo = activity.findViewById(R.id.veiculo_edit_tipo);
        // The type picker is filled from the server, so the form is only ready once it has items.
        Ambiente.aguardar(() -> !tipo.getItems().isEmpty());
        return activity;
    }

    private static void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    @Test
    public void passoDoVeiculoGravaEAbreOsDocumentos() {
        // dados.json: driver 2 has no vehicle; types Carro, Moto, Utilitário
        VeiculoActivity activity = formulario(CadastroActivityTest.passo(VeiculoActivity.class, CadastroActivityTest.loginDoServidor(servidor, 1)));
        digitar(activity, R.id.veiculo_edit_marca, "Volkswagen");
        digitar(activity, R.id.veiculo_edit_modelo, "Gol");
        // The plate is typed with a dash and stored without it, as DEF4567.
        digitar(activity, R.id.veiculo_edit_placa, "DEF-4567");
        digitar(activity, R.id.veiculo_edit_renavam, "11223344556");
        digitar(activity, R.id.veiculo_edit_cor, "Preto");
        digitar(activity, R.id.veiculo_edit_ano, "2019");
        // Picking type item 0 is stored as TipoVeiculoID 1.
        CadastroActivityTest.escolher(activity.findViewById(R.id.veiculo_edit_tipo), 0);
        activity.findViewById(R.id.veiculo_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);

        // The new vehicle is expected under ID 4.
        JsonObject novo = veiculo(4);
        assertEquals(2, novo.get("PrestadorID").getAsLong());
        assertEquals("DEF4567", novo.get("Placa").getAsString());
        assertEquals(1, novo.get("TipoVeiculoID").getAsLong());
        // Once saved, the registration step moves on to the documents screen.
        assertEquals(DocumentoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static RecyclerView lista(Activity activity) {
        return activity.findViewById(R.id.veiculo_lista_recyclerView);
    }

    /** The list with its rows laid out: dados.json gives driver 1 two vehicles and the "add" row. */
    private static VeiculoListaActivity abrirLista() {
        VeiculoListaActivity activity = Robolectric.buildActivity(VeiculoListaActivity.class).setup().get();
        // Only the adapter is awaited here. textos then lays the rows out so getChildAt returns
        // them.
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null);
        Ambiente.textos(lista(activity));
        return activity;
    }

    private static String ativo(Activity activity) {
        return ((TextView) activity.findViewById(R.id.veiculo_lista_ativo)).getText().toString();
    }

    /** Taps the row and gives the bottom sheet it opens. */
    private static Dialog tocar(Activity activity, int posicao) {
        lista(activity).getChildAt(posicao).performClick();
        // This is the latest dialog, which is the sheet only if the tap opened one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listaMostraOAtivoEExcluiUmNaoAprovado() {
        VeiculoListaActivity activity = abrirLista();
        assertEquals(3, lista(activity).getAdapter().getItemCount());
        assertEquals("Chevrolet Onix ABC1D23", ativo(activity));

        // vehicle 2, a motorcycle awaiting approval: edit and delete, no activate
        Dialog menu = tocar(activity, 1);
        assertTrue(menu.findViewById(R.id.dialog_veiculo_btn_edit).getVisibility() == View.VISIBLE);
        assertTrue(menu.findViewById(R.id.dialog_veiculo_btn_ativo).getVisibility() == View.GONE);
        menu.findViewById(R.id.dialog_veiculo_btn_delete).performClick();
        // The delete confirmation is a framework android.app.AlertDialog, unlike the appcompat
        // dialogs in the other tests.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list reloads after the delete, down to one vehicle plus the add row.
        Ambiente.aguardar(() -> lista(activity).getAdapter().getItemCount() == 2);

        // Gone from the server's collection as well.
        assertEquals(null, veiculo(2));
    }

    @Test
    public void excluirOUnicoVeiculoMostraAListaVazia() {
        synchronized (servidor) {
            // Removing vehicle 1 leaves driver 1 with one vehicle, so the list holds it and the
            // add row.
            servidor.colecao("veiculos").remove(veiculo(1));
        }
        VeiculoListaActivity activity = abrirLista();
        assertEquals(2, lista(activity).getAdapter().getItemCount());

        tocar(activity, 0).findViewById(R.id.dialog_veiculo_btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the only vehicle brings up the error view with the empty-list message.
        Ambiente.aguardar(() -> activity.findViewById(R.id.error_view).isShown());
        String textos = String.join("|", Ambiente.textos(activity.findViewById(R.id.error_view)));
        assertTrue(textos, textos.contains(activity.getString(R.string.msg_veiculo_lista_listar_vazio)));
    }

    @Test
    public void ativarUmAprovadoTrocaOAtivo() {
        synchronized (servidor) {
            // With StatusVeiculoID 2, vehicle 2 is tapped for activation. The awaiting-approval
            // test showed that button hidden.
            veiculo(2).addProperty("StatusVeiculoID", 2);
        }
        VeiculoListaActivity activity = abrirLista();
        tocar(activity, 1).findViewById(R.id.dialog_veiculo_btn_ativo).performClick();
        Ambiente.aguardar(() -> ativo(activity).equals("Honda CG 160 XYZ9K87"));

        // Activating vehicle 2 also clears Ativo on vehicle 1.
        assertTrue(veiculo(2).get("Ativo").getAsBoolean());
        assertFalse(veiculo(1).get("Ativo").getAsBoolean());
    }

    @Test
    public void editarPelaListaAlteraEAListaVolta() {
        VeiculoListaActivity lista = abrirLista();
        tocar(lista, 1).findViewById(R.id.dialog_veiculo_btn_edit).performClick();
        // Edit starts the form for result. The same intent is used to hand the result back to the
        // list.
        Intent pedido = shadowOf(lista).getNextStartedActivityForResult().intent;

        VeiculoActivity activity = formulario(pedido);
        // The form is filled with the data of the vehicle in row 1.
        assertEquals("CG 160", ((EditText) activity.findViewById(R.id.veiculo_edit_modelo)).getText().toString());
        digitar(activity, R.id.veiculo_edit_cor, "Azul");
        activity.findViewById(R.id.veiculo_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);
        assertEquals(activity.getString(R.string.msg_veiculo_upd_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Azul", veiculo(2).get("Cor").getAsString());
        // Still three vehicles: the edit updated vehicle 2 and added none.
        assertEquals(3, servidor.colecao("veiculos").size());

        // Hands the form's result back to the list, which must then show an adapter again.
        shadowOf(lista).receiveResult(pedido, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Ambiente.aguardar(() -> lista(lista).getAdapter() != null);
    }
}
