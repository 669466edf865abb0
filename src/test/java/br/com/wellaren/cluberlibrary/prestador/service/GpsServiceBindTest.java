/*
 * Drives GpsServiceBind with simulated GPS fixes and checks each case against the test server. An
 * available driver's position is sent. During a request, rejected positions are queued in the
 * preferences and sent with the next fix. When a request is offered, the offer screen is opened.
 * An unavailable driver stops the service. Under system start the service runs in the foreground
 * with the floating icon. gps() advances the clock before each fix so that each one is newer than
 * the last. posicoes() and posicao() read the positions the server has stored.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.AppOpenActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceBindTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        // Without fine location permission the service would get no fixes from the shadow
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // USUARIO_ID 1 is the PrestadorID the server stores with each position, and
        // PRESTADOR_ATIVO true keeps the service running.
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("PRESTADOR_ATIVO", true).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The GPS reports a fix, as the device's receiver would, a few seconds after the last one. */
    private Location gps(double latitude, double longitude) {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Accuracy 5 m and speed 10 m/s; at the server 10 m/s appears as 36 (10 × 3.6 km/h).
        fix.setAccuracy(5);
        fix.setSpeed(10);
        // Moves the clock 10 s forward, so each fix is later in both wall time and elapsed time
        // than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with the LocationManager when the service
        // was created.
        shadowOf(gps).simulateLocation(fix);
        return fix;
    }

    private int posicoes() {
        // Holds the server object's monitor while reading, since positions are written by the
        // requests the service sends.
        synchronized (servidor) {
            return servidor.colecao("geolocalizacoes").size();
        }
    }

    private JsonObject posicao(int i) {
        synchronized (servidor) {
            return servidor.colecao("geolocalizacoes").get(i).getAsJsonObject();
        }
    }

    @Test
    public void cadaPosicaoDoGpsVaiAoServidor() {
        // The service must already be created so that it receives the fix simulated next.
        GpsServiceBind servico = Robolectric.buildService(GpsServiceBind.class).create().get();
        Location fix = gps(-23.5614, -46.6559);

        Ambiente.aguardar(() -> posicoes() == 1);
        JsonObject g = posicao(0);
        assertEquals(1, g.get("PrestadorID").getAsLong());
        assertEquals("-23.5614", g.get("Latitude").getAsString());
        assertEquals(36, g.get("Velocidade").getAsDouble(), 0.01);
        // Outside a request the position goes with Index 0.
        assertEquals(0, g.get("Index").getAsInt());
        assertEquals(fix, servico.getLocation());
        // The driver's own record also takes the last latitude.
        assertEquals("-23.5614", servidor.colecao("prestadores").get(0).getAsJsonObject().get("Latitude").getAsString());
    }

    @Test
    public void naCorridaAsPosicoesRecusadasVoltamNoEnvioSeguinte() {
        // An active request id makes the service send positions with that SolicitacaoID and number
        // them.
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 2).commit();
        Robolectric.buildService(GpsServiceBind.class).create();
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        gps(-23.5614, -46.6559);
        // The refused position is queued in LISTA_GEOLOCALIZACAO, so a stored list shows the first
        // send was refused.
        Ambiente.aguardar(() -> prefs.getString("LISTA_GEOLOCALIZACAO", null) != null);
        assertEquals(0, posicoes());

        // The server's own password, so the next send is accepted.
        ClUber.Defaults.SERVER_PASSWORD = servidor.credencial()[1];
        gps(-23.5620, -46.6570);
        // The queued position and the new one are sent together, giving two records.
        Ambiente.aguardar(() -> posicoes() == 2);
        assertEquals("-23.5614", posicao(0).get("Latitude").getAsString());
        assertEquals(2, posicao(0).get("SolicitacaoID").getAsLong());
        // Positions in a request are numbered from 1 in the order taken, so the queued one is 1
        // and the new one 2.
        assertEquals(1, posicao(0).get("Index").getAsInt());
        // The latitude -23.5620 is stored as a number, so it reads back without the trailing zero.
        assertEquals("-23.562", posicao(1).get("Latitude").getAsString());
        assertEquals(2, posicao(1).get("Index").getAsInt());
        // The queue is removed once it has been sent.
        assertNull(prefs.getString("LISTA_GEOLOCALIZACAO", null));
    }

    @Test
    public void comEscolhaDeCorridaARespostaAbreAOferta() {
        // what the login stores from the driver's SelectJobSolicitacao; dados.json: request 3 is offered to driver 1
        prefs.edit().putBoolean("KEY_PRESTADOR_SELECT_JOB_SOLICITACAO", true).commit();
        Robolectric.buildService(GpsServiceBind.class).create();
        gps(-23.5614, -46.6559);

        Ambiente.aguardar(() -> posicoes() == 1);
        // The start comes after the server's answer, so the test waits for it instead of reading
        // it at once.
        Ambiente.aguardar(() -> shadowOf(app).peekNextStartedService() != null);
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(RecebeuSolicitacaoService.class.getName(), iniciado.getComponent().getClassName());
        assertEquals(3, iniciado.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
    }

    @Test
    public void prestadorIndisponivelEncerraOServicoSemEnviar() {
        // With the driver unavailable, the fix makes the service close the floating icon and stop
        // itself.
        prefs.edit().putBoolean("PRESTADOR_ATIVO", false).commit();
        List<String> avisos = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_FLOATING_WIDGET_CLOSE"));
        ServiceController<GpsServiceBind> controle = Robolectric.buildService(GpsServiceBind.class).create();
        gps(-23.5614, -46.6559);

        // Both signs are awaited together: the stop and the single close broadcast.
        Ambiente.aguardar(() -> shadowOf(controle.get()).isStoppedBySelf() && avisos.size() == 1);
        controle.destroy();
        // Destroyed while unavailable, the service asks for no restart, unlike the available case
        // below.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, posicoes());
    }

    @Test
    public void iniciadoPeloSistemaFicaEmPrimeiroPlanoComOIconeFlutuante() {
        // Flags 0 and start id 1; a start command is what makes the service go to the foreground.
        ServiceController<GpsServiceBind> controle = Robolectric.buildService(GpsServiceBind.class).create().startCommand(0, 1);
        // The notification id the service uses while in the foreground.
        assertEquals(9, shadowOf(controle.get()).getLastForegroundNotificationId());
        // The first started service, the icon, is taken from the queue, so the restart checked
        // later is the next one.
        Intent icone = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), icone.getComponent().getClassName());

        // the system starts the icon: an overlay that opens the app on a tap
        ServiceController<FloatingWidgetService> widget = Robolectric.buildService(FloatingWidgetService.class, icone).create();
        WindowManager janelas = (WindowManager) widget.get().getSystemService(Context.WINDOW_SERVICE);
        // Views the icon service added to the window manager; the overlay is the last one added.
        List<View> vistas = ((ShadowWindowManagerImpl) Shadow.extract(janelas)).getViews();
        View flutuante = vistas.get(vistas.size() - 1).findViewById(R.id.floating_widget_view);
        // Read before the tap, since the expected result depends on whether any activity is in
        // front.
        boolean naFrente = MyLifecycleHandler.isApplicationInForeground();
        // Down at (10, 10), then up 50 ms later at (12, 13), 2 and 3 px away: a tap, not a drag.
        flutuante.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        flutuante.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 12, 13, 0));
        // (the screens other tests leave open count as in front: the rule is checked in the state found)
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(naFrente ? null : AppOpenActivity.class.getName(), aberta == null ? null : aberta.getComponent().getClassName());

        // destroyed while the driver is available, it asks to be started again
        controle.destroy();
        assertEquals(GpsServiceBind.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // ended on logout: leaves the foreground and closes the icon
        controle = Robolectric.buildService(GpsServiceBind.class).create().startCommand(0, 2);
        GpsServiceBind.stopGpsService(app);
        // Stopping the GPS also closes the icon.
        Ambiente.aguardar(() -> shadowOf(widget.get()).isStoppedBySelf());
        assertTrue(shadowOf(controle.get()).isStoppedBySelf());
        assertTrue(shadowOf(controle.get()).isForegroundStopped());
    }
}
