/*
 * Checks the login screen against the in-process server. entrar fills both fields, taps the
 * button, waits until the screen either finishes or shows a toast, and returns the next activity
 * started, null when none was. A complete driver record opens the main screen and writes the
 * session to the app preferences, an incomplete one opens the missing signup step with no session,
 * and server errors come back as toasts. The forgot-password flow goes through a dialog whose
 * button is tapped only after the main looper idles.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.textfield.TextInputLayout;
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

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    /**
     * Built in iniciar once the server is up; every helper and test acts on this one instance.
     */
    private LoginActivity activity;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private JsonObject prestador(int indice) {
        // Position 0 is driver 1, the one these logins reach.
        return servidor.colecao("prestadores").get(indice).getAsJsonObject();
    }

    private Intent entrar(String login, String senha) {
        ((EditText) activity.findViewById(R.id.login_edit_login)).setText(login);
        ((EditText) activity.findViewById(R.id.login_edit_senha)).setText(senha);
        activity.findViewById(R.id.login_btn).performClick();
        // Success closes the screen and failure shows a toast, so waiting on either covers both
        // outcomes.
        Ambiente.aguardar(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        // getNextStartedActivity yields null when nothing was started, which the wrong-password
        // test asserts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cadastroCompletoEntraNaTelaPrincipalComASessaoGuardada() {
        // dados.json: driver 1 has address, vehicles, documents and bank account; only the photo is missing
        synchronized (servidor) {
            // Setting Foto under the lock completes driver 1's record, so login goes to the main
            // screen.
            prestador(0).addProperty("Foto", "joao.jpg");
        }
        // The device token is stored first; login sends it, and it ends up as fcmID on the server.
        prefs.edit().putString("FCM_ID", "token-deste-aparelho").commit();

        // the CPF as typed, with its mask
        Intent tela = entrar("529.982.247-25", "123456");

        assertEquals(NavigationActivity.class.getName(), tela.getComponent().getClassName());
        // the session, under the keys and types the rest of the app reads
        assertEquals(1, prefs.getLong("USUARIO_ID", 0));
        // Each getter's default is the opposite of the value expected, so a key never written
        // fails its check.
        assertTrue(prefs.getBoolean("APROVADO", false));
        assertFalse(prefs.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", true));
        assertEquals("João Carlos da Silva", prefs.getString("NOME", null));
        assertEquals("joao.silva@exemplo.com.br", prefs.getString("EMAIL", null));
        assertEquals("11987654321", prefs.getString("TELEFONE", null));
        assertEquals(1, prefs.getLong("GENERO", 0));
        // Exact comparison: the stored float must be 4.8f itself.
        assertEquals(4.8f, prefs.getFloat("NOTA_MEDIA", 0), 0);
        assertEquals(100, prefs.getInt("PRESTADOR_PONTOS", 0));
        assertTrue(prefs.getBoolean("KEY_PRESTADOR_CRIAR_CORRIDA", false));
        assertEquals("token-deste-aparelho", prestador(0).get("fcmID").getAsString());
    }

    @Test
    public void cadastroIncompletoAbreOPassoQueFaltaSemAbrirASessao() {
        // The e-mail is accepted as login too; with no photo set, the record is incomplete.
        Intent tela = entrar("joao.silva@exemplo.com.br", "123456");

        assertEquals(CadastroFotoActivity.class.getName(), tela.getComponent().getClassName());
        // The step screen gets the signup flag and the login payload, which holds driver 1.
        assertTrue(tela.getBooleanExtra("EXTRA_FLAG_CADASTRO", false));
        LoginPrestador login = (LoginPrestador) tela.getSerializableExtra(LoginPrestador.EXTRA_KEY);
        assertEquals(1, login.getPrestador().getPrestadorID());
        assertTrue(activity.isFinishing());
        // 0 is the getter's default: USUARIO_ID was never written, so no session was opened.
        assertEquals(0, prefs.getLong("USUARIO_ID", 0));
    }

    @Test
    public void senhaErradaMostraAMensagemDoServidor() {
        assertNull(entrar("joao.silva@exemplo.com.br", "errada"));

        assertEquals("Login ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        // The screen stays open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void camposVaziosNaoVaoAoServidor() {
        activity.findViewById(R.id.login_btn).performClick();
        // Runs pending main-thread work so the field error is set; no dialog at all means no
        // progress dialog was shown and no request went out.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.msg_login_login_vazio),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.login_textInput_login)).getError()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    private AlertDialog pedirNovaSenha(String login) {
        ((EditText) activity.findViewById(R.id.login_edit_login)).setText(login);
        activity.findViewById(R.id.login_btn_esqueci_senha).performClick();
        // Taken as the forgot-password dialog, the last one shown.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // the dialog sets its button's listener once shown
        shadowOf(Looper.getMainLooper()).idle();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returned so the caller can see whether the dialog stayed open.
        return dialogo;
    }

    @Test
    public void esqueciASenhaPedeAsInstrucoesParaOLoginDigitado() {
        pedirNovaSenha("joao.silva@exemplo.com.br");
        // the progress dialog is an AlertDialog too
        Ambiente.aguardar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // Once the progress dialog is gone, the latest dialog shows the success message, and the
        // server holds one reset request, for driver 1.
        assertEquals(activity.getString(R.string.msg_esqueci_senha_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, servidor.colecao("pedidosSenha").size());
        assertEquals(1, servidor.colecao("pedidosSenha").get(0).getAsJsonObject().get("PrestadorID").getAsLong());
    }

    @Test
    public void esqueciASenhaSemLoginFicaNoDialogoELoginDesconhecidoMostraOServidor() {
        Dialog vazio = pedirNovaSenha("");
        // With an empty login the dialog stays open; it is dismissed so the next call's latest
        // dialog is the new one.
        assertTrue(vazio.isShowing());
        vazio.dismiss();

        pedirNovaSenha("ninguem@exemplo.com.br");
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);
        // An unknown login gets the server's message as a toast.
        assertEquals("Nenhum cadastro encontrado com este login.", ShadowToast.getTextOfLatestToast());
    }
}
