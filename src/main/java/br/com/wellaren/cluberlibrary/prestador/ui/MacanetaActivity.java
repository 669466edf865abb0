/*
 * Runs one screen that builds a request from a server-supplied list of service items and, once
 * everything is filled in, creates it on the server. The screen has two modes. MODE_SERVICO lists
 * the items and can look up a client by phone number. MODE_ROTA shows the map, the route, the
 * price and the payment method. Every step writes into the shared objSolicitacaoMacaneta and hands
 * off to the next step. The chain runs: item click, DestinoActivity result, directions, simulation
 * insert, price calculation or typed value, payment choice, creation. The last step,
 * iniciarEmbarque, records the new ID in shared preferences, broadcasts it and closes the screen.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ServicoItemAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.prestador.classe.Cliente;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.prestador.classe.ServicoItem;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoMacaneta;
import br.com.wellaren.cluberlibrary.prestador.fragment.ValorCombinadoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.location.Directions;
import br.com.wellaren.cluberlibrary.prestador.location.DirectionsRequest;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Implements OnMapReadyCallback because the map arrives asynchronously, after onCreate may already
 * have chosen a mode. Implements the dialog listener so that a value typed in
 * ValorCombinadoDialogFragment returns through onDialogPositiveClick.
 */
public class MacanetaActivity extends BaseActivity implements OnMapReadyCallback, ValorCombinadoDialogFragment.ValorCombinadoDialogListener {

    private static final String TAG = MacanetaActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the address
     * result from the payment result.
     */
    public static final int REQUEST_ENDERECO = 1001;
    public static final int REQUEST_FORMA_PAGAMENTO = 1002;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants or restored state comes back as defaults.
     */
    private static final String STATE_MODE = "STATE_MODE";
    private static final String STATE_JSON_LISTA_SERVICO_ITEM = "STATE_JSON_LISTA_SERVICO_ITEM";
    private static final String STATE_SOLICITACAO_MACANETA = "STATE_SOLICITACAO_MACANETA";
    private static final String STATE_FORMA_PAGAMENTO = "STATE_FORMA_PAGAMENTO";
    private static final String STATE_MAP_VIEW_WIDTH = "STATE_MAP_VIEW_WIDTH";
    private static final String STATE_MAP_VIEW_HEIGHT = "STATE_MAP_VIEW_HEIGHT";

    /**
     * The two screen states that changeMode switches between. Any other value leaves the layouts
     * untouched.
     */
    private static final int MODE_SERVICO = 1;
    private static final int MODE_ROTA = 2;

    /**
     * Current mode. It is saved across recreation so that onCreate can re-enter the same step.
     */
    private int mMode = MODE_SERVICO;

    /**
     * Set to this in onCreate and used as the Context for requests, dialogs, Glide and intents,
     * including inside the anonymous listeners and callbacks below.
     */
    private Activity activity;

    private ErrorView errorViewFooter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ViewGroup layoutServico;
    private ViewGroup layoutMaps;
    private ViewGroup layoutValor;
    private ViewGroup layoutValorBtns;
    private ViewGroup layoutServicoItem;

    private ViewGroup layoutCliente;
    private TextInputLayout textInputClientes;
    private ClickToSelectEditText<Cliente> editClientes;
    private TextInputLayout textInputNome;
    private EditText editNome;
    private TextInputLayout textInputCelular;
    private EditText editCelular;
    private CheckBox checkCliente;
    private ImageButton btnSearchCelular;

    private TextView textServicoNome;
    private TextView textValor;
    private ImageView imgServico;
    private ImageView imgServicoValorDetalhe;
    private ImageView imgServicoValorTarifaDinamica;
    private Button btnCalcularValor;
    private Button btnInformarValor;
    private Button btnFormaPagamento;
    private Button btnConfirmar;

    private ServicoItemAdapter adapter;

    /**
     * Read from preferences under USUARIO_ID, with 0 when absent, and sent as the prestador ID in
     * the list, simulation and creation requests.
     */
    private long usuarioId;
    /**
     * Raw JSON array of service items as returned by the server. It is kept so it can be saved in
     * state and handed to SolicitacaoMacaneta with the clicked item.
     */
    private String jsonLstServicoItem;

    /**
     * Holds every piece of the request being built. It is null in MODE_SERVICO until an item is
     * clicked; MODE_ROTA code and the route-screen buttons dereference it without checks.
     */
    private SolicitacaoMacaneta objSolicitacaoMacaneta;
    /**
     * Payment method chosen on FormaPagamentoActivity. It is null until a choice returns, and
     * validar refuses to confirm while it is null.
     */
    private FormaPagamento objFormaPagamento;
    /**
     * One dialog shared by the client lookup, the price calculation and the creation request.
     * Callers reuse it if it is already showing, and callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * mService is usable only while mBound is true, that is, between onServiceConnected and
     * onServiceDisconnected or onStop. mBindRequested records whether bindService succeeded, so
     * onStop unbinds only a connection that was actually requested.
     */
    private GpsServiceBind mService;
    private boolean mBound = false;
    private boolean mBindRequested = false;

    private MapView mMapView;
    /**
     * Null until onMapReady runs. Every drawing method checks it, and restaurarMapa redraws
     * whatever was skipped while it was null.
     */
    private GoogleMap mMap;
    private SharedPreferences sharedPreferences;
    /**
     * Route line kept between redraws so that printPolyline can update its points instead of
     * adding a second line.
     */
    private Polyline polyline;

    /**
     * Last measured map size. boundLocations uses it as a fallback when the map has not been laid
     * out yet, and it survives recreation through the saved state.
     */
    private int mMapViewWidth;
    private int mMapViewHeight;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_macaneta);
        this.setDisplayHomeAsUpEnabled(true, true);
        this.setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        // A missing USUARIO_ID yields 0, and 0 is then sent as the prestador ID.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        mMapView = findViewById(R.id.mapView);
        // MapView must receive its host's lifecycle calls. onCreate gets the saved bundle and
        // onResume is sent at once; onResume is also forwarded again from the activity's own
        // onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // A failed initialisation is only logged; the screen continues and getMapAsync is
            // still called.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onMapReady fires later, usually after changeMode below has already run with mMap still
        // null.
        mMapView.getMapAsync(this);

        errorViewFooter = findViewById(R.id.macaneta_error_footer);
        progressBar = findViewById(R.id.macaneta_progress_servico);
        recyclerView = findViewById(R.id.macaneta_recyclerView_servico);
        layoutServico = findViewById(R.id.macaneta_layout_servico);
        layoutValor = findViewById(R.id.macaneta_layout_valor);
        layoutMaps = findViewById(R.id.macaneta_layout_maps);
        layoutValorBtns = findViewById(R.id.macaneta_layout_valor_btns);
        layoutServicoItem = findViewById(R.id.macaneta_layout_servico_item);
        layoutCliente = findViewById(R.id.macaneta_layout_cliente);

        textInputClientes = findViewById(R.id.macaneta_textInput_nomes);
        editClientes = findViewById(R.id.macaneta_edit_nomes);
        textInputNome = findViewById(R.id.macaneta_textInput_nome);
        textInputCelular = findViewById(R.id.macaneta_textInput_celular);
        checkCliente = findViewById(R.id.macaneta_check_cliente);
        editNome = findViewById(R.id.macaneta_edit_nome);
        editCelular = findViewById(R.id.macaneta_edit_celular);

        textServicoNome = findViewById(R.id.macaneta_text_servico_desc);
        textValor = findViewById(R.id.macaneta_text_servico_valor);
        imgServico = findViewById(R.id.macaneta_img_servico);
        imgServicoValorDetalhe = findViewById(R.id.macaneta_img_servico_valor_detalhe);
        imgServicoValorTarifaDinamica = findViewById(R.id.macaneta_img_servico_valor_tarifa_dinamica);
        btnCalcularValor = findViewById(R.id.macaneta_btn_calcular_valor);
        btnInformarValor = findViewById(R.id.macaneta_btn_informar_valor);
        btnFormaPagamento = findViewById(R.id.macaneta_btn_forma_pagamento);
        btnConfirmar = findViewById(R.id.macaneta_btn_confirmar);
        btnSearchCelular = findViewById(R.id.macaneta_celular_btn_search);

        // The listeners are fields initialised before onCreate runs, so they are non-null by the
        // time they are attached here.
        btnCalcularValor.setOnClickListener(btnCalcularValorClickListener);
        btnInformarValor.setOnClickListener(btnInformarValorClickListener);
        btnFormaPagamento.setOnClickListener(btnFormaPagamentoClickListener);
        btnConfirmar.setOnClickListener(btnConfirmarClickListener);
        layoutServicoItem.setOnClickListener(layoutServicoItemClickListener);

        checkCliente.setOnCheckedChangeListener(checkClienteCheckedChangeListener);
        // The phone mask watcher is added before celularTextWatcher, so it sees each edit first.
        // Every change to the number then clears the previous lookup result through
        // resetaPreCliente, which forces a new search.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        editCelular.addTextChangedListener(celularTextWatcher);
        // Pressing the keyboard's done action on the phone field runs the same search as the
        // search button.
        editCelular.setOnEditorActionListener(editCodigoDoneAction);
        btnSearchCelular.setOnClickListener(btnSearchCelularClickListener);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Items do not change the RecyclerView's own size, so fixed size lets adapter updates skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);

        // After recreation the mode, request, payment and map size come back from the bundle, and
        // changeMode resumes from the restored flags. In MODE_SERVICO the list is fetched again,
        // and listarServicos discards the restored JSON.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt(STATE_MODE);
            jsonLstServicoItem = savedInstanceState.getString(STATE_JSON_LISTA_SERVICO_ITEM);
            objSolicitacaoMacaneta = savedInstanceState.getParcelable(STATE_SOLICITACAO_MACANETA);
            objFormaPagamento = (FormaPagamento) savedInstanceState.getSerializable(STATE_FORMA_PAGAMENTO);
            mMapViewWidth = savedInstanceState.getInt(STATE_MAP_VIEW_WIDTH);
            mMapViewHeight = savedInstanceState.getInt(STATE_MAP_VIEW_HEIGHT);
        } else {
            mMode = MODE_SERVICO;
        }
        // changeMode runs on both paths, so the screen is always laid out for the current mode
        // before the first frame.
        changeMode(mMode);
    }

    private void listarServicos() {
        // Cleared so that a stale list is never paired with a clicked item while the request is in
        // flight. servicosVolleyCallback fills it again on success.
        jsonLstServicoItem = null;

        final String url = getString(R.string.server_url_webservices) + "ServicoItem/ListaServicoItemPrestador";
        final Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        this.hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removing the adapter empties the list while the progress bar is shown, so items from an
        // earlier load cannot be clicked.
        recyclerView.setAdapter(null);
        // The SERVICO_LISTAR tag lets onDestroy cancel this request. The response goes to
        // servicosVolleyCallback.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                servicosVolleyCallback, "SERVICO_LISTAR");
    }

    private void listarClientes() {
        // With clickPesquisa true, only the empty-phone check applies. An empty number shows an
        // error on the phone field and sends nothing.
        if (validarPreCliente(true)) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(activity, "",
                        getString(R.string.msg_macaneta_solicitacao_criar_processando), true, false);
            }

            // The name field and the client list are cleared before the query, so an answer from
            // an earlier number is not shown with the new one.
            editNome.setText(null);
            editClientes.setItems(null);

            // The number goes through MaskUtil.unmask, the counterpart of the TEL mask added in
            // onCreate, and travels in the query string. For that reason the params map below
            // stays empty.
            final String celular = MaskUtil.unmask(editCelular.getText().toString());
            final String url = getString(R.string.server_url_webservices) + "Cliente/PreCliente"
                    + "?celular=" + celular;

            final Map<String, String> params = new HashMap<>();
            // preClienteVolleyCallback treats a 404 as "no client found" and switches to typing a
            // name.
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                    preClienteVolleyCallback, "SOLICITACAO_CONSULTAR_CLIENTE");
        }
    }

    private void setOrigemDestino(final Geocode geocode, final List<Geocode> listDestinos) {
        // Called from onActivityResult with what DestinoActivity returned. Switching to MODE_ROTA
        // then starts the route and price chain for the new addresses.
        objSolicitacaoMacaneta.setOrigem(geocode);
        objSolicitacaoMacaneta.setDestino(listDestinos);
        changeMode(MODE_ROTA);
    }

    private void inserirSimulacao() {
        // Showing the price area and hiding the footer error means a retry from the footer puts
        // the normal layout back before the request goes out.
        this.layoutValor.setVisibility(View.VISIBLE);
        this.errorViewFooter.setVisibility(View.GONE);

        final String url = getString(R.string.server_url_webservices) + "Simulacao/Inserir";
        final Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        params.put("EnderecoOrigem", objSolicitacaoMacaneta.getOrigemEndereco());
        params.put("EnderecoDestino", objSolicitacaoMacaneta.getUltimoDestinoEndereco());
        // Reads the directions stored by setRota, so this runs only after directionsCallback has
        // succeeded or the request already holds directions. On success
        // inserirSimulacaoVolleyCallback stores the SimulacaoID.
        params.put("objInformacoesDirections", objSolicitacaoMacaneta.getObjDirections().getJsonObject());
        params.put("RotaSimulacao", objSolicitacaoMacaneta.getObjDirections().getPolylineEncoded());
        params.put("Ambiente", "A");
        params.put("MapsApiID", String.valueOf(objSolicitacaoMacaneta.getObjDirections().getMapsApiId()));

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                inserirSimulacaoVolleyCallback, "SIMULACAO_INSERIR");
    }

    private void calcularValorOuCombinado() {
        // Three outcomes. An item with an agreed value shows the buttons for calculating or typing
        // a value. Otherwise, if no value exists yet, the value is calculated at once. If a value
        // already exists, nothing happens, which keeps a restored or typed value from being
        // overwritten.
        if (objSolicitacaoMacaneta.getObjServicoItem().isValorCombinado()) {
            layoutValorBtns.setVisibility(View.VISIBLE);
        } else if (!objSolicitacaoMacaneta.isFlagValor()) {
            calcularValor();
        }
    }

    private void calcularValor() {
        this.layoutValor.setVisibility(View.VISIBLE);
        this.errorViewFooter.setVisibility(View.GONE);

        // The request is sent only when no progress dialog is showing. A second tap while a
        // calculation or lookup is running therefore does nothing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, "",
                    getString(R.string.msg_macaneta_calcular_valor_processando), true, false);

            final String url = getString(R.string.server_url_webservices) + "ServicoItem/CalcularValoresPrestador";
            final Map<String, String> params = new HashMap<>();
            params.put("distancia", String.valueOf(objSolicitacaoMacaneta.getDistanciaEstimada()));
            params.put("tempo", String.valueOf(objSolicitacaoMacaneta.getTempoEstimado()));
            params.put("latitude", objSolicitacaoMacaneta.getOrigemLat());
            params.put("longitude", objSolicitacaoMacaneta.getOrigemLon());
            params.put("quantidadeDestinos", String.valueOf(objSolicitacaoMacaneta.getQuantidadeDestinos()));
            params.put("servicoItemID", String.valueOf(objSolicitacaoMacaneta.getObjServicoItem().getServicoItemID()));
            params.put("origemCidade", objSolicitacaoMacaneta.getCidadeDesc());
            params.put("origemEstado", objSolicitacaoMacaneta.getEstadoSigla());
            // Destination cities go as a single JSON string built by Gson, while all other fields
            // are plain strings. The answer arrives in calcularValorVolleyCallback.
            params.put("ListaDestinoCidade", new Gson().toJson(objSolicitacaoMacaneta.getListDestCidades()));
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                    calcularValorVolleyCallback, "CALCULAR_VALOR");
        }
    }

    @SuppressWarnings("deprecation")
    private void exibirValor() {
        // An agreed value hides both info icons, which also stops layoutServicoItemClickListener
        // from opening the detail screen.
        if (objSolicitacaoMacaneta.isValorCombinado()) {
            final String strValor = getString(R.string.macaneta_valor_combinado,
                    getString(R.string.valor, getString(R.string.moeda), objSolicitacaoMacaneta.getValor()));
            textValor.setText(strValor);
            imgServicoValorDetalhe.setVisibility(View.GONE);
            imgServicoValorTarifaDinamica.setVisibility(View.GONE);
        } else {
            // With no destinations, the amount is formatted with R.string.valor_maior instead of
            // R.string.valor. The currency symbol and the value fill the same two arguments in
            // either case.
            final int valorResId = objSolicitacaoMacaneta.getLstDestino().isEmpty() ? R.string.valor_maior : R.string.valor;
            final String strValor = getString(R.string.macaneta_valor_calculado,
                    getString(valorResId, getString(R.string.moeda), objSolicitacaoMacaneta.getValor()));
            textValor.setText(strValor);

            // A dynamic table factor other than 1.0 shows the dynamic tariff icon instead of the
            // detail icon. For example, a factor of 1.2 shows the tariff icon and 1.0 shows the
            // detail icon. With no calculation object the detail icon is shown, but tapping it
            // opens nothing.
            if (objSolicitacaoMacaneta.getObjCalculoServicoItem() != null
                    && objSolicitacaoMacaneta.getObjCalculoServicoItem().getFatorTabelaDinamicaAux() != 1.0) {
                imgServicoValorDetalhe.setVisibility(View.GONE);
                imgServicoValorTarifaDinamica.setVisibility(View.VISIBLE);
            } else {
                imgServicoValorDetalhe.setVisibility(View.VISIBLE);
                imgServicoValorTarifaDinamica.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void exibirFormaPagamento() {
        final Resources resources = getResources();
        // With a chosen method, its own icon goes on the left and the dropdown arrow on the right.
        // Without one, the default label and the arrow alone are restored; resetMode relies on
        // this to clear the button.
        if (objFormaPagamento != null) {
            btnFormaPagamento.setText(objFormaPagamento.getDescricao());
            btnFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objFormaPagamento.getDrawable(resources), null,
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
        } else {
            btnFormaPagamento.setText(R.string.macaneta_btn_forma_pagamento);
            btnFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
        }
    }

    private boolean validar() {
        boolean valido = false;
        String mensagem = null;

        // Checks run in order and only the first failure is shown. A missing payment method wins
        // over a bad value. A value that is absent or negative is rejected; zero passes here and
        // btnConfirmarClickListener asks for confirmation.
        if (objFormaPagamento == null) {
            mensagem = getString(R.string.msg_macaneta_forma_pagamento_nao_selecionado);
        } else if (!objSolicitacaoMacaneta.isFlagValor() || objSolicitacaoMacaneta.getValor() < 0) {
            mensagem = getString(R.string.msg_macaneta_valor_invalido);
        } else {
            valido = true;
        }

        if (!TextUtils.isEmpty(mensagem)) {
            Toast.makeText(this.activity, mensagem, Toast.LENGTH_LONG).show();
        }

        return valido;
    }

    private boolean validarPreCliente(boolean clickPesquisa) {
        // When the client checkbox is off, only errors are cleared and the result is always true.
        boolean valido = true;

        limparErrosPreCliente();

        if (checkCliente.isChecked()) {
            final String celular = editCelular.getText().toString().trim();
            if (celular.isEmpty()) {
                textInputCelular.setError(getString(R.string.msg_macaneta_celular_vazio));
                valido = false;
            } else if (!clickPesquisa && textInputClientes.getVisibility() != View.VISIBLE && textInputNome.getVisibility() != View.VISIBLE) {
                textInputCelular.setError(getString(R.string.msg_macaneta_celular_pesquise_vazio));
                valido = false;
            }

            if (!clickPesquisa) {
                final String nome = editNome.getText().toString().trim();
                // preClienteID is null only when nothing is selected in the client list.
                final Long preClienteID = editClientes.getSelectedItem() == null ? null : Long.valueOf(editClientes.getSelectedItem().getId());
                // Only the field that the last search made visible is required. A found client
                // needs a selection; a 404 needs a typed name.
                if (nome.isEmpty() && textInputNome.getVisibility() == View.VISIBLE) {
                    textInputNome.setError(getString(R.string.msg_macaneta_nome_vazio));
                    valido = false;
                }
                if (preClienteID == null && textInputClientes.getVisibility() == View.VISIBLE) {
                    textInputClientes.setError(getString(R.string.msg_macaneta_cliente_vazio));
                    valido = false;
                }
            }
        }

        return valido;
    }

    private void limparErrosPreCliente() {
        // Disabling errors after clearing them also removes the space that TextInputLayout
        // reserves under the field for the message.
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);
        textInputCelular.setError(null);
        textInputCelular.setErrorEnabled(false);
    }

    /**
     * Hides and empties whichever lookup result is showing, so any change to the phone number or
     * the checkbox requires a new search before an item can be chosen.
     */
    private void resetaPreCliente() {
        limparErrosPreCliente();
        if (textInputClientes.getVisibility() == View.VISIBLE) {
            editClientes.setItems(null);
            textInputClientes.setVisibility(View.GONE);
        }
        if (textInputNome.getVisibility() == View.VISIBLE) {
            editNome.setText(null);
            textInputNome.setVisibility(View.GONE);
        }
    }

    private void criarSolicitacao() {
        // Reuses the dialog if one is already showing; criarSolicitacaoVolleyCallback dismisses it
        // on both success and error.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, "",
                    getString(R.string.msg_macaneta_solicitacao_criar_processando), true, false);
        }

        final String url = getString(R.string.server_url_webservices) + "Solicitacao/CriarSolicitacao";
        final Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        params.put("Ambiente", "A");
        // The SimulacaoID set in inserirSimulacaoVolleyCallback ties this request to the route
        // registered earlier.
        params.put("SimulacaoID", String.valueOf(objSolicitacaoMacaneta.getSimulacaoID()));
        params.put("CorridaPrestador", String.valueOf(true));
        params.put("OrigemEndereco", objSolicitacaoMacaneta.getOrigemEndereco());
        params.put("OrigemLat", objSolicitacaoMacaneta.getOrigemLat());
        params.put("OrigemLon", objSolicitacaoMacaneta.getOrigemLon());
        params.put("OrigemCEP", objSolicitacaoMacaneta.getOrigemCEP());
        params.put("OrigemPlaceID", objSolicitacaoMacaneta.getOrigemPlaceID());
        params.put("MapsApiID", String.valueOf(objSolicitacaoMacaneta.getMapsApiID()));
        params.put("CidadeDesc", objSolicitacaoMacaneta.getCidadeDesc());
        params.put("EstadoSigla", objSolicitacaoMacaneta.getEstadoSigla());
        params.put("DistanciaEstimada", String.valueOf(objSolicitacaoMacaneta.getDistanciaEstimada()));
        params.put("TempoEstimado", String.valueOf(objSolicitacaoMacaneta.getTempoEstimado()));
        // The payment type was copied into the request by btnConfirmarAvancar just before this
        // call.
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoMacaneta.getTipoPagamentoID()));
        params.put("Valor", String.valueOf(objSolicitacaoMacaneta.getValor()));
        params.put("ValorCombinado", String.valueOf(objSolicitacaoMacaneta.isValorCombinado()));
        params.put("objCalculoServicoItem", objSolicitacaoMacaneta.getJsonServicoItemOuCalculo());
        params.put("PreClienteCelular", objSolicitacaoMacaneta.getPreClienteCelular());
        params.put("PreClienteNome", objSolicitacaoMacaneta.getPreClienteNome());
        // ClienteID is 0 when no existing client was selected or the checkbox was off, as set in
        // listClickListener.
        params.put("ClienteID", String.valueOf(objSolicitacaoMacaneta.getClienteID()));
        params.put("PreCliente", String.valueOf(objSolicitacaoMacaneta.isPreCliente()));
        // Destinations are serialised by Gson into one JSON string, like the destination cities in
        // calcularValor.
        params.put("lstDestino", new Gson().toJson(objSolicitacaoMacaneta.getLstDestino() ));

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                criarSolicitacaoVolleyCallback, "SOLICITACAO_CRIAR");
    }

    private void iniciarEmbarque(final long solicitacaoID) {
        // A stored ID of 0 means no request is active. The new ID becomes the active one, and
        // GEOLOCALIZACAO_INDEX is removed so that stored location progress does not carry over.
        final long solicitacaoIdAtual = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        if (solicitacaoIdAtual == 0) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_SOLICITACAO_ID", solicitacaoID);
            editor.remove("GEOLOCALIZACAO_INDEX");
            // commit writes synchronously, so the new ID is stored before the broadcast reaches
            // any receiver that reads these preferences.
            editor.commit();

            final Intent intent = new Intent("ACTION_INICIAR_EMBARQUE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            // With a request already active, the new ID is stored under a separate key, and a
            // different action with an extra flag announces it as the next request.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("ATIVO_PROXIMA_SOLICITACAO_ID ", solicitacaoID);
            editor.commit();

            final Intent intent = new Intent("ACTION_PROXIMA_SOLICITACAO");
            intent.putExtra("EXTRA_PROXIMA_SOLICITACAO", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // The screen closes in both branches; the broadcast receivers take over from here.
        activity.finish();
    }

    @SuppressWarnings("deprecation")
    private void changeMode(final int mode) {
        mMode = mode;
        if (mMap != null) {
            // Clearing the map first removes markers and lines from a previous route before the
            // new mode draws anything. When the map is not ready yet, restaurarMapa draws later.
            mMap.clear();
        }

        if (mMode == MODE_SERVICO) {
            layoutServico.setVisibility(View.VISIBLE);
            layoutMaps.setVisibility(View.GONE);
            layoutValorBtns.setVisibility(View.GONE);

            // Entering MODE_SERVICO always fetches the service list again from the server.
            this.listarServicos();
        } else if (mMode == MODE_ROTA) {
            layoutServico.setVisibility(View.GONE);
            layoutMaps.setVisibility(View.VISIBLE);
            layoutValorBtns.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(objSolicitacaoMacaneta.getObjServicoItem().getIcone())) {
                // Glide loads the service icon, shows a half-size thumbnail first and caches the
                // transformed image on disk.
                Glide.with(activity)
                        .load(objSolicitacaoMacaneta.getObjServicoItem().getIcone())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgServico);
            }

            textServicoNome.setText(objSolicitacaoMacaneta.getObjServicoItem().getServicoNome());
            textValor.setText(null);

            // The first matching case picks the step to resume. No destinations means price only,
            // with an origin marker and no route. An existing SimulacaoID skips to pricing.
            // Directions without a simulation register one. Otherwise directions are requested.
            // Example: a fresh result with two destinations goes to getDirections, then
            // directionsCallback, then inserirSimulacao, then calcularValorOuCombinado.
            if (objSolicitacaoMacaneta.getLstDestino().isEmpty()) {
                this.modeRotaSemDestino();
            } else if (objSolicitacaoMacaneta.getSimulacaoID() > 0) {
                this.calcularValorOuCombinado();
            } else if (objSolicitacaoMacaneta.isFlagDirections()) {
                this.inserirSimulacao();
            } else {
                this.getDirections();
            }

            // After recreation a value that was already obtained is shown again without a new
            // calculation.
            if (objSolicitacaoMacaneta.isFlagValor()) {
                this.exibirValor();
            }

            this.exibirFormaPagamento();
        }
    }

    private void resetMode() {
        // Drops the request and the payment choice entirely; the next item click builds a new
        // SolicitacaoMacaneta.
        objSolicitacaoMacaneta = null;
        objFormaPagamento = null;
        adapter = null;

        recyclerView.setAdapter(null);

        exibirFormaPagamento();
        // Returning to MODE_SERVICO fetches the list again, and the list gets a new adapter on
        // success.
        changeMode(MODE_SERVICO);
    }

    private void modeRotaSemDestino() {
        // With no destinations there is no route to draw, so only the price step runs and the map
        // centres on the origin.
        calcularValorOuCombinado();
        moverMapaRotaSemDestino();
    }

    @SuppressWarnings("deprecation")
    private void moverMapaRotaSemDestino() {
        // Needs both a known origin and a ready map. When the map is not ready yet, onMapReady
        // calls this again through restaurarMapa.
        if (objSolicitacaoMacaneta.getOrigemLatLng() != null && mMap != null) {
            final LatLng origem = objSolicitacaoMacaneta.getOrigemLatLng();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origem, 15));
            mMap.addMarker(new MarkerOptions()
                    .position(origem)
                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));
        }
    }

    @SuppressWarnings("deprecation")
    private void printPolyline() {
        if (objSolicitacaoMacaneta.getPolyline() != null && mMap != null) {
            final List<LatLng> polylineList = objSolicitacaoMacaneta.getPolyline();

            // The first call adds the line; later calls reuse it and only replace its points.
            if (polyline == null) {
                polyline = mMap.addPolyline(new PolylineOptions()
                        .addAll(polylineList)
                        .width(5)
                        .color(getResources().getColor(R.color.primary))
                        .geodesic(true));
            } else {
                polyline.setPoints(polylineList);
            }

            // The camera is fitted to every route point without animation before the markers are
            // added.
            boundLocations(polylineList, false);

            // The origin marker sits on the first route point rather than on the stored origin
            // coordinates. Each destination in the request then gets its own place marker.
            mMap.addMarker(new MarkerOptions()
                    .position(polylineList.get(0))
                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));

            for (final Destino destino : objSolicitacaoMacaneta.getLstDestino()) {
                mMap.addMarker(new MarkerOptions()
                        .position(destino.getLatLng())
                        .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp)));
            }
        }
    }

    private void boundLocations(final List<LatLng> locations, final boolean animate) {
        try {
            // An empty list makes build throw. That exception is caught below, the fallback builds
            // again and throws again, and the outer catch ends the method with the camera
            // unchanged.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (final LatLng location : locations) {
                builder.include(location);
            }

            // Quando não temos ainda tem altura correta do map view pegamos isso depois, não ideal, mas ok!
            try {
                // The padding-only form throws IllegalStateException when the map has not been
                // laid out yet. The size is saved only after a successful fit, and the fallback
                // uses the last saved size, which is 0 until one fit succeeds or a saved state
                // restores it.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));

                mMapViewWidth = mMapView.getWidth();
                mMapViewHeight = mMapView.getHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mMapViewWidth, mMapViewHeight, 0));
            }

            // The fitted zoom is reduced by half a level so the route does not touch the edges.
            // For example, 14.0 becomes 13.5, and a zoom of 0 is left as is.
            float zoom = mMap.getCameraPosition().zoom;
            zoom = zoom > 0 ? zoom - 0.5f : zoom; // zoom out um pouco

            // Either way the camera keeps the target chosen by the fit and changes only the zoom.
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDirections() {
        // Origin and destinations come from the request filled in by setOrigemDestino. The result
        // arrives in directionsCallback.
        final LatLng origem = objSolicitacaoMacaneta.getOrigemLatLng();
        final List<LatLng> destinos = objSolicitacaoMacaneta.getListLatLngDestino();
        DirectionsRequest.getDirections(activity, origem, destinos, directionsCallback, null, true);
    }

    private void btnConfirmarAvancar() {
        // objFormaPagamento is non-null here because both callers run only after validar has
        // passed.
        objSolicitacaoMacaneta.setTipoPagamentoID(objFormaPagamento.getTipoPagamentoID());
        criarSolicitacao();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps the GPS service connected only while
        // the screen is visible. The result of bindService decides whether onStop must unbind.
        mBindRequested = bindService(new Intent(activity, GpsServiceBind.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards resume to the MapView, which gets no lifecycle calls of its own.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        // The MapView is paused before the activity's own onPause.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceDisconnected is not called after an explicit unbind, so mBound is cleared here
        // directly to keep mService from being used while unbound.
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        mBound = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every tag this screen uses, so no callback runs against views that are being
        // destroyed.
        VolleyController.getInstance(activity).cancelRequest("SERVICO_LISTAR", "CALCULAR_VALOR",
                "SOLICITACAO_CRIAR", "SIMULACAO_INSERIR", "SOLICITACAO_CONSULTAR_CLIENTE");
        mMapView.onDestroy();

        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENDERECO) {
            // A cancelled result leaves the request as it was and the screen stays in its current
            // mode.
            if (resultCode == RESULT_OK) {
                final Geocode geocode = (Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY);
                // DestinoActivity returns the origin as a Geocode and the destinations as a
                // serialised ArrayList under its own key.
                final List<Geocode> destinos = (ArrayList<Geocode>) data.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
                setOrigemDestino(geocode, destinos);
            }
        } else if (requestCode == REQUEST_FORMA_PAGAMENTO) {
            if (resultCode == RESULT_OK) {
                // Storing the choice and refreshing the button is all that happens here. The
                // payment type is copied into the request only when confirming.
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                exibirFormaPagamento();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Fields are written before calling super, which saves the view hierarchy state.
        outState.putInt(STATE_MODE, mMode);
        outState.putString(STATE_JSON_LISTA_SERVICO_ITEM, jsonLstServicoItem);
        outState.putParcelable(STATE_SOLICITACAO_MACANETA, objSolicitacaoMacaneta);
        outState.putSerializable(STATE_FORMA_PAGAMENTO, objFormaPagamento);
        outState.putInt(STATE_MAP_VIEW_WIDTH, mMapViewWidth);
        outState.putInt(STATE_MAP_VIEW_HEIGHT, mMapViewHeight);
        super.onSaveInstanceState(outState);
    }

//    ========================================
//    LISTENERS
//    ========================================

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<ServicoItem>() {
        @Override
        public void onClickListener(View view, int position, ServicoItem item) {
            // Validation with clickPesquisa false also requires a finished phone search when the
            // client checkbox is on. Each valid click replaces any earlier request with a new one.
            if (validarPreCliente(false)) {
                objSolicitacaoMacaneta = new SolicitacaoMacaneta();
                objSolicitacaoMacaneta.setObjServicoItem(item, jsonLstServicoItem);

                // With the checkbox on, the typed name, the unmasked phone and the selected
                // client's ID go into the request. For example, a selected client with ClienteID
                // 42 gives setPreCliente(name, phone, 42). With the checkbox off, everything is
                // cleared to null, null and 0.
                if (checkCliente.isChecked()) {
                    final String celular = MaskUtil.unmask(editCelular.getText().toString());
                    final long clienteID = editClientes.getSelectedItem() == null ? 0 : editClientes.getSelectedItem().getClienteID();
                    objSolicitacaoMacaneta.setPreCliente(editNome.getText().toString(), celular, clienteID);
                } else {
                    objSolicitacaoMacaneta.setPreCliente(null, null, 0);
                }

                final Intent intent = new Intent(activity, DestinoActivity.class);
                // The last GPS fix is passed to DestinoActivity only when the service is bound and
                // already has a location; otherwise the coordinates are omitted.
                if (mBound) {
                    final Location location = mService.getLocation();
                    if (location != null) {
                        intent.putExtra(DestinoActivity.EXTRA_LATITUDE, location.getLatitude());
                        intent.putExtra(DestinoActivity.EXTRA_LONGITUDE, location.getLongitude());
                    }
                }
                intent.putExtra(DestinoActivity.EXTRA_CLIENTEID, objSolicitacaoMacaneta.getClienteID());
                startActivityForResult(intent, REQUEST_ENDERECO);
            }
        }
    };

    private View.OnClickListener btnCalcularValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            calcularValor();
        }
    };

    private View.OnClickListener btnInformarValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog starts from the current value, and the confirmed amount returns through
            // onDialogPositiveClick.
            ValorCombinadoDialogFragment dialog = ValorCombinadoDialogFragment.newInstance(objSolicitacaoMacaneta.getValor());
            dialog.show(getSupportFragmentManager(), ValorCombinadoDialogFragment.class.getSimpleName());
        }
    };

    private View.OnClickListener btnFormaPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selected service item's ID and a solicitation flag go to the payment screen; the
            // choice returns in onActivityResult under REQUEST_FORMA_PAGAMENTO.
            final long servicoItemID = objSolicitacaoMacaneta.getObjServicoItem().getServicoItemID();
            final Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            startActivityForResult(intent, REQUEST_FORMA_PAGAMENTO);
        }
    };

    private View.OnClickListener btnConfirmarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // A value of exactly zero needs explicit confirmation; answering no only closes
                // the dialog and nothing is sent.
                if (objSolicitacaoMacaneta.getValor() == 0) {
                    new AlertDialog.Builder(MacanetaActivity.this.activity)
                            .setMessage(R.string.msg_dialog_macaneta_valor_0)
                            .setPositiveButton(R.string.dialog_macaneta_valor_0_sim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    btnConfirmarAvancar();
                                }
                            })
                            .setNegativeButton(R.string.dialog_macaneta_valor_0_nao, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    btnConfirmarAvancar();
                }
            }
        }
    };

    private View.OnClickListener btnSearchCelularClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listarClientes();
        }
    };

    private View.OnClickListener layoutServicoItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The detail screen opens only while one of the info icons is visible and a
            // calculation exists. An agreed value hides both icons, so tapping then does nothing.
            if ((imgServicoValorDetalhe.getVisibility() == View.VISIBLE || imgServicoValorTarifaDinamica.getVisibility() == View.VISIBLE)
                    && objSolicitacaoMacaneta.getObjCalculoServicoItem() != null) {
                Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, objSolicitacaoMacaneta.getObjCalculoServicoItem());
                // Tells the detail screen whether the request has any destination.
                intent.putExtra("EXTRA_FLAG_DESTINO", !objSolicitacaoMacaneta.getLstDestino().isEmpty());
                startActivity(intent);
            }
        }
    };

//    ========================================
//    LISTENERS - PRE CLIENTE
//    ========================================

    private CompoundButton.OnCheckedChangeListener checkClienteCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Clearing the phone field also fires celularTextWatcher. The explicit
            // resetaPreCliente call makes sure the lookup result is gone before the client section
            // is shown or hidden.
            editCelular.setText(null);
            resetaPreCliente();
            layoutCliente.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    };

    private TextView.OnEditorActionListener editCodigoDoneAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false lets the keyboard's default handling of the done action continue
            // after the search click.
            boolean actionProcessed = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnSearchCelular.performClick();
            }
            return actionProcessed;
        }
    };

    private TextWatcher celularTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to the phone number, including the clear done by the checkbox listener,
            // discards the last lookup result.
            resetaPreCliente();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void afterTextChanged(Editable editable) {}
    };

//    ========================================
//    VOLLEY CALLBACKS
//    ========================================

    private VolleyCallback preClienteVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject response) throws JSONException {
            LogUtil.d(TAG, "PreClienteCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Gson needs a TypeToken to rebuild a generic ArrayList of Cliente from the lstCliente
            // string.
            Type cliListType = new TypeToken<ArrayList<Cliente>>() {}.getType();
            final String cliJSON = response.getString("lstCliente");
            final List<Cliente> cliList = new Gson().fromJson(cliJSON, cliListType);

            // A single match is preselected. Several matches are listed for the user to choose. An
            // empty list shows nothing selected, so validarPreCliente later reports that no client
            // was chosen.
            if (cliList.size() == 1) {
                final Cliente cliente = cliList.get(0);
                editClientes.setItems(cliList);
                editClientes.setSelectedItem(cliente);
            } else {
                editClientes.setItems(cliList);
            }

            // After a successful lookup the client list replaces the name field, and the keyboard
            // is hidden so the list can be seen.
            textInputClientes.setVisibility(View.VISIBLE);
            textInputNome.setVisibility(View.GONE);
            editCelular.clearFocus();
            KeyboardUtils.hideKeyboard(activity);
        }

        @Override
        public void onError(final ErrorMessage error) {
            LogUtil.d(TAG, "PreClienteCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // 404 means the number is unknown. The name field replaces the client list for manual
            // entry and gets focus.
            if(error.getCode() == 404){
                editClientes.setItems(null);
                textInputClientes.setVisibility(View.GONE);
                textInputNome.setVisibility(View.VISIBLE);
                editNome.requestFocus();
            } else {
                // Every error branch here falls back to a default string resource when the server
                // message is empty.
                String msg = error.getMessage();
                msg = msg.isEmpty() ? getString(R.string.msg_macaneta_listar_clientes_erro_default) : msg;
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }
    };

    private VolleyCallback servicosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            Type servListType = new TypeToken<ArrayList<ServicoItem>>() {}.getType();
            // The raw JSON is kept in jsonLstServicoItem before parsing, so it can be saved in
            // state and attached to the clicked item.
            jsonLstServicoItem = response.getString("ServicoItem");
            List<ServicoItem> servList = new Gson().fromJson(jsonLstServicoItem, servListType);

            if (activity != null && servList != null) {
                // An empty list shows the base class's empty view instead of an empty
                // RecyclerView.
                if (!servList.isEmpty()) {
                    adapter = new ServicoItemAdapter(activity, servList, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_macaneta_listar_servicos_vazio));
                }
            }
        }

        @Override
        public void onError(final ErrorMessage error) {
            LogUtil.d(TAG, "servicosVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            String msg = error.getMessage();
            msg = msg.isEmpty() ? getString(R.string.msg_macaneta_listar_servicos_erro_default) : msg;
            // The retry repeats the whole list request, including clearing the stored JSON.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarServicos();
                }
            });
        }
    };

    private VolleyCallback inserirSimulacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Storing the SimulacaoID means changeMode skips straight to pricing after recreation.
            final long simulacaoID = response.getLong("SimulacaoID");
            objSolicitacaoMacaneta.setSimulacaoID(simulacaoID);
            calcularValorOuCombinado();
        }

        @Override
        public void onError(final ErrorMessage error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ? getString(R.string.msg_macaneta_simulacao_criar_erro_default) : msg;

            // When the value buttons are showing, the user can still retry through them, so a
            // toast is enough. Otherwise the price area is replaced by the footer error, whose
            // retry calls inserirSimulacao again.
            if (layoutValorBtns.getVisibility() == View.VISIBLE) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                layoutValor.setVisibility(View.GONE);
                errorViewFooter.setVisibility(View.VISIBLE);
                errorViewFooter.setSubtitle(msg);
                errorViewFooter.setRetryListener(new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        inserirSimulacao();
                    }
                });
            }
        }
    };

    private VolleyCallback calcularValorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            final String calculoJSON = response.getString("CalculoServicoItem");
            // The parsed object and its raw JSON are stored together. The raw string is what
            // criarSolicitacao later sends as the calculation.
            final CalculoServicoItem obj = new Gson().fromJson(calculoJSON,  CalculoServicoItem.class);
            objSolicitacaoMacaneta.setValorCalculado(obj, calculoJSON);

            exibirValor();
        }

        @Override
        public void onError(final ErrorMessage error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ? getString(R.string.msg_macaneta_calcular_valor_erro_default) : msg;

            // Same split as the simulation error: a toast while the value buttons are visible,
            // otherwise the footer error with a retry that runs calcularValor again.
            if (layoutValorBtns.getVisibility() == View.VISIBLE) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                layoutValor.setVisibility(View.GONE);
                errorViewFooter.setVisibility(View.VISIBLE);
                errorViewFooter.setSubtitle(msg);
                errorViewFooter.setRetryListener(new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        calcularValor();
                    }
                });
            }
        }
    };

    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(final JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // optLong yields 0 instead of throwing when SolicitacaoID is missing, and that value
            // goes to iniciarEmbarque as is.
            final long solicitacaoID = response.optLong("SolicitacaoID");
            iniciarEmbarque(solicitacaoID);
        }

        @Override
        public void onError(final ErrorMessage error) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            msg = msg.isEmpty() ? getString(R.string.msg_macaneta_solicitacao_criar_erro_default) : msg;
            // A failed creation leaves the screen and the request intact, so the user can confirm
            // again after the dialog.
            AppUtil.showAlertDialogOK(activity, msg);
        }
    };

//    ========================================
//    MAPS CALLBACKS
//    ========================================

    private DirectionsRequest.DirectionsCallback directionsCallback = new DirectionsRequest.DirectionsCallback() {
        @Override
        public void onSuccess(Directions directions, Map<String, Object> otherData) {
            // The route is stored, drawn and then registered on the server, in that order, because
            // inserirSimulacao reads the directions stored by setRota.
            if (activity != null) {
                objSolicitacaoMacaneta.setRota(directions);
                printPolyline();
                inserirSimulacao();
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> otherData) {
            processErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> otherData) {
            processErrorOrNotFound();
        }

        // No route and an error are handled the same way: a toast, then the whole request is
        // discarded and the service list is shown again.
        private void processErrorOrNotFound() {
            if (activity != null) {
                Toast.makeText(activity, R.string.msg_maps_directions_rota_erro, Toast.LENGTH_LONG).show();
                resetMode();
            }
        }
    };

//    ========================================
//    BIND
//    ========================================

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cast works only for a binder returned by GpsServiceBind, which is the only
            // service bound in onStart.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            mBound = false;
        }
    };

//    ========================================
//    MAPS INTERFACES
//    ========================================

    @SuppressWarnings("deprecation")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LogUtil.e(TAG, "onMapReady");

        // The my-location layer is enabled only with location permission, since enabling it
        // without permission throws a SecurityException. The button, rotation and toolbar are
        // turned off in either case.
        if (PermissionUtil.checkLocationPermission(activity)) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Draws whatever changeMode could not draw while mMap was still null.
        restaurarMapa();
    }

    private void restaurarMapa() {
        // Only redraws from stored data and never starts a network request. With no destinations
        // it centres on the origin, which also runs the price step again through
        // modeRotaSemDestino; with stored directions it draws the route.
        if (objSolicitacaoMacaneta != null && objSolicitacaoMacaneta.isFlagOrigemDestino()) {
            if (objSolicitacaoMacaneta.getLstDestino().isEmpty()) {
                modeRotaSemDestino();
            } else if (objSolicitacaoMacaneta.isFlagDirections()) {
                this.printPolyline();
            }
        }
    }

//    ========================================
//    VALOR INTERFACES
//    ========================================

    @Override
    public void onDialogPositiveClick(final double valor) {
        // A typed value replaces the current one and is shown at once with the agreed-value
        // format.
        objSolicitacaoMacaneta.setValorCombinado(valor);
        exibirValor();
    }
}
