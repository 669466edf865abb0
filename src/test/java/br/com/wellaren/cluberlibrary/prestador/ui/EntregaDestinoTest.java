/*
 * Robolectric tests of a delivery's drop-off, run against the fake server: the stop's detail and
 * its start, confirming with a signature or a cropped photo, a failed delivery with its reason,
 * and abandoning the stop. Setup stores driver 1 and a map preference, and installs a map app and
 * the GPS service. entregaEmAndamento starts the drop-off on the server, stores the active request
 * and stop ids, reads the in-progress delivery back from the server and opens
 * SolicitacaoRealizarEntregaActivity with it. A test drives a child screen by taking the intent
 * the screen started, building that activity from it, and passing its result back with
 * receiveResult. Each test then checks the server's collections, and the ones that end the stop
 * also check that the active ids are cleared and that the main screen restarts.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Motivo;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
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

/** Drop-off of a delivery: detail and start, confirm with signature or photo, not done, abandon. dados.json: stop 9 of request 8 is picked up. */
@RunWith(RobolectricTestRunner.class)
public class EntregaDestinoTest {

    /**
     * A new server for each test, so statuses changed by one test never reach another.
     */
    private Servidor servidor;
    private Application app;
    /**
     * The app's own preferences, written here as the app would leave them and read back to check
     * the active ids.
     */
    private SharedPreferences prefs;

    @Before
    public void iniciar() throws PackageManager.NameNotFoundException {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // commit() writes at once, before any screen below reads these values.
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("APP_MAPA_SELECIONAR", false).commit();
        // The map app and the GPS service are set up before any screen that starts navigation or
        // tracking.
        Ambiente.instalarAppDeMapa();
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The drop-off of stop 9 under way, as the map screen reads it from the server. */
    private SolicitacaoRealizarEntregaActivity entregaEmAndamento() throws Exception {
        return entregaEmAndamento(8, 9);
    }

    /**
     * The drop-off is started on the server first, so the delivery read back from
     * Prestador/Solicitacoes already shows it under way. The stored ids are what the screen clears
     * when the stop ends. The object decoded from the reply's "SolicitacaoAndamentoEntrega" field
     * is passed under EXTRA_KEY.
     */
    private SolicitacaoRealizarEntregaActivity entregaEmAndamento(long solicitacao, long destino) throws Exception {
        Ambiente.pedir(Request.Method.POST, "Prestador/IniciarEntrega?destinoID=" + destino, new HashMap<>());
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", solicitacao).putLong("KEY_ATIVO_DESTINO_ID", destino).commit();
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", "1");
        params.put("solicitacaoID", String.valueOf(solicitacao));
        SolicitacaoAndamentoEntrega entrega = SolicitacaoAndamentoEntrega.decodeJson(
                Ambiente.pedir(Request.Method.GET, "Prestador/Solicitacoes", params).getString("SolicitacaoAndamentoEntrega"));
        Intent intent = new Intent(app, SolicitacaoRealizarEntregaActivity.class).putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, entrega);
        return Robolectric.buildActivity(SolicitacaoRealizarEntregaActivity.class, intent).setup().get();
    }

    private JsonObject solicitacao8() {
        // dados.json lists requests 1 to 8 in order
        return servidor.colecao("solicitacoes").get(7).getAsJsonObject();
    }

    private JsonObject destino9() {
        // Stop 9 is the first and only entry of request 8's lstDestino.
        return solicitacao8().getAsJsonArray("lstDestino").get(0).getAsJsonObject();
    }

    private static void confirmar() {
        // Presses the positive button of the newest AlertDialog, so it must follow the action that
        // opened a confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Confirms the delivery with the proof taken; the request ends with its only stop. */
    private void entregar(SolicitacaoRealizarEntregaActivity tela) {
        // Fails early if no proof has been taken yet, because the confirm button is hidden until
        // then.
        assertTrue(tela.findViewById(R.id.solicitacao_realizar_btn_realizado).isShown());
        tela.findViewById(R.id.solicitacao_realizar_btn_realizado).performClick();
        confirmar();
        voltouAoInicio(tela);
        assertEquals(5, destino9().get("StatusDestinoID").getAsInt());
        // The proof is stored as a file path ending in the stop's id, here entrega-9.jpg.
        assertTrue(destino9().get("Comprovante").getAsString().endsWith("/arquivos/entrega-9.jpg"));
        assertEquals(4, solicitacao8().get("StatusSolicitacaoID").getAsInt());
    }

    /** The stop is over for this screen: the active ids are gone and the main screen starts anew. */
    private void voltouAoInicio(Activity tela) {
        Ambiente.aguardar(tela::isFinishing);
        assertFalse(prefs.contains("ATIVO_SOLICITACAO_ID") || prefs.contains("KEY_ATIVO_DESTINO_ID"));
        Intent inicio = shadowOf(tela).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), inicio.getComponent().getClassName());
        // The flags are compared whole, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, inicio.getFlags());
    }

    @Test
    public void detalheDaEntregaIniciaENavegaAteODestino() throws Exception {
        // the stop as the deliveries to follow list it
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", "1");
        // sequencia=true asks for the stops to follow; the first one is stop 9.
        params.put("sequencia", "true");
        List<DestinoMercadoria> paradas = DestinoMercadoria.decodeJsonList(
                Ambiente.pedir(Request.Method.GET, "Destino/Entregas", params).getString("DestinoMercadoria"));
        Intent intent = new Intent(app, EntregaDetalheActivity.class)
                .putExtra(DestinoMercadoria.EXTRA_KEY, paradas.get(0)).putExtra(EntregaDetalheActivity.ARG_ACOMPANHAR, true);
        EntregaDetalheActivity tela = Robolectric.buildActivity(EntregaDetalheActivity.class, intent).setup().get();
        List<String> textos = Ambiente.textos(tela.getWindow().getDecorView());
        assertTrue(textos.toString(), textos.contains("Rua Bela Cintra, 900 - Consolação, São Paulo - SP") && textos.contains("Luciana Prado"));

        // Starting the stop asks for confirmation, then finishes the detail screen.
        tela.findViewById(R.id.entrega_detalhe_btn_fazer).performClick();
        confirmar();
        Ambiente.aguardar(tela::isFinishing);
        assertEquals(4, destino9().get("StatusDestinoID").getAsInt());
        assertEquals(8, prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        assertEquals(9, prefs.getLong("KEY_ATIVO_DESTINO_ID", 0));
        // The stop's own coordinates go to the map app as a geo: URI, both as the location and as
        // the query.
        assertEquals("geo:-23.5577,-46.6612?q=-23.5577,-46.6612", shadowOf(tela).getNextStartedActivity().getDataString());
    }

    @Test
    public void entregaComprovadaPelaAssinatura() throws Exception {
        // With this value only the signature is offered, as the checks below show.
        prefs.edit().putString("ENTREGA_ASSINATURA_FOTO", "A").commit();
        SolicitacaoRealizarEntregaActivity tela = entregaEmAndamento();
        assertTrue(Ambiente.textos(tela.getWindow().getDecorView()).contains("Nada a cobrar de Luciana."));
        // no proof yet: only the signature is offered and nothing can be confirmed
        assertFalse(tela.findViewById(R.id.solicitacao_realizar_btn_realizado).isShown());
        assertFalse(tela.findViewById(R.id.solicitacao_realizar_btn_foto).isShown());

        tela.findViewById(R.id.solicitacao_realizar_btn_assinatura).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        // Confirming an empty board only shows a toast and keeps the screen open.
        assinatura.findViewById(R.id.assinatura_btn_confirmar).performClick();
        assertEquals("Peça ao recebedor para assinar no quadro.", ShadowToast.getTextOfLatestToast());
        assertFalse(assinatura.isFinishing());

        View quadro = assinatura.findViewById(R.id.assinatura_view);
        // One stroke from (20, 20) to (120, 60), with rising event times 0, 10 and 20.
        quadro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
        assinatura.findViewById(R.id.assinatura_btn_confirmar).performClick();
        assertTrue(assinatura.isFinishing());
        // Both the result code and the intent carrying the signature go back to the delivery
        // screen.
        shadowOf(tela).receiveResult(pedido, shadowOf(assinatura).getResultCode(), shadowOf(assinatura).getResultIntent());
        entregar(tela);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void entregaComprovadaPelaFotoRecortada() throws Exception {
        // the system's part: the camera permission granted, the app's FileProvider installed
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ProviderInfo provedor = new ProviderInfo();
        // The provider is registered under the package name plus this suffix, so the camera's
        // EXTRA_OUTPUT Uri can be opened below.
        provedor.authority = app.getPackageName() + ".br.com.wellaren.cluberlibrary.prestador.provider";
        provedor.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provedor);
        // With this value only the photo is offered; the signature button stays hidden.
        prefs.edit().putString("ENTREGA_ASSINATURA_FOTO", "F").commit();
        SolicitacaoRealizarEntregaActivity tela = entregaEmAndamento();
        assertFalse(tela.findViewById(R.id.solicitacao_realizar_btn_assinatura).isShown());

        tela.findViewById(R.id.solicitacao_realizar_btn_foto).performClick();
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its picture where it was asked to
        try (OutputStream saida = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // ImageIO writes a 1200 by 900 black RGB JPEG through the output stream opened for
            // that Uri.
            ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", saida);
        }
        // RESULT_OK with no data: the picture is read from the file the screen asked for, not from
        // the intent.
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, null);

        // A good picture sends the screen straight to the cropper, whose result is handed back
        // unchanged.
        Intent recorte = shadowOf(tela).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, recorte).setup().get();
        shadowOf(tela).receiveResult(recorte, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        entregar(tela);
    }

    @Test
    public void paradaComCobrancaMostraOValorACobrar() throws Exception {
        // dados.json: stop 8 of request 7 charges 8.00 for the delivery and 45.00 for the goods
        Ambiente.pedir(Request.Method.POST, "Prestador/IniciarViagem?solicitacaoID=7", new HashMap<>());
        Ambiente.pedir(Request.Method.POST, "Solicitacao/Coletar?solicitacaoID=7", new HashMap<>());
        SolicitacaoRealizarEntregaActivity tela = entregaEmAndamento(7, 8);
        List<String> textos = Ambiente.textos(tela.getWindow().getDecorView());
        // The charge shown is 8.00 + 45.00 = 53.0; formatting it with the same R.string.valor and
        // "R$" keeps the check independent of how the number is written.
        assertTrue(textos.toString(), textos.contains("Cobre de Beatriz:") && textos.contains(tela.getString(R.string.valor, "R$", 53.0)));
    }

    @Test
    public void entregaNaoRealizadaRegistraAOcorrenciaDaParada() throws Exception {
        SolicitacaoRealizarEntregaActivity tela = entregaEmAndamento();
        // with no proof asked for, the delivery can be confirmed at once
        assertTrue(tela.findViewById(R.id.solicitacao_realizar_btn_realizado).isShown());

        tela.findViewById(R.id.solicitacao_realizar_btn_nao_realizado).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        // The reason screen is built from the captured intent, and the wait that follows lasts
        // until its reasons have loaded.
        OcorrenciaActivity ocorrencia = Robolectric.buildActivity(OcorrenciaActivity.class, pedido).setup().get();
        ClickToSelectEditText<Motivo> motivo = ocorrencia.findViewById(R.id.ocorrencia_edit_motivo);
        Ambiente.aguardar(() -> !motivo.getItems().isEmpty());
        motivo.performClick();
        // The second item in the list is the reason stored with MotivoID 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ocorrencia.findViewById(R.id.ocorrencia_btn).performClick();
        // The server has recorded the failure and the result is set before the closing dialog is
        // confirmed.
        Ambiente.aguardar(() -> shadowOf(ocorrencia).getResultCode() == Activity.RESULT_OK);
        assertEquals(6, destino9().get("StatusDestinoID").getAsInt());
        // The failed stop moves to 6 and its request to 14; the reason is stored in "ocorrencias"
        // against stop 9.
        assertEquals(14, solicitacao8().get("StatusSolicitacaoID").getAsInt());
        JsonObject registrada = servidor.colecao("ocorrencias").get(0).getAsJsonObject();
        assertEquals(9, registrada.get("DestinoID").getAsInt());
        assertEquals(2, registrada.get("MotivoID").getAsInt());

        confirmar();
        Ambiente.aguardar(ocorrencia::isFinishing);
        // The result is passed by hand as RESULT_OK with no data.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, null);
        voltouAoInicio(tela);
    }

    @Test
    public void entregaAbandonadaVoltaParaOsColetados() throws Exception {
        SolicitacaoRealizarEntregaActivity tela = entregaEmAndamento();
        tela.findViewById(R.id.solicitacao_realizar_btn_detalhe).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        EntregaAndamentoDetalheActivity detalhe = Robolectric.buildActivity(EntregaAndamentoDetalheActivity.class, pedido).setup().get();
        // The detail screen shows the stop as out for delivery.
        assertTrue(Ambiente.textos(detalhe.getWindow().getDecorView()).contains("Saiu para entrega"));

        detalhe.findViewById(R.id.entrega_detalhe_btn_parar).performClick();
        confirmar();
        Ambiente.aguardar(detalhe::isFinishing);
        // Abandoning puts the stop back to 2, its status among the picked-up stops.
        assertEquals(2, destino9().get("StatusDestinoID").getAsInt());
        Intent resultado = shadowOf(detalhe).getResultIntent();
        // EXTRA_PAROU in the result intent tells the delivery screen that the stop was abandoned.
        assertTrue(resultado.getBooleanExtra(MapsFragment.EXTRA_PAROU, false));
        shadowOf(tela).receiveResult(pedido, shadowOf(detalhe).getResultCode(), resultado);
        voltouAoInicio(tela);
    }
}
