/*
 * Lets the user pick, crop and upload a profile photo, then moves on to the next step held by the
 * login object. Tapping the image checks permissions and opens a square cropper; onActivityResult
 * shows the crop and keeps it as a Base64 string in encoded. The button either advances at once,
 * when there is no new crop and the profile already has a photo, or validates and POSTs encoded.
 * The success callback stores the returned photo under FOTO in shared preferences and then
 * advances. objLogin is read from the launching intent in onCreate and used at once, so that
 * intent must carry it under LoginPrestador.EXTRA_KEY.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastroFotoActivity extends BaseActivity {

    private static final String TAG = CadastroFotoActivity.class.getSimpleName();

    /**
     * Read from the intent extra, defaulting to false; it only decides whether textInicio is
     * shown.
     */
    private boolean flagCadastroInicio = false;
    private LoginPrestador objLogin;
    /**
     * Base64 text of the last successful crop; it stays null until a crop arrives. Both the button
     * branch and validar depend on it.
     */
    private String encoded;

    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    private TextView textInicio;
    private ImageView imgPerfil;
    private Button btnProximo;

    private Activity activity;

    private View.OnClickListener imgPerfilClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the check returns false the cropper is not opened here;
            // onRequestPermissionsResult opens it later if request code 9 reports a grant.
            if (PermissionUtil.validateImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no new crop, a photo already on the profile lets the button advance without
            // uploading.
            if (TextUtils.isEmpty(encoded) && !TextUtils.isEmpty(objLogin.getPrestador().getFoto())) {
                abrirProximaTela();
            }
            else {
                // validar rejects an empty encoded with a toast, so with no crop and no existing
                // photo the user sees a message instead of an upload.
                if (validar()) {
                    uploadImagem();
                }
            }
        }
    };

    private VolleyCallback updateImagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // commit writes synchronously, so FOTO is stored before abrirProximaTela opens the
            // next screen.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("FOTO", result.getString("Foto"));
            editor.commit();

            abrirProximaTela();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message is replaced by the default error text before the toast is
            // shown.
            String errorMsg = errorMessage.getMessage();
            if (errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_cadastro_upd_foto_processando_erro_default);
            }

            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_foto);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        flagCadastroInicio = getIntent().getBooleanExtra("EXTRA_FLAG_CADASTRO_INICIO", false);
        objLogin = (LoginPrestador) getIntent().getSerializableExtra(LoginPrestador.EXTRA_KEY);

        textInicio = findViewById(R.id.cadastro_foto_text_iniciado);
        imgPerfil = findViewById(R.id.cadastro_foto_img);
        btnProximo = findViewById(R.id.cadastro_foto_btn);

        imgPerfil.setOnClickListener(imgPerfilClickListener);
        btnProximo.setOnClickListener(btnClickListener);

        // The intro text appears only when the intent set EXTRA_FLAG_CADASTRO_INICIO to true.
        textInicio.setVisibility(!flagCadastroInicio ? View.GONE : View.VISIBLE);

        exibirDados();
    }

    private void exibirDados() {

        Prestador objUser = objLogin.getPrestador();

        // The existing photo URL is loaded only when it is non-empty. thumbnail(0.5f) shows a
        // half-size preview first, and RESOURCE caches the final decoded image on disk.
        if (!TextUtils.isEmpty(objUser.getFoto())) {
            Glide
                    .with(activity)
                    .load(objUser.getFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPerfil);
        }

    }

    private boolean validar() {

        if (TextUtils.isEmpty(encoded)) {
            Toast.makeText(activity, R.string.msg_cadastro_foto_vazio, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void selectImagem() {
        // Asks for a 640 by 640 result with a fixed aspect ratio, so the crop is square; the
        // result returns through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage
                .activity()
                .setRequestedSize(640, 640)
                .setFixAspectRatio(true)
                .start(activity);
    }

    private void uploadImagem() {

        // An indeterminate, non-cancelable dialog stays until a callback or onDestroy dismisses
        // it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_foto_processando), true, false);

        // Uses the provider ID from the login object, and otherwise falls back to USUARIO_ID in
        // preferences, which is 0 when that key is absent.
        long usuarioId = objLogin != null ? objLogin.getPrestador().getPrestadorID() : sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Prestador/GravarAlterarFoto?prestadorID=" + usuarioId;

        HashMap<String, String> params = new HashMap<>();
        // Arquivo carries the Base64 image, while NomeArquivo only carries the extension.
        params.put("Arquivo", encoded);
        params.put("NomeArquivo", ".jpg");

        // The tag is the one onDestroy uses to cancel this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, updateImagemVolleyCallback, "USUARIO_ALTERAR_FOTO");
    }

    private void abrirProximaTela() {
        objLogin.nextStep(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels by the same tag that uploadImagem passes to makeRequest.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("USUARIO_ALTERAR_FOTO");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // On success the local crop URI is previewed and converted to Base64, so a later crop
            // replaces encoded. Other results leave encoded unchanged.
            if (resultCode == RESULT_OK) {
                imgPerfil.setImageURI(result.getUri());

                encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

                LogUtil.e(TAG, "Cropping failed: " + error);
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 9 is the only one handled. A grant opens the cropper, and a refusal
            // shows a toast asking the user to accept.
            case 9: {
                boolean result = PermissionUtil.checkRequestPermissionsResult(permissions, grantResults);
                if (result) {
                    selectImagem();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
