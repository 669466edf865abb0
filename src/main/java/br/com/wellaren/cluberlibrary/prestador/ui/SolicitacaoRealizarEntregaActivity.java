/*
 * Screen where a service provider confirms that a delivery or pickup was done, using a
 * SolicitacaoAndamentoEntrega passed in the starting intent. carregarDados fills the views, picks
 * the "charge" or "no charge" panel and, from a shared preference, shows signature and/or photo
 * proof buttons. A captured proof comes back through onActivityResult (camera, then crop, or the
 * signature screen) and is kept as a Base64 string in encoded, which gates the confirm button and
 * validar. Confirming posts to Destino/Entregar with the location from a GPS service bound between
 * onStart and onStop. A successful post, or an OK result from the detail or occurrence screens,
 * clears the active-request preferences and restarts at NavigationActivity.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.Manifest;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.common.base.Strings;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoRealizarEntregaActivity extends BaseActivity {

    private static final String TAG = SolicitacaoRealizarEntregaActivity.class.getSimpleName();
    private ProgressDialog progressDialog;

    /**
     * Request code for the camera intent. A successful camera result starts the crop screen, whose
     * result comes back under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE instead.
     */
    private static final int REQUEST_CAMERA = 0x0001;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Set once in onCreate from the intent extra and read by every handler afterwards. Nothing
     * checks it for null, so the caller must always supply the extra.
     */
    private SolicitacaoAndamentoEntrega objSolicitacaoPrestador;

    // === VIEWS ===
    private TextView textServico;
    private TextView textEndereco;
    private TextView textObs;
    private ImageButton btnImgDetalhe;
    private Button btnRealizado;
    private Button btnNaoRealizado;
    private TextView btnAssinatura;
    private TextView btnFoto;
    private TextView textLabelOu;
    private ViewGroup layoutFoto;
    private ImageView imgFoto;
    private ViewGroup layoutCobrar;
    private ViewGroup layoutNaoCobrar;
    private ViewGroup layoutDetalhe;
    private TextView textMsg;
    private TextView textValor;
    private TextView textFormaPagamento;
    private TextView textNaoCobrarMsg;
    private TextView textNaoCobrarValor;

    // === VARIAVEIS ===
    private Uri imageUri;
    /**
     * Base64 image of the proof, written by either the crop result or the signature result,
     * whichever came last. It is null until one arrives, and it is sent to the server as
     * "Arquivo".
     */
    private String encoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_realizar_entrega);
        setDisplayHomeAsUpEnabled(true, true);

        this.activity = SolicitacaoRealizarEntregaActivity.this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Must run before carregarDados and before any listener fires, since all of them
        // dereference this object.
        objSolicitacaoPrestador = (SolicitacaoAndamentoEntrega) getIntent().getSerializableExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY);

        textServico = findViewById(R.id.solicitacao_realizar_text_servico);
        textEndereco = findViewById(R.id.solicitacao_realizar_text_endereco);
        textObs = findViewById(R.id.solicitacao_realizar_text_obs);
        btnImgDetalhe = findViewById(R.id.solicitacao_realizar_btn_detalhe);
        btnRealizado = findViewById(R.id.solicitacao_realizar_btn_realizado);
        btnNaoRealizado = findViewById(R.id.solicitacao_realizar_btn_nao_realizado);
        btnAssinatura = findViewById(R.id.solicitacao_realizar_btn_assinatura);
        btnFoto = findViewById(R.id.solicitacao_realizar_btn_foto);
        textLabelOu = findViewById(R.id.solicitacao_realizar_text_ou);
        layoutFoto = findViewById(R.id.solicitacao_realizar_layout_foto);
        imgFoto = findViewById(R.id.solicitacao_realizar_img_foto);
        layoutCobrar = findViewById(R.id.solicitacao_realizar_layout_cobrar);
        layoutNaoCobrar = findViewById(R.id.solicitacao_realizar_layout_nao_cobrar);
        layoutDetalhe = findViewById(R.id.solicitacao_realizar_layout_detalhe);
        textMsg = findViewById(R.id.solicitacao_realizar_text_msg);
        textValor = findViewById(R.id.solicitacao_realizar_text_valor);
        textFormaPagamento = findViewById(R.id.solicitacao_realizar_text_forma_pagamento);
        textNaoCobrarMsg = findViewById(R.id.solicitacao_realizar_text_nao_cobrar_msg);
        textNaoCobrarValor = findViewById(R.id.solicitacao_realizar_text_nao_cobrar_valor);

        btnImgDetalhe.setOnClickListener(btnInfoClickListener);
        btnRealizado.setOnClickListener(btnRealizadoClickListener);
        btnNaoRealizado.setOnClickListener(btnNaoRealizadoClickListener);
        btnAssinatura.setOnClickListener(btnAssinaturaClickListener);
        btnFoto.setOnClickListener(btnFotoClickListener);

        // Runs last because it writes into the views and reads their visibility, so every
        // findViewById above must already be done.
        carregarDados();
    }

    private void carregarDados() {
        if (objSolicitacaoPrestador.isColeta()) {
            btnRealizado.setText(R.string.solicitacao_realizar_btn_realizado_coleta);
        } else {
            btnRealizado.setText(R.string.solicitacao_realizar_btn_realizado_entrega);
        }

        textServico.setText(objSolicitacaoPrestador.getTipoDescricao(getResources()));
        textEndereco.setText(objSolicitacaoPrestador.getEndereco());
        textObs.setText(objSolicitacaoPrestador.getObs());
        AppUtil.setVisibleTextView(textObs);

        // Values handled: "AF" shows both buttons with the "or" label between them, "A" shows only
        // the signature and "F" shows only the photo. Matching ignores case, so "af" also counts.
        // A missing key falls back to "", and any other value hides the whole proof area.
        String tipoComprovanteEmbarca = sharedPreferences.getString("ENTREGA_ASSINATURA_FOTO", "");
        boolean mostrarAssinaturaFoto = tipoComprovanteEmbarca.equalsIgnoreCase("AF");
        boolean mostrarAssinatura = mostrarAssinaturaFoto || tipoComprovanteEmbarca.equalsIgnoreCase("A");
        boolean mostrarFoto = mostrarAssinaturaFoto || tipoComprovanteEmbarca.equalsIgnoreCase("F");
        // Se não foi especificado o tipo, esconde tudo
        if (mostrarAssinaturaFoto || mostrarAssinatura || mostrarFoto) {
            layoutFoto.setVisibility(View.VISIBLE);
            btnAssinatura.setVisibility(mostrarAssinatura ? View.VISIBLE : View.GONE);
            btnFoto.setVisibility(mostrarFoto ? View.VISIBLE : View.GONE);
            textLabelOu.setVisibility(mostrarAssinaturaFoto ? View.VISIBLE : View.GONE);
        } else {
            layoutFoto.setVisibility(View.GONE);
        }

        // Keeps only the first word of the contact name, e.g. "  Maria Silva " becomes "Maria". If
        // the name is null, trim throws, the catch leaves it null, and isNullOrEmpty below picks
        // the message without a name.
        String nomeContato = objSolicitacaoPrestador.getDestinoFormaPagamento().getObjDestino().getNomeContato();
        try {
            nomeContato = nomeContato.trim().split(" ")[0];
        } catch (Exception e) {
            // Caso contrário, mantém o completo mesmo
        }

        // Only when both amounts are zero is the "no charge" panel shown. Otherwise the charge
        // panel shows their sum, e.g. 10.0 delivery plus 25.5 products gives 35.5.
        if (objSolicitacaoPrestador.getValorEntregaCobrar() == 0 && objSolicitacaoPrestador.getValorProdutosCobrar() == 0) {
            layoutNaoCobrar.setVisibility(View.VISIBLE);
            if ((objSolicitacaoPrestador.getValorEntregaCobrar() + objSolicitacaoPrestador.getValorProdutosCobrar()) == 0) {
                textNaoCobrarValor.setVisibility(View.GONE);
            } else {
                textNaoCobrarValor.setVisibility(View.VISIBLE);
                textNaoCobrarValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorEntregaCobrar() + objSolicitacaoPrestador.getValorProdutosCobrar()));
            }

            if (Strings.isNullOrEmpty(nomeContato)) {
                textNaoCobrarMsg.setText(R.string.solicitacao_realizar_label_msg_nao_cobrar_sem_nome);
            } else {
                textNaoCobrarMsg.setText(getString(R.string.solicitacao_realizar_label_msg_nao_cobrar, nomeContato));
            }
        } else {
            layoutCobrar.setVisibility(View.VISIBLE);
            if (Strings.isNullOrEmpty(nomeContato)) {
                textMsg.setText(R.string.solicitacao_realizar_label_msg_cobrar_sem_nome);
            } else {
                textMsg.setText(getString(R.string.solicitacao_realizar_label_msg_cobrar, nomeContato));
            }

            // R.string.valor takes the currency symbol and the summed amount as its two format
            // arguments.
            textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoPrestador.getValorEntregaCobrar() + objSolicitacaoPrestador.getValorProdutosCobrar()));
            textFormaPagamento.setText(objSolicitacaoPrestador.getObjFormaPagamento().getDescricao());
        }

        // The confirm button stays hidden while a proof is required and none has been captured
        // yet. encoded is null on first load, so any "A", "F" or "AF" setting hides it for a
        // delivery until a photo or signature result shows it again. Pickups need no proof.
        btnRealizado.setVisibility(!objSolicitacaoPrestador.isColeta() && layoutFoto.getVisibility() == View.VISIBLE && TextUtils.isEmpty(encoded) ? View.GONE : View.VISIBLE);
    }

    /**
     * Both branches use request code 1001, so an OK result from either detail screen reaches the
     * 1001 branch of onActivityResult and closes out the active request.
     */
    private View.OnClickListener btnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (objSolicitacaoPrestador.isColeta()) {
                Intent intent = new Intent(activity, EntregaSolicitacaoAndamentoDetalheActivity.class);
                intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoPrestador);

                startActivityForResult(intent, 1001);
            } else {
                Intent intent = new Intent(activity, EntregaAndamentoDetalheActivity.class);
                intent.putExtra(DestinoMercadoria.EXTRA_KEY, objSolicitacaoPrestador.getDestinoFormaPagamento());

                startActivityForResult(intent, 1001);
            }
        }
    };

    private View.OnClickListener btnRealizadoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // realizado runs only from the positive button. The negative button just closes the
            // dialog, so the request stays open.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_entrega_entregue)
                    .setPositiveButton(R.string.dialog_entrega_entregue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            realizado();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener btnNaoRealizadoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            naoRealizado();
        }
    };

    /**
     * Assigned only in onServiceConnected. realizado reads it only while mBound is true, so it is
     * never used before the first connection.
     */
    private GpsServiceBind mService;
    // Variable to store state of the Service
    private boolean mBound = false;
    // Whether bindService was accepted and still needs a matching unbindService
    private boolean mBindRequested = false;
    /**
     * Bound and unbound in onStart and onStop, so connections come and go with the visible
     * lifetime of the screen.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get instance of our bound service when connected
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) iBinder;
            mService = binder.getService();
            // Update the variable to true when we're connected
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Update variable again to false when the connection is gone
            mBound = false;
        }

    };

    /**
     * On success, limparSolicitacaoAtiva finishes this screen. On error the screen stays open with
     * the proof still held in encoded, so the user can tap confirm again.
     */
    private VolleyCallback realizadoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "realizadoVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(activity, R.string.msg_solicitacao_realizar_entrega_ok, Toast.LENGTH_LONG).show();
            limparSolicitacaoAtiva();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "realizadoVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();
            String msg = error.getMessage();
            // An empty server message falls back to the generic error string, so the toast is
            // never blank.
            if (msg.isEmpty())
                msg = getString(R.string.msg_solicitacao_realizar_entrega_erro_default);

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener btnFotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When PermissionUtil.validate returns false, selectImagem is not called here. The
            // case 9 branch of onRequestPermissionsResult calls it again once the permissions are
            // granted.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtil.validate(activity, permissions)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnAssinaturaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 2001. The signature screen returns its image as a Base64 string in the
            // "EXTRA_BITMAP" extra.
            Intent assinatura = new Intent(activity, AssinaturaActivity.class);
            startActivityForResult(assinatura, 2001);
        }
    };

    /**
     * Only deliveries are checked: they fail when the proof area is visible and no photo or
     * signature has been captured. Pickups always pass.
     */
    private boolean validar() {
        boolean isDadosValidos = true;

        // Solicitação é entrega
        if (!objSolicitacaoPrestador.isColeta()) {
            if (layoutFoto.getVisibility() == View.VISIBLE && TextUtils.isEmpty(encoded)) {
                Toast.makeText(activity, R.string.msg_solicitacao_realizar_entrega_foto_vazio, Toast.LENGTH_LONG).show();
                isDadosValidos = false;
            }
        }

        return isDadosValidos;
    }

    private void realizado() {
        if (validar()) {
            // Falls back to 0 when no user id is stored, and that 0 is sent as PrestadorID.
            long userid = sharedPreferences.getLong("USUARIO_ID", 0);
            // Indeterminate and not cancelable, so the user cannot act until one of the two
            // callback methods dismisses it.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_realizar_entrega_processando), true, false);

            String url = getString(R.string.server_url_webservices) + "Destino/Entregar";
            Map<String, String> params = new HashMap<>();
            params.put("DestinoID", String.valueOf(objSolicitacaoPrestador.getDestinoID()));
            params.put("PrestadorID", String.valueOf(userid));
            params.put("Arquivo", encoded);
            // Only the extension is sent as the file name.
            params.put("NomeArquivo", ".jpg");
            // Coordinates are added only when the service is connected and has a location.
            // Otherwise the request is sent without Latitude and Longitude.
            if (mBound) {
                Location location = mService.getLocation();
                if (location != null) {
                    params.put("Latitude", String.valueOf(location.getLatitude()));
                    params.put("Longitude", String.valueOf(location.getLongitude()));
                }
            }
            int method = Request.Method.POST;
            String requestTag = "PRESTADOR_SOLICITACAO_ENTREGUE";

            VolleyController.getInstance(activity).makeRequest(method, url, params, realizadoVolleyCallback, requestTag);
        }
    }

    private void selectImagem() {
        try {
            // Kept in a field because the camera writes to this URI and the camera result handler
            // crops from it rather than from the returned intent. Any exception while building the
            // URI or the intent shows the photo error toast.
            imageUri = FotoUtil.getCaptureImageOutputUri(activity);

            Intent intent = FotoUtil.getCameraIntent(activity, imageUri);

            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
        }
    }

    private void onActivityResultFoto(int resultCode, Intent data) {
        // Parsed before resultCode is checked, since both the success branch and the error branch
        // read from it.
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == RESULT_OK) {
            imgFoto.setImageURI(result.getUri());
            imgFoto.setVisibility(View.VISIBLE);
            btnRealizado.setVisibility(View.VISIBLE);

            // Replaces any earlier signature, so only the latest proof is sent.
            encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            LogUtil.e(TAG, "Cropping failed: " + error);
            Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
        }
    }

    private void naoRealizado() {
        // Request code 1001, so an OK result from the occurrence screen also clears the active
        // request and leaves this screen.
        Intent intent = new Intent(activity, OcorrenciaActivity.class);
        intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoPrestador.getSolicitacaoID());
        intent.putExtra(Destino.EXTRA_DESTINO_ID, objSolicitacaoPrestador.getDestinoID());
        intent.putExtra("EXTRA_ENTREGAS", true);
        startActivityForResult(intent, 1001);
    }

    /**
     * commit writes synchronously, so both keys are gone before the navigation screen starts and
     * reads preferences.
     */
    private void limparSolicitacaoAtiva() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.remove("KEY_ATIVO_DESTINO_ID");
        editor.commit();

        // Volta para a listagem
        Intent intent = new Intent(activity, NavigationActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so back cannot return to this
        // finished request.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches by request code: camera, crop, signature (2001), and the detail and
        // occurrence screens (1001).
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                try {
                    // A padding ratio of 0 makes the initial crop window cover the whole photo,
                    // and the output is requested at 640x640. If the camera was cancelled, nothing
                    // happens and no crop starts.
                    CropImage.activity(imageUri)
                            .setInitialCropWindowPaddingRatio(0)
                            .setRequestedSize(640, 640)
                            .start(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            onActivityResultFoto(resultCode, data);
        } else if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                // Any earlier cropped photo is replaced by the signature, and the confirm button
                // is shown because a proof now exists.
                encoded = data.getStringExtra("EXTRA_BITMAP");

                imgFoto.setImageBitmap(FotoUtil.getBitmapFromBase64String(encoded));
                imgFoto.setVisibility(View.VISIBLE);
                btnRealizado.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 1001) {
            // A cancelled detail or occurrence screen leaves this screen and the active request as
            // they were.
            if (resultCode == RESULT_OK) {
                limparSolicitacaoAtiva();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 9 is handled here. On a grant it reopens the camera, and on a refusal
        // it shows a toast and does nothing else.
        switch (requestCode) {
            case 9:
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        // Cleared by hand because onServiceDisconnected is not called on a normal unbind.
        mBound = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // bindService returns true when the binding is accepted, and BIND_AUTO_CREATE starts the
        // service if it is not running. Binding again on each onStart pairs with the unbind in
        // onStop.
        mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
}
