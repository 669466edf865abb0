/*
 * Robolectric tests of sign-up and of the photo step, run against a local server that Ambiente
 * starts for each test. The form is reached from the login screen's sign-up button and filled with
 * valid values. Each test then checks the driver record on the server, the toasts and errors
 * shown, and the intent of the next step. The static helpers build a step's intent from a server
 * driver record, choose from pickers and drive the image cropper. CadastroEnderecoActivityTest
 * reuses them.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Sign-up and its first step, the profile photo; the other steps have their own test classes. */
@RunWith(RobolectricTestRunner.class)
public class CadastroActivityTest {

    /**
     * Server whose prestadores collection starts with three records; new sign-ups are appended
     * after them.
     */
    private Servidor servidor;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The driver as the server sends him, the way the registration steps receive him. */
    static LoginPrestador loginDoServidor(Servidor servidor, int indice) {
        // The index is a position in the collection, not a driver id.
        JsonObject p = servidor.colecao("prestadores").get(indice).getAsJsonObject();
        // Round-trips through JSON text and Prestador.decodeJson, so the step gets the object the
        // app itself would decode.
        return LoginPrestador.from(Prestador.decodeJson(p.toString()));
    }

    /** A registration step as LoginPrestador.nextStep opens it. */
    static Intent passo(Class<? extends Activity> tela, LoginPrestador login) {
        // EXTRA_FLAG_CADASTRO marks the screen as part of the sign-up chain;
        // LoginPrestador.EXTRA_KEY carries the driver.
        return new Intent(RuntimeEnvironment.getApplication(), tela)
                .putExtra("EXTRA_FLAG_CADASTRO", true).putExtra(LoginPrestador.EXTRA_KEY, login);
    }

    /** Taps the picker and chooses the item at that position in its list. */
    static void escolher(View campo, int posicao) {
        // The click opens the picker's AlertDialog; the position is zero-based in its list.
        campo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(posicao);
    }

    /**
     * Taps the view that opens the cropper and does the system's part: the cropper opens, the user
     * picks a picture in the gallery, and the crop comes back to the screen.
     */
    static void escolherFoto(Activity tela, View alvo) throws IOException {
        // Granting camera and storage first lets the click go straight to the cropper instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        alvo.performClick();
        // The request intent is kept, because the result below must be routed back with the same
        // intent.
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        CropImageActivity recorte = Robolectric.buildActivity(CropImageActivity.class, pedido).setup().get();

        File imagem = new File(tela.getCacheDir(), "galeria.png");
        // A blank 300x200 PNG in the cache serves as the picture picked from the gallery.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", imagem);
        Intent galeria = shadowOf(recorte).getNextStartedActivityForResult().intent;
        // The cropper asked for a gallery pick; answering RESULT_OK with the file URI makes it
        // crop and finish.
        shadowOf(recorte).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));

        assertTrue(recorte.isFinishing());
        // Hands the cropper's own result code and data to the screen, as the system would on
        // return.
        shadowOf(tela).receiveResult(pedido, shadowOf(recorte).getResultCode(), shadowOf(recorte).getResultIntent());
    }

    private CadastroActivity formulario(String email, String documento) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn_cadastro).performClick();
        // Uses the intent the login screen started, so CadastroActivity gets exactly what
        // LoginActivity passes.
        CadastroActivity activity = Robolectric.buildActivity(CadastroActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ClickToSelectEditText<?> genero = activity.findViewById(R.id.cadastro_edit_genero);
        // The gender list comes from the server; choosing before it loads would find no items.
        Ambiente.aguardar(() -> !genero.getItems().isEmpty());

        ((EditText) activity.findViewById(R.id.cadastro_edit_nome)).setText("Ana Paula Ribeiro");
        ((EditText) activity.findViewById(R.id.cadastro_edit_celular)).setText("11912345678");
        ((EditText) activity.findViewById(R.id.cadastro_edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.cadastro_edit_senha)).setText("segredo");
        ((EditText) activity.findViewById(R.id.cadastro_edit_documento)).setText(documento);
        // dados.json: Masculino, Feminino
        escolher(genero, 1);
        ((CheckBox) activity.findViewById(R.id.cadastro_check_termo_uso)).setChecked(true);
        return activity;
    }

    @Test
    public void cadastroCriaOPrestadorEAbreOPassoDaFoto() {
        CadastroActivity activity = formulario("ana.ribeiro@exemplo.com.br", "12345678909");
        activity.findViewById(R.id.cadastro_btn).performClick();
        // peek leaves the intent queued, so the test can still take it with
        // getNextStartedActivity.
        Ambiente.aguardar(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Index 3: the new record follows the three existing ones.
        JsonObject novo = servidor.colecao("prestadores").get(3).getAsJsonObject();
        assertEquals("11912345678", novo.get("Celular").getAsString());
        assertEquals("12345678909", novo.get("CPFouCNPJ").getAsString());
        // Picking position 1 (Feminino) stores gender id 2.
        assertEquals(2, novo.get("GeneroUsuarioID").getAsLong());
        assertEquals("segredo", novo.get("Senha").getAsString());
        Intent foto = shadowOf(activity).getNextStartedActivity();
        assertEquals(CadastroFotoActivity.class.getName(), foto.getComponent().getClassName());
        assertTrue(foto.getBooleanExtra(CadastroActivity.EXTRA_FLAG_CADASTRO_INICIO, false));
        // The next step receives the new driver's server id.
        assertEquals(novo.get("PrestadorID").getAsLong(),
                ((LoginPrestador) foto.getSerializableExtra(LoginPrestador.EXTRA_KEY)).getPrestador().getPrestadorID());
    }

    @Test
    public void codigoDeIndicacaoVaiQuandoOCampoAparece() {
        // The referral code field is used only when this preference is true.
        prefs.edit().putBoolean("UTILIZA_INDICACAO", true).commit();
        CadastroActivity activity = formulario("ana.ribeiro@exemplo.com.br", "12345678909");
        // dados.json: code JOAO11 is driver 1's
        ((EditText) activity.findViewById(R.id.cadastro_edit_codigo_indicacao)).setText("joao11");
        activity.findViewById(R.id.cadastro_btn).performClick();
        Ambiente.aguardar(() -> servidor.colecao("prestadores").size() == 4);

        // The code was typed in lower case and still links the new driver to driver 1.
        assertEquals(1, servidor.colecao("prestadores").get(3).getAsJsonObject().get("IndicacaoDE_ID").getAsLong());
    }

    @Test
    public void emailJaCadastradoMostraAMensagemDoServidor() {
        // This e-mail already belongs to a driver in the server's data.
        CadastroActivity activity = formulario("joao.silva@exemplo.com.br", "12345678909");
        activity.findViewById(R.id.cadastro_btn).performClick();
        Ambiente.aguardar(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Já existe um cadastro com este e-mail.", ShadowToast.getTextOfLatestToast());
        // No next step opens on the server's refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void documentoInvalidoOuTermosRecusadosNaoVaoAoServidor() {
        // The document differs from the valid one only in its final digits, and the terms box is
        // unchecked: both checks fail.
        CadastroActivity activity = formulario("ana.ribeiro@exemplo.com.br", "12345678900");
        ((CheckBox) activity.findViewById(R.id.cadastro_check_termo_uso)).setChecked(false);
        activity.findViewById(R.id.cadastro_btn).performClick();
        // Runs pending main-looper work so the field error and the toast are in place.
        shadowOf(Looper.getMainLooper()).idle();

        // Both failures are reported by one tap: the field error, then the terms toast, which is
        // the latest one.
        assertEquals(activity.getString(R.string.msg_cadastro_documento_invalido),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.cadastro_textInput_documento)).getError()));
        assertEquals(activity.getString(R.string.msg_cadastro_termo_uso_false), ShadowToast.getTextOfLatestToast());
        // Still three records, so nothing reached the server.
        assertEquals(3, servidor.colecao("prestadores").size());
    }

    // the preview of the crop decodes a file: Robolectric's legacy graphics can't at SDK 35
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoRecortadaVaiAoServidorEAbreOPassoDoEndereco() throws IOException {
        // dados.json: driver 2 has neither photo nor address
        Intent intent = passo(CadastroFotoActivity.class, loginDoServidor(servidor, 1))
                .putExtra(CadastroActivity.EXTRA_FLAG_CADASTRO_INICIO, true);
        CadastroFotoActivity activity = Robolectric.buildActivity(CadastroFotoActivity.class, intent).setup().get();
        // The start-of-sign-up text shows only when EXTRA_FLAG_CADASTRO_INICIO is set.
        assertTrue(activity.findViewById(R.id.cadastro_foto_text_iniciado).isShown());

        activity.findViewById(R.id.cadastro_foto_btn).performClick();
        // Saving with no photo chosen only shows a toast.
        assertEquals(activity.getString(R.string.msg_cadastro_foto_vazio), ShadowToast.getTextOfLatestToast());

        escolherFoto(activity, activity.findViewById(R.id.cadastro_foto_img));
        activity.findViewById(R.id.cadastro_foto_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);

        JsonObject prestador = servidor.colecao("prestadores").get(1).getAsJsonObject();
        assertFalse(prestador.get("Foto").isJsonNull());
        // The photo name the server stored is also saved locally as FOTO.
        assertEquals(prestador.get("Foto").getAsString(), prefs.getString("FOTO", null));
        Intent endereco = shadowOf(activity).getNextStartedActivity();
        assertEquals(CadastroEnderecoActivity.class.getName(), endereco.getComponent().getClassName());
        assertNotNull(endereco.getSerializableExtra(LoginPrestador.EXTRA_KEY));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoNovaSubstituiAQueOPerfilJaTinha() throws IOException {
        // The live server record, so reads after the save see the app's change.
        JsonObject prestador = servidor.colecao("prestadores").get(1).getAsJsonObject();
        synchronized (servidor) {
            prestador.addProperty("Foto", "antiga.jpg");
        }
        // Opened without EXTRA_FLAG_CADASTRO_INICIO, as for a driver who already has a profile.
        Intent intent = passo(CadastroFotoActivity.class, loginDoServidor(servidor, 1));
        CadastroFotoActivity activity = Robolectric.buildActivity(CadastroFotoActivity.class, intent).setup().get();

        escolherFoto(activity, activity.findViewById(R.id.cadastro_foto_img));
        activity.findViewById(R.id.cadastro_foto_btn).performClick();
        Ambiente.aguardar(activity::isFinishing);
        assertNotEquals("antiga.jpg", prestador.get("Foto").getAsString());
    }
}
