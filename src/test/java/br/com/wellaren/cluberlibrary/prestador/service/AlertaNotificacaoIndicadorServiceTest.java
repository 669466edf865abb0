/*
 * Runs the service that counts a driver's unread alerts against the test server and checks that it
 * stores the count, always broadcasts it locally, and notifies only when the count grows. A local
 * receiver counts the broadcasts, and the tests use that count as their signal that a run has
 * finished. The service is run twice with the same server data: the first run goes from no stored
 * count to 2, and the second finds 2 again.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AlertaNotificacaoIndicadorServiceTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        // Each test gets its own server with the dados.json data, which is stopped after the test.
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void contaOsNaoLidosENotificaSoQuandoAumentam() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // The service asks for the alerts of this driver id.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        AtomicInteger avisos = new AtomicInteger();
        // Counts the local broadcasts, one for each finished run, whatever the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.incrementAndGet();
            }
        }, new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
        Intent intent = new Intent().putExtra(AlertaNotificacaoIndicadorService.EXTRA_REFRESH, true);
        // onHandleIntent is called directly on the test thread instead of through the service's
        // worker.
        Robolectric.buildIntentService(AlertaNotificacaoIndicadorService.class, intent).create().get().onHandleIntent(intent);

        // dados.json: driver 1 has two unread alerts
        Ambiente.aguardar(() -> avisos.get() == 1);
        // The default of -1 tells a missing value apart from a stored count of 0.
        assertEquals(2, prefs.getInt("ALERTA_NOTIFICACAO_INDICADOR", -1));
        NotificationManager notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notificacoes).size());

        // Clears the first notification so that a size of 0 below can only mean the second run
        // posted none.
        notificacoes.cancelAll();
        // The same data gives 2 again, which is not more than the stored 2, so only the broadcast
        // is expected.
        Robolectric.buildIntentService(AlertaNotificacaoIndicadorService.class, intent).create().get().onHandleIntent(intent);
        Ambiente.aguardar(() -> avisos.get() == 2);
        assertEquals(0, shadowOf(notificacoes).size());
    }
}
