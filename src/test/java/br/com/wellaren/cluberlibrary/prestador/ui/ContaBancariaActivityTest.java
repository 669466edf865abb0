/*
 * Tests ContaBancariaActivity against the local test server from Ambiente. The cases are a new
 * account saved as the last registration step, a stored account loaded and edited in place, and a
 * read-only view for approved drivers. iniciar starts the server and logs in driver 1 through
 * shared preferences, and parar stops the server after each test. abrir returns the screen only
 * after its loading dialog closes, so fields are filled before a test reads or types. Server-side
 * effects are read from the contasBancarias collection through conta.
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
import android.widget.EditText;
import android.widget.RadioButton;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The bank account: the last registration step, and the drawer's edit screen. */
@RunWith(RobolectricTestRunner.class)
public class ContaBancariaActivityTest {

    private Servidor servidor;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // Driver 1 is the logged-in user for the edit tests; the registration test instead starts
        // from a registration intent and ends with the session on driver 2.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The screen once banks and the stored account have loaded under its progress dialog. */
    private static ContaBancariaActivity abrir(Intent intent) {
        // The returned screen has banks and the stored account in its fields, because the wait
        // below needs the progress dialog hidden first.
        ContaBancariaActivity activity = Robolectric.buildActivity(ContaBancariaActivity.class, intent).setup().get();
        Ambiente.aguardar(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static String texto(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /**
     * Position in the server's contasBancarias collection: index 0 is the fixture's account, and
     * an account created in a test is appended after it.
     */
    private JsonObject conta(int indice) {
        return servidor.colecao("contasBancarias").get(indice).getAsJsonObject();
    }

    @Test
    public void ultimoPassoGravaAContaEAbreASessao() {
        // dados.json: driver 2 has no account; banks 001 Banco do Brasil, 033 Santander, ...
        ContaBancariaActivity activity = abrir(CadastroActivityTest.passo(ContaBancariaActivity.class, CadastroActivityTest.loginDoServidor(servidor, 1)));
        digitar(activity, R.id.conta_bancaria_edit_nome, "Maria Aparecida Souza");
        digitar(activity, R.id.conta_bancaria_edit_documento, "11144477735");
        // Bank list position 1, the second bank, which the server must store as BancoID 2.
        CadastroActivityTest.escolher(activity.findViewById(R.id.conta_bancaria_edit_banco), 1);
        digitar(activity, R.id.conta_bancaria_edit_agencia, "0450");
        digitar(activity, R.id.conta_bancaria_edit_conta, "123456");
        digitar(activity, R.id.conta_bancaria_edit_digito, "7");
        ((RadioButton) activity.findViewById(R.id.conta_bancaria_radio_tipo_operacao_poupanca)).setChecked(true);
        // Savings was checked just above and must reach the server as TipoOperacao "CP"; the save
        // is complete once the activity finishes.
        activity.findViewById(R.id.conta_bancaria_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);

        // The new account follows the fixture's one at index 1 and belongs to driver 2, the driver
        // being registered.
        JsonObject nova = conta(1);
        assertEquals(2, nova.get("PrestadorID").getAsLong());
        assertEquals("11144477735", nova.get("CPFouCNPJ").getAsString());
        assertEquals(2, nova.get("BancoID").getAsLong());
        assertEquals("CP", nova.get("TipoOperacao").getAsString());
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The session switches to driver 2, not yet approved; using true as the fallback proves
        // APROVADO was written as false.
        assertEquals(2, prefs.getLong("USUARIO_ID", 0));
        assertFalse(prefs.getBoolean("APROVADO", true));
    }

    @Test
    public void contaGuardadaVoltaPreenchidaEAlteraNoMesmoRegistro() {
        // dados.json: driver 1's account 1 at Banco do Brasil, 1234 / 56789-0, checking
        ContaBancariaActivity activity = abrir(new Intent(RuntimeEnvironment.getApplication(), ContaBancariaActivity.class));
        // The bank shows as number and name, and the account without its check digit: the
        // fixture's 56789-0 shows as 56789.
        assertEquals("1 - Banco do Brasil", texto(activity, R.id.conta_bancaria_edit_banco));
        assertEquals("56789", texto(activity, R.id.conta_bancaria_edit_conta));
        assertTrue(((RadioButton) activity.findViewById(R.id.conta_bancaria_radio_tipo_operacao_corrente)).isChecked());

        digitar(activity, R.id.conta_bancaria_edit_conta, "99999");
        activity.findViewById(R.id.conta_bancaria_btn).performClick();
        // An update is confirmed by a toast while the screen stays open, so the test waits for a
        // toast rather than for finishing.
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_conta_bancaria_upd_ok), ShadowToast.getTextOfLatestToast());
        // Still a single record, so the save changed the stored account in place; the untouched
        // CPF/CNPJ keeps the fixture's value.
        assertEquals(1, servidor.colecao("contasBancarias").size());
        assertEquals("99999", conta(0).get("Conta").getAsString());
        assertEquals("52998224725", conta(0).get("CPFouCNPJ").getAsString());
    }

    @Test
    public void aprovadoSoVeAConta() {
        // Written before the screen opens, so the screen loads in its approved state.
        prefs.edit().putBoolean("APROVADO", true).commit();
        ContaBancariaActivity activity = abrir(new Intent(RuntimeEnvironment.getApplication(), ContaBancariaActivity.class));

        assertEquals("56789", texto(activity, R.id.conta_bancaria_edit_conta));
        // The account data still loads, but the field is disabled and the save button is GONE.
        assertFalse(activity.findViewById(R.id.conta_bancaria_edit_conta).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.conta_bancaria_btn).getVisibility());
    }
}
