/*
 * Shows an incoming service request to the provider on top of the lock screen, plays an alarm or
 * vibrates, counts down the time left to answer, and estimates distance and travel time from the
 * provider to the relevant point. onCreate reads the request from the intent, fills the views in
 * carregarDados, starts the countdown and binds to GpsServiceBind. A Handler then polls the
 * service for a location, asks DirectionsRequest for a route, and falls back to a straight-line
 * estimate when either step is too slow or fails. Accept, reject, OK, back press and countdown
 * expiry each send a POST through VolleyController and close the screen. Handler callbacks, the
 * timer, the service binding, the media player and pending requests are all released in onDestroy.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DestinoAceitarAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPush;
import br.com.wellaren.cluberlibrary.prestador.classe.SuspensaoHist;
import br.com.wellaren.cluberlibrary.prestador.location.Directions;
import br.com.wellaren.cluberlibrary.prestador.location.DirectionsRequest;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AceitarActivity extends AppCompatActivity {
    /**
     * Intent extra with the countdown length in milliseconds; a missing or zero value makes
     * timerCountdown call fecharTelaTimeout(false) right away.
     */
    public static final String EXTRA_TIME_IN_MILLIS = "EXTRA_TIME_IN_MILLIS";

    private static final String TAG = "AceitarActivity";
    /**
     * Set to this in onCreate; the directions callbacks return early while it is null.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextView textTimer;
    private TextView textDeslocamento;

    private Button btnAceitar;
    private Button btnRecusar;
    private Button btnOk;
    private SwipeButton btnSwipeAceitar;
    private SwipeButton btnSwipeRecusar;
    private SwipeButton btnSwipeOk;
    private ImageView imgCliente;

    private ViewGroup viewValor;

    private ViewGroup viewValorPrestador;
    private ViewGroup viewValorRetiradaPassageiro;
    private ViewGroup viewCustoKmTotal;
    private TextView textClienteNome;
    private TextView textClienteNota;
    private TextView textValor;
    private TextView textValorPrestador;
    private TextView textValorRetiradaPassageiro;
    private TextView textCustoKmTotal;
    private TextView textFatorTabelaDinamica;
    private TextView textServicoNome;
    private TextView textTipoPagamento;
    private TextView textObjetoLabel;
    private TextView textObjeto;
    private TextView textEnderecoOrigemLabel;
    private TextView textEnderecoOrigem;
    private TextView textEnderecoDestinoLabel;
    private TextView textEnderecoDestino;
    private TextView textObsOrigem;
    private RecyclerView recyclerViewDestino;

    private ViewGroup viewPeso;
    private TextView textPesoCubado;
    private TextView textPesoTotal;

    private CountDownTimer countDownTimer;
    private ProgressBar progressBar;

    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /**
     * ringerMode, audioStreamType, audioStreamVolume and textException are captured by
     * playSoundOrVibrate and sent by telaExibidaAbertura. They keep their defaults when no
     * countdown runs, and textException stays null unless the alarm setup throws.
     */
    private int ringerMode;
    private int audioStreamType;
    private int audioStreamVolume;
    private String textException;

    private long usuarioId;
    /**
     * Copied from EXTRA_TIME_IN_MILLIS; drives both the CountDownTimer duration and the progress
     * bar range.
     */
    private long milisegundos;
    /**
     * Compared case-insensitively against S, SE, SEO and D across the class. It must not be null,
     * because equalsIgnoreCase is called on it directly. S and SE get accept/reject buttons; any
     * other value gets a single OK button.
     */
    private String identificador;
    /**
     * The request being offered. It must be present in the intent, because onCreate calls
     * getPrestadorLatLng on it without a null check.
     */
    private SolicitacaoPush objSolicitacaoPush;

    private ProgressDialog progressDialog;

    /**
     * Set on a successful accept, and at once for any identificador other than S or SE.
     */
    private boolean flagAceitou = false;

    // Gps e Directions
    private boolean mBound = false;
    /**
     * Filled by onServiceConnected and cleared by onServiceDisconnected; runnableGps treats null
     * as "not bound yet" and keeps polling.
     */
    private GpsServiceBind mService;
    /**
     * Starts as the provider position carried in the request and is replaced by the service's last
     * location once one is available. It is the origin for both estimate methods.
     */
    private LatLng latLngPrestador;
    private Handler mHandler;
    /**
     * Polling interval for runnableGps, in units of Constantes.MILISEGUNDOS_POR_SEGUNDO.
     */
    private int mSecondsRefresh = 1;
    /**
     * Used twice: as the wait for a GPS fix after onCreate, and again as the wait for a directions
     * response after calcularDirections posts a new timeout.
     */
    private static final int GPS_LATLNG_TIMEOUT = 3000;
    private final int TIMEOUT_MODE_GPS = 1;
    private final int TIMEOUT_MODE_DIRECTIONS = 2;
    /**
     * Tells runnableTimeout which stage timed out. In the GPS stage it still requests directions
     * with the request's own position; in the directions stage it computes the straight-line
     * estimate.
     */
    private int timeoutMode = TIMEOUT_MODE_GPS;

    /**
     * Public static flags describing the screen's life cycle. mCreated is true between onCreate
     * and onDestroy, mResumed between onResume and onPause, and mError from showErrorAlert until
     * onDestroy.
     */
    public static boolean mCreated;
    public static boolean mResumed;
    public static boolean mError;
    /**
     * Delay after which runnableClose finishes the screen when an error alert is left unanswered;
     * fifteen units of Constantes.MILISEGUNDOS_POR_SEGUNDO.
     */
    private static final int ALERT_DIALOG_ERRO_TIMEOUT = 15 * Constantes.MILISEGUNDOS_POR_SEGUNDO;

    // <editor-fold defaultstate="collapsed" desc="Listeners">
    private View.OnClickListener btnAceitarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            aceitarSolicitacao();
        }
    };

    /**
     * Each action has a plain button listener and a swipe listener calling the same method.
     * onCreate shows only one variant of each, chosen by the ACEITAR_SWIPE_BUTTON preference.
     */
    private OnActiveListener btnAceitarActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {
            aceitarSolicitacao();
        }
    };

    private View.OnClickListener btnRecusarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            recusarSolicitacao();
        }
    };

    private OnActiveListener btnRecusarActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {
            recusarSolicitacao();
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            okSolicitacao();
        }
    };

    private OnActiveListener btnOkActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {
            okSolicitacao();
        }
    };

    /**
     * Polls the bound service once per mSecondsRefresh until it reports a last location. It then
     * uses that position and starts the directions request; until then it reschedules itself.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            if (mService != null && mService.getLastLocation() != null) {
                // Cancels the GPS-stage timeout before calcularDirections posts the
                // directions-stage timeout, so the old one cannot fire a second, duplicate route
                // request.
                mHandler.removeCallbacks(runnableTimeout);

                latLngPrestador = new LatLng(mService.getLastLocation().getLatitude(), mService.getLastLocation().getLongitude());
                calcularDirections();

                mHandler.removeCallbacks(runnableGps);
            } else {
                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    /**
     * Fires GPS_LATLNG_TIMEOUT after being posted. It stops GPS polling and cancels any request
     * tagged DIRECTIONS_API, so a late route response cannot overwrite the estimate shown next.
     */
    private Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.w(TAG, "runnableTimeout: #" + timeoutMode + ": Past " + GPS_LATLNG_TIMEOUT + " miliseconds");

            mHandler.removeCallbacks(runnableGps);
            VolleyController.getInstance(activity).cancelRequest("DIRECTIONS_API");

            // In the GPS stage, latLngPrestador still holds the position from the request, so the
            // route is computed from there; in the directions stage the route was too slow, so the
            // straight-line estimate is used.
            if (timeoutMode == TIMEOUT_MODE_GPS) {
                calcularDirections();
            } else {
                calcularDirectionsMatematicamente();
            }
        }
    };

    /**
     * Posted by showErrorAlert so the screen closes by itself even if the alert's OK is never
     * tapped.
     */
    private Runnable runnableClose = new Runnable() {
        @Override
        public void run() {
            LogUtil.w(TAG, "runnableClose");

            finish();
        }
    };

    /**
     * Handles the AceitarSolicitacao response: dismisses the progress dialog, marks the request
     * accepted, then either hands over to iniciarEmbarque or shows a toast and closes.
     */
    private VolleyCallback aceitarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "aceitarVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            flagAceitou = true;

            // Only S starts the boarding flow. SE and other values take the toast branch; for
            // example, SE shows msg_aceitar_ok and finishes.
            if (identificador.equalsIgnoreCase("S")) {
                iniciarEmbarque();
            } else {
                Toast.makeText(activity, R.string.msg_aceitar_ok, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "aceitarVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            // An empty server message is replaced by the generic accept error text, so the alert
            // never shows a blank message.
            if (message.isEmpty()) {
                message = activity.getString(R.string.msg_aceitar_erro_default);
            }

            showErrorAlert(message);
        }
    };

    /**
     * Response handler that only logs; used for the TelaExibidaAbertura report, whose result
     * changes nothing on screen.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "vazioVolleyCallback: onSuccess: " + result.toString());
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "vazioVolleyCallback: onError: " + error);
        }
    };

    /**
     * Shared by reject, close and timeout requests. It reads the Suspensao field; if that field is
     * missing, getString throws JSONException, which onSuccess passes on to its caller.
     */
    private VolleyCallback rejeitarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "rejeitarVolleyCallback: onSuccess: " + result.toString());

            SuspensaoHist suspensaoHist = SuspensaoHist.decodeJson(result.getString("Suspensao"));
            boolean suspendido = Prestador.isSuspensaoPunicao(getApplicationContext(), suspensaoHist);
            // When the returned suspension counts as a punishment, a local broadcast is sent. It
            // uses the application context, so it still works after this screen has finished,
            // which is the usual case for reject.
            if (suspendido) {
                Intent intent = new Intent("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "rejeitarVolleyCallback: onError: " + error);
        }
    };

    /**
     * Route result handler. Success shows the route distance and duration; an error or an empty
     * result falls back to the straight-line estimate. Every path removes the pending timeout.
     */
    private DirectionsRequest.DirectionsCallback directionsCallback = new DirectionsRequest.DirectionsCallback() {
        @Override
        public void onSuccess(Directions directions, Map<String, Object> pExtras) {
            // The guard stops the callback from touching views when activity is null.
            if (activity == null) {
                return;
            }

            textDeslocamento.setText(
                    getString(R.string.aceitar_previsao_directions,
                            directions.getDistanceText(),
                            directions.getDurationText()));

            // Removed after the text is set, so the directions-stage timeout cannot replace the
            // route figures with the rough estimate.
            mHandler.removeCallbacks(runnableTimeout);
        }

        @Override
        public void onError(Exception e, Map<String, Object> pExtras) {
            if (activity == null) {
                return;
            }

            calcularDirectionsMatematicamente();

            mHandler.removeCallbacks(runnableTimeout);
        }

        @Override
        public void notFound(Map<String, Object> pExtras) {
            if (activity == null) {
                return;
            }

            calcularDirectionsMatematicamente();

            mHandler.removeCallbacks(runnableTimeout);
        }
    };

    /**
     * Binding is asynchronous, so mService stays null for a while after bindService; runnableGps
     * keeps polling rather than assuming it is ready.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Ligado ao GpsServiceBind: obtém a instância do serviço pelo binder
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };
    // </editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the extras must be read before carregarDados and timerCountdown,
        // which both use objSolicitacaoPush and identificador.
        super.onCreate(savedInstanceState);

        // window flags
        setWindowFlags();

        setContentView(R.layout.activity_aceitar);

        // Set early so other code checking the static flag sees the screen as created from this
        // point.
        mCreated = true;

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // A missing extra gives 0, which leads timerCountdown into the immediate-close path.
        milisegundos = getIntent().getLongExtra(EXTRA_TIME_IN_MILLIS, 0);
        identificador = getIntent().getStringExtra("EXTRA_IDENTIFICADOR");
        objSolicitacaoPush = (SolicitacaoPush) getIntent().getSerializableExtra(SolicitacaoPush.EXTRA_KEY);
        // Seeds the estimate origin, so a route can still be computed if the GPS service never
        // reports a location.
        latLngPrestador = objSolicitacaoPush.getPrestadorLatLng();

        // findViewById e listeners
        textTimer = findViewById(R.id.aceitar_text_timer);
        textDeslocamento = findViewById(R.id.aceitar_text_deslocamento);

        btnAceitar = findViewById(R.id.aceitar_btn_aceitar);
        btnRecusar = findViewById(R.id.aceitar_btn_recusar);
        btnOk = findViewById(R.id.aceitar_btn_ok);
        btnSwipeAceitar = findViewById(R.id.aceitar_btn_swipe_aceitar);
        btnSwipeRecusar = findViewById(R.id.aceitar_btn_swipe_recusar);
        btnSwipeOk = findViewById(R.id.aceitar_btn_swipe_ok);

        viewValor = findViewById(R.id.aceitar_layout_valor);
        viewValorPrestador = findViewById(R.id.aceitar_layout_valor_prestador);
        viewValorRetiradaPassageiro = findViewById(R.id.aceitar_layout_valor_retirada_passageiro);
        viewCustoKmTotal = findViewById(R.id.aceitar_layout_custo_km_total);
        textClienteNome = findViewById(R.id.aceitar_text_cliente_nome);
        textClienteNota = findViewById(R.id.aceitar_text_cliente_nota);
        textValor = findViewById(R.id.aceitar_text_valor);
        textValorPrestador = findViewById(R.id.aceitar_text_valor_prestador);
        textValorRetiradaPassageiro = findViewById(R.id.aceitar_text_valor_retirada_passageiro);
        textCustoKmTotal = findViewById(R.id.aceitar_text_custo_km_total);
        textFatorTabelaDinamica = findViewById(R.id.aceitar_text_fator_tabela_dinamica);
        textServicoNome = findViewById(R.id.aceitar_text_tipo_servico);
        textTipoPagamento = findViewById(R.id.aceitar_text_tipo_pagamento);
        textObjetoLabel = findViewById(R.id.aceitar_text_devolucao_objeto_label);
        textObjeto = findViewById(R.id.aceitar_text_devolucao_objeto);
        textEnderecoOrigemLabel = findViewById(R.id.aceitar_text_endereco_origem_label);
        textEnderecoOrigem = findViewById(R.id.aceitar_text_endereco_origem);
        textEnderecoDestinoLabel = findViewById(R.id.aceitar_text_endereco_destino_label);
        textEnderecoDestino = findViewById(R.id.aceitar_text_endereco_destino);
        imgCliente = findViewById(R.id.aceitar_img_cliente);
        recyclerViewDestino = findViewById(R.id.aceitar_recyclerView_destino);
        progressBar = findViewById(R.id.aceitar_progress);

        viewPeso = findViewById(R.id.aceitar_layout_peso);
        textObsOrigem = findViewById(R.id.aceitar_text_obs_origem);
        textPesoCubado = findViewById(R.id.aceitar_text_peso_cubado);
        textPesoTotal = findViewById(R.id.aceitar_text_peso_total);

        btnAceitar.setOnClickListener(btnAceitarClickListener);
        btnRecusar.setOnClickListener(btnRecusarClickListener);
        btnOk.setOnClickListener(btnOkClickListener);
        btnSwipeAceitar.setOnActiveListener(btnAceitarActiveListener);
        btnSwipeRecusar.setOnActiveListener(btnRecusarActiveListener);
        btnSwipeOk.setOnActiveListener(btnOkActiveListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewDestino.setLayoutManager(linearLayoutManager);
        // Variable size because the adapter's item count depends on the number of destinations.
        recyclerViewDestino.setHasFixedSize(false);

        // Placeholder text until a directions or straight-line estimate replaces it.
        textDeslocamento.setText(R.string.aceitar_label_calculando);

        // Liga ao serviço de GPS para obter a última localização do prestador
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // mBound keeps the result of bindService, so onDestroy only unbinds when the bind call
        // succeeded.
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Executa o runnable de GPS a cada tempo determinado
        mHandler = new Handler();
        // First poll after one refresh interval; runnableGps reschedules itself until a location
        // exists.
        mHandler.postDelayed(runnableGps, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);

        // O handler tem um tempo para prosseguir
        mHandler.postDelayed(runnableTimeout, GPS_LATLNG_TIMEOUT);
        // Assigned after posting, which is safe: the runnable runs later on this same main-thread
        // Handler, so it cannot see the old mode.
        timeoutMode = TIMEOUT_MODE_GPS;

        // Invisibilidade dos botoes
        btnAceitar.setVisibility(View.GONE);
        btnRecusar.setVisibility(View.GONE);
        btnOk.setVisibility(View.GONE);

        btnSwipeAceitar.setVisibility(View.GONE);
        btnSwipeRecusar.setVisibility(View.GONE);
        btnSwipeOk.setVisibility(View.GONE);

        // Provider id sent with every request; 0 when the preference was never stored.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Views are filled before the countdown starts. A zero countdown can already call finish
        // here, but onCreate still completes the button setup below.
        carregarDados();
        timerCountdown();

        // All six buttons were hidden above; this block shows exactly one set. S and SE get accept
        // plus reject, any other identificador gets only OK, swipe or plain as set in preferences.
        boolean aceitarSwipeButton = sharedPreferences.getBoolean("ACEITAR_SWIPE_BUTTON", ClUber.Defaults.ACEITAR_SWIPE_BUTTON);
        if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE")) {
            if (aceitarSwipeButton) {
                btnSwipeAceitar.setVisibility(View.VISIBLE);
                btnSwipeRecusar.setVisibility(View.VISIBLE);
            } else {
                btnAceitar.setVisibility(View.VISIBLE);
                btnRecusar.setVisibility(View.VISIBLE);
            }
        } else {
            if (aceitarSwipeButton) {
                btnSwipeOk.setVisibility(View.VISIBLE);
            } else {
                btnOk.setVisibility(View.VISIBLE);
            }

            // For identificador values with only an OK button there is nothing to accept, so the
            // request is flagged accepted at once.
            flagAceitou = true;
        }
    }

    /**
     * Makes the window keep the screen on, show over the lock screen, turn the screen on and ask
     * to dismiss the keyguard, with newer API methods where the SDK level allows.
     */
    private void setWindowFlags() {
        // Fica acordado
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Abre por cima da tela de bloqueio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { // 27+
            // From API 27 these Activity methods replace the deprecated window flags used in the
            // else branch.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // 524288
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // 2097152
        }

        // Dispensa o bloqueio de tela
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26+
            // requestDismissKeyguard is given a null callback, so the outcome of the dismiss
            // request is not observed.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // 4194304
        }

        // From API 23 the overlay window type is applied only when the user has granted
        // draw-over-apps permission; on API 26+ TYPE_APPLICATION_OVERLAY replaces
        // TYPE_SYSTEM_ALERT.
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

    /**
     * Fills every view from objSolicitacaoPush and sets visibility by the request's display flags
     * and by identificador. Each shown section is paired with hiding its views in the other
     * branch.
     */
    private void carregarDados() {
        // The amount format string is chosen once and reused for every amount field: valor_maior
        // when there are no destinations, valor otherwise.
        int valorLabelId;
        if (objSolicitacaoPush.getLstDestino().isEmpty()) {
            valorLabelId = R.string.valor_maior;
        } else {
            valorLabelId = R.string.valor;
        }

        // Tipo do serviço
        textServicoNome.setText(objSolicitacaoPush.getServicoNome());

        // Tipo de pagamento
        textTipoPagamento.setText(objSolicitacaoPush.getTipoPagamentoDesc());
        AppUtil.setVisibleTextView(textTipoPagamento);

        // <editor-fold defaultstate="collapsed" desc="Cliente">
        if (objSolicitacaoPush.isExibeCliente()) {
            imgCliente.setVisibility(View.VISIBLE);
            textClienteNome.setVisibility(View.VISIBLE);
            textClienteNota.setVisibility(View.VISIBLE);

            // Nome do cliente
            String primeiroNome = objSolicitacaoPush.getClienteNome();
            // Keeps only the first word of the client name; for example "First Last" becomes
            // "First". If the name is null, the exception is swallowed and the original value is
            // used.
            try {
                String[] arrayNome = primeiroNome.trim().split(" ");
                primeiroNome = arrayNome[0];
            } catch (Exception e) {
            }

            // Foto do cliente
            if (!TextUtils.isEmpty(objSolicitacaoPush.getClienteFoto())) {
                // Glide first shows a half-size thumbnail and caches the transformed image on
                // disk; with no photo URL the image view is hidden instead.
                Glide.with(activity)
                        .load(objSolicitacaoPush.getClienteFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgCliente);
            } else {
                imgCliente.setVisibility(View.GONE);
            }
            textClienteNome.setText(primeiroNome);

            // Nota do cliente
            textClienteNota.setText(getString(R.string.nota, objSolicitacaoPush.getClienteNota()));
        } else {
            imgCliente.setVisibility(View.GONE);
            textClienteNome.setVisibility(View.GONE);
            textClienteNota.setVisibility(View.GONE);
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Origem e destino">
        if (objSolicitacaoPush.isExibeEndereco()) {
            textEnderecoOrigemLabel.setVisibility(View.VISIBLE);
            textEnderecoOrigem.setVisibility(View.VISIBLE);
            textEnderecoDestinoLabel.setVisibility(View.VISIBLE);

            // The origin address and its note are shown only for S, SE and SEO; other
            // identificador values hide the origin.
            if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE") || identificador.equalsIgnoreCase("SEO")) {
                textEnderecoOrigem.setText(objSolicitacaoPush.getOrigemEndereco());

                textObsOrigem.setText(objSolicitacaoPush.getOrigemObservacao());
                AppUtil.setVisibleTextView(textObsOrigem);
            } else {
                textEnderecoOrigemLabel.setVisibility(View.GONE);
                textEnderecoOrigem.setVisibility(View.GONE);
                textObsOrigem.setVisibility(View.GONE);
            }

            // With no destinations the single destination text view is shown; otherwise the list
            // is shown with a DestinoAceitarAdapter over the destinations.
            if (objSolicitacaoPush.getLstDestino().isEmpty()) {
                recyclerViewDestino.setVisibility(View.GONE);

                textEnderecoDestino.setVisibility(View.VISIBLE);
            } else {
                textEnderecoDestino.setVisibility(View.GONE);

                recyclerViewDestino.setVisibility(View.VISIBLE);
                recyclerViewDestino.setAdapter(new DestinoAceitarAdapter(activity, objSolicitacaoPush.getLstDestino()));
            }

            // SE and SEO use delivery wording for the origin and destination labels; every other
            // value uses the ride wording.
            if (identificador.equalsIgnoreCase("SE") || identificador.equalsIgnoreCase("SEO")) {
                textEnderecoOrigemLabel.setText(R.string.aceitar_entrega_endereco_origem_hint);
                textEnderecoDestinoLabel.setText(R.string.aceitar_entrega_endereco_destino_hint);
            } else {
                textEnderecoOrigemLabel.setText(R.string.aceitar_endereco_origem_hint);
                textEnderecoDestinoLabel.setText(R.string.aceitar_endereco_destino_hint);
            }
        } else {
            textEnderecoOrigemLabel.setVisibility(View.GONE);
            textEnderecoOrigem.setVisibility(View.GONE);
            textEnderecoDestinoLabel.setVisibility(View.GONE);
            textEnderecoDestino.setVisibility(View.GONE);
            recyclerViewDestino.setVisibility(View.GONE);
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Valores">
        if (objSolicitacaoPush.isValorVisivel()) {
            viewValor.setVisibility(View.VISIBLE);

            // Valor estimado
            textValor.setText(String.format(getString(valorLabelId),
                    getString(R.string.moeda),
                    objSolicitacaoPush.getValor()));
        } else {
            viewValor.setVisibility(View.GONE);
        }

        // Valor prestador
        if (objSolicitacaoPush.isValorPrestadorVisivel()) {
            viewValorPrestador.setVisibility(View.VISIBLE);
            textValorPrestador.setText(String.format(getString(valorLabelId),
                    getString(R.string.moeda),
                    objSolicitacaoPush.getValorPrestador()));

            // Tarifa retirada até passageiro (caso esteja configurado)
            if (objSolicitacaoPush.getValorRetiradaPassageiro() > 0) {
                viewValorRetiradaPassageiro.setVisibility(View.VISIBLE);
                textValorRetiradaPassageiro.setText(String.format(getString(valorLabelId),
                        getString(R.string.moeda),
                        objSolicitacaoPush.getValorRetiradaPassageiro()));
            } else {
                viewValorRetiradaPassageiro.setVisibility(View.GONE);
            }

            if (objSolicitacaoPush.getCustoKMTotal() > 0) {
                viewCustoKmTotal.setVisibility(View.VISIBLE);
                textCustoKmTotal.setText(String.format(getString(valorLabelId),
                        getString(R.string.moeda),
                        objSolicitacaoPush.getCustoKMTotal()));
            } else {
                viewCustoKmTotal.setVisibility(View.GONE);
            }
        } else {
            viewValorPrestador.setVisibility(View.GONE);
            viewValorRetiradaPassageiro.setVisibility(View.GONE);
            viewCustoKmTotal.setVisibility(View.GONE);
        }

        // Fator tabela dinamica
        if (objSolicitacaoPush.getFatorTabelaDinamicaAux() != 1) {
            textFatorTabelaDinamica.setText(getString(R.string.fator_tarifa_dinamica, AppUtil.formatDecimal(objSolicitacaoPush.getFatorTabelaDinamicaAux(), 0, 2)));
            textFatorTabelaDinamica.setVisibility(View.VISIBLE);
        } else {
            textFatorTabelaDinamica.setVisibility(View.GONE);
        }

        // Devolução objeto
        if (identificador.equalsIgnoreCase("D")) {
            textObjetoLabel.setVisibility(View.VISIBLE);
            textObjeto.setVisibility(View.VISIBLE);
            textObjeto.setText(objSolicitacaoPush.getDevolucaoObjeto());
        } else {
            textObjetoLabel.setVisibility(View.GONE);
            textObjeto.setVisibility(View.GONE);
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Entrega">
        if (identificador.equalsIgnoreCase("SE") || identificador.equalsIgnoreCase("SEO")) {
            viewPeso.setVisibility(View.VISIBLE);
            textPesoCubado.setText(getString(R.string.peso, objSolicitacaoPush.getPesoCubado()));
            textPesoTotal.setText(getString(R.string.peso, objSolicitacaoPush.getPesoTotal()));
        } else {
            viewPeso.setVisibility(View.GONE);
        }
        // </editor-fold>
    }

    /**
     * Tempo estimado por directions
     */
    private void calcularDirections() {
        // Any failure, such as an empty destination list for a non-S type, falls back to the
        // straight-line estimate.
        try {
            LatLng destinoLatLng;

            // The target is the pickup origin for S, SE and SEO, and the first destination for any
            // other identificador; calcularDirectionsMatematicamente uses the same choice.
            if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE") || identificador.equalsIgnoreCase("SEO")) {
                destinoLatLng = objSolicitacaoPush.getOrigemLatLng();
            } else {
                destinoLatLng = ((Destino) objSolicitacaoPush.getLstDestino().get(0)).getLatLng();
            }

            DirectionsRequest.getDirections(activity, latLngPrestador, destinoLatLng, directionsCallback, null, true);

            // O handler tem um tempo para prosseguir
            mHandler.postDelayed(runnableTimeout, GPS_LATLNG_TIMEOUT);
            timeoutMode = TIMEOUT_MODE_DIRECTIONS;
        } catch (Exception e) {
            e.printStackTrace();
            calcularDirectionsMatematicamente();
        }
    }

    /**
     * Tempo estimado por matematica
     */
    private void calcularDirectionsMatematicamente() {
        try {
            LatLng destinoLatLng;
            if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE") || identificador.equalsIgnoreCase("SEO")) {
                destinoLatLng = objSolicitacaoPush.getOrigemLatLng();
            } else {
                destinoLatLng = ((Destino) objSolicitacaoPush.getLstDestino().get(0)).getLatLng();
            }

            // Great-circle distance in meters between provider and target.
            double distanceMeters = SphericalUtil.computeDistanceBetween(latLngPrestador, destinoLatLng);

            // 1.5 de fator para corrigir o calculo matematico, tratar-se que nem inteiros apenas
            String distanceText = AppUtil.getDistanceText(getResources(), (int) (distanceMeters * 1.5));

            // 180 segundos por km (20 km/h)
            String durationText = AppUtil.getDurationText(getResources(), (int) ((distanceMeters / 1000) * 180));

            textDeslocamento.setText(getString(R.string.aceitar_previsao_directions_aprox, distanceText, durationText));
        } catch (Exception e) {
            e.printStackTrace();
            // Shown when there is no usable target or position, so the placeholder text is never
            // left behind.
            textDeslocamento.setText("--");
        }
    }

    /**
     * O Cronometro para inicio do atendimento
     */
    private void timerCountdown() {
        // With a positive duration the progress bar, alarm and timer start; otherwise the request
        // is closed at once without an alert.
        if (milisegundos > 0) { // Se tiver countdown sera habilitado
            // Range and secondary progress are the whole duration divided by
            // Constantes.MILISEGUNDOS_POR_SEGUNDO; onTick then lowers the main progress toward
            // zero.
            progressBar.setMax((int) (milisegundos / Constantes.MILISEGUNDOS_POR_SEGUNDO));
            progressBar.setSecondaryProgress((int) (milisegundos / Constantes.MILISEGUNDOS_POR_SEGUNDO));
            playSoundOrVibrate();

            // Ticks every 1000 ms; each tick shows the remaining time in the same units as the
            // progress bar.
            countDownTimer = new CountDownTimer(milisegundos, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    textTimer.setText(String.valueOf(millisUntilFinished / Constantes.MILISEGUNDOS_POR_SEGUNDO));
                    progressBar.setProgress((int) (millisUntilFinished / Constantes.MILISEGUNDOS_POR_SEGUNDO));
                }

                @Override
                public void onFinish() {
                    textTimer.setText("0");
                    progressBar.setProgress(0);
                    stopSoundOrVibrate();
                    // Expiry reports the timeout and shows an alert instead of closing silently.
                    fecharTelaTimeout(true);
                }
            }.start();
        } else {
            fecharTelaTimeout(false);
        }
    }

    /**
     * The timer and alarm are stopped first so they cannot expire or keep ringing while the server
     * answers.
     */
    private void aceitarSolicitacao() {
        cancelCountDownTimer();
        stopSoundOrVibrate();

        // Indeterminate and not cancelable, so the provider cannot act again until
        // aceitarVolleyCallback dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_aceitar_processando), true, false);

        // Request and provider ids travel in the query string; the map sent as body is empty.
        String webserverUrl = getString(R.string.server_url_webservices) + "Prestador/AceitarSolicitacao";
        webserverUrl = webserverUrl + "?solicitacaoID=" + objSolicitacaoPush.getSolicitacaoID();
        webserverUrl = webserverUrl + "&prestadorID=" + usuarioId;

        // É usado para os atributos
        HashMap<String, String> map = new HashMap<>();

        // The tag lets onDestroy cancel a pending accept if the screen goes away first.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST,
                webserverUrl,
                map,
                aceitarVolleyCallback,
                "PRESTADOR_SOLICITACAO_ACEITAR");
    }

    /**
     * Shared by explicit reject and by back-press closing; only the endpoint path differs. Both
     * use the same tag and rejeitarVolleyCallback.
     */
    private void recusarSolicitacao(String endereco) {
        cancelCountDownTimer();
        stopSoundOrVibrate();

        String webserverUrl = getString(R.string.server_url_webservices) + endereco;
        webserverUrl = webserverUrl + "?solicitacaoID=" + objSolicitacaoPush.getSolicitacaoID();
        webserverUrl = webserverUrl + "&prestadorID=" + usuarioId;

        // É usado para os atributos
        HashMap<String, String> map = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST,
                webserverUrl,
                map,
                rejeitarVolleyCallback,
                "PRESTADOR_SOLICITACAO_REJEITAR");
    }

    /**
     * Finishes right after sending, without waiting for the response.
     */
    private void recusarSolicitacao() {
        recusarSolicitacao("Prestador/RejeitarSolicitacao");

        finish();
    }

    /**
     * Acknowledgement for identificador values that have no accept step; nothing is sent to the
     * server.
     */
    private void okSolicitacao() {
        cancelCountDownTimer();
        stopSoundOrVibrate();

        finish();
    }

    /**
     * Back-press handler; reports closing only for S and SE, the identificador values that can be
     * accepted.
     */
    private void fecharTelaPrestador() {
        if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE")) {
            recusarSolicitacao("Prestador/PrestadorFechouSolicitacao");
        }
    }

    /**
     * Reports a timeout for S and SE, then shows an alert when the countdown expired or closes
     * directly when there was no countdown. For any other identificador nothing happens, so the
     * screen stays until OK is pressed.
     */
    private void fecharTelaTimeout(final boolean alert) {
        if (identificador.equalsIgnoreCase("S") || identificador.equalsIgnoreCase("SE")) {
            cancelCountDownTimer();
            stopSoundOrVibrate();

            String webserverUrl = getString(R.string.server_url_webservices) + "Prestador/TimeoutSolicitacao";
            webserverUrl = webserverUrl + "?solicitacaoID=" + objSolicitacaoPush.getSolicitacaoID();
            webserverUrl = webserverUrl + "&prestadorID=" + usuarioId;
            // Tells the server whether the screen was in the foreground when it was closed.
            webserverUrl = webserverUrl + "&telaExibidaFechamento=" + mResumed;

            // É usado para os atributos
            HashMap<String, String> map = new HashMap<>();

            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.POST,
                    webserverUrl,
                    map,
                    rejeitarVolleyCallback,
                    "PRESTADOR_SOLICITACAO_REJEITAR");

            if (alert) {
                showErrorAlert(getString(R.string.msg_aceitar_previsao_tempo_esgotado));
            } else {
                finish();
            }
        }
    }

    /**
     * Sent on every onResume, so resuming again sends another report. The audio fields and any
     * alarm exception are sent in the body, with the provider id.
     */
    private void telaExibidaAbertura() {
        String webserverUrl = getString(R.string.server_url_webservices) + "Prestador/TelaExibidaAbertura";
        webserverUrl = webserverUrl + "?solicitacaoID=" + objSolicitacaoPush.getSolicitacaoID();

        // É usado para os atributos
        Map<String, String> map = new HashMap<>();
        map.put("PrestadorID", String.valueOf(usuarioId));
        map.put("ModoCampainha", String.valueOf(ringerMode));
        map.put("AudioTipo", String.valueOf(audioStreamType));
        map.put("AudioVolume", String.valueOf(audioStreamVolume));
        map.put("Exception", textException);

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST,
                webserverUrl,
                map,
                vazioVolleyCallback,
                "ACEITAR_TELA_EXIBIDA_ABERTURA");
    }

    /**
     * Chooses the stream from the ALARME_STREAM preference: "2" selects music, anything else
     * selects ring. It then vibrates or plays a looping sound, recording audio state for the
     * report.
     */
    private void playSoundOrVibrate() {
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();

            String alarmeStream = sharedPreferences.getString("ALARME_STREAM", ClUber.Defaults.ALARME_STREAM);
            if (alarmeStream.equals("2")) {
                audioStreamType = AudioManager.STREAM_MUSIC;
            } else {
                audioStreamType = AudioManager.STREAM_RING;
            }
            audioStreamVolume = audioManager.getStreamVolume(audioStreamType);

            // Vibration replaces sound only when the ring stream is used and the phone is in
            // vibrate mode; the music stream always plays sound.
            if (audioStreamType == AudioManager.STREAM_RING && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // The pattern repeats from the second element, so vibration continues until
                // stopSoundOrVibrate cancels it.
                mVibrator.vibrate(new long[]{0, 600, 1000, 800, 2000, 600, 1000, 800, 2000}, 1);
            } else {
                String alarmeSolicitacao = sharedPreferences.getString("ALARME_SOLICITACAO", ClUber.Defaults.ALARME_SOLICITACAO);
                Uri mUri;
                // "2" uses the device's default ringtone; anything else plays the sound bundled in
                // the app's raw resources.
                if (alarmeSolicitacao.equals("2")) {
                    mUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } else {
                    // Alarme vindo do app
                    mUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.uber_call);
                }

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(activity, mUri);
                mMediaPlayer.setAudioStreamType(audioStreamType);
                // Looping keeps the alarm playing until the provider acts or the countdown ends.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure text is kept for telaExibidaAbertura instead of being shown.
            textException = AppUtil.getTextException(e);
        }
    }

    /**
     * Stops without releasing, so it can be called from many paths; onDestroy releases the player.
     */
    private void stopSoundOrVibrate() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /**
     * Null-safe because countDownTimer exists only when a countdown was started.
     */
    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * If no request is active, this one becomes active and the boarding and map broadcasts are
     * sent. Otherwise it is stored as the next request and a broadcast announces it.
     */
    private void iniciarEmbarque() {
        long solicitacaoAtivaId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        if (solicitacaoAtivaId == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoPush.getSolicitacaoID());
            editor.remove("GEOLOCALIZACAO_INDEX");
            // commit writes synchronously, so the new active id is stored before the broadcasts
            // are sent.
            editor.commit();

            // Iniciar embarque
            Intent intent = new Intent("ACTION_INICIAR_EMBARQUE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            // Abrir o mapa
            intent = new Intent("ACTION_ABRIR_MAPA");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", objSolicitacaoPush.getSolicitacaoID());
            editor.commit();

            Intent intent = new Intent("ACTION_PROXIMA_SOLICITACAO");
            intent.putExtra("EXTRA_PROXIMA_SOLICITACAO", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // Both branches close the screen after the broadcasts.
        finish();
    }

    /**
     * Sets mError, shows an alert whose OK closes the screen, and schedules runnableClose as a
     * fallback.
     */
    private void showErrorAlert(String mensagem) {
        mError = true;
        AppUtil.showAlertDialogOK(activity, mensagem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Uses the same Handler that onDestroy clears, so a screen closed by the OK button does
        // not run this later.
        mHandler.postDelayed(runnableClose, ALERT_DIALOG_ERRO_TIMEOUT);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground sets mResumed and sends a new opening report.
        super.onResume();

        mResumed = true;

        telaExibidaAbertura();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared so a timeout report sent while paused states that the screen was not visible.
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        // Cleans up everything onCreate and later steps started: flags, Handler callbacks, timer,
        // service binding, sound and pending requests.
        super.onDestroy();

        mCreated = false;
        mError = false;

        // All three runnables are removed, so none can touch views or call finish after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnableTimeout);
            mHandler.removeCallbacks(runnableClose);
        }

        cancelCountDownTimer();

        // Unbinds only when bindService succeeded, matching the mBound value stored in onCreate.
        if (mBound) {
            activity.unbindService(mConnection);
            mBound = false;
        }

        stopSoundOrVibrate();
        // Releases the player after stopping it and clears the field, so later null checks skip
        // it.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Only the accept and directions tags are cancelled; reject and timeout requests keep
        // running after the screen closes.
        VolleyController.getInstance(activity).cancelRequest(
                "PRESTADOR_SOLICITACAO_ACEITAR",
                "DIRECTIONS_API");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; the close report for S and SE is sent afterwards.
        super.onBackPressed();

        fecharTelaPrestador();
    }
}
