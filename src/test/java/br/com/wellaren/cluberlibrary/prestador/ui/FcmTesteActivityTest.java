/*
 * Checks the FCM test screen end to end against the in-process server each test starts. The token
 * firebase-iid would have received is planted in the library's own preference store, the screen is
 * launched and awaited until it reports the token saved and a test push requested, and the push
 * the server recorded is then handed to the messaging service directly to finish the round. Driver
 * 1 is signed in before every test, and after each one the firebase-iid store is emptied, so a
 * token planted by one test is never seen by the next. A third test covers the
 * battery-optimisation row through the PowerManager shadow.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.View;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fcm.MyFirebaseMessagingService;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FcmTesteActivityTest {

    /**
     * Fresh per test; fcmNoServidor and the push lookup lock on it while reading its collections.
     */
    private Servidor servidor;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // The screen sends the token for this driver, whose record is the first of prestadores,
        // the one fcmNoServidor reads.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        // Robolectric starts no content provider of the manifest: the system's part for Firebase's
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.wellaren.cluberlibrary.prestador.firebaseinitprovider");
    }

    @After
    public void parar() throws Exception {
        // Cleared through registro() and not through this test's context, since the store belongs
        // to whichever app came first; left filled, the registration-less test would find the
        // previous test's token.
        registro().edit().clear().commit();
        servidor.parar();
    }

    /**
     * Where firebase-iid keeps the tokens Google Play services handed it: a store it opens once per
     * process, on the context of the first app it served (an earlier test's, here), so it is
     * reached through the library rather than through this test's context.
     */
    private SharedPreferences registro() throws Exception {
        // Called first so the library's static fields are set before they are read below; a field
        // still unset holds null and is passed over.
        FirebaseInstanceId.getInstance();
        // The store is found by type, not by name: the first static, non-primitive field holding
        // an object whose class declares a SharedPreferences field, and that field's value is
        // returned.
        for (Field campo : FirebaseInstanceId.class.getDeclaredFields())
            if (Modifier.isStatic(campo.getModifiers()) && !campo.getType().isPrimitive()) {
                campo.setAccessible(true);
                Object loja = campo.get(null);
                for (Field preferencias : campo.getType().getDeclaredFields())
                    if (loja != null && preferencias.getType() == SharedPreferences.class) {
                        preferencias.setAccessible(true);
                        return (SharedPreferences) preferencias.get(loja);
                    }
            }
        // Reached when no field fits, which fails the calling test.
        throw new AssertionError("firebase-iid sem registro");
    }

    /**
     * Google Play services, which registers the device and hands firebase-iid its token, is absent:
     * the registration is taken as done before, its token stored as firebase-iid stores it.
     */
    private void aparelhoRegistrado(String token) throws Exception {
        // Package name and versionCode are read from the FirebaseApp's context.
        Context app = FirebaseApp.getInstance().getApplicationContext();
        int versao = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The entry is a JSON object of the token, the versionCode as text and the current time in
        // ms, under a key built from the sender id in the FirebaseApp options; commit() writes it
        // before returning, so the screen built next finds it.
        registro().edit().putString("|T|" + FirebaseApp.getInstance().getOptions().getGcmSenderId() + "|*", new JSONObject()
                .put("token", token).put("appVersion", String.valueOf(versao)).put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    /**
     * Reads the first driver record's fcmID under the server lock; the registration-less test
     * expects an empty string there when nothing was sent.
     */
    private String fcmNoServidor() {
        synchronized (servidor) {
            return servidor.colecao("prestadores").get(0).getAsJsonObject().get("fcmID").getAsString();
        }
    }

    @Test
    public void registraOAparelhoERecebeANotificacaoDeTeste() throws Exception {
        // Planted before the screen is built, since building the screen is all it takes to start
        // the test run.
        aparelhoRegistrado("token-do-aparelho");
        FcmTesteActivity tela = Robolectric.buildActivity(FcmTesteActivity.class).setup().get();
        View raiz = tela.getWindow().getDecorView();

        // The first phase ends with this status; by then the token must be on the server, in the
        // app preferences under FCM_ID, and the button shown.
        Ambiente.aguardar(() -> Ambiente.textos(raiz).contains("Notificação enviada. Aguardando a chegada…"));
        assertEquals("token-do-aparelho", fcmNoServidor());
        assertEquals("token-do-aparelho", prefs.getString("FCM_ID", null));
        assertTrue(Ambiente.textos(raiz).contains("Registro atualizado no servidor."));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.fcm_teste_btn).getVisibility());

        // the push host delivers the test push the server sent
        JsonObject push;
        synchronized (servidor) {
            push = servidor.colecao("pushes").get(0).getAsJsonObject();
        }
        assertEquals("token-do-aparelho", push.get("Para").getAsString());
        // The service is created by Robolectric and onMessageReceived is called directly with a
        // message addressed to the recorded token, carrying the server's message under the data
        // key message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder(push.get("Para").getAsString())
                .setData(Collections.singletonMap("message", push.get("message").getAsString())).build());

        // The screen's reaction to that message ends the run: the push spinner hides and the
        // button stays for another try.
        Ambiente.aguardar(() -> Ambiente.textos(raiz).contains("Teste concluído."));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.fcm_teste_btn).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.fcm_teste_progress_push).getVisibility());
    }

    @Test
    public void semRegistroDoAparelhoNadaVaiAoServidorAteTestarDeNovo() throws Exception {
        // Nothing is planted, and parar cleared the store, so the screen finds no token.
        FcmTesteActivity tela = Robolectric.buildActivity(FcmTesteActivity.class).setup().get();
        View raiz = tela.getWindow().getDecorView();
        Ambiente.aguardar(() -> Ambiente.textos(raiz).contains("Não foi possível obter o registro do aparelho."));
        assertTrue(Ambiente.textos(raiz).contains("Teste concluído."));
        // Empty fcmID and no push: the failed run never reached the server.
        assertEquals("", fcmNoServidor());
        assertEquals(0, servidor.colecao("pushes").size());

        // A token planted now and a second tap re-run the whole test; the push count is awaited
        // because no status text is checked on this run.
        aparelhoRegistrado("token-do-aparelho");
        tela.findViewById(R.id.fcm_teste_btn).performClick();
        Ambiente.aguardar(() -> servidor.colecao("pushes").size() == 1);
        assertEquals("token-do-aparelho", fcmNoServidor());
    }

    @Test
    public void otimizacaoDeBateriaAtivaLevaAAjuda() {
        // With nothing set on the PowerManager shadow the app is not exempt, so the row carries
        // the warning title and a tap opens the help screen.
        FcmTesteActivity tela = Robolectric.buildActivity(FcmTesteActivity.class).setup().get();
        assertTrue(Ambiente.textos(tela.findViewById(R.id.fcm_teste_view_otimizacao))
                .contains(tela.getString(R.string.msg_fcm_teste_otimizacao_titulo_warning)));
        tela.findViewById(R.id.fcm_teste_view_otimizacao).performClick();
        Intent ajuda = shadowOf(tela).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), ajuda.getComponent().getClassName());
        // EXTRA_ACTION carries which help to show; 0 is only the fallback handed to getIntExtra.
        assertEquals(WebViewActivity.ACTION_IGNORAR_OTIMIZACAO, ajuda.getIntExtra(WebViewActivity.EXTRA_ACTION, 0));

        PowerManager energia = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // After the package is exempted, a newly built screen is checked: no warning title, and
        // the row disabled so it can no longer be tapped.
        shadowOf(energia).setIgnoringBatteryOptimizations(tela.getPackageName(), true);
        FcmTesteActivity liberada = Robolectric.buildActivity(FcmTesteActivity.class).setup().get();
        assertFalse(Ambiente.textos(liberada.findViewById(R.id.fcm_teste_view_otimizacao))
                .contains(tela.getString(R.string.msg_fcm_teste_otimizacao_titulo_warning)));
        assertFalse(liberada.findViewById(R.id.fcm_teste_view_otimizacao).isEnabled());
    }
}
