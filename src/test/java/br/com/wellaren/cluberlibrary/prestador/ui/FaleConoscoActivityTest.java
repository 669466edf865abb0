/*
 * Robolectric tests for the contact form, run against the fake server. Setup stores the driver's
 * id, e-mail, phone and the support phone as login and settings leave them, then opens
 * FaleConoscoActivity. The tests send a filled form and check the record stored under
 * "atendimentos" and the closing dialog, check that empty fields each get their own error and that
 * a phone alone is enough contact, and check that the support phone opens the dialer.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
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
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FaleConoscoActivityTest {

    /**
     * A new server for each test, so "atendimentos" starts empty every time.
     */
    private Servidor servidor;
    /**
     * Opened in setup after the preferences are written, so its fields start filled from them.
     */
    private FaleConoscoActivity tela;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // what the login and the system settings leave (dados.json: driver 1, TelefoneContato)
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1)
                .putString("EMAIL", "joao.silva@exemplo.com.br").putString("TELEFONE", "11987654321")
                .putString("TELEFONE_CONTATO", "1140028922").commit();
        tela = Robolectric.buildActivity(FaleConoscoActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private void escrever(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    @Test
    public void mensagemVaiAoAtendimento() {
        // The stored digits 11987654321 are shown masked as "(11) 98765-4321".
        assertEquals("(11) 98765-4321", ((EditText) tela.findViewById(R.id.fale_conosco_edit_telefone)).getText().toString());
        escrever(R.id.fale_conosco_edit_assunto, "Pagamento da semana");
        escrever(R.id.fale_conosco_edit_mensagem, "Não recebi o repasse da última semana.");
        tela.findViewById(R.id.fale_conosco_btn).performClick();

        // Waits for exactly one record, so a second send would also stall the test.
        Ambiente.aguardar(() -> servidor.colecao("atendimentos").size() == 1);
        JsonObject atendimento = servidor.colecao("atendimentos").get(0).getAsJsonObject();
        assertEquals(1, atendimento.get("UsuarioID").getAsLong());
        assertEquals(2, atendimento.get("TipoClientePrestadorID").getAsLong());
        assertEquals("joao.silva@exemplo.com.br", atendimento.get("Email").getAsString());
        // The phone is sent as plain digits even though the field shows it masked.
        assertEquals("11987654321", atendimento.get("Telefone").getAsString());
        assertEquals("Pagamento da semana", atendimento.get("Assunto").getAsString());
        assertEquals("Não recebi o repasse da última semana.", atendimento.get("Mensagem").getAsString());

        // Waits until the newest dialog is an AlertDialog with the success message; getMessage
        // gives a CharSequence, hence String.valueOf before comparing.
        Ambiente.aguardar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && tela.getString(R.string.msg_fale_conosco_ok)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button posted, so the screen has finished before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void semContatoAssuntoOuMensagemNadaVai() {
        // Clearing both contact fields leaves the form with no way to reach the driver.
        escrever(R.id.fale_conosco_edit_email, "");
        escrever(R.id.fale_conosco_edit_telefone, "");
        tela.findViewById(R.id.fale_conosco_btn).performClick();

        // All four layouts get their errors from a single press, so every field is checked rather
        // than only the first empty one.
        assertEquals(tela.getString(R.string.msg_fale_conosco_contato_vazio), ((TextInputLayout) tela.findViewById(R.id.fale_conosco_textInput_email)).getError());
        assertEquals(tela.getString(R.string.msg_fale_conosco_contato_vazio), ((TextInputLayout) tela.findViewById(R.id.fale_conosco_textInput_telefone)).getError());
        assertEquals(tela.getString(R.string.msg_fale_conosco_assunto_vazio), ((TextInputLayout) tela.findViewById(R.id.fale_conosco_textInput_assunto)).getError());
        assertEquals(tela.getString(R.string.msg_fale_conosco_mensagem_vazio), ((TextInputLayout) tela.findViewById(R.id.fale_conosco_textInput_mensagem)).getError());

        // a phone is enough as contact
        escrever(R.id.fale_conosco_edit_telefone, "11987654321");
        escrever(R.id.fale_conosco_edit_assunto, "Cadastro");
        escrever(R.id.fale_conosco_edit_mensagem, "Quero trocar de veículo.");
        tela.findViewById(R.id.fale_conosco_btn).performClick();
        Ambiente.aguardar(() -> servidor.colecao("atendimentos").size() == 1);
        // The empty e-mail is sent as an empty string.
        assertEquals("", servidor.colecao("atendimentos").get(0).getAsJsonObject().get("Email").getAsString());
    }

    @Test
    public void telefoneDoAtendimentoAbreODiscador() {
        ComponentName discador = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        IntentFilter filtro = new IntentFilter(Intent.ACTION_DIAL);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("tel");
        // Registers a dialer for ACTION_DIAL with tel: data, so the intent the screen starts has
        // an activity to go to.
        shadowOf(tela.getPackageManager()).addActivityIfNotPresent(discador);
        shadowOf(tela.getPackageManager()).addIntentFilterForActivity(discador, filtro);

        // The support phone row shows because TELEFONE_CONTATO is set.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.fale_conosco_layout_telefone).getVisibility());
        tela.findViewById(R.id.fale_conosco_text_telefone_contato).performClick();
        Intent ligar = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, ligar.getAction());
        // The stored "1140028922" is dialed with a leading 0, giving "tel:01140028922".
        assertEquals("tel:01140028922", ligar.getDataString());
    }
}
