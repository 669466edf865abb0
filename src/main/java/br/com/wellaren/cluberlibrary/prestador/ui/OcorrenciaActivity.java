/*
 * Screen for reporting an occurrence against a solicitation. On start it loads a list of reasons
 * from the web service into a selector. The user must pick a reason, may add an observation, and
 * may attach a cropped photo, which is kept as a Base64 string. On send, all of this is posted to
 * one of three endpoints, chosen from the intent extras read in onCreate. One progressDialog field
 * is shared by loading and sending; the callbacks and onDestroy dismiss it, and onDestroy cancels
 * both requests by their tags.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Motivo;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class OcorrenciaActivity extends BaseActivity {

    /**
     * Key for a boolean intent extra. When it is true, sending uses the delivery or collection
     * endpoints and the success path sets RESULT_OK for the caller.
     */
    public static final String EXTRA_ENTREGAS = "EXTRA_ENTREGAS";

    private static final String TAG = "OcorrenciaActivity";

    /**
     * Set in onCreate and used as the context by the listeners and callbacks below, which are
     * created in field initializers before onCreate runs.
     */
    private Activity activity;

    private ProgressDialog progressDialog;

    private SharedPreferences sharedPreferences;

    /**
     * Both ids come from intent extras and default to 0 when absent. A destinoId above 0 selects
     * the Destino endpoint in delivery mode.
     */
    private long solicitacaoId;
    private long destinoId;

    /**
     * Base64 of the last successfully cropped photo, or null until a crop succeeds.
     */
    private String encoded;

    private boolean flagEntregas;

    /**
     * When validateImageCropper returns false, the cropper is not opened here;
     * onRequestPermissionsResult can open it later for request 9.
     */
    private View.OnClickListener imgFotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (PermissionUtil.validateImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing is sent unless a reason is selected. The last argument makes the dialog
            // non-cancelable, so the user cannot dismiss it while the post is in flight.
            if (validar()) {

                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_ocorrencia_enviar_processando), true, false);

                Long motivo;
                if (editMotivo.getSelectedItem() == null) {
                    motivo = null;
                } else {
                    motivo = editMotivo.getSelectedItem().getId();
                }
                String obs = editObs.getText().toString();

                final String BASE_URL = getString(R.string.server_url_webservices);
                String COLETAS_NAO_REALIZADAS_URL = BASE_URL;
                // Trace: flagEntregas true with destinoId 5 gives Destino/EntregaNaoEfetuada; true
                // with destinoId 0 gives Solicitacao/ColetaNaoEfetuada; false gives
                // Ocorrencia/CriarOcorrencia whatever destinoId is. The path is appended directly,
                // so the base URL resource must end with its separator.
                if (flagEntregas) {
                    if (destinoId > 0) {
                        COLETAS_NAO_REALIZADAS_URL += "Destino/EntregaNaoEfetuada";
                    } else {
                        COLETAS_NAO_REALIZADAS_URL += "Solicitacao/ColetaNaoEfetuada";
                    }
                } else {
                    COLETAS_NAO_REALIZADAS_URL += "Ocorrencia/CriarOcorrencia";
                }

                // Every value is sent as a string, so a missing destination goes out as "0".
                // validar has already ensured motivo is not null.
                Map<String, String> params = new HashMap<>();
                params.put("SolicitacaoID", String.valueOf(solicitacaoId));
                params.put("DestinoID", String.valueOf(destinoId));
                params.put("MotivoID", String.valueOf(motivo));
                params.put("Observacao", obs);

                // TextUtils.isEmpty treats null as empty, so without a cropped photo neither
                // Arquivo nor NomeArquivo is sent.
                if (!TextUtils.isEmpty(encoded)) {
                    params.put("Arquivo", encoded);
                    params.put("NomeArquivo", ".jpg");
                }
                // The OCORRENCIA_INSERIR tag is what onDestroy uses to cancel this post.
                VolleyController.getInstance(activity).makeRequest(
                        Request.Method.POST, COLETAS_NAO_REALIZADAS_URL,
                        params, ocorrenciaVolleyCallback, "OCORRENCIA_INSERIR");
            }
        }
    };

    /**
     * Handles the send response. On success it confirms and closes the screen; on error it keeps
     * the screen open so the user can send again.
     */
    private VolleyCallback ocorrenciaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "ocorrenciaVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // In delivery mode RESULT_OK is set before the dialog is shown, so the caller receives
            // it when finish runs from the OK button.
            int msgId = R.string.msg_ocorrencia_enviar_ok;
            if (flagEntregas) {
                msgId = R.string.msg_ocorrencia_enviar_ok_entrega;
                OcorrenciaActivity.this.setResult(RESULT_OK);
            }
            AppUtil.showAlertDialogOK(activity, msgId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OcorrenciaActivity.this.finish();
                }
            });
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "ocorrenciaVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // An empty server message falls back to the default text. A toast is used rather than
            // the error view, so the form stays filled in.
            String msgError = error.getMessage();
            if (msgError.isEmpty()) {
                msgError = getString(R.string.msg_ocorrencia_enviar_erro_default);
            }
            Toast.makeText(getApplicationContext(), msgError, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the reason list response. It fills the selector on success and switches to the
     * retryable error view on failure.
     */
    private VolleyCallback motivosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "motivosVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The response must contain a "Motivos" array, otherwise getJSONArray throws
            // JSONException. The TypeToken lets Gson build a typed list of Motivo from the generic
            // ArrayList.
            JSONArray motivosJsonArray = response.getJSONArray("Motivos");
            Type motivoType = new TypeToken<ArrayList<Motivo>>() {
            }.getType();
            List<Motivo> motivos = new Gson().fromJson(motivosJsonArray.toString(), motivoType);

            editMotivo.setItems(motivos);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "motivosVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String msgError = error.getMessage();
            if (msgError.isEmpty()) {
                msgError = getString(R.string.msg_ocorrencia_load_itens_erro_default);
            }
            // Retry calls carregarDados, which hides this error view, shows the loading dialog
            // again and repeats the request.
            OcorrenciaActivity.this.showErrorView(msgError, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    OcorrenciaActivity.this.carregarDados();
                }
            });
        }
    };

    private ImageView imgFoto;
    private TextInputLayout textInputMotivo;
    private EditText editObs;
    private ClickToSelectEditText<Motivo> editMotivo;
    private Button btnEnviar;

    /**
     * The extras must be read before carregarDados runs, because listarMotivos sends
     * solicitacaoId. The error view must be set up before loading, since the load callback may
     * show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocorrencia);

        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        destinoId = getIntent().getLongExtra(Destino.EXTRA_DESTINO_ID, 0);
        flagEntregas = getIntent().getBooleanExtra(EXTRA_ENTREGAS, false);

        imgFoto = findViewById(R.id.ocorrencia_img_foto);
        textInputMotivo = findViewById(R.id.ocorrencia_textInput_motivo);
        editObs = findViewById(R.id.ocorrencia_edit_observacao);
        editMotivo = findViewById(R.id.ocorrencia_edit_motivo);
        btnEnviar = findViewById(R.id.ocorrencia_btn);

        imgFoto.setOnClickListener(imgFotoClickListener);

        btnEnviar.setOnClickListener(btnClickListener);

        carregarDados();
    }

    /**
     * The only rule checked is that a reason is selected. Earlier errors are cleared first, so a
     * fixed field no longer shows its message.
     */
    private boolean validar() {
        limparErros();

        boolean retorno = true;

        Long motivo;
        if (editMotivo.getSelectedItem() == null) {
            motivo = null;
        } else {
            motivo = editMotivo.getSelectedItem().getId();
        }

        if (motivo == null) {
            textInputMotivo.setError(getString(R.string.msg_ocorrencia_motivo_vazio));
            retorno = false;
        }

        return retorno;
    }

    /**
     * Clears the reason field's error and disables its error display.
     */
    private void limparErros() {
        textInputMotivo.setError(null);
        textInputMotivo.setErrorEnabled(false);
    }

    /**
     * Unlike the send dialog, this one can be cancelled, and cancelling finishes the activity,
     * since the form cannot be used without the reason list.
     */
    private void carregarDados() {

        hideErrorView();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_ocorrencia_load_itens), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        OcorrenciaActivity.this.finish();
                    }
                });

        listarMotivos();
    }

    private void listarMotivos() {
        // A GET with two query values: a fixed tipo and the current solicitation id. The
        // MOTIVO_LISTAR tag lets onDestroy cancel it.
        String MOTIVOS_URL = getString(R.string.server_url_webservices) + "Motivo/GetMotivos";
        Map<String, String> paramsMotivos = new HashMap<>();
        paramsMotivos.put("tipo", String.valueOf(2));
        paramsMotivos.put("solicitacaoID", String.valueOf(solicitacaoId));

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, MOTIVOS_URL,
                paramsMotivos, motivosVolleyCallback, "MOTIVO_LISTAR");
    }

    /**
     * Opens the crop screen with zero initial padding and a requested output size of 640 by 640.
     * The result comes back through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void selectImagem() {
        CropImage.activity()
                .setInitialCropWindowPaddingRatio(0)
                .setRequestedSize(640, 640)
                .start(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending load or send so their callbacks do not run on a destroyed screen.
        // The dialog is then dismissed if it is still showing.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("MOTIVO_LISTAR", "OCORRENCIA_INSERIR");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // On success the photo is previewed and its Base64 replaces encoded. On a crop
                // error it logs and shows a toast. On any other result code, such as a cancel, the
                // previous photo and encoded value are kept.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    this.imgFoto.setImageURI(result.getUri());
                    this.encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    LogUtil.e(TAG, "Cropping failed: " + error);
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 9 belongs to the image cropper. If the grant check passes, the cropper is
        // opened; otherwise a toast explains that the permission is needed for the photo.
        switch (requestCode) {
            // image cropper permission request
            case 9:
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
