/*
 * Robolectric tests of the home-address registration step, run against a local server that
 * Ambiente starts. The JVM's http proxy port is pointed at that server for the duration of each
 * test, so the screen's plain-http CEP lookups are answered locally. Each test opens the step for
 * a server driver record through CadastroActivityTest's helpers and waits for the loading dialog
 * to close. It then types a CEP or edits the prefilled form, and checks the Endereco saved on the
 * server or the skip path.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Cidade;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The registration step of the home address, with the CEP lookup. */
@RunWith(RobolectricTestRunner.class)
public class CadastroEnderecoActivityTest {

    private Servidor servidor;
    /**
     * The previous proxy port, restored in parar so later tests see the JVM as before.
     */
    private String portaProxy;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // the outside CEP services are plain-http hosts: the JVM's proxy setting points them at the
        // stand-in, which answers their paths (https ViaCEP stays unreachable)
        portaProxy = System.getProperty("http.proxyPort");
        // Uses the port of server_url_webservices.
        System.setProperty("http.proxyPort", String.valueOf(Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.server_url_webservices)).getPort()));
    }

    @After
    public void parar() {
        System.setProperty("http.proxyPort", portaProxy);
        servidor.parar();
    }

    private CadastroEnderecoActivity abrir(int indice) {
        Intent intent = CadastroActivityTest.passo(CadastroEnderecoActivity.class, CadastroActivityTest.loginDoServidor(servidor, indice));
        CadastroEnderecoActivity activity = Robolectric.buildActivity(CadastroEnderecoActivity.class, intent).setup().get();
        // one progress dialog stays up over the whole loading chain
        Ambiente.aguardar(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static ClickToSelectEditText<Cidade> cidade(CadastroEnderecoActivity activity) {
        return activity.findViewById(R.id.cadastro_upd_edit_cidade);
    }

    private static String texto(CadastroEnderecoActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Saves, expects VeiculoActivity as the next step, and returns that driver's Endereco object
     * as the server now holds it.
     */
    private JsonObject salvar(CadastroEnderecoActivity activity, int indice) {
        activity.findViewById(R.id.cadastro_upd_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);
        assertEquals(VeiculoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return servidor.colecao("prestadores").get(indice).getAsJsonObject().getAsJsonObject("Endereco");
    }

    @Test
    public void cepPreencheOEnderecoQueVaiAoServidor() {
        // dados.json: driver 2 has no address; CEP 01310-100 is Avenida Paulista, São Paulo
        CadastroEnderecoActivity activity = abrir(1);
        ((EditText) activity.findViewById(R.id.cadastro_upd_edit_cep)).setText("01310100");
        // The city is selected only at the end of the lookup, so its selection signals that the
        // form is filled.
        Ambiente.aguardar(() -> cidade(activity).getSelectedItem() != null);

        assertEquals("Avenida Paulista", texto(activity, R.id.cadastro_upd_edit_logradouro));
        assertEquals("Bela Vista", texto(activity, R.id.cadastro_upd_edit_bairro));
        // The state is shown as the abbreviation, a dash and the name.
        assertEquals("SP - São Paulo", texto(activity, R.id.cadastro_upd_edit_estado));
        ((EditText) activity.findViewById(R.id.cadastro_upd_edit_numero)).setText("1578");
        JsonObject endereco = salvar(activity, 1);

        // The CEP is saved as typed, without the dash.
        assertEquals("01310100", endereco.get("CEP").getAsString());
        assertEquals("1578", endereco.get("Numero").getAsString());
        assertEquals(1, endereco.get("CidadeID").getAsLong());
        assertEquals(1, endereco.get("EstadoID").getAsLong());
    }

    @Test
    public void enderecoGuardadoVoltaPreenchidoEMantemOMesmoRegistro() {
        // dados.json: driver 3 lives at Avenida Afonso Pena 1500, Belo Horizonte (address 2)
        CadastroEnderecoActivity activity = abrir(2);
        Ambiente.aguardar(() -> cidade(activity).getSelectedItem() != null);

        // A stored CEP is shown back with its dash.
        assertEquals("30130-005", texto(activity, R.id.cadastro_upd_edit_cep));
        assertEquals("Belo Horizonte", texto(activity, R.id.cadastro_upd_edit_cidade));
        ((EditText) activity.findViewById(R.id.cadastro_upd_edit_complemento)).setText("Sala 3");
        JsonObject endereco = salvar(activity, 2);

        // The existing record (EnderecoID 2) is updated, not replaced by a new one.
        assertEquals(2, endereco.get("EnderecoID").getAsLong());
        assertEquals("Sala 3", endereco.get("Complemento").getAsString());
        // The stored city, id 6, is kept when only the complement changes.
        assertEquals(6, endereco.get("CidadeID").getAsLong());
    }

    @Test
    public void cepDesconhecidoAvisa() {
        CadastroEnderecoActivity activity = abrir(1);
        ((EditText) activity.findViewById(R.id.cadastro_upd_edit_cep)).setText("99999999");
        // An unknown CEP is answered with the default error toast.
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_cadastro_upd_cep_erro_default), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pularSoQuandoOEnderecoNaoEObrigatorio() {
        SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("ENDERECO_OBRIGATORIO", true).commit();
        // the options menu as the action bar asks the screen for it
        Menu obrigatorio = new RoboMenu(RuntimeEnvironment.getApplication());
        // With the address required, onCreateOptionsMenu returns false and the skip item is
        // absent.
        assertFalse(abrir(1).onCreateOptionsMenu(obrigatorio));
        assertNull(obrigatorio.findItem(R.id.menu_cadastros_pular));

        prefs.edit().putBoolean("ENDERECO_OBRIGATORIO", false).commit();
        CadastroEnderecoActivity activity = abrir(1);
        Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Skipping goes to VeiculoActivity without saving any address.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_cadastros_pular));

        assertEquals(VeiculoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The driver's Endereco stays JSON null on the server.
        assertTrue(servidor.colecao("prestadores").get(1).getAsJsonObject().get("Endereco").isJsonNull());
    }
}
