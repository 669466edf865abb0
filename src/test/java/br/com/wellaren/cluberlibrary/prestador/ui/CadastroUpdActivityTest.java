/*
 * Robolectric tests drive the profile edit screen and the password change screen against a local
 * test server that is started before each test and stopped after it. They then check the server's
 * stored driver record, the app's shared preferences, toasts and a captured local broadcast. Setup
 * seeds user id 1 and a name in preferences. It also registers a receiver that adds each
 * "ACTION_ATUALIZAR_USUARIO" intent to a list, so tests can wait for that broadcast or assert that
 * it was sent. The screens answer asynchronously, so the tests block on Ambiente.aguardar until a
 * condition holds before asserting.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

/** Edit profile (photo and data) and change password, both from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CadastroUpdActivityTest {

    /**
     * Created in iniciar for every test and stopped in parar, so no test sees another's edits.
     */
    private Servidor servidor;
    private SharedPreferences prefs;
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time and is
     * filled only by the receiver registered in iniciar.
     */
    private final List<Intent> avisos = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the id and name are stored before any activity reads
        // them. The name is checked again in the email test to prove a rejected save leaves it
        // alone.
        prefs.edit().putLong("USUARIO_ID", 1).putString("NOME", "João Carlos da Silva").commit();
        // the main screen refreshes its drawer header on this broadcast
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent);
            }
        }, new IntentFilter("ACTION_ATUALIZAR_USUARIO"));
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Reads the first record of the "prestadores" collection, which the assertions treat as the
     * driver being edited.
     */
    private JsonObject prestador() {
        return servidor.colecao("prestadores").get(0).getAsJsonObject();
    }

    /**
     * Casts the view to EditText, so the id must belong to a text field or the cast fails.
     */
    private static String texto(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void digitar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** The form once genders and the driver have loaded under its progress dialog. */
    private static CadastroUpdActivity abrir() {
        // setup() takes the activity through create, start and resume. The wait then holds until
        // the progress dialog shown while genders and driver data load has closed, so the fields
        // are filled before a test reads them.
        CadastroUpdActivity activity = Robolectric.buildActivity(CadastroUpdActivity.class).setup().get();
        Ambiente.aguardar(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void alteraOsDadosGuardaEAvisaATelaPrincipal() {
        CadastroUpdActivity activity = abrir();
        // The phone is shown masked here but stored as bare digits "11987654321" after saving, so
        // the mask is stripped before sending.
        assertEquals("(11) 98765-4321", texto(activity, R.id.cadastro_upd_edit_celular));
        assertEquals("Masculino", texto(activity, R.id.cadastro_upd_edit_genero));

        digitar(activity, R.id.cadastro_upd_edit_nome, "João C. da Silva");
        activity.findViewById(R.id.cadastro_upd_btn).performClick();
        // The screen finishing is the signal that the save succeeded.
        Ambiente.aguardar(activity::isFinishing);

        assertEquals("João C. da Silva", prestador().get("PrestadorNome").getAsString());
        assertEquals("11987654321", prestador().get("Celular").getAsString());
        assertEquals("João C. da Silva", prefs.getString("NOME", null));
        // A non-empty list means the update broadcast for the main screen was sent.
        assertFalse(avisos.isEmpty());
        assertEquals(activity.getString(R.string.msg_cadastro_upd_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailDeOutroCadastroMostraAMensagemDoServidor() {
        CadastroUpdActivity activity = abrir();
        // This email belongs to another record in the server data, so the server rejects the save
        // and its own message is shown as the toast text.
        digitar(activity, R.id.cadastro_upd_edit_email, "maria.souza@exemplo.com.br");
        activity.findViewById(R.id.cadastro_upd_btn).performClick();
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Já existe um cadastro com este e-mail.", ShadowToast.getTextOfLatestToast());
        // A rejected save keeps the form open and does not overwrite the stored name.
        assertFalse(activity.isFinishing());
        assertEquals("João Carlos da Silva", prefs.getString("NOME", null));
    }

    @Test
    public void fotoRecortadaVaiAoServidorNaHora() throws IOException {
        CadastroUpdActivity activity = abrir();
        // Reuses the photo-picking helper of the signup test on this screen's image view. The test
        // waits for the broadcast rather than for the screen to close, because the photo is sent
        // as soon as it is cropped, without pressing save.
        CadastroActivityTest.escolherFoto(activity, activity.findViewById(R.id.cadastro_upd_img));
        Ambiente.aguardar(() -> !avisos.isEmpty());

        assertFalse(prestador().get("Foto").isJsonNull());
        // The preference "FOTO" must hold the same value the server stored.
        assertEquals(prestador().get("Foto").getAsString(), prefs.getString("FOTO", null));
        assertEquals(activity.getString(R.string.msg_cadastro_upd_foto_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types the current, new and confirmation passwords, then clicks. It returns without waiting,
     * so each caller chooses what to wait for.
     */
    private AlterarSenhaActivity alterarSenha(String atual, String nova, String confirmar) {
        AlterarSenhaActivity activity = Robolectric.buildActivity(AlterarSenhaActivity.class).setup().get();
        digitar(activity, R.id.alterar_senha_edit_atual, atual);
        digitar(activity, R.id.alterar_senha_edit_nova, nova);
        digitar(activity, R.id.alterar_senha_edit_confirmar, confirmar);
        activity.findViewById(R.id.alterar_senha_btn).performClick();
        return activity;
    }

    @Test
    public void alteraASenha() {
        // "123456" is the stored password, the same value the last test checks is left unchanged.
        AlterarSenhaActivity activity = alterarSenha("123456", "nova-senha", "nova-senha");
        Ambiente.aguardar(activity::isFinishing);

        assertEquals("nova-senha", prestador().get("Senha").getAsString());
        assertEquals(activity.getString(R.string.msg_alterar_senha_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void senhaAtualErradaOuConfirmacaoDiferenteNaoAlteram() {
        AlterarSenhaActivity diferente = alterarSenha("123456", "nova-senha", "outra-senha");
        // A mismatched confirmation sets the error on the confirmation field's TextInputLayout.
        // String.valueOf turns a missing error into "null", so the assertion fails cleanly instead
        // of throwing.
        assertEquals(diferente.getString(R.string.msg_alterar_senha_confirmar_invalido),
                String.valueOf(((TextInputLayout) diferente.findViewById(R.id.alterar_senha_textInput_confirmar)).getError()));
        // No dialog at all means the mismatch was caught on the device, before any request was
        // sent.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        // A wrong current password reaches the server, which answers with its own message. The
        // screen stays open and the stored password is unchanged.
        AlterarSenhaActivity errada = alterarSenha("000000", "nova-senha", "nova-senha");
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("A senha atual não confere.", ShadowToast.getTextOfLatestToast());
        assertFalse(errada.isFinishing());
        assertEquals("123456", prestador().get("Senha").getAsString());
    }
}
