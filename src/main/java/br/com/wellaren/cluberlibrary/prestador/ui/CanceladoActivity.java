/*
 * Alerts the provider, even over a locked or sleeping screen, that a request was cancelled or its
 * route changed. onCreate sets the window flags before inflating the layout, picks the message
 * from the intent extras, and then starts a ten-second timer and the sound or vibration.
 * stopSoundOrVibrate ends the alert and is reached from the timer's finish, the OK button and
 * onDestroy. The public static mCreated flag is true from onCreate until onDestroy, so other
 * classes can tell whether an instance exists.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

public class CanceladoActivity extends BaseActivity {

    private static String TAG = CanceladoActivity.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    public static boolean mCreated = false;

    private Activity activity;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;

    private CountDownTimer countDownTimer;
    private String identificador;
    private Button btnOk;
    private TextView textMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the lock-screen and wake settings are on the window before
        // the layout is inflated.
        setWindowFlags();
        setContentView(R.layout.activity_cancelado);
        setCustomToolbar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        mCreated = true;

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        identificador = getIntent().getStringExtra("EXTRA_IDENTIFICADOR");
        long statusSolicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, 0);

        textMsg = findViewById(R.id.cancelado_text_msg);

        btnOk = findViewById(R.id.cancelado_btn_ok);
        btnOk.setOnClickListener(btnOkClickListener);


        // An identifier of "AT", in any letter case, selects the route-changed text whatever the
        // status. Otherwise status id 6 selects the client-cancellation text, and any other id
        // selects the admin-cancellation text; this includes the 0 default used when the extra is
        // absent.
        if (identificador.equalsIgnoreCase("AT")) {
            textMsg.setText(R.string.msg_trajeto_alterado);
        } else {
            if (statusSolicitacaoId == 6)
                textMsg.setText(R.string.msg_cancelado_cliente);
            else
                textMsg.setText(R.string.msg_cancelado_adm);
        }

        //countdown para controlar o som e vibracao
        timerCountdown();
        playSoundOrVibrate();
    }

    private void setWindowFlags() {
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 27 the Activity methods are used in place of the show-when-locked and
        // turn-screen-on window flags used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // The window becomes an overlay type only where allowed. From API 23 this happens only
        // when the overlay permission is granted, using TYPE_APPLICATION_OVERLAY from API 26 and
        // TYPE_SYSTEM_ALERT before it. Below API 23, TYPE_SYSTEM_ALERT is always set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    private void timerCountdown() {
        // Runs for 10000 ms with 1000 ms ticks. The ticks do nothing; only onFinish matters, and
        // it stops the looping alert after ten seconds.
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                stopSoundOrVibrate();
            }
        }.start();
    }

    private void playSoundOrVibrate() {

        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            // Starts from the defaults: the ring stream, with sound rather than vibration.
            boolean vibrate = false;
            int streamMode = AudioManager.STREAM_RING;

            // Verifica o modo normal (audivel)  do celular se esta habilitado
            int modoRinger = am.getRingerMode();

            // Verifica se o alarme deve usar musica ou toque
            if (sharedPreferences.getString("ALARME_STREAM", ClUber.Defaults.ALARME_STREAM).equals("2"))
                streamMode = AudioManager.STREAM_MUSIC;

            //Verificar se deve vibrar ou fazer um barulho
            if (streamMode == AudioManager.STREAM_RING && modoRinger == AudioManager.RINGER_MODE_VIBRATE) { // Vibrar
                // Vibration is chosen only when the ring stream is in use and the ringer is in
                // vibrate mode. With the music stream, the sound plays whatever the ringer mode
                // is.
                vibrate = true;
            } else { // Audivel

                // A value of "2" in the ALARME_SOLICITACAO preference picks the device's default
                // ringtone; any other value plays the bundled raw sound resource.
                Uri toqueNotificacao;
                if (sharedPreferences.getString("ALARME_SOLICITACAO", ClUber.Defaults.ALARME_SOLICITACAO).equals("2"))
                    toqueNotificacao = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                else
                    toqueNotificacao = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.uber_cancel);

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(activity, toqueNotificacao);
                mMediaPlayer.setAudioStreamType(streamMode);
                // Looping keeps the sound going until stopSoundOrVibrate stops it, at the latest
                // when the timer finishes.
                mMediaPlayer.setLooping(true);

                // prepare is synchronous, so start runs only once the data source is ready; an
                // IOException here lands in the catch below.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }

            if (vibrate) {
                mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                // Pattern times are in ms and alternate wait and vibrate: 0 wait, 600 on, 1000
                // off, 800 on, 2000 off, then the same again. Repeat index 1 loops back to the 600
                // ms pulse, skipping the initial 0 ms wait, until cancel is called.
                long[] pattern = {0, 600, 1000, 800, 2000, 600, 1000, 800, 2000};
                mVibrator.vibrate(pattern, 1);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable sound URI, is only logged; the screen still
            // shows, with no alert.
            e.printStackTrace();
        }
    }

    /**
     * Nulls the player after release so that later calls, from the timer, the button or onDestroy,
     * skip it. The vibrator, once set, is cancelled on every call.
     */
    private void stopSoundOrVibrate() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) mVibrator.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before the alert is released, so the flag is false only while the instance is
        // being torn down.
        mCreated = false;
        stopSoundOrVibrate();
    }

    //LISTENER
    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling the timer first keeps onFinish from firing after the activity has
            // finished.
            countDownTimer.cancel();
            stopSoundOrVibrate();
            finish();
        }
    };
}
