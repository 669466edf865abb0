/*
 * Robolectric tests open the cancellation alert with an identifier extra and a ride status extra,
 * then check its message, its tone or vibration, and its OK button. Setup marks the keyguard as
 * locked and registers media info for the raw cancel tone, so the shadow player can prepare it. It
 * also records each MediaPlayer created, in order. Only one controller is kept at a time: abrir
 * destroys the previous alert before building the next, and teardown destroys the last one and
 * asserts that the static mCreated flag has been cleared.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.fcm.MyFirebaseMessagingService;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alert opened by a cancellation or route-change push, or by the map's status check. */
@RunWith(RobolectricTestRunner.class)
public class CanceladoActivityTest {

    private Application app;
    /**
     * Players in creation order, so index 1 belongs to the second alert opened in a test.
     */
    private final List<MediaPlayer> toques = new ArrayList<>();
    private ActivityController<CanceladoActivity> controle;

    @Before
    public void iniciar() {
        app = RuntimeEnvironment.getApplication();
        // the system's part: the alert comes over the lock screen and its tone can be played
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // MediaInfo(2000, 0) gives the tone a 2000 ms duration and no preparation delay. Without
        // this entry, the shadow player would have no media for the tone's URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.uber_cancel)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> toques.add(player));
    }

    @After
    public void parar() {
        // the screen's flag is static: left set, no further alert would open
        if (controle != null)
            controle.pause().stop().destroy();
        assertFalse(CanceladoActivity.mCreated);
    }

    /**
     * Destroying the earlier alert first resets mCreated before the next onCreate, so every call
     * gets a fresh alert.
     */
    private CanceladoActivity abrir(String identificador, long status) {
        if (controle != null)
            controle.pause().stop().destroy();
        Intent intent = new Intent(app, CanceladoActivity.class)
                .putExtra(MyFirebaseMessagingService.EXTRA_IDENTIFICADOR, identificador)
                .putExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, status);
        controle = Robolectric.buildActivity(CanceladoActivity.class, intent).setup();
        return controle.get();
    }

    private static String mensagem(CanceladoActivity activity) {
        return ((TextView) activity.findViewById(R.id.cancelado_text_msg)).getText().toString();
    }

    @Test
    public void avisoConformeQuemCancelouOuSeOTrajetoMudou() {
        // "CA" with status 6 gives the client message and status 9 the dispatch center message.
        // "AT" gives the route-changed message, here with status 0.
        assertEquals("O cliente cancelou a solicitação.", mensagem(abrir("CA", 6)));
        // The flag is set while an alert is alive; parar checks it is cleared again.
        assertTrue(CanceladoActivity.mCreated);
        assertEquals("A solicitação foi cancelada pela central.", mensagem(abrir("CA", 9)));
        CanceladoActivity alterado = abrir("AT", 0);
        assertEquals("O trajeto da solicitação foi alterado.", mensagem(alterado));

        alterado.findViewById(R.id.cancelado_btn_ok).performClick();
        // OK closes the alert.
        assertTrue(alterado.isFinishing());
    }

    @Test
    public void tocaPorDezSegundosOuAteOOk() {
        CanceladoActivity activity = abrir("CA", 6);
        // One player is created per alert, and it starts playing at once.
        assertEquals(1, toques.size());
        assertTrue(toques.get(0).isPlaying());

        // Advancing the main looper by ten seconds stops the tone, even though the screen stays
        // open until OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(toques.get(0).isPlaying());
        assertFalse(activity.isFinishing());

        CanceladoActivity outra = abrir("CA", 9);
        outra.findViewById(R.id.cancelado_btn_ok).performClick();
        // Pressing OK on the second alert stops that alert's own player, with no ten-second wait.
        assertFalse(toques.get(1).isPlaying());
    }

    @Test
    public void noModoVibrarVibraEmVezDeTocar() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Vibrator vibrador = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        abrir("CA", 6);
        assertTrue(toques.isEmpty());
        assertTrue(shadowOf(vibrador).isVibrating());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shadowOf(vibrador).isVibrating());
    }
}
