/*
 * Checks the ride safety sheet: asking the central for help starts an emergency service whose
 * request reaches the server, and sharing produces a link whose page the server renders. Setup
 * marks request 3 as accepted by driver 1 in the server data and stores it as the active ride. It
 * also copies the server's key and IV into the static defaults and registers a local receiver for
 * ACTION_EMERGENCIA_OK. parar clears the key and IV and stops the server. abrir shows the sheet on
 * a fresh activity and idles the main looper so its view exists.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.service.InserirEmergenciaService;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import servidor.Servidor;

/** The safety sheet of a ride: help from the central, and a link that lets others follow the trip. */
@RunWith(RobolectricTestRunner.class)
public class SegurancaDialogFragmentTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Receives broadcast actions from the receiver registered in setup; the help test polls it for
     * the confirmation.
     */
    private final List<String> avisos = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // dados.json: request 3, here accepted by driver 1 and the app's active ride
        synchronized (servidor) {
            // The collection is 0-based, so index 2 is request 3; the change is made under the
            // server's lock.
            JsonObject corrida = servidor.colecao("solicitacoes").get(2).getAsJsonObject();
            corrida.addProperty("StatusSolicitacaoID", 2);
            corrida.addProperty("PrestadorID", 1);
        }
        // ATIVO_SOLICITACAO_ID must name the same request that was just altered, since the help
        // request carries this id.
        prefs.edit().putLong("USUARIO_ID", 1).putLong("ATIVO_SOLICITACAO_ID", 3).commit();
        // the key and IV the hosting program shares with the server
        ClUber.Defaults.CRYPTO_KEY = servidor.chaveCripto();
        ClUber.Defaults.CRYPTO_IV = servidor.ivCripto();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_EMERGENCIA_OK"));
    }

    @After
    public void parar() {
        // These defaults are static and would outlive the test, so they are cleared here.
        ClUber.Defaults.CRYPTO_KEY = "";
        ClUber.Defaults.CRYPTO_IV = new byte[]{};
        servidor.parar();
    }

    private SegurancaDialogFragment abrir() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SegurancaDialogFragment seguranca = new SegurancaDialogFragment();
        seguranca.show(activity.getSupportFragmentManager(), "seguranca");
        // Idling lets the show transaction run, so getView is non-null for the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return seguranca;
    }

    @Test
    public void pedidoDeAjudaChegaACentral() {
        SegurancaDialogFragment seguranca = abrir();
        seguranca.getView().findViewById(R.id.seguranca_view_admin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet dismisses itself after the help click.
        assertTrue(seguranca.isRemoving() || !seguranca.isAdded());

        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(InserirEmergenciaService.class.getName(), pedido.getComponent().getClassName());
        assertEquals(3, pedido.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
        // an IntentService works on its own thread, and its request waits for Volley to deliver
        // on the main one
        InserirEmergenciaService servico = Robolectric.buildIntentService(InserirEmergenciaService.class, pedido).create().get();
        Thread trabalhador = new Thread(() -> ReflectionHelpers.callInstanceMethod(servico, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, pedido)));
        trabalhador.start();
        // Waiting for the worker to end means the emergency record should already be on the
        // server.
        Ambiente.aguardar(() -> !trabalhador.isAlive());

        JsonObject emergencia = servidor.colecao("emergencias").get(0).getAsJsonObject();
        assertEquals(3, emergencia.get("SolicitacaoID").getAsInt());
        // The new emergency is stored with status 1.
        assertEquals(1, emergencia.get("StatusEmergenciaID").getAsInt());
        Ambiente.aguardar(() -> avisos.contains("ACTION_EMERGENCIA_OK"));
    }

    /** The link in the text the driver shares. */
    private String compartilhar() {
        SegurancaDialogFragment seguranca = abrir();
        seguranca.getView().findViewById(R.id.seguranca_view_share).performClick();
        Intent escolha = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        // The share text sits inside the intent wrapped by the chooser, not on the chooser intent
        // itself.
        String texto = ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Matcher link = Pattern.compile("http\\S+").matcher(texto);
        assertTrue(texto, texto.startsWith("Acompanhe a minha viagem em tempo real: ") && link.find());
        return link.group();
    }

    private static String pagina(String endereco) throws IOException {
        // Fetches the page with the JVM's own URL connection and reads the whole body as UTF-8.
        try (InputStream in = new URL(endereco).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void linkCompartilhadoMostraAViagem() throws IOException {
        String google = compartilhar();
        assertTrue(google, google.startsWith(app.getString(R.string.google_url_shared_map)));
        // the server opens the id with the key it shares with the app
        String pagina = pagina(google);
        assertTrue(pagina, pagina.contains("Motorista: João Carlos da Silva.") && pagina.contains("Situação: Aguardando motorista."));

        // MAPA_WEB_MAPS_API 2 switches the shared link to the mapbox base; without it the link
        // uses the google base.
        prefs.edit().putInt("MAPA_WEB_MAPS_API", 2).commit();
        String mapbox = compartilhar();
        assertTrue(mapbox, mapbox.startsWith(app.getString(R.string.mapbox_url_shared_map)));
        assertTrue(pagina(mapbox).contains("Destino 1: Rua dos Pinheiros, 800 - Pinheiros, São Paulo - SP."));
    }
}
