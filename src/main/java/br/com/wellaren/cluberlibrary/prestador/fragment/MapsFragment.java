/*
 * Runs the provider's main map screen. It switches availability with the server, shows the current
 * ride or delivery with a destination marker and route, and overlays a heat map that refreshes on
 * a timer. Stored keys such as ATIVO_SOLICITACAO_ID feed verificarAtividade, which asks the server
 * and keeps the answer in objSolicitacaoPrestador or objSolicitacaoAndamentoEntrega;
 * changeViewsTipo then redraws every panel from those two fields. Swipe and button actions post to
 * the server, update the local model on success and redraw, while a Handler polls a ride's status
 * for cancellations and route changes. The map is requested only once the bound GPS service has a
 * location, and local broadcasts push status, config and suspension changes in.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelHeatMap;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.location.Directions;
import br.com.wellaren.cluberlibrary.prestador.location.DirectionsRequest;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.RecebeuSolicitacaoService;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarFcmService;
import br.com.wellaren.cluberlibrary.prestador.ui.CanceladoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaAndamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaSolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.MacanetaActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoOkActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoRealizarActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoRealizarEntregaActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SuspensaoHistoricoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so iniciarMapa can pass this fragment to getMapAsync; onMapReady
 * then does the first centring and loads the active request. Nearly all state lives in fields
 * shared by the listeners, receivers and Volley callbacks below, and all of them run on the main
 * thread.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Log tag used by every LogUtil call in this class.
     */
    private static String TAG = "MapsFragment";

    /**
     * Request code for the system location-settings screen; onActivityResult retries activation
     * when this code comes back.
     */
    public static final int ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE = 9876;
    /**
     * Request code shared by every detail or action screen opened from here; onActivityResult
     * reads the EXTRA_* flags below only for this code.
     */
    public static final int REQUEST_SOLICITACAO = 1001;
    /**
     * Result extra names read in onActivityResult: cancelado or parou clears the active request,
     * and suspenso also broadcasts a suspension check.
     */
    public static String EXTRA_CANCELADO = "EXTRA_CANCELADO";
    public static String EXTRA_PAROU = "EXTRA_PAROU";
    public static String EXTRA_SUSPENSO = "EXTRA_SUSPENSO";

    private Activity activity;
    private FloatingActionButton btnAtivarImg, btnDesativarImg, btnLocalizacao, btnSeguranca, btnAbrirGps, btnTarifaDinamica;
    private Button btnAtivar, btnDesativar, btnEncontrarPassageiro, btnProxima, btnMacaneta, btnEntregaChegou;
    private TextView textServico, textClienteNome, textEndereco, textObservacao, textDestinoSteps, textEntregaServico, textEntregaEndereco, textEntregaObservacao;
    private TextView textIgnoringBatteryOptimizations, textMsgAlerta;

    private ImageView imgCliente;
    private ImageButton btnInfo, btnChat, btnEntregaInfo;
    private SwipeButton btnChegou, btnAcao, btnAvisar;
    private MapView mMapView;
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    /**
     * Ad model taken from the fragment arguments, replaced whenever ACTION_ANUNCIO_GET arrives,
     * and forwarded to SolicitacaoOkActivity when a ride is finished.
     */
    private ModelAnuncios objModelAnuncios;

    /**
     * Provider id read from USUARIO_ID in onCreateView, 0 when absent; every request sends it as
     * prestadorID.
     */
    private long usuarioId;
    /**
     * Reloaded from ATIVO_SOLICITACAO_ID on each verificarAtividade call; a value above 0 selects
     * consultarSolicitacao instead of verificarAcompanhar.
     */
    private long solicitacaoId;
    /**
     * Return and sale flags, reloaded with solicitacaoId. They hide the chat button, choose which
     * detail screen btnInfo opens, and are sent as query parameters by the consult and polling
     * requests.
     */
    private boolean flagDevolucao;
    private boolean flagVenda;

    /**
     * Set in onServiceConnected and kept afterwards; onServiceDisconnected and onStop clear only
     * mBound, so code that checks mService != null may still reach the last service instance.
     */
    private GpsServiceBind mService;
    /**
     * mBound is true only between a connection and the next disconnect or onStop. mBindRequested
     * records whether bindService returned true, so onStop unbinds only a binding that was really
     * requested.
     */
    private boolean mBound = false;
    private boolean mBindRequested = false;

    private ProgressDialog progressDialog;
    private ProgressBar progressHeader;

    /**
     * The single destination marker, created on first use by changeMarker and moved afterwards;
     * clearMapSolicitacao removes it and sets it back to null so the next changeMarker creates a
     * fresh one.
     */
    private Marker marker;
    private BitmapDescriptor markerIcon;
    /**
     * Route line from the last directions response; clearMapSolicitacao removes the one held here
     * before a redraw.
     */
    private Polyline polyline;

    private ViewGroup viewBtn, viewFiltroFeminino, viewDestinos, layoutViagem, layoutEntrega;
    private Switch switchFiltroFeminino;

    /**
     * At most one of these drives the panels: changeViewsTipo checks objSolicitacaoPrestador
     * first, and resetViews nulls both to return to the idle layout.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;
    private SolicitacaoAndamentoEntrega objSolicitacaoAndamentoEntrega;

    /**
     * Player for the on/off sound, released before each new sound and in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * True between onStart and onStop. It lets mIniciarEmbarqueReceiver decide between reloading
     * the request at once and deferring the reload through mVerificarAtividade.
     */
    private boolean mIsRunning = false;

    //Tabela Dinamica
    private List<Circle> listCircles;
    /**
     * Heat-map markers paired with listCircles. Both lists are created lazily by addHeatMap and
     * emptied there before each redraw.
     */
    private List<Marker> listCirclesMarkers;

    /**
     * Set when ACTION_INICIAR_EMBARQUE arrives while the fragment is stopped; onStart clears it
     * and calls verificarAtividade.
     */
    private boolean mVerificarAtividade = false;
    /**
     * Delays in seconds, converted with Constantes.MILISEGUNDOS_POR_SEGUNDO: mSecondsRefresh paces
     * the wait for a GPS fix and mSecondsRefreshSolicitacao paces ride status polling.
     */
    private int mSecondsRefresh = 1, mSecondsRefreshSolicitacao = 10;
    /**
     * Created in onCreateView on the main thread; it runs runnableGps, runnableSolicitacaoStatus
     * and runnableTarifaDinamica, and all three are removed in onDestroy.
     */
    private Handler mHandler;

    public MapsFragment() {
    }

    /**
     * Puts the ad model into the arguments Bundle as a Serializable so onCreate can restore it
     * after the fragment is recreated.
     */
    public static MapsFragment newInstance(ModelAnuncios objModelAnuncios) {
        MapsFragment fragment = new MapsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Restores objModelAnuncios from the arguments; when the fragment was built without
     * newInstance the field stays null until an ACTION_ANUNCIO_GET broadcast sets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            objModelAnuncios = (ModelAnuncios) getArguments().getSerializable(ModelAnuncios.EXTRA_KEY);
        }
    }

    /**
     * Inflates the layout, binds views and listeners, starts the wait for a GPS fix and registers
     * the local receivers. The map itself is requested later by runnableGps, not here.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // activity and sharedPreferences must be set before iniciarViews below, because that path
        // reads preferences and may start services through activity.
        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);

        mMapView = view.findViewById(R.id.mapView);
        // MapView requires its lifecycle calls to be forwarded; onCreate and onResume run here,
        // and onResume, onPause, onDestroy and onLowMemory are forwarded further down.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        // Initialization errors are only printed; the screen still loads, and getMapAsync is tried
        // later by runnableGps.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        textServico = view.findViewById(R.id.maps_text_servico);
        textClienteNome = view.findViewById(R.id.maps_text_cliente_nome);
        textEndereco = view.findViewById(R.id.maps_text_endereco);
        textObservacao = view.findViewById(R.id.maps_text_observacao);

        btnAtivarImg = view.findViewById(R.id.maps_btn_ativar_img);
        btnDesativarImg = view.findViewById(R.id.maps_btn_desativar_img);
        btnAtivar = view.findViewById(R.id.maps_btn_ativar);
        btnDesativar = view.findViewById(R.id.maps_btn_desativar);
        btnLocalizacao = view.findViewById(R.id.maps_btn_localizacao);
        btnSeguranca = view.findViewById(R.id.maps_btn_seguranca);
        btnAbrirGps = view.findViewById(R.id.maps_btn_abrir_gps);
        btnInfo = view.findViewById(R.id.maps_btn_info);
        viewBtn = view.findViewById(R.id.maps_layout_btn);
        btnChegou = view.findViewById(R.id.maps_btn_swipe_chegou);
        textDestinoSteps = view.findViewById(R.id.maps_text_destino_steps);
        viewFiltroFeminino = view.findViewById(R.id.maps_layout_filtro_feminino);
        switchFiltroFeminino = view.findViewById(R.id.maps_switch_filtro_feminino);
        btnProxima = view.findViewById(R.id.maps_btn_prox_viagem);
        textIgnoringBatteryOptimizations = view.findViewById(R.id.maps_text_ignoring_battery_optimizations);
        textMsgAlerta = view.findViewById(R.id.maps_text_msg_alerta);
        btnMacaneta = view.findViewById(R.id.maps_btn_macaneta);
        btnTarifaDinamica = view.findViewById(R.id.maps_btn_tarifa_dinamica);
        layoutViagem = view.findViewById(R.id.maps_layout_viagem);
        layoutEntrega = view.findViewById(R.id.maps_layout_entrega);
        progressHeader = view.findViewById(R.id.maps_progress_header);
        imgCliente = view.findViewById(R.id.maps_img_cliente);
        btnChat = view.findViewById(R.id.maps_btn_chat);
        btnAvisar = view.findViewById(R.id.maps_btn_swipe_avisar);
        viewDestinos = view.findViewById(R.id.maps_layout_destinos);
        btnAcao = view.findViewById(R.id.maps_btn_swipe_acao);
        btnEncontrarPassageiro = view.findViewById(R.id.maps_btn_encontrar_passageiro);

        btnEntregaInfo = view.findViewById(R.id.maps_btn_entrega_info);
        textEntregaServico = view.findViewById(R.id.maps_text_entrega_tipo);
        textEntregaEndereco = view.findViewById(R.id.maps_text_entrega_endereco);
        textEntregaObservacao = view.findViewById(R.id.maps_text_entrega_obs);
        btnEntregaChegou = view.findViewById(R.id.maps_btn_entrega_chegou);

        // Hides the activity-only controls and sets the on/off buttons from the stored state
        // before the listeners below are attached.
        iniciarViews();

        switchFiltroFeminino.setOnCheckedChangeListener(switchCheckedChangeListener);
        btnAtivarImg.setOnClickListener(btnAtivarClickListener);
        btnDesativarImg.setOnClickListener(btnDesativarClickListener);
        btnAtivar.setOnClickListener(btnAtivarClickListener);
        btnDesativar.setOnClickListener(btnDesativarClickListener);
        btnLocalizacao.setOnClickListener(btnLocationClickListener);
        btnSeguranca.setOnClickListener(btnSegurancaClickListener);
        btnAbrirGps.setOnClickListener(btnAbrirGpsClickListener);
        btnInfo.setOnClickListener(btnInfoClickListener);
        btnChegou.setOnActiveListener(btnChegouActiveListener);
        btnAcao.setOnActiveListener(btnAcaoActiveListener);
        btnChat.setOnClickListener(btnChatClickListener);
        btnAvisar.setOnActiveListener(btnAvisarActiveListener);
        btnEncontrarPassageiro.setOnClickListener(btnEncontrarPassageiroClickListener);
        btnProxima.setOnClickListener(btnProximaClickListener);
        textIgnoringBatteryOptimizations.setOnClickListener(textIgnoringBatteryOptimizationsClickListener);
        btnMacaneta.setOnClickListener(btnMacanetaClickListener);
        btnTarifaDinamica.setOnClickListener(btnTarifaDinamicaClickListener);

        btnEntregaInfo.setOnClickListener(btnEntregaInfoClickListener);
        btnEntregaChegou.setOnClickListener(btnEntregaChegouClickListener);

        // The key includes a trailing space, and every read, write and remove in this class uses
        // that exact spelling; a queued next request shows the next-trip button.
        if (sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0) == 0) {
            btnProxima.setVisibility(View.GONE);
        } else {
            btnProxima.setVisibility(View.VISIBLE);
        }

        // Starts polling for a GPS fix after mSecondsRefresh seconds; runnableGps keeps reposting
        // itself until the bound service has a location and then requests the map.
        mHandler = new Handler();
        mHandler.postDelayed(runnableGps, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);

        // All receivers are registered on the application context's LocalBroadcastManager and
        // unregistered one by one in onDestroy; a receiver added here must also be removed there.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br.com.wellaren.cluberlibrary.prestador.ACTION_PRESTADOR_ATIVO");
        intentFilter.addAction("ACTION_PRESTADOR_STATUS");
        intentFilter.addAction("ACTION_PRESTADOR_SALDO_ULTRAPASSOU_LIMITE");
        intentFilter.addAction("ACTION_PRESTADOR_SALDO_POSITIVO");
        intentFilter.addAction("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAtualizarReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_INICIAR_EMBARQUE");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mIniciarEmbarqueReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mStatusReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CONFIG_SISTEMA");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mConfigSistemaReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROXIMA_SOLICITACAO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mProximaSolicitacao, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_EMERGENCIA_OK");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSegurancaReceiver, intentFilter);

        intentFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, intentFilter);

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSolicitacaoReceiver, new IntentFilter("ACTION_ATUALIZAR_SOLICITACAO"));

        // Sets the female-filter row and the heat-map button from stored config;
        // mConfigSistemaReceiver repeats both calls when the config changes.
        showServicoFeminino();
        showBtnTarifaDinamica();

        //Suspensao Punicao
        if (sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false)) {

            // Hides both on/off controls whenever the suspension flag is set, including when no
            // end time is stored, because tratarSuspensaoPunicao hides them only when an end time
            // is present.
            btnAtivarImg.hide();
            btnAtivar.setVisibility(View.GONE);

            btnDesativarImg.hide();
            btnDesativar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Runs once getMapAsync delivers the map. Without location permission it keeps mMap but skips
     * the my-location layer, the centring and loading the active request.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LogUtil.e(TAG, "onMapReady");
        mMap = googleMap;

        if (!PermissionUtil.checkLocationPermission(getActivity())) {
            return;
        }

        // Allowed only because the permission check above returned true; the built-in locate
        // button is turned off because btnLocalizacao recentres the camera instead.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Read without a null check; runnableGps calls iniciarMapa only after mService returned a
        // non-null location.
        Location location = mService.getLocation();
        LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15f));

        // Loads the active request only now, because changeViewsTipo draws the marker and route
        // only when mMap is non-null.
        verificarAtividade();

        //Tabela Dinamica
        if (sharedPreferences.getBoolean("LIBERA_UTILIZA_TABELA_DINAMICA", false)) {
            // First heat-map fetch at the driver's own position; its callback schedules the
            // following refreshes.
            tarifaDinamica(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Asks the MapView for its GoogleMap; onMapReady receives it.
     */
    private void iniciarMapa() {
        mMapView.getMapAsync(this);
    }

    /**
     * Resets the activity-specific controls to hidden, then shows either the suspension banner or
     * the on/off buttons for the stored state.
     */
    private void iniciarViews() {
        btnAbrirGps.hide();
        btnSeguranca.hide();
        btnChat.setVisibility(View.GONE);
        layoutViagem.setVisibility(View.GONE);
        layoutEntrega.setVisibility(View.GONE);
        btnMacaneta.setVisibility(View.GONE);

        // While suspended, tratarSuspensaoPunicao decides what is shown and btnAtivarDesativar is
        // not called.
        boolean suspensaoPunicao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
        if (suspensaoPunicao) {
            tratarSuspensaoPunicao(suspensaoPunicao);
        } else {
            btnAtivarDesativar();
        }
    }

    /**
     * Stores and displays the new availability first, then, when chamarServidor is true, sends it
     * with a PUT. Callers pass false only when restoring a value after a server error, so no new
     * request starts.
     */
    private void ativarDesativar(boolean ativo, boolean chamarServidor) {

        // Activation needs GPS on. Otherwise a dialog offers the location settings screen, and
        // onActivityResult calls this method again with the same arguments when the user returns.
        if (ativo && !AppUtil.isGpsOn(activity, true)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_gps_desligado)
                    .setPositiveButton(R.string.dialog_gps_desligado_sim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();

            return;
        }

        // Written before the request, so the UI switches at once;
        // ativarDesativarVolleyCallback.onError switches it back.
        sharedPreferences.edit().putBoolean("PRESTADOR_ATIVO", ativo).commit();

        btnAtivarDesativar();

        if (chamarServidor) {
            String url = getString(R.string.server_url_webservices) + "Prestador/AtivarDesativar?prestadorID=" + String.valueOf(usuarioId) +
                    "&ativo=" + String.valueOf(ativo);

            Map<String, String> params = new HashMap<String, String>();

            // Reuses a dialog that is already showing, so quick repeated taps do not stack
            // spinners.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_maps_disponivel_processando), true, false);
            }

            // Tagged PRESTADOR_ATIVAR_DESATIVAR so onDestroy can cancel it.
            VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params, ativarDesativarVolleyCallback, "PRESTADOR_ATIVAR_DESATIVAR");
        }
    }

    /**
     * On success hides the spinner and plays the on/off sound for the stored state. On error shows
     * the server message or a default text and restores the previous value without calling the
     * server.
     */
    private VolleyCallback ativarDesativarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "ativarDesativarVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            playSoundOnOff();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "ativarDesativarVolleyCallback: onError: " + errorMessage);
            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_maps_disponivel_erro_default);
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            
            // Inverts the value saved before the request. For example, a failed activation left
            // true stored, so this stores false and redraws the buttons with no second request.
            ativarDesativar(!sharedPreferences.getBoolean("PRESTADOR_ATIVO", false), false);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Saves the female filter at once and, when chamarServidor is true, sends a PUT to
     * Prestador/<id> with the provider id and the flag.
     */
    private void ativarDesativarFeminino(boolean filtroFeminino, boolean chamarServidor) {
        sharedPreferences.edit().putBoolean("FILTRO_FEMININO", filtroFeminino).commit();

        if (chamarServidor) {
            String url = getString(R.string.server_url_webservices) + "Prestador/" + usuarioId;

            Map<String, String> params = new HashMap<String, String>();
            params.put("PrestadorID", String.valueOf(usuarioId));
            params.put("FiltroFeminino", String.valueOf(filtroFeminino));

            VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params, ativarDesativarFemininoVolleyCallback, "PRESTADOR_ATIVAR_DESATIVAR_FEMININO");
        }
    }

    /**
     * On error shows a fixed message and stores the opposite of the saved flag without a new
     * request; the switch itself is not redrawn here.
     */
    private VolleyCallback ativarDesativarFemininoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "ativarDesativarFemininoVolleyCallback: onSuccess: " + response.toString());
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "ativarDesativarFemininoVolleyCallback: onError: " + errorMessage);
            Toast.makeText(activity, R.string.msg_maps_filtro_feminino_erro_default, Toast.LENGTH_LONG).show();

            ativarDesativarFeminino(!sharedPreferences.getBoolean("FILTRO_FEMININO", false), false);
        }
    };

    /**
     * Each user toggle of the switch saves the flag and sends it to the server.
     */
    private CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ativarDesativarFeminino(b, true);
        }
    };

    /**
     * Shows Ativar or Desativar for PRESTADOR_ATIVO, syncs the switch with FILTRO_FEMININO and
     * recolours the action bar; it changes nothing while a suspension is stored.
     */
    private void btnAtivarDesativar() {
        boolean ativo = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        boolean filtroFeminino = sharedPreferences.getBoolean("FILTRO_FEMININO", false);

        boolean suspensaoPunicao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
        if (!suspensaoPunicao) {

            if (ativo) {
                btnAtivarImg.hide();
                btnAtivar.setVisibility(View.GONE);

                btnDesativarImg.show();
                btnDesativar.setVisibility(View.VISIBLE);

                // Starts both helper services each time the available state is redrawn, not only
                // when the user switches on.
                activity.startService(new Intent(activity, VerificarFcmService.class));

                activity.startService(new Intent(activity, AlertaNotificacaoIndicadorService.class));
            } else {
                btnAtivarImg.show();
                btnAtivar.setVisibility(View.VISIBLE);

                btnDesativarImg.hide();
                btnDesativar.setVisibility(View.GONE);
            }

            // The listener is removed around setChecked so that syncing from storage does not fire
            // ativarDesativarFeminino and send a PUT.
            switchFiltroFeminino.setOnCheckedChangeListener(null);
            switchFiltroFeminino.setChecked(filtroFeminino);
            switchFiltroFeminino.setOnCheckedChangeListener(switchCheckedChangeListener);

            //changeActionBarColor
            if(ClUber.Defaults.NAVIGATION_BAR_COR_ON_OFF){
                // The cast assumes the host is NavigationActivity; any failure is only printed and
                // the bar keeps its colour.
                try {
                    ((NavigationActivity) activity).getSupportActionBar().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(ativo ? R.color.nav_bar_on : R.color.nav_bar_off)));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both the image button and the text button share this listener, which turns availability on
     * with a server call.
     */
    private View.OnClickListener btnAtivarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ativarDesativar(true, true);
        }
    };

    /**
     * Shared by both off buttons; turns availability off with a server call.
     */
    private View.OnClickListener btnDesativarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ativarDesativar(false, true);
        }
    };

    /**
     * Places the single destination marker at the ride's next point, or at the delivery point when
     * there is no ride. The caller must make sure mMap and one of the two models are set.
     */
    private void changeMarker() {
        LatLng latLng = objSolicitacaoPrestador != null ? objSolicitacaoPrestador.getNextLatLng() : objSolicitacaoAndamentoEntrega.getLatLng();

        // Created once and then only moved; clearMapSolicitacao nulls it so a new request gets a
        // fresh marker.
        if (marker == null) {
            marker = mMap.addMarker(new MarkerOptions().position(latLng));
            if (markerIcon != null) marker.setIcon(markerIcon);
        } else {
            marker.setPosition(latLng);
        }
    }

    /**
     * Requests directions from the GPS position to the current target; mService must already have
     * a location.
     */
    private void listarPolyline() {
        Location location = mService.getLocation();
        LatLng latLngOrigin = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng latLngDestiny = objSolicitacaoPrestador != null ? objSolicitacaoPrestador.getNextLatLng() : objSolicitacaoAndamentoEntrega.getLatLng();
        // The request id goes into data and comes back to directionsCallback, which uses it to
        // drop routes that arrive after the active request has changed.
        long id = objSolicitacaoPrestador != null ? objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID() : objSolicitacaoAndamentoEntrega.getSolicitacaoID();

        Map<String, Object> data = new HashMap<>();
        data.put(Solicitacao.EXTRA_SOLICITACAO_ID, id);
        DirectionsRequest.getDirections(activity, latLngOrigin, latLngDestiny, directionsCallback, data, false);
    }

    /**
     * Draws the route only if the id it was requested for still matches the active ride or
     * delivery, which is -1 when neither exists. Any exception while drawing is printed and the
     * map stays as it is.
     */
    private DirectionsRequest.DirectionsCallback directionsCallback = new DirectionsRequest.DirectionsCallback() {
        @Override
        public void onSuccess(Directions directions, Map<String, Object> data) {
            if (activity != null) {
                try {
                    long solicitacaoID = (Long) data.get(Solicitacao.EXTRA_SOLICITACAO_ID);
                    long id = objSolicitacaoPrestador != null ? objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID() : objSolicitacaoAndamentoEntrega != null ? objSolicitacaoAndamentoEntrega.getSolicitacaoID() : -1;
                    if (id == solicitacaoID) {
                        List<LatLng> mDirections = directions.getPolyline();

                        // Every matching response draws a new line; the field keeps only the
                        // latest, and that is the one clearMapSolicitacao removes.
                        polyline = mMap.addPolyline(new PolylineOptions()
                                .addAll(mDirections)
                                .width(5)
                                .color(getResources().getColor(R.color.primary))
                                .geodesic(true)
                        );

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng latLng : mDirections) {
                            builder.include(latLng);
                        }

                        // Moves the marker to the route's last point, so it sits where the route
                        // ends rather than at the raw coordinates.
                        marker.setPosition(mDirections.get(mDirections.size() - 1));

                        // Fits the camera to every route point with no padding, then zooms out by
                        // half a step, for example from 14.2 to 13.7, so the route ends are not at
                        // the screen edge. A zoom of 0 is left as is.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));

                        float zoom = mMap.getCameraPosition().zoom;
                        zoom = zoom > 0 ? zoom - 0.5f : zoom;
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both failure paths show the same message, and only while the fragment still has an
        // activity.
        @Override
        public void onError(Exception ex, Map<String, Object> data) {
            if (activity != null) {
                Toast.makeText(activity, R.string.msg_maps_directions_erro_default, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void notFound(Map<String, Object> data) {
            if (activity != null) {
                Toast.makeText(activity, R.string.msg_maps_directions_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Recentres on the GPS position at zoom 15. It does nothing until the map is ready and the
     * service is bound with a location.
     */
    private View.OnClickListener btnLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMap != null && mBound) {
                Location location = mService.getLocation();
                if (location != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f));
                }
            }
        }
    };

    /**
     * Opens the safety dialog with this fragment as its target; mSegurancaReceiver greys the icon
     * when ACTION_EMERGENCIA_OK arrives.
     */
    private View.OnClickListener btnSegurancaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SegurancaDialogFragment segurancaDialogFragment = new SegurancaDialogFragment();
            segurancaDialogFragment.setTargetFragment(MapsFragment.this, 0);
            segurancaDialogFragment.show(getFragmentManager(), SegurancaDialogFragment.class.getSimpleName());
        }
    };

    /**
     * Handles availability and account broadcasts: it redraws the on/off state, sets or hides the
     * alert banner from the provider's balance and status, or reapplies the suspension state.
     */
    private BroadcastReceiver mAtualizarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAtualizarReceiver: " + intent.getAction());

            if (intent.getAction().equals("br.com.wellaren.cluberlibrary.prestador.ACTION_PRESTADOR_ATIVO")) {
                btnAtivarDesativar();

                //Servico Feminino
                showServicoFeminino();
            } else if (intent.getAction().equals("ACTION_PRESTADOR_STATUS")) {
                // The checks run in order and the first match wins: below the negative limit, then
                // compensation status 3, then provider status 4; any other status hides the
                // banner.
                Prestador objPrestador = (Prestador) intent.getSerializableExtra(Prestador.EXTRA_KEY);
                if (objPrestador.isAbaixoLimiteNegativo()) {
                    textMsgAlerta.setText(R.string.msg_dashboard_pre_negativo);
                    textMsgAlerta.setVisibility(View.VISIBLE);
                } else if (objPrestador.getStatusCompensacaoID() == 3L) {
                    textMsgAlerta.setText(R.string.msg_dashboard_pos_inadimplente);
                    textMsgAlerta.setVisibility(View.VISIBLE);
                } else if (objPrestador.getStatusPrestadorID() == 4L) {
                    textMsgAlerta.setText(R.string.msg_navigation_usuario_suspenso_punicao_temporaria);
                    textMsgAlerta.setVisibility(View.VISIBLE);
                } else {
                    textMsgAlerta.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals("ACTION_PRESTADOR_SALDO_ULTRAPASSOU_LIMITE")) {
                textMsgAlerta.setText(R.string.msg_dashboard_pre_negativo);
                textMsgAlerta.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals("ACTION_PRESTADOR_SALDO_POSITIVO")) {
                textMsgAlerta.setVisibility(View.GONE);
            } else if (intent.getAction().equals("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS")) {
                boolean suspensaoPunicao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
                tratarSuspensaoPunicao(suspensaoPunicao);
            }
        }
    };

    /**
     * When boarding starts, reloads the active request at once if the fragment is started;
     * otherwise the reload is deferred to the next onStart.
     */
    private BroadcastReceiver mIniciarEmbarqueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mIniciarEmbarqueReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_INICIAR_EMBARQUE")) {
                //Prestador iniciando a viagem.
                if (mIsRunning) {
                    verificarAtividade();
                } else {
                    mVerificarAtividade = true;
                }
            }
        }
    };

    /**
     * Shows the next-trip button when the extra is true; the extra defaults to false, which hides
     * it.
     */
    private BroadcastReceiver mProximaSolicitacao = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mProximaSolicitacaoReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_PROXIMA_SOLICITACAO")) {
                boolean proximaSolicitacao = intent.getBooleanExtra("EXTRA_PROXIMA_SOLICITACAO", false);
                btnProxima.setVisibility(!proximaSolicitacao ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * A cancellation broadcast clears the active request the same way a status poll does.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mStatusReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO")) {
                limparAtividadeAtiva();
            }
        }
    };

    /**
     * After a config update, redraws the female filter and heat-map button. If the heat map is
     * enabled and a location is known it fetches now, which also restarts the timer; if disabled
     * it removes the pending refresh.
     */
    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CONFIG_SISTEMA")) {

                //Servico Feminino
                showServicoFeminino();

                //Tabela Dinamica
                showBtnTarifaDinamica();
                // When enabled but no location is known yet, nothing is scheduled here.
                if (sharedPreferences.getBoolean("LIBERA_UTILIZA_TABELA_DINAMICA", false)) {
                    if (mService != null && mService.getLocation() != null) {
                        Location location = mService.getLocation();
                        tarifaDinamica(location.getLatitude(), location.getLongitude());
                    }
                } else {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(runnableTarifaDinamica);
                    }
                }
            }
        }
    };

    /**
     * Greys the safety icon once the emergency is confirmed.
     */
    private BroadcastReceiver mSegurancaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_EMERGENCIA_OK")) {
                btnSeguranca.setImageResource(R.drawable.ic_security_gray_24dp);
            }
        }
    };

    /**
     * Replaces the ad model forwarded when a ride is finished; an intent without the extra sets it
     * to null.
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
            }
        }
    };

    /**
     * Replaces the ride model from the broadcast and redraws; the delivery model is left as it is,
     * and the ride model takes precedence in changeViewsTipo.
     */
    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mSolicitacaoReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO")) {
                objSolicitacaoPrestador = (SolicitacaoPrestador) intent.getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
                changeViewsTipo();
            }
        }
    };

    /**
     * Keeps the GPS service reference on connect; disconnect clears only mBound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * Posted from onCreateView. It keeps reposting itself every mSecondsRefresh seconds until the
     * service has a location, then requests the map once and stops.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {

            LogUtil.d(TAG, "runnableGps");

            if (mService != null && mService.getLocation() != null) {
                iniciarMapa();
                mHandler.removeCallbacks(runnableGps);
            } else {
                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    /**
     * Reloads the active request id and its return and sale flags from storage. A positive id
     * queries that request; otherwise it asks the server for any request the provider should
     * follow.
     */
    public void verificarAtividade() {

        solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        flagDevolucao = sharedPreferences.getBoolean("ATIVO_DEVOLUCAO", false);
        flagVenda = sharedPreferences.getBoolean("ATIVO_VENDA", false);

        if (solicitacaoId > 0) {
            consultarSolicitacao();
        } else {
            verificarAcompanhar();
        }
    }

    /**
     * Shows the header progress bar and hides both activity panels and the quick-ride button while
     * the query runs; solicitacaoVolleyCallback hides the progress bar again.
     */
    private void consultarSolicitacao() {

        progressHeader.setVisibility(View.VISIBLE);

        layoutViagem.setVisibility(View.GONE);
        layoutEntrega.setVisibility(View.GONE);
        btnMacaneta.setVisibility(View.GONE);

        String url = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";

        Map<String, String> params = new HashMap<String, String>();
        params.put("prestadorID", String.valueOf(usuarioId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("devolucao", String.valueOf(flagDevolucao));
        params.put("venda", String.valueOf(flagVenda));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "PRESTADOR_SOLICITACAO_CONSULTAR");
    }

    /**
     * Keeps a ride only while it is waiting or in progress, and a delivery only while its
     * destination is in progress or the delivery itself is; every other answer clears the active
     * request. Only a kept ride starts status polling.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + response.toString());
            progressHeader.setVisibility(View.GONE);

            if (response.has("SolicitacaoPrestador")) {
                JSONArray jsonArray = response.getJSONArray("SolicitacaoPrestador");
                // An empty ride array means the server no longer knows this request, so the stored
                // state is cleared.
                if (jsonArray.length() == 0) {
                    limparAtividadeAtiva();
                } else {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    objSolicitacaoPrestador = SolicitacaoPrestador.decodeJson(jsonObject.toString());

                    // Only the first element is used. A ride in progress also stores its next
                    // destination id, so later code can find the leg being driven.
                    if (objSolicitacaoPrestador.getObjSolicitacao().isAguardando() || objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {

                        if (objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {
                            sharedPreferences.edit().putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoPrestador.getNextDestinoID()).commit();
                        }

                        changeViewsTipo();

                        // Starts status polling; each poll response schedules the next one.
                        mHandler.postDelayed(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO);
                    } else {
                        limparAtividadeAtiva();
                    }
                }
            } else if (response.has("SolicitacaoAndamentoEntrega")) {

                // Delivery kept when it has a destination (id above 0) that is in progress, or
                // when the delivery as a whole is in progress; its destination id is stored for
                // later lookups.
                objSolicitacaoAndamentoEntrega = SolicitacaoAndamentoEntrega.decodeJson(response.getString("SolicitacaoAndamentoEntrega"));
                if ((objSolicitacaoAndamentoEntrega.getDestinoID() > 0 && objSolicitacaoAndamentoEntrega.isDestinoAndamento()) || objSolicitacaoAndamentoEntrega.isAndamento()) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoAndamentoEntrega.getDestinoID());
                    editor.commit();

                    changeViewsTipo();
                } else {
                    limparAtividadeAtiva();
                }
            } else {
                limparAtividadeAtiva();
            }
        }

        // On error only the progress bar is hidden; the stored ids and current panels are left as
        // they are.
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            progressHeader.setVisibility(View.GONE);
        }
    };

    /**
     * Used when no request id is stored: asks the server for whatever the provider should follow,
     * and hides the quick-ride button first.
     */
    private void verificarAcompanhar() {

        btnMacaneta.setVisibility(View.GONE);

        String url = getString(R.string.server_url_webservices) + "Prestador/SolicitacoesAcompanhar";

        Map<String, String> params = new HashMap<String, String>();
        params.put("prestadorID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, acompanharVolleyCallback, "SOLICITACAO_ACOMPANHAR");
    }

    /**
     * Rebuilds the stored ids from the server's list of rides or its single delivery. An empty
     * ride list or an unknown response clears the active state, and errors are only logged.
     */
    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + response.toString());

            if (response.has("SolicitacaoPrestador")) {
                JSONArray jsonArray = response.getJSONArray("SolicitacaoPrestador");
                if (jsonArray.length() == 0) {
                    limparAtividadeAtiva();
                    return;
                } else {
                    // With several rides, a waiting ride is stored as the queued next request and
                    // any other ride becomes the active one; when several are not waiting, the
                    // last in list order wins. For example, waiting id 7 and travelling id 5 store
                    // next 7 and active 5, and the model becomes ride 5.
                    if (jsonArray.length() > 1) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        List<SolicitacaoPrestador> lstSolicitacaoPrestador = SolicitacaoPrestador.decodeJsonList(jsonArray.toString());
                        for (SolicitacaoPrestador solicitacaoPrestador : lstSolicitacaoPrestador) {
                            if (solicitacaoPrestador.getObjSolicitacao().isAguardando()) {
                                editor.putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", solicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
                            } else {
                                editor.putLong("ATIVO_SOLICITACAO_ID", solicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
                                editor.putLong("KEY_ATIVO_DESTINO_ID", solicitacaoPrestador.getNextDestinoID());
                                objSolicitacaoPrestador = solicitacaoPrestador;
                            }
                        }

                        // This branch redraws and starts polling without checking the active
                        // ride's status, unlike the single-ride branch below.
                        editor.commit();

                        changeViewsTipo();

                        mHandler.postDelayed(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO);
                    } else {

                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        objSolicitacaoPrestador = SolicitacaoPrestador.decodeJson(jsonObject.toString());

                        // A single ride is kept only if waiting or travelling; any queued next id
                        // is removed because nothing else is pending.
                        if (objSolicitacaoPrestador.getObjSolicitacao().isAguardando() || objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("ATIVO_PROXIMA_SOLICITACAO_ID ");
                            editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
                            if (objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {
                                editor.putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoPrestador.getNextDestinoID());
                            }
                            editor.commit();

                            changeViewsTipo();

                            mHandler.postDelayed(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO);
                        } else {
                            limparAtividadeAtiva();
                        }
                    }
                }

                // Not reached on the empty-list return above; otherwise shows the next-trip button
                // when a queued id remains.
                if (sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0) == 0) {
                    btnProxima.setVisibility(View.GONE);
                } else {
                    btnProxima.setVisibility(View.VISIBLE);
                }
            } else if (response.has("SolicitacaoAndamentoEntrega")) {
                // A decoded delivery replaces the active id and destination id and removes any
                // queued ride; a null decode result clears the active state.
                objSolicitacaoAndamentoEntrega = SolicitacaoAndamentoEntrega.decodeJson(response.getString("SolicitacaoAndamentoEntrega"));
                if (objSolicitacaoAndamentoEntrega != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("ATIVO_PROXIMA_SOLICITACAO_ID ");
                    editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoAndamentoEntrega.getSolicitacaoID());
                    editor.putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoAndamentoEntrega.getDestinoID());
                    editor.commit();

                    changeViewsTipo();
                } else {
                    limparAtividadeAtiva();
                }
            } else {
                limparAtividadeAtiva();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
        }
    };

    /**
     * Removes the destination marker and route and nulls both fields, so the next changeMarker and
     * listarPolyline start over.
     */
    private void clearMapSolicitacao() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }

        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    /**
     * Redraws every activity panel from the two model fields: ride first, then delivery, then the
     * idle layout. It is called after every local state change, and marker and route are drawn
     * only when the map is ready.
     */
    public void changeViewsTipo() {

        // The old marker and route are removed only when the map exists; both fields are null
        // before the map is ready anyway.
        if (mMap != null) {
            clearMapSolicitacao();
        }

        textDestinoSteps.setText(null);
        viewDestinos.setVisibility(View.GONE);

        btnAcao.setVisibility(View.VISIBLE);
        btnAvisar.setVisibility(View.GONE);
        btnEncontrarPassageiro.setVisibility(View.GONE);

        // Common reset before the branches: the action swipe is shown and the on/off buttons
        // follow the stored state; the ride branch may override both.
        showAtivarDesativar(true);

        if (objSolicitacaoPrestador != null) {

            //Botao de Rota
            boolean btnRota = sharedPreferences.getBoolean("EXIBIR_BOTAO_ROTA", ClUber.Defaults.EXIBIR_BOTAO_ROTA);
            // The route button's visibility comes from stored config, falling back to the library
            // default.
            if (btnRota) {
                btnAbrirGps.show();
            } else {
                btnAbrirGps.hide();
            }

            layoutViagem.setVisibility(View.VISIBLE);

            //Chat
            boolean exibeChat = sharedPreferences.getBoolean("EXIBE_CHAT", ClUber.Defaults.EXIBE_CHAT);
            // The chat button is hidden for returns and sales even when chat is enabled.
            if (exibeChat) {
                btnChat.setVisibility(flagDevolucao || flagVenda ? View.GONE : View.VISIBLE);
            } else {
                btnChat.setVisibility(View.GONE);
            }

            btnSeguranca.show();

            //Tipo de Servico
            textServico.setText(objSolicitacaoPrestador.getServicoDescricao(activity));

            //Imagem do passageiro
            if (!TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
                // Loads the client photo with a half-size thumbnail first and falls back to the
                // profile icon on error.
                Glide.with(activity)
                        .load(objSolicitacaoPrestador.getClienteFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .error(R.drawable.ic_profile)
                        .into(imgCliente);
            } else {
                imgCliente.setImageResource(R.drawable.ic_profile);
            }

            //Nome do passageiro
            textClienteNome.setText(objSolicitacaoPrestador.getClienteNome());

            // While waiting, the panel shows the pickup address. Once the provider has arrived,
            // the action swipe reads Iniciar; before that, only the notify swipe is shown and the
            // on/off buttons are hidden.
            if (objSolicitacaoPrestador.getObjSolicitacao().isAguardando()) {
                textEndereco.setText(objSolicitacaoPrestador.getObjSolicitacao().getOrigemEndereco());
                textObservacao.setText(objSolicitacaoPrestador.getObjSolicitacao().getOrigemObservacao());
                textObservacao.setVisibility(TextUtils.isEmpty(objSolicitacaoPrestador.getObjSolicitacao().getOrigemObservacao()) ? View.GONE : View.VISIBLE);

                if (objSolicitacaoPrestador.getObjSolicitacao().getPrestadorChegouOrigem()) {
                    //chegou na origem
                    btnEncontrarPassageiro.setVisibility(View.GONE);

                    btnAcao.setVisibility(View.VISIBLE);
                    btnAcao.setText(getString(R.string.maps_btn_iniciar));

                    btnAvisar.setVisibility(View.GONE);

                    showAtivarDesativar(true);
                } else {
                    //nao chegou na origem
                    btnAcao.setVisibility(View.GONE);

                    btnAvisar.setVisibility(View.VISIBLE);

                    showAtivarDesativar(false);

                    // The local variable shadows the field, which is why the field is reached
                    // through this.
                    boolean btnEncontrarPassageiro = sharedPreferences.getBoolean("TELA_ENCONTRAR_PASSAGEIRO", ClUber.Defaults.TELA_ENCONTRAR_PASSAGEIRO);
                    if (btnEncontrarPassageiro) {
                        this.btnEncontrarPassageiro.setVisibility(View.VISIBLE);
                    } else {
                        this.btnEncontrarPassageiro.setVisibility(View.GONE);
                    }
                }
            } else if (objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {
                btnAcao.setText(getString(R.string.maps_btn_finalizar));

                // A ride with no destinations shows "--" as address and recentres on the driver,
                // since there is no target point.
                if (objSolicitacaoPrestador.getLstDestino().isEmpty()) {
                    textEndereco.setText("--");
                    textObservacao.setText(null);
                    btnLocalizacao.callOnClick();
                } else {
                    Destino destino = objSolicitacaoPrestador.getNextDestino();
                    textEndereco.setText(destino.getDestinoEndereco());
                    textObservacao.setText(destino.getObservacao());
                    textObservacao.setVisibility(TextUtils.isEmpty(destino.getObservacao()) ? View.GONE : View.VISIBLE);

                    // For any destination except the last, the arrived swipe and a step counter
                    // are shown and the finish swipe is hidden. The counter fills the format with
                    // the destination's sequence and the list size, for example 2 and 3 for the
                    // second of three stops.
                    if (!objSolicitacaoPrestador.isUltimoDestino(destino)) {
                        btnChegou.setText(getString(R.string.maps_btn_chegou));

                        textDestinoSteps.setText(String.format(getString(R.string.maps_destino_steps), destino.getSequencia(), objSolicitacaoPrestador.getLstDestino().size()));
                        viewDestinos.setVisibility(View.VISIBLE);

                        btnAcao.setVisibility(View.GONE);
                    }
                }
            }

            // A marker and route are drawn when there is a point to aim at: a destination, or the
            // pickup while waiting.
            if (mMap != null && (!objSolicitacaoPrestador.getLstDestino().isEmpty() || objSolicitacaoPrestador.getObjSolicitacao().isAguardando())) {
                changeMarker();
                listarPolyline();
            }
            // Heat-map markers are hidden whenever a ride or delivery is shown, and shown again
            // only in the idle branch.
            setCirclesMarkersVisible(false);
        } else if (objSolicitacaoAndamentoEntrega != null) {
            // Delivery layout: its chat uses a separate config key that defaults to false, and the
            // marker and route are drawn whenever the map is ready.
            layoutEntrega.setVisibility(View.VISIBLE);

            //Botao de Rota
            boolean btnRota = sharedPreferences.getBoolean("EXIBIR_BOTAO_ROTA", ClUber.Defaults.EXIBIR_BOTAO_ROTA);
            if (btnRota) {
                btnAbrirGps.show();
            } else {
                btnAbrirGps.hide();
            }

            //Chat
            boolean exibeChat = sharedPreferences.getBoolean("EXIBE_CHAT_ENTREGA", false);
            if (exibeChat) {
                btnChat.setVisibility(View.VISIBLE);
            } else {
                btnChat.setVisibility(View.GONE);
            }

            btnSeguranca.show();

            textEntregaServico.setText(objSolicitacaoAndamentoEntrega.getTipoDescricao(getResources()));
            textEntregaEndereco.setText(objSolicitacaoAndamentoEntrega.getEndereco());
            textEntregaObservacao.setText(objSolicitacaoAndamentoEntrega.getObs());
            AppUtil.setVisibleTextView(textEntregaObservacao);

            if (mMap != null) {
                changeMarker();
                listarPolyline();
            }
            setCirclesMarkersVisible(false);
        } else {
            // Idle layout: hides the route, chat and safety controls, shows the quick-ride button
            // if allowed and shows the heat-map markers.
            btnAbrirGps.hide();
            layoutViagem.setVisibility(View.GONE);
            layoutEntrega.setVisibility(View.GONE);
            btnMacanetaShow();

            btnChat.setVisibility(View.GONE);

            btnSeguranca.hide();

            setCirclesMarkersVisible(true);
        }
    }

    /**
     * With no destination on a ride in progress, opens maps at the driver's own position;
     * otherwise starts navigation to the ride's next point or to the delivery coordinates.
     */
    private View.OnClickListener btnAbrirGpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (objSolicitacaoPrestador != null) {
                //Viagem sem destino: abre o mapa na localizacao atual
                if (objSolicitacaoPrestador.getObjSolicitacao().isViagem() && objSolicitacaoPrestador.getLstDestino().isEmpty()) {
                    // The two strings passed are the current latitude and longitude, despite the
                    // variable names.
                    if (mBound) {
                        Location location = mService.getLocation();
                        if (location != null) {
                            String origem = String.valueOf(location.getLatitude());
                            String destino = String.valueOf(location.getLongitude());
                            AppUtil.openMaps(activity, origem, destino);
                        }
                    }
                } else {
                    LatLng latLng = objSolicitacaoPrestador.getNextLatLng();
                    String latitude = String.valueOf(latLng.latitude);
                    String longitude = String.valueOf(latLng.longitude);
                    AppUtil.openMapsNavigation(activity, latitude, longitude);
                }
            } else if (objSolicitacaoAndamentoEntrega != null) {
                AppUtil.openMapsNavigation(activity, objSolicitacaoAndamentoEntrega.getLatitude(), objSolicitacaoAndamentoEntrega.getLongitude());
            }
        }
    };

    /**
     * Opens chat for the active ride (type 0, destination 0) or delivery (type 4 with its
     * destination id); with neither active, it still opens with id 0.
     */
    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            long solicitacaoId = 0;
            long destinoId = 0;
            // Defaults apply when neither model is set.
            int tipo = 0;
            if (objSolicitacaoPrestador != null) {
                solicitacaoId = objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
                tipo = 0;
            } else if (objSolicitacaoAndamentoEntrega != null) {
                solicitacaoId = objSolicitacaoAndamentoEntrega.getSolicitacaoID();
                destinoId = objSolicitacaoAndamentoEntrega.getDestinoID();
                tipo = 4;
            }

            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
            intent.putExtra(Destino.EXTRA_DESTINO_ID, destinoId);
            intent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, tipo);
            startActivity(intent);
        }
    };

    /**
     * Reports arrival at the ride's next destination; the swipe is shown only for destinations
     * before the last.
     */
    private OnActiveListener btnChegouActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {
            Destino destino = objSolicitacaoPrestador.getNextDestino();
            chegou(destino);
        }
    };

    /**
     * When waiting, starts the ride only after arrival at pickup. While travelling, finishes at
     * the next destination, or with no destination when the list is empty.
     */
    private OnActiveListener btnAcaoActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {

            if (objSolicitacaoPrestador.getObjSolicitacao().isAguardando()) {
                if (objSolicitacaoPrestador.getObjSolicitacao().getPrestadorChegouOrigem()) {
                    iniciarViagem();
                }
            } else if (objSolicitacaoPrestador.getObjSolicitacao().isViagem()) {
                Destino destino = objSolicitacaoPrestador.getLstDestino().isEmpty() ? null : objSolicitacaoPrestador.getNextDestino();
                finalizarViagem(destino);
            }
        }
    };

    /**
     * Tells the client that the provider has arrived at pickup.
     */
    private OnActiveListener btnAvisarActiveListener = new OnActiveListener() {
        @Override
        public void onActive() {
            avisar();
        }
    };

    /**
     * Uses the same navigation as the route button.
     */
    private View.OnClickListener btnEncontrarPassageiroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnAbrirGps.callOnClick();
        }
    };

    /**
     * POSTs the ride start with the current GPS position when known; urlLocationParams adds its
     * parameters after the existing query string.
     */
    private void iniciarViagem() {

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_realizar_retirada_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/IniciarViagem" +
                "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
        url += urlLocationParams();

        HashMap<String, String> params = new HashMap<String, String>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, iniciarVolleyCallback, "PRESTADOR_SOLICITACAO_INICIAR");
    }

    /**
     * On success marks the ride with status 3 locally, stores the next destination id and redraws
     * without waiting for the next poll; it may also open navigation at once when
     * ABRIR_ROTA_AUTOMATICO is set.
     */
    private VolleyCallback iniciarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "iniciarVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            objSolicitacaoPrestador.getObjSolicitacao().setStatusSolicitacaoID(3L);
            sharedPreferences.edit().putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoPrestador.getNextDestinoID()).commit();

            changeViewsTipo();

            if(sharedPreferences.getBoolean("ABRIR_ROTA_AUTOMATICO", ClUber.Defaults.ABRIR_ROTA_AUTOMATICO)){
                btnAbrirGps.callOnClick();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "iniciarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The server message is shown when present; otherwise a default text.
            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_solicitacao_realizar_retirada_erro_default);

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * POSTs arrival at the given destination, with the GPS position appended when known.
     */
    private void chegou(Destino destino) {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_maps_solicitacao_chegou_parada_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/Chegou" +
                "?destinoID=" + destino.getDestinoID();
        url += urlLocationParams();

        HashMap<String, String> params = new HashMap<String, String>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, chegouVolleyCallback, "PRESTADOR_DESTINO_CHEGOU");
    }

    /**
     * On success marks the next destination as reached, then stores whatever next destination id
     * the model now reports and redraws; navigation may open automatically as after a start.
     */
    private VolleyCallback chegouVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "chegouVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            objSolicitacaoPrestador.getNextDestino().setChegou(true);
            sharedPreferences.edit().putLong("KEY_ATIVO_DESTINO_ID", objSolicitacaoPrestador.getNextDestinoID()).commit();

            changeViewsTipo();

            if(sharedPreferences.getBoolean("ABRIR_ROTA_AUTOMATICO", ClUber.Defaults.ABRIR_ROTA_AUTOMATICO)){
                btnAbrirGps.callOnClick();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "chegouVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_maps_solicitacao_chegou_parada_erro_default);

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * POSTs the finish for the active ride, with the destination id only when one is given and the
     * GPS position when known.
     */
    private void finalizarViagem(Destino destino) {

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_realizar_entrega_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/FinalizarViagem" +
                "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();
        if (destino != null) {
            url += "&destinoID=" + destino.getDestinoID();
        }
        url += urlLocationParams();

        HashMap<String, String> params = new HashMap<String, String>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, finalizarVolleyCallback, "PRESTADOR_SOLICITACAO_FINALIZAR");
    }

    /**
     * On success replaces the model with the ride returned by the server, opens the confirmation
     * screen with it and the ad model, then clears the active state, which may load a queued next
     * request.
     */
    private VolleyCallback finalizarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "finalizarVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            objSolicitacaoPrestador = SolicitacaoPrestador.decodeJson(response.getString("SolicitacaoPrestador"));

            Intent intent = new Intent(activity, SolicitacaoOkActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            startActivity(intent);

            //Limpar
            limparAtividadeAtiva();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "finalizarVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = errorMessage.getMessage();
            if (message.isEmpty())
                message = getString(R.string.msg_solicitacao_realizar_entrega_erro_default);

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * POSTs the client notice for the active ride; the dialog is shown before the request starts.
     */
    private void avisar() {

        String url = getString(R.string.server_url_webservices) + "Solicitacao/AvisarPassageiro";
        url += "?solicitacaoID=" + objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();

        HashMap<String, String> params = new HashMap<>();
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_maps_avisar_passageiro_processando), true, false);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, avisarVolleyCallback, "AVISAR_PASSAGEIRO");
    }

    /**
     * On success records the arrival at pickup locally, so the redraw replaces the notify swipe
     * with the Iniciar swipe.
     */
    private VolleyCallback avisarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "avisarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) progressDialog.dismiss();

            objSolicitacaoPrestador.getObjSolicitacao().setPrestadorChegouOrigem(true);

            changeViewsTipo();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avisarVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            Toast.makeText(activity, R.string.msg_maps_avisar_passageiro_erro_default, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Clears both models and stops status polling before redrawing, so changeViewsTipo shows the
     * idle layout.
     */
    private void resetViews() {
        objSolicitacaoPrestador = null;
        objSolicitacaoAndamentoEntrega = null;

        mHandler.removeCallbacks(runnableSolicitacaoStatus);

        changeViewsTipo();
    }

    /**
     * Ends the active request: tells any open chat to close, removes every active-request key, and
     * when a next request is queued, makes it the active one and loads it.
     */
    private void limparAtividadeAtiva() {

        // Read before the keys are removed, so the chat close and the service check below refer to
        // the request that is ending.
        long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        //Fechar o Activity do Chat, se o mesmo estiver aberto
        Intent intent = new Intent("ACTION_CHAT_CLOSE");
        intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        // The return and sale flags are removed too, so a queued request is queried with both
        // false.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.remove("KEY_ATIVO_DESTINO_ID");
        editor.remove("ATIVO_DEVOLUCAO");
        editor.remove("ATIVO_VENDA");
        editor.remove("ATIVO_TRAJETO_ALTERADO");
        editor.remove("GEOLOCALIZACAO_INDEX");

        if (sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0) != 0) {

            btnProxima.setVisibility(View.GONE);

            // The queued id becomes the active one and is committed before verificarAtividade,
            // which reads it back from storage and so calls consultarSolicitacao.
            editor.putLong("ATIVO_SOLICITACAO_ID", sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0));
            editor.remove("ATIVO_PROXIMA_SOLICITACAO_ID ");
            editor.commit();

            resetViews();
            verificarAtividade();
        } else {
            editor.commit();
            resetViews();
        }

        //Limpar a variavel de RecebeuSolicitacao
        RecebeuSolicitacaoService.checkSolicitacaoID(activity, solicitacaoId, true);
    }

    /**
     * Polls the active ride's status with the same parameters as consultarSolicitacao. Without a
     * ride model it sends nothing, and since only the callback reposts, polling stops.
     */
    private Runnable runnableSolicitacaoStatus = new Runnable() {
        @Override
        public void run() {
            if (objSolicitacaoPrestador != null) {
                long id = objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();

                String url = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";

                Map<String, String> params = new HashMap<String, String>();
                params.put("prestadorID", String.valueOf(usuarioId));
                params.put("acompOuHist", "");
                params.put("solicitacaoID", String.valueOf(id));
                params.put("devolucao", String.valueOf(flagDevolucao));
                params.put("venda", String.valueOf(flagVenda));

                VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoStatusVolleyCallback, "SOLICITACAO_STATUS");
            }
        }
    };

    /**
     * Reposts before parsing, so a malformed response that throws still leaves the next poll
     * scheduled; only the first array element is checked.
     */
    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onSuccess: " + response.toString());

            mHandler.postDelayed(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO);

            JSONArray jsonArray = response.getJSONArray("SolicitacaoPrestador");
            SolicitacaoPrestador solicitacaoPrestador = SolicitacaoPrestador.decodeJson(jsonArray.getJSONObject(0).toString());

            processarStatus(solicitacaoPrestador);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onError: " + errorMessage);
            mHandler.postDelayed(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO);
        }
    };

    /**
     * Handles results from the detail and action screens and from the location settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SOLICITACAO) {

            if (resultCode == Activity.RESULT_OK) {

                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);
                boolean parou = data.getBooleanExtra(EXTRA_PAROU, false);
                boolean suspenso = data.getBooleanExtra(EXTRA_SUSPENSO, false);
                // A cancelled or stopped request is cleared locally. A suspension reported by the
                // same screen is broadcast so mAtualizarReceiver reapplies the suspension state
                // from storage.
                if (cancelado || parou) {
                    limparAtividadeAtiva();

                    if (suspenso) {
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS"));
                    }
                }
            }
        } else if (requestCode == ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE) {
            // Runs whatever the settings result code is; ativarDesativar checks GPS again and
            // shows the dialog again if it is still off.
            ativarDesativar(true, true);
        }
    }

    /**
     * Binds to the GPS service on each start, runs a reload deferred while stopped, and rechecks
     * the battery optimization hint.
     */
    @Override
    public void onStart() {
        super.onStart();
        mIsRunning = true;

        Intent intent = new Intent(activity, GpsServiceBind.class);
        mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Clears the flag before reloading, so a single deferred boarding event causes only one
        // reload.
        if (mVerificarAtividade) {
            mVerificarAtividade = false;
            verificarAtividade();
        }

        isIgnoringBatteryOptimizations();
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsRunning = false;

        // Unbind from the service, also when it never connected or has dropped
        if (mBindRequested) {
            activity.unbindService(mConnection);
            mBindRequested = false;
        }
        // Cleared here too, because unbinding does not necessarily trigger onServiceDisconnected.
        mBound = false;
    }

    /**
     * Forwards resume to the MapView, as its API requires.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Stops all three timers, releases the sound player, cancels the tagged requests, unregisters
     * every receiver registered in onCreateView, and closes any open progress dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnableTarifaDinamica);
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        // Only the listed tags are cancelled; a new tagged request needs its tag added here to be
        // cancelled on destroy.
        VolleyController.getInstance(activity).cancelRequest("PRESTADOR_ATIVAR_DESATIVAR",
                "PRESTADOR_ATIVAR_DESATIVAR_FEMININO",
                "PRESTADOR_SOLICITACAO_CONSULTAR",
                "SOLICITACAO_ACOMPANHAR",
                "AVISAR_PASSAGEIRO",
                "PRESTADOR_SOLICITACAO_INICIAR",
                "PRESTADOR_DESTINO_CHEGOU",
                "PRESTADOR_SOLICITACAO_FINALIZAR",
                "SOLICITACAO_STATUS",
                "DIRECTIONS_API");

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAtualizarReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mIniciarEmbarqueReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mStatusReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mConfigSistemaReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mProximaSolicitacao);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSegurancaReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Returns "&latitude=...&longitude=..." from the last GPS fix, for example
     * "&latitude=1.5&longitude=-2.25", or an empty string when not bound or without a fix. It
     * always starts with "&", so the URL must already have a query string.
     */
    private String urlLocationParams() {

        String url = "";

        if (mBound) {
            Location location = mService.getLocation();
            if (location != null) {
                url += "&latitude=" + location.getLatitude();
                url += "&longitude=" + location.getLongitude();
            }
        }

        return url;
    }

    /**
     * Shows the female filter only when no fixed gender is configured (a value of 0 or less), the
     * stored GENERO is 2 and SERVICO_FEMININO is true.
     */
    private void showServicoFeminino() {
        boolean showFeminino = false;

        if (ClUber.Defaults.GENERO_ID_FIXO <= 0) {
            long genero_id = sharedPreferences.getLong("GENERO", 0);
            if (genero_id == 2L) {
                showFeminino = sharedPreferences.getBoolean("SERVICO_FEMININO", false);
            }
        }

        viewFiltroFeminino.setVisibility(showFeminino ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the detail screen with no extras and the shared request code, so a cancel or stop
     * result reaches onActivityResult.
     */
    private View.OnClickListener btnProximaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
            startActivityForResult(intent, REQUEST_SOLICITACAO);
        }
    };

    /**
     * Shows the on/off control for the stored state when botaoAtivar is true and hides both when
     * it is false. While suspended it applies the suspension state and hides both as well.
     */
    private void showAtivarDesativar(boolean botaoAtivar) {
        int visibilityAtivar = View.GONE;
        int visibilityDesativar = View.GONE;

        //Suspensao Punicao
        boolean suspensaoPunicao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
        if (suspensaoPunicao) {
            tratarSuspensaoPunicao(suspensaoPunicao);
        } else if (botaoAtivar) {
            boolean isAtivo = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
            visibilityAtivar = isAtivo ? View.GONE : View.VISIBLE;
            visibilityDesativar = isAtivo ? View.VISIBLE : View.GONE;
        }

        // FloatingActionButton visibility goes through show and hide, while the text buttons take
        // the computed visibility directly.
        if (visibilityAtivar == View.VISIBLE) {
            btnAtivarImg.show();
        } else {
            btnAtivarImg.hide();
        }

        if (visibilityDesativar == View.VISIBLE) {
            btnDesativarImg.show();
        } else {
            btnDesativarImg.hide();
        }

        btnAtivar.setVisibility(visibilityAtivar);
        btnDesativar.setVisibility(visibilityDesativar);
    }

    /**
     * Plays the online or offline sound for the stored state, only when the sound setting is on,
     * the ringer is in normal mode and ring volume is above 0; any playback error is printed.
     */
    private void playSoundOnOff() {
        boolean onOff = sharedPreferences.getBoolean("SOM_PRESTADOR_ON_OFF", ClUber.Defaults.SOM_PRESTADOR_ON_OFF);
        if (onOff) {
            try {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    Uri uri;
                    // The variable is reused: here it holds the availability state that selects
                    // the sound.
                    onOff = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
                    if (onOff) {
                        //Ligou
                        uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.uber_online);
                    } else {
                        //Desligou
                        uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.uber_offline);
                    }

                    // The previous player is released before a new one is created, so only one
                    // exists at a time.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }

                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(activity, uri);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 23 and later opens the in-app web view with argument 1; on older versions nothing
     * happens.
     */
    private View.OnClickListener textIgnoringBatteryOptimizationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    AppUtil.openWebView(activity, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Hides the hint first, then shows it on API 23 and later when the app is not exempt from
     * battery optimizations.
     */
    private void isIgnoringBatteryOptimizations() {
        textIgnoringBatteryOptimizations.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powMan = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (powMan != null && !powMan.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    textIgnoringBatteryOptimizations.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares a polled ride with the current model. A new status replaces the model and, for
     * status 6 or 9, clears the request and shows the cancellation notice; with the same status, a
     * higher route-change counter updates and redraws.
     */
    private void processarStatus(SolicitacaoPrestador solicitacaoPrestador) {

        // The whole if/else below depends on this if; without a model nothing happens.
        if (objSolicitacaoPrestador != null)
            //Se o status da solicitacao foi alterado...
            if (solicitacaoPrestador.getObjSolicitacao().getStatusSolicitacaoID() != objSolicitacaoPrestador.getObjSolicitacao().getStatusSolicitacaoID()) {

                objSolicitacaoPrestador = solicitacaoPrestador;

                long statusSolicitacaoID = objSolicitacaoPrestador.getObjSolicitacao().getStatusSolicitacaoID();
                // For other new statuses the model is replaced but not redrawn here.
                if (statusSolicitacaoID == 6L || statusSolicitacaoID == 9L) {

                    //Limpar toda a atividade em andamento
                    limparAtividadeAtiva();

                    if (!CanceladoActivity.mCreated) {
                        Intent intent = new Intent(activity, CanceladoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_IDENTIFICADOR", "CA");
                        intent.putExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, statusSolicitacaoID);
                        startActivity(intent);
                    }
                }

            } else {
                // The route-change counter only ever grows. For example, local 1, server 2 and
                // stored 1 store 2, redraw and show the notice; a later poll with 2 is not greater
                // than the local 2 and does nothing.
                if (solicitacaoPrestador.getObjSolicitacao().getTrajetoAlterado() > objSolicitacaoPrestador.getObjSolicitacao().getTrajetoAlterado()) {
                    objSolicitacaoPrestador = solicitacaoPrestador;

                    // The stored counter shows the notice only once per change, even when the
                    // local model's counter is lower, as it is after the fragment is recreated.
                    int trajetoAlterado = sharedPreferences.getInt("ATIVO_TRAJETO_ALTERADO", 0);
                    if (objSolicitacaoPrestador.getObjSolicitacao().getTrajetoAlterado() > trajetoAlterado) {
                        sharedPreferences.edit().putInt("ATIVO_TRAJETO_ALTERADO", objSolicitacaoPrestador.getObjSolicitacao().getTrajetoAlterado()).commit();

                        changeViewsTipo();

                        // CanceladoActivity.mCreated keeps a second copy of the notice from
                        // opening while one is already shown.
                        if (!CanceladoActivity.mCreated) {
                            Intent intent = new Intent(activity, CanceladoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("EXTRA_IDENTIFICADOR", "AT");
                            startActivity(intent);
                        }
                    }
                }
            }
    }

    /**
     * Shows the quick-ride button when both flags are on and no suspension is stored. It never
     * hides the button; callers hide it beforehand.
     */
    private void btnMacanetaShow() {
        if (sharedPreferences.getBoolean("KEY_PRESTADOR_CRIAR_CORRIDA", false) && sharedPreferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false)) {
            if (!sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false)) {
                btnMacaneta.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the quick-ride screen.
     */
    private View.OnClickListener btnMacanetaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(activity, MacanetaActivity.class));
        }
    };

    //Verificar Tarifa Dinamica
    private Runnable runnableTarifaDinamica = new Runnable() {
        // Refreshes the heat map at the GPS position, whose callback schedules the next run;
        // without a fix it retries after the default number of minutes.
        @Override
        public void run() {
            LogUtil.d(TAG, "runnableTarifaDinamica");

            if (mService != null && mService.getLocation() != null) {
                Location location = mService.getLocation();
                tarifaDinamica(location.getLatitude(), location.getLongitude());
            } else {
                callRunnableTarifaDinamica(ClUber.Defaults.TEMPO_PRESTADOR_TABELA_DINAMICA);
            }
        }
    };

    /**
     * Fetches the heat map for the camera centre rather than the GPS position, so the driver can
     * check an area they have panned to; it does nothing before the map exists.
     */
    private View.OnClickListener btnTarifaDinamicaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMap == null) {
                return;
            }
            LatLng latLng = mMap.getCameraPosition().target;
            tarifaDinamica(latLng.latitude, latLng.longitude);
        }
    };

    /**
     * Removes any pending refresh first, so at most one is scheduled, and returns without fetching
     * once the fragment is closed, which ends the refresh loop.
     */
    private void tarifaDinamica(double latitude, double longitude) {

        mHandler.removeCallbacks(runnableTarifaDinamica);

        if (isClosed()) {
            return;
        }

        String url = getString(R.string.server_url_webservices) + "TabelaDinamica/HeatMap";

        Map<String, String> params = new HashMap<String, String>();
        params.put("prestadorID", String.valueOf(usuarioId));
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, tarifaDinamicaVolleyCallback, "TARIFA_DINAMICA");
    }

    /**
     * Parses ModelHeatMap with Gson, schedules the next refresh with the interval the server
     * returned, then redraws; an error schedules with the default interval.
     */
    private VolleyCallback tarifaDinamicaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            ModelHeatMap modelHeatMap = new Gson().fromJson(response.getString("ModelHeatMap"), ModelHeatMap.class);

            callRunnableTarifaDinamica(modelHeatMap.getTempoVerificacao());

            addHeatMap(modelHeatMap.getLstRetornoHeatMap());
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "tarifaDinamicaVolleyCallback: onError: " + errorMessage);
            callRunnableTarifaDinamica(ClUber.Defaults.TEMPO_PRESTADOR_TABELA_DINAMICA);
        }
    };

    /**
     * The interval is in minutes: 5 posts after 300000 ms. A value of 0 or less schedules nothing,
     * which stops the refreshes.
     */
    private void callRunnableTarifaDinamica(int tempoVerificacao) {
        if (tempoVerificacao > 0) {
            mHandler.postDelayed(runnableTarifaDinamica, tempoVerificacao * 60000);
        }
    }

    /**
     * The heat-map button follows LIBERA_UTILIZA_TABELA_DINAMICA; the click listener itself does
     * not check the flag.
     */
    private void showBtnTarifaDinamica() {
        if (sharedPreferences.getBoolean("LIBERA_UTILIZA_TABELA_DINAMICA", false)) {
            btnTarifaDinamica.show();
        } else {
            btnTarifaDinamica.hide();
        }
    }

    /**
     * Replaces the overlay: removes and clears the previous circles and markers, adds one circle
     * and one marker per item, and leaves the map empty when the list is null or empty.
     */
    private void addHeatMap(List<ModelHeatMap.RetornoHeatMap> lst) {

        if (listCircles == null) {
            listCircles = new ArrayList<Circle>();
        } else {
            for (Circle item : listCircles) {
                item.remove();
            }
            listCircles.clear();
        }

        if (listCirclesMarkers == null) {
            listCirclesMarkers = new ArrayList<Marker>();
        } else {
            for (Marker item : listCirclesMarkers) {
                item.remove();
            }
            listCirclesMarkers.clear();
        }

        if (lst != null && lst.size() > 0) {
            for (ModelHeatMap.RetornoHeatMap item : lst) {
                listCircles.add(mMap.addCircle(item.getCircleOptions()));
                listCirclesMarkers.add(mMap.addMarker(item.getMarkerOptions(activity)));
            }
        }

        // Marker visibility depends only on objSolicitacaoPrestador, so markers are shown when no
        // ride model is set.
        setCirclesMarkersVisible(objSolicitacaoPrestador == null);
    }

    /**
     * Only the heat-map markers are toggled; the circles in listCircles keep their visibility.
     */
    private void setCirclesMarkersVisible(boolean visible) {
        if (listCirclesMarkers != null) {
            for (Marker item : listCirclesMarkers) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * True when the host activity is gone or finishing, or the fragment is being removed, is
     * detached or is not added; such a fragment must not read resources or start requests.
     */
    private boolean isClosed() {
        return getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || !isAdded();
    }

    /**
     * Chooses the return, sale or ride detail screen from the stored flags, passes the ride model
     * to each and uses the shared request code.
     */
    private View.OnClickListener btnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;

            if (flagDevolucao) {

                intent = new Intent(activity, DevolucaoDetalheActivity.class);
                intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                startActivityForResult(intent, REQUEST_SOLICITACAO);

            } else if (flagVenda) {

                intent = new Intent(activity, VendaDetalheActivity.class);
                intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                startActivityForResult(intent, REQUEST_SOLICITACAO);

            } else {

                intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSolicitacaoPrestador);
                startActivityForResult(intent, REQUEST_SOLICITACAO);
            }
        }
    };

    /**
     * For a pickup, opens the detail with the whole delivery. Otherwise opens the first
     * destination, which must be a DestinoMercadoria in a non-empty list, after attaching the
     * delivery's payment method to it.
     */
    private View.OnClickListener btnEntregaInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;

            if (objSolicitacaoAndamentoEntrega.isColeta()) {
                intent = new Intent(activity, EntregaSolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoAndamentoEntrega);
                startActivityForResult(intent, REQUEST_SOLICITACAO);
            } else {
                intent = new Intent(activity, EntregaAndamentoDetalheActivity.class);
                DestinoMercadoria destino = (DestinoMercadoria) objSolicitacaoAndamentoEntrega.getLstDestino().get(0);
                destino.setObjFormaPagamento(objSolicitacaoAndamentoEntrega.getObjFormaPagamento());
                intent.putExtra(DestinoMercadoria.EXTRA_KEY, destino);
                startActivityForResult(intent, REQUEST_SOLICITACAO);
            }
        }
    };

    /**
     * Opens the pickup or the delivery action screen for the delivery type; the result returns
     * through the shared request code.
     */
    private View.OnClickListener btnEntregaChegouClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, (objSolicitacaoAndamentoEntrega.isColeta() ? SolicitacaoRealizarActivity.class : SolicitacaoRealizarEntregaActivity.class));
            intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoAndamentoEntrega);
            startActivityForResult(intent, REQUEST_SOLICITACAO);
        }
    };

    /**
     * Needs an attached context. When suspended with a stored end time, shows the end time in a
     * clickable banner and hides the on/off and quick-ride buttons; when not suspended, restores
     * the banner's default look and redraws the on/off state.
     */
    private void tratarSuspensaoPunicao(boolean suspensaoPunicao) {

        Context context = getContext();
        Resources resources = context.getResources();

        if (suspensaoPunicao) {
            long suspensaoPunicaoDataHoraFim = sharedPreferences.getLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", 0);
            // With the suspension flag set but an end time of 0, nothing on screen changes here.
            if (suspensaoPunicaoDataHoraFim > 0) {

                // The stored value is epoch milliseconds, formatted day/month/year with a 12-hour
                // clock and AM/PM marker.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                Date date = new Date(suspensaoPunicaoDataHoraFim);

                textMsgAlerta.setText(resources.getString(R.string.msg_navigation_usuario_suspenso_punicao_temporaria, simpleDateFormat.format(date)));
                textMsgAlerta.setTextColor(ContextCompat.getColor(context, R.color.maps_text_msg_alerta_suspensao));
                textMsgAlerta.setBackgroundColor(ContextCompat.getColor(context, R.color.maps_text_msg_alerta_background_suspensao));
                textMsgAlerta.setVisibility(View.VISIBLE);
                textMsgAlerta.setOnClickListener(textMsgAlertaSuspensaoClickListener);

                btnAtivarImg.hide();
                btnAtivar.setVisibility(View.GONE);

                btnDesativarImg.hide();
                btnDesativar.setVisibility(View.GONE);

                btnMacaneta.setVisibility(View.GONE);
            }
        } else {

            // Restores the normal banner colours, hides the banner and removes its click handler,
            // so a later status alert does not open the suspension history.
            textMsgAlerta.setTextColor(ContextCompat.getColor(context, R.color.maps_text_msg_alerta));
            textMsgAlerta.setBackgroundColor(ContextCompat.getColor(context, R.color.maps_text_msg_alerta_background));
            textMsgAlerta.setVisibility(View.GONE);
            textMsgAlerta.setOnClickListener(null);

            btnAtivarDesativar();
        }
    }

    /**
     * Opens the suspension history; attached only while the suspension banner is shown.
     */
    private View.OnClickListener textMsgAlertaSuspensaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(activity, SuspensaoHistoricoActivity.class));
        }
    };

    private View.OnClickListener textMsgAlertaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
}
