/*
 * Lets a provider confirm a delivery, optionally with a camera photo, and sends the confirmation
 * to the web service. Tapping the image checks permissions and opens the camera, which writes to
 * imageUri. onActivityResult then passes that file to the cropper, and the crop result is shown
 * and stored Base64-encoded in encoded. Tapping the button asks for confirmation, then validar and
 * realizado post the destination, provider id, photo and, when the GPS service is bound, its last
 * location. The service is bound in onStart and unbound in onStop, with mBound gating its use; a
 * successful post returns RESULT_OK and closes the screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoRealizarEntregaActivity_BKP extends BaseActivity {

    private static final String TAG = SolicitacaoRealizarEntregaActivity_BKP.class.getSimpleName();
    /**
     * Request code for the camera capture; the crop step comes back under CropImage's own request
     * code, so the two are told apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private SolicitacaoAndamentoEntrega objSolicitacaoPrestador;
    private Button btnRealizado;
    private ImageView imgFoto;
    /**
     * Base64 text of the cropped photo; it stays null until a crop succeeds and is sent as the
     * Arquivo parameter.
     */
    private String encoded;
    private ProgressDialog progressDialog;
    /**
     * Target file for the camera; it is kept because the camera result intent is not read, and
     * this URI is what gets handed to the cropper.
     */
    private Uri imageUri;
    private GpsServiceBind mService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; realizado reads the
     * location only while it is set.
     */
    private boolean mBound = false;
    /**
     * Holds what bindService returned, so onStop unbinds only when binding was accepted.
     */
    private boolean mBindRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_realizar_entrega);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // The launching intent must carry this extra, since validar and realizado use it without a
        // null check.
        objSolicitacaoPrestador = (SolicitacaoAndamentoEntrega) getIntent().getSerializableExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY);

        btnRealizado = findViewById(R.id.solicitacao_realizar_btn_realizado);
        imgFoto = findViewById(R.id.solicitacao_realizar_img_foto);

        btnRealizado.setOnClickListener(btnRealizadoClickListener);
        imgFoto.setOnClickListener(btnFotoClickListener);
    }

    /**
     * A photo is required only when the request is not a pickup (isColeta false); for a pickup
     * with encoded still null, this returns true.
     */
    private boolean validar() {
        boolean result = true;

        if(!objSolicitacaoPrestador.isColeta() && TextUtils.isEmpty(encoded)) {
            Toast.makeText(activity, R.string.msg_solicitacao_realizar_entrega_foto_vazio, Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    private void realizado() {
        if(validar()) {
            // Falls back to 0 when no user id has been stored.
            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
            // Indeterminate and not cancelable, so it stays up until one of the callbacks
            // dismisses it.
            this.progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_realizar_entrega_processando), true, false);
            String url = getString(R.string.server_url_webservices) + "Destino/Entregar";
            Map<String, String> params = new HashMap<>();
            params.put("DestinoID", String.valueOf(objSolicitacaoPrestador.getDestinoID()));
            params.put("PrestadorID", String.valueOf(usuarioId));
            params.put("Arquivo", encoded);
            // Only the extension is sent as the file name.
            params.put("NomeArquivo", ".jpg");

            // Location is optional: with the service unbound or without a fix, the request goes
            // out without Latitude and Longitude.
            if(mBound) {
                Location location = mService.getLocation();
                if(location != null) {
                    params.put("Latitude", String.valueOf(location.getLatitude()));
                    params.put("Longitude", String.valueOf(location.getLongitude()));
                }
            }

            // The string passed last is the tag the controller gets for this request.
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, realizadoVolleyCallback, "PRESTADOR_SOLICITACAO_ENTREGUE");
        }
    }

    private View.OnClickListener btnRealizadoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the positive button submits; the negative one just closes the dialog.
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

    private View.OnClickListener btnFotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] arrayPermissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

            // With both permissions granted the camera opens right away; otherwise nothing opens
            // here, and a later grant reported under request code 9 opens it from
            // onRequestPermissionsResult.
            if(PermissionUtil.validate(activity, arrayPermissions)) {
                selectImagem();
            }
        }
    };

    private void selectImagem() {
        try {
            // A failure building the URI or intent, or starting the camera, is caught below and
            // shown as a toast.
            imageUri = FotoUtil.getCaptureImageOutputUri(activity);
            Intent intent = FotoUtil.getCameraIntent(activity, imageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
        }
    }

    private void onActivityResultFoto(int resultCode, Intent data) {
        CropImage.ActivityResult result = CropImage.getActivityResult(data);

        // On success the preview and encoded are both replaced; a cancelled crop leaves any
        // earlier photo and its encoding unchanged.
        if (resultCode == RESULT_OK) {
            imgFoto.setImageURI(result.getUri());
            encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
        }
        else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            LogUtil.e(TAG, "Cropping failed: " + error);
            Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture does nothing; a successful one starts cropping the file at imageUri
        // with no initial padding and a requested size of 640 by 640.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                try {
                    CropImage.activity(imageUri)
                            .setInitialCropWindowPaddingRatio(0F)
                            .setRequestedSize(640, 640)
                            .start(activity);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            onActivityResultFoto(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This request code is the only one handled; the grant result is checked before the
            // camera opens.
            case 9: {
                if(PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }

                return;
            }
        }
    }

    private VolleyCallback realizadoVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Any JSON reply reaching onSuccess counts as a completed delivery; its content is
            // only logged.
            LogUtil.d(TAG, "realizadoVolleyCallback: onSuccess: " + response.toString());

            if(progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(activity, R.string.msg_solicitacao_realizar_entrega_ok, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the calling screen that the delivery was registered before this one
            // finishes.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "realizadoVolleyCallback: onError: " + errorMessage);

            if(progressDialog != null)
                progressDialog.dismiss();

            // An empty server message is replaced with the default error text; the screen stays
            // open so the user can try again.
            String msg = errorMessage.getMessage();
            if(msg.isEmpty())
                msg = getString(R.string.msg_solicitacao_realizar_entrega_erro_default);

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // mBindRequested guards against unbinding a service that was never bound.
        if(mBindRequested) {
            unbindService(mConnection);
            mBindRequested = false;
        }
        // Cleared in every case so that a stale service reference is not used after the screen
        // stops.
        mBound = false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns its local binder type, so the service object
            // can be called directly.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is not cleared here; mBound being false is what keeps realizado from using
            // it.
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // Binding is requested on every start and BIND_AUTO_CREATE creates the service if needed;
        // a false return means no connection will come, so onStop skips unbinding.
        mBindRequested = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
}
