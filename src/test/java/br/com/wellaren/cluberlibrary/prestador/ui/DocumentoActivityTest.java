/*
 * Tests the registration step where the driver photographs each document. The next step stays
 * blocked until every document is sent, each chosen photo is uploaded and confirmed by a toast,
 * and a sent document can be opened again. iniciar starts the local server and turns on
 * DOCUMENTO_PRESTADOR_OBRIGATORIO before any screen is built. enviar drives one upload through the
 * list row at a given position.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The registration step of the documents: a photo of each one, sent as it is cropped. */
@RunWith(RobolectricTestRunner.class)
public class DocumentoActivityTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // Written before the screen exists, so the next-step button refuses to move on until all
        // documents are sent.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DOCUMENTO_PRESTADOR_OBRIGATORIO", true).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static RecyclerView lista(Activity activity) {
        return activity.findViewById(R.id.documento_recyclerView);
    }

    /**
     * Counts toasts before choosing the photo and waits for a new one, so an earlier upload's
     * toast can't satisfy the wait.
     */
    private static void enviar(DocumentoActivity activity, int posicao) throws IOException {
        int antes = ShadowToast.shownToastCount();
        CadastroActivityTest.escolherFoto(activity, lista(activity).getChildAt(posicao));
        Ambiente.aguardar(() -> ShadowToast.shownToastCount() > antes);
        assertEquals(activity.getString(R.string.msg_documento_upload_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void todosOsDocumentosEnviadosLiberamOProximoPasso() throws IOException {
        // dados.json: driver 2 has no vehicle, so only his own CNH and proof of address
        DocumentoActivity activity = Robolectric.buildActivity(DocumentoActivity.class,
                CadastroActivityTest.passo(DocumentoActivity.class, CadastroActivityTest.loginDoServidor(servidor, 1))).setup().get();
        Ambiente.aguardar(() -> lista(activity).getAdapter() != null);
        // The joined row texts serve as the assertion message, so a failure shows what the list
        // held.
        String textos = String.join("|", Ambiente.textos(lista(activity)));
        assertEquals(textos, 3, lista(activity).getAdapter().getItemCount());
        assertTrue(textos, textos.contains("CNH|Não enviado"));

        // Tapping next before any upload only shows the mandatory-documents toast and starts
        // nothing.
        activity.findViewById(R.id.documento_btn).performClick();
        assertEquals(activity.getString(R.string.msg_documento_obrigatorio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Uploads the CNH row at position 1, whose status then reads "Em análise".
        enviar(activity, 1);
        assertTrue(String.join("|", Ambiente.textos(lista(activity))).contains("CNH|Em análise"));
        // the document sent can be opened again
        lista(activity).getChildAt(1).findViewById(R.id.item_documento_btn_download).performClick();
        // Index 1 is the document just sent, after the fixture's one; the download button must
        // open its stored Documento value as the intent data.
        JsonObject cnh = servidor.colecao("documentos").get(1).getAsJsonObject();
        assertEquals(cnh.get("Documento").getAsString(), shadowOf(activity).getNextStartedActivity().getDataString());
        enviar(activity, 2);
        // beside driver 1's CNH of dados.json
        assertEquals(3, servidor.colecao("documentos").size());

        // With both uploads done, the button moves on to ContaBancariaActivity.
        activity.findViewById(R.id.documento_btn).performClick();
        assertEquals(ContaBancariaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
