/*
 * Checks that each alarm armed through AlarmUtil or a service's setAlarm, once fired, starts its
 * service with the right extras, and that a boot broadcast starts the GPS and user check and arms
 * the FCM alarm only while the driver is available. The setup stores a logged-in, available driver
 * in the app preferences and keeps the shadow AlarmManager. disparar() and iniciados() then stand
 * in for the system: the first sends every queued PendingIntent, and the second runs the main
 * looper and drains the started services. Each test arms, fires and reads the results in that
 * order.
 */
package br.com.wellaren.cluberlibrary.prestador.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.AnuncioService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarFcmService;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarms armed through AlarmUtil and the boot broadcast, delivered as the system does, to the receivers of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Robolectric's view of the alarm queue; getNextScheduledAlarm takes the alarm off the queue
     * as it returns it, which is what ends the loops below.
     */
    private ShadowAlarmManager alarmes;

    @Before
    public void iniciar() {
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // A driver id and PRESTADOR_ATIVO true are what the receivers read before they start
        // anything; commit() writes synchronously, so the values are in place before any alarm
        // fires.
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("PRESTADOR_ATIVO", true).commit();
        alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The system fires every alarm scheduled; gives the services started, by class name. */
    private Map<String, Intent> disparar() throws Exception {
        // Sends each queued alarm's PendingIntent until the queue is empty, so the map returned
        // covers every alarm armed before the call.
        for (ShadowAlarmManager.ScheduledAlarm alarme; (alarme = alarmes.getNextScheduledAlarm()) != null; )
            alarme.operation.send();
        return iniciados();
    }

    private Map<String, Intent> iniciados() {
        // Runs the main looper so the broadcasts posted by send() reach their receivers and the
        // services they start are recorded before being read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Intent> iniciados = new HashMap<>();
        // Keyed by class name, so a service started twice keeps only its last intent; the size
        // checks count distinct services.
        for (Intent servico; (servico = shadowOf(app).getNextStartedService()) != null; )
            iniciados.put(servico.getComponent().getClassName(), servico);
        return iniciados;
    }

    @Test
    public void cadaAlarmeIniciaOSeuServico() throws Exception {
        // Both flags are read when the alarms fire: EXIBE_ANUNCIO lets the ad alarm start
        // AnuncioService.
        prefs.edit().putBoolean("EXIBE_ANUNCIO", true).putBoolean("PRESTADOR_MODO_GUINCHO", true).commit();
        // the ads are fetched only while the app is open
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        // An alarm time of now, so the GPS alarm is due at once.
        AlarmUtil.setAlarm(app, "br.com.wellaren.cluber.ACTION_ALARME_GPS", Calendar.getInstance());
        AlarmUtil.setAnuncioAlarm(app);
        VerificarFcmService.setAlarm(app);
        AlertaNotificacaoIndicadorService.setAlarm(app);
        AlarmUtil.setVerificarUsuarioAlarm(app, null);
        // Five calls arm five alarms, so none of them replaced another.
        assertEquals(5, alarmes.getScheduledAlarms().size());

        Map<String, Intent> iniciados = disparar();
        assertEquals(5, iniciados.size());
        assertTrue(iniciados.containsKey(GpsServiceBind.class.getName()));
        // Zero as the default makes the check fail if the extra is missing.
        assertEquals(AnuncioService.MODE_GET, iniciados.get(AnuncioService.class.getName()).getIntExtra(AnuncioService.EXTRA_MODE, 0));
        assertTrue(iniciados.containsKey(VerificarFcmService.class.getName()));
        assertTrue(iniciados.get(AlertaNotificacaoIndicadorService.class.getName()).getBooleanExtra(AlertaNotificacaoIndicadorService.EXTRA_REFRESH, false));
        assertTrue(iniciados.containsKey(VerificarUsuarioService.class.getName()));

        // ads turned off by the system settings: the ad alarm starts nothing
        prefs.edit().putBoolean("EXIBE_ANUNCIO", false).commit();
        AlarmUtil.setAnuncioAlarm(app);
        assertTrue(disparar().isEmpty());
    }

    @Test
    public void aoLigarOAparelhoVoltaOGpsDoPrestadorDisponivel() {
        // Delivered to the manifest's boot receiver; iniciados() runs the looper that delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Map<String, Intent> iniciados = iniciados();
        assertEquals(2, iniciados.size());
        assertTrue(iniciados.containsKey(GpsServiceBind.class.getName()));
        assertTrue(iniciados.containsKey(VerificarUsuarioService.class.getName()));
        // Takes the FCM alarm off the queue while reading it, so the null check at the end
        // reflects only the second boot.
        assertEquals("br.com.wellaren.cluber.ACTION_ALARME_FCM",
                shadowOf(alarmes.getNextScheduledAlarm().operation).getSavedIntent().getAction());

        // unavailable: the GPS stays off and no FCM check is armed
        prefs.edit().putBoolean("PRESTADOR_ATIVO", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        iniciados = iniciados();
        assertEquals(1, iniciados.size());
        assertTrue(iniciados.containsKey(VerificarUsuarioService.class.getName()));
        assertNull(alarmes.getNextScheduledAlarm());
    }
}
