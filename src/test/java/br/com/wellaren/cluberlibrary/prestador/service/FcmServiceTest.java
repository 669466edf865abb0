/*
 * Tests the two FCM services against the test server. AtualizarFcmService sends a new token and
 * stores it once the server accepts it. VerificarFcmService, with no working Firebase token
 * source, stores nothing and rearms its alarm. The setup stores a logged-in, available driver,
 * whose server record is the one updated.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    private Servidor servidor;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("PRESTADOR_ATIVO", true).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void novoTokenVaiAoServidorEFicaSalvo() {
        // The token to send is passed in the intent instead of coming from Firebase.
        Intent intent = new Intent().putExtra(AtualizarFcmService.EXTRA_TOKEN, "token-novo");
        Robolectric.buildIntentService(AtualizarFcmService.class, intent).create().get().onHandleIntent(intent);

        // The token is stored only after the server answer, so the wait also means the request has
        // finished.
        Ambiente.aguardar(() -> "token-novo".equals(prefs.getString("FCM_ID", null)));
        // The first record in the prestadores collection belongs to the driver with id 1.
        JsonObject prestador = servidor.colecao("prestadores").get(0).getAsJsonObject();
        assertEquals("token-novo", prestador.get("fcmID").getAsString());
    }

    @Test
    public void semTokenDoFirebaseNadaVaiEOAlarmeVolta() {
        // Robolectric starts no content provider of the manifest: do the system's part for
        // Firebase's. Google Play services is absent here, so getInstanceId() fails and the
        // failure branch runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.wellaren.cluberlibrary.prestador.firebaseinitprovider");
        VerificarFcmService servico = Robolectric.buildIntentService(VerificarFcmService.class, new Intent()).create().get();
        // Runs on the test thread; the failure branch arms the alarm.
        servico.onHandleIntent(new Intent());
        // Ended as the system would end it after the intent.
        servico.onDestroy();

        AlarmManager alarmes = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // An alarm is queued again, so the check is retried later.
        assertNotNull(shadowOf(alarmes).getNextScheduledAlarm());
        assertNull(prefs.getString("FCM_ID", null));
    }
}
