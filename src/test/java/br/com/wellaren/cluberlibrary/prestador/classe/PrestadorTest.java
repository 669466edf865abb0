package br.com.wellaren.cluberlibrary.prestador.classe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fcm.MyFirebaseMessagingService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * The session kept in the preferences: how the menu and the logout push end it, and what the user
 * check stores from the server for the rest of the app to read. Opening it is LoginActivityTest's;
 * the main screen's session check is NavigationActivityTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestadorTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    private GpsServiceBind gps;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // dados.json: driver 2 awaits approval; a ride is queued after the active one
        prefs.edit().putLong("USUARIO_ID", 2).putBoolean("APROVADO", false).putString("FCM_ID", "token-deste-aparelho")
                .putLong("ATIVO_SOLICITACAO_ID", 7).putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 8).commit();
        gps = Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The main screen once the server's answer about the driver has come. */
    private NavigationActivity telaPrincipal() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Ambiente.aguardar(() -> activity.isFinishing() || prefs.contains("NOME"));
        return activity;
    }

    private void assertSessaoEncerrada(NavigationActivity activity) {
        assertFalse(prefs.contains("USUARIO_ID"));
        assertFalse(prefs.contains("ATIVO_SOLICITACAO_ID"));
        assertFalse(prefs.contains("ATIVO_PROXIMA_SOLICITACAO_ID "));
        // the device's push token outlives the session: the next login sends it
        assertEquals("token-deste-aparelho", prefs.getString("FCM_ID", null));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        // with no user the GPS service is not to run
        assertTrue(shadowOf(gps).isStoppedBySelf());
    }

    @Test
    public void sairPeloMenuApagaASessaoEVoltaAoLogin() {
        NavigationActivity activity = telaPrincipal();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirmacao = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_dialog_desconectar), shadowOf(confirmacao).getMessage());

        confirmacao.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertSessaoEncerrada(activity);
    }

    @Test
    public void pushULEncerraASessaoEAvisa() {
        NavigationActivity activity = telaPrincipal();
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("x")
                .setData(Collections.singletonMap("message", "{\"Identificador\":\"UL\",\"UsuarioID\":2}")).build());
        String aviso = activity.getString(R.string.msg_notification_usuario_logout_texto);
        // read before the looper runs: Robolectric's stopForeground, which the GPS service's stop
        // calls, cancels id 0 when the service never went foreground
        NotificationManager notificacoes = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(aviso, shadowOf(notificacoes).getNotification(0).extras.getCharSequence("android.text").toString());
        shadowOf(Looper.getMainLooper()).idle();

        assertSessaoEncerrada(activity);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    /** Runs the user check and waits for its broadcast that the approval or suspension changed. */
    private void verificarUsuario() {
        List<Intent> avisos = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent);
            }
        }, new IntentFilter("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS"));
        Robolectric.buildIntentService(VerificarUsuarioService.class, new Intent()).create().handleIntent();
        Ambiente.aguardar(() -> !avisos.isEmpty());
    }

    @Test
    public void verificacaoGuardaASuspensaoDoServidorEAvisa() throws Exception {
        // dados.json: driver 3 is suspended until 2099-12-31 23:59; the app still holds him as approved
        prefs.edit().putLong("USUARIO_ID", 3).putBoolean("APROVADO", true).commit();
        verificarUsuario();

        assertFalse(prefs.getBoolean("APROVADO", true));
        assertTrue(prefs.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false));
        Date fim = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2099-12-31 23:59");
        assertEquals(fim.getTime(), prefs.getLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", 0));
    }

    @Test
    public void suspensaoTerminaPeloRelogioDoServidor() {
        // the suspension ends in an hour by this device's clock, which is two hours behind the server's
        String fim = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 3_600_000));
        synchronized (servidor) {
            servidor.colecao("prestadores").get(2).getAsJsonObject().addProperty("SuspensaoDataHoraFim", fim);
        }
        prefs.edit().putLong("USUARIO_ID", 3).putBoolean("APROVADO", true).putBoolean("PRESTADOR_SUSPENSAO_PUNICAO", true)
                .putLong("SEGUNDOS_DIFERENCA_SERVIDOR", -7200).commit();
        verificarUsuario();

        assertFalse(prefs.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", true));
    }
}
