/*
 * Covers the ad flow: the service fetches ads for the stored position from the test server,
 * broadcasts them locally and rearms its alarm. The full-screen ad screen counts views and taps
 * through the same service and steps through the ads on a timer. executar() runs the service on a
 * separate thread so the main looper stays free to deliver the HTTP answers. The helpers read the
 * alarm queue and the server's counters after each run.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Anuncio;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.ui.AnuncioActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AnuncioServiceTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Filled by the local receiver with each ACTION_ANUNCIO_GET broadcast; the tests read the ads
     * from its intents.
     */
    private final List<Intent> avisos = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // The ads are requested for this driver.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent);
            }
        }, new IntentFilter("ACTION_ANUNCIO_GET"));
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** Runs the intent as the system runs an IntentService: on its worker thread, while the main looper delivers Volley's answers. */
    private void executar(Intent intent) {
        // Builds and creates the service the way the system would, but onHandleIntent is then
        // driven by hand.
        AnuncioService servico = Robolectric.buildIntentService(AnuncioService.class, intent).create().get();
        // onHandleIntent blocks until the answer arrives, so running it on the test thread would
        // hold the main looper that has to deliver that answer.
        Thread trabalhador = new Thread(() -> servico.onHandleIntent(intent));
        trabalhador.start();
        // Returns only once the handler has finished, so the alarm and counters are final when the
        // caller reads them.
        Ambiente.aguardar(() -> !trabalhador.isAlive());
    }

    private String ultimoAlarme() {
        AlarmManager alarmes = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the next alarm off the queue and reads the action of the intent its PendingIntent
        // wraps, which tells which alarm the service rearmed.
        return shadowOf(shadowOf(alarmes).getNextScheduledAlarm().operation).getSavedIntent().getAction();
    }

    private long contador(int i, String nome) {
        // Holds the server object's monitor while walking its data, since the requests the service
        // sends change the counters.
        synchronized (servidor) {
            return servidor.colecao("anuncios").get(i).getAsJsonObject().get(nome).getAsLong();
        }
    }

    @Test
    public void buscaOsAnunciosDoLugarEAvisaAsTelas() {
        // what the main screen stores at the first GPS fix
        prefs.edit().putString("LATITUDE", "-23.5614").putString("LONGITUDE", "-46.6559").commit();
        // The fetch uses the stored LATITUDE and LONGITUDE; without them, as the next test shows,
        // nothing is requested.
        executar(new Intent().putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_GET));

        Ambiente.aguardar(() -> avisos.size() == 1);
        // The ads arrive as one serialized model, split by screen and then into full-screen and
        // footer lists.
        ModelAnuncios modelo = (ModelAnuncios) avisos.get(0).getSerializableExtra(ModelAnuncios.EXTRA_KEY);
        // dados.json: a full-screen ad on the main screen, a footer one on the finish screen
        assertEquals("Troca de óleo com 15% de desconto no Auto Posto Avenida.",
                modelo.getAnunciosPrincipal().getListaTela().get(0).getTexto());
        assertTrue(modelo.getAnunciosPrincipal().getListaRodape().isEmpty());
        assertEquals(2, modelo.getAnunciosFinalizarViagem().getListaRodape().get(0).getAnuncioID());
        // The alarm is rearmed after a successful fetch, so the ads are fetched again later.
        assertEquals("br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO", ultimoAlarme());
    }

    @Test
    public void semPosicaoNaoBuscaMasVoltaAoAlarme() {
        // No position is stored in this test.
        executar(new Intent().putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_GET));

        // Runs any pending broadcast first, so the empty list means none was sent and not that one
        // is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(avisos.isEmpty());
        assertEquals("br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO", ultimoAlarme());
    }

    @Test
    public void telaCheiaContaVisualizacaoECliqueEPassaAoProximo() {
        Gson gson = new Gson();
        List<Anuncio> anuncios = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            anuncios.add(gson.fromJson(servidor.colecao("anuncios").get(i), Anuncio.class));
        AppCompatActivity principal = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Returns true when it opens the screen for these ads; the start is recorded on the
        // application, where the next line reads it.
        assertTrue(AnuncioActivity.shouldAndOpenActivity(principal, anuncios, "Principal"));
        AnuncioActivity tela = Robolectric.buildActivity(AnuncioActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView texto = tela.findViewById(R.id.anuncio_text);
        assertEquals(anuncios.get(0).getTexto(), texto.getText().toString());

        // the view and the tap are counted by the service the screen starts
        tela.findViewById(R.id.anuncio_layout).performClick();
        // Only AnuncioService starts are run, so other services the screen may start are skipped.
        for (Intent servico; (servico = shadowOf(app).getNextStartedService()) != null; )
            if (servico.getComponent().getClassName().equals(AnuncioService.class.getName()))
                executar(servico);
        // The first ad's counters went from 0 to 1, one view and one tap.
        assertEquals(1, contador(0, "Visualizacoes"));
        assertEquals(1, contador(0, "Cliques"));

        tela.findViewById(R.id.anuncio_btn_fechar).performClick();
        // Closing moves to the second ad without leaving the screen.
        assertEquals(anuncios.get(1).getTexto(), texto.getText().toString());
        // each ad stays its TempoExibicao (5 s in dados.json); the screen closes after the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(tela.isFinishing());
    }
}
