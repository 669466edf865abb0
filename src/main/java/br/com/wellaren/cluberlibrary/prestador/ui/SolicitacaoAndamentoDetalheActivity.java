/*
 * Shows a service provider the details of one request in progress: the client's photo, name,
 * rating and trip count, the service, the origin address and a list of destinations. From here the
 * provider can call the client, open a chat, or cancel the request. The request comes either from
 * the launching Intent or from a server query by the id kept in shared preferences. Both paths end
 * in prepararViews() followed by exibirDados(). Between onStart and onStop the activity stays
 * bound to GpsServiceBind, so the cancel dialog can measure the provider's distance before it
 * offers the "client not found" option.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.SuspensaoHist;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SolicitacaoAndamentoDetalheActivity extends BaseActivity {
    private static final String TAG = "SolicitacaoAndamentoDetalheActivity";

    /**
     * Holds this activity, so the anonymous listeners and callbacks can use it as a Context
     * without qualifying it.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * mBound is true only while the service is actually connected. mBindRequested records whether
     * bindService accepted the request, so onStop can unbind even if onServiceConnected never ran.
     */
    private boolean mBound = false;
    private boolean mBindRequested = false;

    private long usuarioId;
    private boolean flagDevolucao;

    private Button btnCancelar;
    private ImageButton btnTelefone, btnChat;
    private ImageView imgCliente;
    private TextView textClienteNome, textClienteNota, textClienteViagensRealizadas,
            textServicoNome, textEndereco, textOrigemObservacao;
    private RecyclerView recyclerView;

    private GpsServiceBind mService;
    /**
     * Null until it arrives from the Intent extra or from solicitacaoVolleyCallback. Every view
     * method other than carregarDados dereferences it, so they must not run before it is set.
     */
    private SolicitacaoPrestador objSolicitacaoPrestador;

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final View view1 = View.inflate(activity, R.layout.dialog_cancelar, null);
            final CheckBox checkClienteNaoEncontrado = view1.findViewById(R.id.cancelar_check_cliente_nao_encontrado);
            // The checkbox appears only when the status id is 2 and verificarDistanciaMulta()
            // finds the provider within the cancellation-fee distance. If the service is not bound
            // or has no location, it stays hidden.
            boolean showCheckClienteNaoEncontrado = objSolicitacaoPrestador.getObjSolicitacao()
                    .getStatusSolicitacaoID() == 2L && verificarDistanciaMulta();
            checkClienteNaoEncontrado.setVisibility(showCheckClienteNaoEncontrado ? View.VISIBLE : View.GONE);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The checkbox state is read only at confirmation time, and it is
                            // passed on even when the box was hidden.
                            cancelar(checkClienteNaoEncontrado.isChecked());
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        // The handler is empty, so this button only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            mBuilder.setView(view1);
            mBuilder.show();
        }
    };

    private View.OnClickListener btnTelefoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtil.dialPhoneNumber(activity, "0" + objSolicitacaoPrestador.getClienteCelular());
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private VolleyCallbackParams cancelarVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_solicitacao_andamento_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();

            // The id is put into the params map as a boxed long by cancelar(), so this cast
            // unboxes it. The same preference key that carregarDados reads decides which branch
            // runs.
            long solicitacaoCanceladaId = (long) params.get(Solicitacao.EXTRA_SOLICITACAO_ID);
            long proximaSolicitacaoId = sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0L);
            // When the cancelled request is the stored "next" request, the key is removed and
            // listeners are told there is no next request. In this branch no result is set, so the
            // caller receives the default cancelled result.
            if (solicitacaoCanceladaId == proximaSolicitacaoId) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("ATIVO_PROXIMA_SOLICITACAO_ID ");
                // commit() writes synchronously, so the key is already gone before the broadcast
                // goes out.
                editor.commit();

                Intent intent = new Intent("ACTION_PROXIMA_SOLICITACAO");
                intent.putExtra("EXTRA_PROXIMA_SOLICITACAO", false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                // Otherwise the response must contain a "Suspensao" string. It is decoded to
                // decide whether the provider is now suspended, and the caller receives RESULT_OK
                // with both flags.
                SuspensaoHist suspensaoHist = SuspensaoHist.decodeJson(jsonObject.getString ("Suspensao"));
                boolean suspensaoPunicao = Prestador.isSuspensaoPunicao(getApplicationContext(), suspensaoHist);

                Intent returnIntent = new Intent();
                returnIntent.putExtra(MapsFragment.EXTRA_CANCELADO, true);
                returnIntent.putExtra(MapsFragment.EXTRA_SUSPENSO, suspensaoPunicao);
                setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            // A server message is preferred, and the generic string resource is used only when the
            // message is empty. The activity stays open, so the provider can try again.
            String mensagem = errorMessage.getMessage().isEmpty() ?
                    getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_erro_default) : errorMessage.getMessage();
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + jsonObject.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // The server's dates use this pattern without a timezone, and Gson needs the exact
            // format to parse the date fields.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArray = jsonObject.getJSONArray("SolicitacaoPrestador");
            // Only the first element is used. An empty array makes getJSONObject(0) throw
            // JSONException.
            JSONObject solicitacaoPrestadorJson = jsonArray.getJSONObject(0);
            objSolicitacaoPrestador = gson.fromJson(solicitacaoPrestadorJson.toString(), SolicitacaoPrestador.class);
            prepararViews();
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null)
                progressDialog.dismiss();

            String mensagem = errorMessage.getMessage().isEmpty() ?
                    getString(R.string.msg_solicitacao_detalhe_erro_default) : errorMessage.getMessage();
            showErrorView(mensagem, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // objSolicitacaoPrestador is still null at this point, so carregarDados()
                    // issues the same query again.
                    carregarDados();
                }
            });
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to GpsServiceBind, cast the IBinder and get the GpsServiceBind instance
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            // Once set, mService is used by verificarDistanciaMulta() only while mBound is true.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the connection is lost unexpectedly, not when
            // unbindService is called. That is why onStop also clears mBound itself.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_andamento_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);
        activity = this;

        // This must be assigned before carregarDados() runs, because the fetch path and the
        // listeners read preferences.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // May be null when the activity is started without this extra. In that case
        // carregarDados() fetches the request from the server.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);

        imgCliente = findViewById(R.id.solicitacao_andamento_detalhe_img_cliente);
        textClienteNome = findViewById(R.id.solicitacao_andamento_detalhe_text_cliente);
        textClienteNota = findViewById(R.id.solicitacao_andamento_detalhe_text_cliente_nota);
        textClienteViagensRealizadas = findViewById(R.id.solicitacao_andamento_detalhe_text_cliente_viagens_realizadas);
        textServicoNome = findViewById(R.id.solicitacao_andamento_text_tipo_servico);
        textEndereco = findViewById(R.id.solicitacao_andamento_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_andamento_detalhe_text_origem_observacao);
        btnCancelar = findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);
        btnTelefone = findViewById(R.id.solicitacao_andamento_btn_telefone);
        btnChat = findViewById(R.id.solicitacao_andamento_btn_chat);

        recyclerView = findViewById(R.id.solicitacao_andamento_detalhe_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);

        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnTelefone.setOnClickListener(btnTelefoneClickListener);
        btnChat.setOnClickListener(btnChatClickListener);

        // Both values are read before carregarDados(), because consultarSolicitacao() sends them
        // and prepararViews() branches on flagDevolucao. A missing user id becomes 0.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);
        flagDevolucao = sharedPreferences.getBoolean("ATIVO_DEVOLUCAO", false);

        carregarDados();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to GpsServiceBind
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // bindService returns whether the bind was accepted. The connection itself arrives later,
        // asynchronously, in mConnection.
        mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding requested in onStart() is released whether or not the service has
        // connected yet.
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
            // Cleared here as well, because onServiceDisconnected is not invoked on a normal
            // unbind.
            mBound = false;
        }
    }

    private void carregarDados() {
        // Also serves as the retry entry point, so any error view from a previous attempt is
        // hidden first.
        hideErrorView();
        if (objSolicitacaoPrestador != null) {
            prepararViews();
            exibirDados();
        } else {
            // If the preference is absent, the id is 0 and the query is still sent with that
            // value.
            long proximaSolicitacaoId = sharedPreferences.getLong("ATIVO_PROXIMA_SOLICITACAO_ID ", 0L);
            consultarSolicitacao(proximaSolicitacaoId);
        }
    }

    private void prepararViews() {
        // The call button is shown only when there is a phone number to dial.
        btnTelefone.setVisibility(TextUtils.isEmpty(objSolicitacaoPrestador.getClienteCelular()) ? View.GONE
                : View.VISIBLE);

        // In return (devolucao) mode, cancelling is always allowed and the chat is always hidden.
        // Otherwise, cancelling is allowed only while the request is waiting, and the chat follows
        // the "EXIBE_CHAT" preference or the library default.
        if (flagDevolucao == true) {
            btnCancelar.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.GONE);
        } else {
            if (objSolicitacaoPrestador.getObjSolicitacao().isAguardando())
                btnCancelar.setVisibility(View.VISIBLE);
            else
                btnCancelar.setVisibility(View.GONE);
            if (sharedPreferences.getBoolean("EXIBE_CHAT", ClUber.Defaults.EXIBE_CHAT)) {
                btnChat.setVisibility(View.VISIBLE);
            } else {
                btnChat.setVisibility(View.GONE);
            }
        }
    }

    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
        List<Destino> lstDestino = objSolicitacaoPrestador.getLstDestino();

        // Glide loads the photo only when a URL exists. Otherwise imgCliente keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(objSolicitacaoPrestador.getClienteFoto())) {
            Glide.with(activity)
                    .load(objSolicitacaoPrestador.getClienteFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCliente);
        }
        textClienteNome.setText(objSolicitacaoPrestador.getClienteNome());
        textClienteNota.setText(getString(R.string.nota, objSolicitacaoPrestador.getClienteNota()));
        textClienteViagensRealizadas.setText(String.valueOf(objSolicitacaoPrestador.getClienteViagensRealizadas()));

        textServicoNome.setText(objSolicitacaoPrestador.getServicoNome());
        textEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ?
                View.GONE : View.VISIBLE);

        //filtrar destino a ser exibido
        if (!objSolicitacaoPrestador.isExibeEndereco()) {
            List<Destino> lstDestinoFiltrado = new ArrayList<>();

            //se viagem, exibir apenas o próximo destino não chegado
            if (objSolicitacao.isViagem()) {

                // The loop adds at most two entries. It always adds the first destination, stops
                // there if that destination has not been reached, and otherwise adds the second
                // and stops. For example, A (reached), B, C shows A and B, while A (not reached),
                // B shows only A.
                for (int i = 0; i < lstDestino.size(); i++) {
                    Destino destino = lstDestino.get(i);

                    //interromper loop e exibir o próximo destino
                    if (i != 0) {
                        lstDestinoFiltrado.add(destino);
                        break;
                    }

                    lstDestinoFiltrado.add(destino);

                    //interromper loop se destino não chegou
                    if (!destino.isChegou())
                        break;
                }
            }

            lstDestino = lstDestinoFiltrado;
        }
        // A new adapter is created on each call, so a retry fully replaces the earlier list.
        recyclerView.setAdapter(new DestinoDetalheAdapter(activity, lstDestino));
    }

    private void cancelar(boolean clienteNaoEncontrado) {
        long solicitacaoId = objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID();

        String mUrl = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        // The parameters travel in the query string and the body map stays empty. For example, id
        // 42 with the box unchecked gives
        // "...CancelarSolicitacao?solicitacaoID=42&tipo=P&cliNaoEncontrado=false".
        mUrl += "?solicitacaoID=" + solicitacaoId;
        mUrl += "&tipo=P";
        mUrl += "&cliNaoEncontrado=" + clienteNaoEncontrado;

        Map<String, String> params = new HashMap<>();
        Map<String, Object> objectsParams = new HashMap<>();
        // objectsParams is handed back to cancelarVolleyCallback, which compares this id with the
        // stored next-request id.
        objectsParams.put(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);

        // The last argument makes the dialog non-cancelable, so it blocks input until a callback
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_processando), true, false);

        VolleyController volleyController = VolleyController.getInstance(activity);
        // The "SOLICITACAO_CANCELAR" tag lets onDestroy cancel this request.
        volleyController.makeRequest(Request.Method.POST, mUrl, params, cancelarVolleyCallback,
                objectsParams, "SOLICITACAO_CANCELAR");
    }

    private void consultarSolicitacao(long solicitacaoId) {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        String mUrl = getString(R.string.server_url_webservices) + "Prestador/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));
        // "acompOuHist" is sent empty, and "devolucao" sends the mode flag as "true" or "false".
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("devolucao", String.valueOf(flagDevolucao));

        VolleyController volleyController = VolleyController.getInstance(activity);
        volleyController.makeRequest(Request.Method.GET, mUrl, params, solicitacaoVolleyCallback,
                "PRESTADOR_SOLICITACAO_CONSULTAR");
    }

    /**
     * Returns false unless the service is bound and has a location fix.
     */
    private boolean verificarDistanciaMulta() {
        if (mBound) {
            Location location = mService.getLocation();
            if (location != null) {
                LatLng prestadorLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // SphericalUtil returns metres, so dividing by 1000 compares kilometres with
                // getDistanciaTaxaCancelamento(). For example, 850 m gives 0.85, which passes
                // against a limit of 1.0 but fails against 0.5.
                double distanciaKm = SphericalUtil.computeDistanceBetween(prestadorLatLng,
                        objSolicitacaoPrestador.getNextLatLng()) / 1000;
                if (distanciaKm <= objSolicitacaoPrestador.getDistanciaTaxaCancelamento())
                    return true; //exibir checkbox cliente não encontrado
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VolleyController volleyController = VolleyController.getInstance(activity);
        // Both request tags used by this activity are cancelled, so neither callback is expected
        // to touch the views after destruction.
        volleyController.cancelRequest("PRESTADOR_SOLICITACAO_CONSULTAR",
                "SOLICITACAO_CANCELAR");

        // A dialog still showing here is dismissed so it does not stay attached to a destroyed
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
