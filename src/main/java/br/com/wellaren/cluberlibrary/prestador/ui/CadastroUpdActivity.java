/*
 * Fills an editable form with the provider's stored data, checks it locally and sends the changes
 * with a PUT. The photo takes a separate path: permission check, square crop, Base64 encoding and
 * an immediate POST. One progressDialog field is reused by the load chain, the save and the
 * upload, and each callback dismisses it before acting. If loading fails, the form is swapped for
 * a retry view. If saving or uploading fails, only a toast appears, so typed values stay.
 * usuarioId is read once in onCreate and goes into every URL.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.GeneroUsuario;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.JsonUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Edits the logged-in provider's profile: photo, name, mobile, e-mail and gender. Loading runs as
 * a chain (genders, then the provider) under one progress dialog. A saved change is stored in the
 * preferences and announced with ACTION_ATUALIZAR_USUARIO, so the drawer header shows it.
 */
public class CadastroUpdActivity extends BaseActivity {

    private static final String TAG = CadastroUpdActivity.class.getSimpleName();

    /**
     * Holds this screen as the context for dialogs, Volley, Glide and the cropper, including
     * inside the anonymous listeners.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Reassigned by every operation, so it always points at the dialog of the latest request.
     */
    private ProgressDialog progressDialog;
    /**
     * 0 when no id was stored, because that is the getLong default.
     */
    private long usuarioId;

    private ImageView imgPerfil;
    private TextInputLayout textInputNome;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputEmail;
    private TextInputLayout textInputGenero;
    private EditText editNome;
    private EditText editCelular;
    private EditText editEmail;
    /**
     * Items are filled from the gender list; a selection is made later by id.
     */
    private ClickToSelectEditText<GeneroUsuario> editGenero;
    private Button btnSalvar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_upd);
        setDisplayHomeAsUpEnabled(true, true);
        // Must run before carregarDados, which calls hideErrorView on the views set up here.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        imgPerfil = findViewById(R.id.cadastro_upd_img);
        textInputNome = findViewById(R.id.cadastro_upd_textInput_nome);
        textInputCelular = findViewById(R.id.cadastro_upd_textInput_celular);
        textInputEmail = findViewById(R.id.cadastro_upd_textInput_email);
        textInputGenero = findViewById(R.id.cadastro_upd_textInput_genero);
        editNome = findViewById(R.id.cadastro_upd_edit_nome);
        editCelular = findViewById(R.id.cadastro_upd_edit_celular);
        editEmail = findViewById(R.id.cadastro_upd_edit_email);
        editGenero = findViewById(R.id.cadastro_upd_edit_genero);
        btnSalvar = findViewById(R.id.cadastro_upd_btn);

        // The mask watcher formats typing as a phone number; the save strips it again with
        // MaskUtil.unmask.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        imgPerfil.setOnClickListener(imgPerfilClickListener);
        btnSalvar.setOnClickListener(btnClickListener);

        // A fixed gender id hides the picker, as on sign-up.
        if (ClUber.Defaults.GENERO_ID_FIXO > 0)
            textInputGenero.setVisibility(View.GONE);

        carregarDados();
    }

    /**
     * Cancelling the dialog closes the screen: the form can't be edited without the stored data.
     */
    private void carregarDados() {
        hideErrorView();
        // Indeterminate and cancelable. The dialog stays up across both chained requests and is
        // dismissed only when the provider arrives or a step fails.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_usuario), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // With a fixed gender the list is never needed, so the chain starts directly at the
        // provider lookup.
        if (ClUber.Defaults.GENERO_ID_FIXO > 0)
            consultarUsuario();
        else
            listarGeneros();
    }

    private void listarGeneros() {
        String url = getString(R.string.server_url_webservices) + "GeneroUsuario";

        Map<String, String> params = new HashMap<>();
        // A GET with an empty parameter map; the tag lets onDestroy cancel it.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, generosVolleyCallback, "GENERO_LISTAR");
    }

    private void consultarUsuario() {
        // The provider id goes in the path; with no stored id this asks for provider 0.
        String url = getString(R.string.server_url_webservices) + "Prestador/" + usuarioId;

        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, usuarioVolleyCallback, "USUARIO_CONSULTAR");
    }

    private VolleyCallback generosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "generosVolleyCallback: onSuccess: " + result.toString());

            List<GeneroUsuario> lista = new ArrayList<>();
            // Each element must carry GeneroUsuarioID and GeneroUsuarioDesc. A missing key throws
            // JSONException out of onSuccess.
            JSONArray jsonArray = result.getJSONArray("GeneroUsuario");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                lista.add(new GeneroUsuario(jsonObject.getLong("GeneroUsuarioID"), jsonObject.getString("GeneroUsuarioDesc")));
            }
            // Replaces any items from an earlier attempt, so a retry does not add duplicates to
            // the picker.
            editGenero.setItems(lista);

            // The provider is loaded after the list, so its gender can be selected in it.
            consultarUsuario();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "generosVolleyCallback: onError: " + error);
            exibirErroCarregar(error, R.string.msg_cadastro_itens_erro_default);
        }
    };

    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "usuarioVolleyCallback: onSuccess: " + result.toString());
            // The only dismissal on the load path's success side; the gender step leaves the
            // dialog open for this request.
            if (progressDialog != null)
                progressDialog.dismiss();

            // "Prestador" holds the provider as a JSON string, which Prestador.decodeJson parses.
            exibirDados(Prestador.decodeJson(result.getString("Prestador")));
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + error);
            exibirErroCarregar(error, R.string.msg_cadastro_upd_usuario_erro_default);
        }
    };

    /**
     * Shared by both load steps. Each step passes its own default, so an empty server message
     * still names the step that failed.
     */
    private void exibirErroCarregar(ErrorMessage error, int msgDefault) {
        if (progressDialog != null)
            progressDialog.dismiss();

        String msg = error.getMessage();
        // An empty message, e.g. from a failure with no server text, is replaced by the step's
        // default string.
        if (msg.isEmpty())
            msg = getString(msgDefault);

        // Retry runs the whole chain again.
        showErrorView(msg, new ErrorView.RetryListener() {
            @Override
            public void onRetry() {
                carregarDados();
            }
        });
    }

    private void exibirDados(Prestador objPrestador) {
        editNome.setText(objPrestador.getPrestadorNome());
        editCelular.setText(objPrestador.getCelular());
        editEmail.setText(objPrestador.getEmail());
        // A provider with no gender leaves the picker unselected; validar then asks for one unless
        // the gender is fixed.
        if (objPrestador.getGeneroUsuarioID() != null)
            editGenero.setSelectedItem(objPrestador.getGeneroUsuarioID());

        // Loaded last; the text fields are already filled even if the photo is slow.
        exibirFoto(objPrestador.getFoto());
    }

    private void exibirFoto(String foto) {
        // A null or empty value keeps the image already shown, e.g. the layout default.
        if (!TextUtils.isEmpty(foto)) {
            Glide.with(activity)
                    .load(foto)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPerfil);
        }
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // Boxed to a Long so "no selection" can travel as null.
                Long generoId = editGenero.getSelectedItem() == null ? null : Long.valueOf(editGenero.getSelectedItem().getId());
                if (ClUber.Defaults.GENERO_ID_FIXO > 0)
                    generoId = ClUber.Defaults.GENERO_ID_FIXO;

                String url = getString(R.string.server_url_webservices) + "Prestador/" + usuarioId;

                Map<String, String> params = new HashMap<>();
                // The id goes both in the URL and in the body.
                params.put("PrestadorID", String.valueOf(usuarioId));
                params.put("PrestadorNome", editNome.getText().toString().trim());
                // Sends only what MaskUtil.unmask returns, not the masked text on screen.
                params.put("Celular", MaskUtil.unmask(editCelular.getText().toString()));
                params.put("Email", editEmail.getText().toString().trim());
                params.put("GeneroUsuarioID", JsonUtil.getStringFromNullable(generoId));

                // Not cancelable: the PUT can't be abandoned from the dialog, and both callbacks
                // dismiss it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_processando), true, false);

                VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params, cadastroUpdVolleyCallback, "USUARIO_ALTERAR");
            }
        }
    };

    /**
     * Flags every failing field at once, with the sign-up messages.
     */
    private boolean validar() {
        limparErros();

        String nome = editNome.getText().toString().trim();
        // Only emptiness is checked here; the mask controls the format while typing.
        String celular = editCelular.getText().toString().trim();
        String email = editEmail.getText().toString().trim();

        boolean valido = true;

        if (nome.isEmpty()) {
            textInputNome.setError(getString(R.string.msg_cadastro_nome_vazio));
            valido = false;
        }

        if (celular.isEmpty()) {
            textInputCelular.setError(getString(R.string.msg_cadastro_celular_vazio));
            valido = false;
        }

        if (email.isEmpty()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_vazio));
            valido = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_invalido));
            valido = false;
        }

        // When the gender is fixed the picker is hidden, so a missing selection is not an error.
        if (ClUber.Defaults.GENERO_ID_FIXO <= 0 && editGenero.getSelectedItem() == null) {
            textInputGenero.setError(getString(R.string.msg_cadastro_genero_vazio));
            valido = false;
        }

        return valido;
    }

    private void limparErros() {
        // Disabling the error as well as clearing its text removes the space the message took
        // under each field.
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);

        textInputCelular.setError(null);
        textInputCelular.setErrorEnabled(false);

        textInputEmail.setError(null);
        textInputEmail.setErrorEnabled(false);

        textInputGenero.setError(null);
        textInputGenero.setErrorEnabled(false);
    }

    private VolleyCallback cadastroUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // The server's copy of the provider is stored, not the typed values, so the
            // preferences match what was saved.
            Prestador objPrestador = Prestador.decodeJson(result.getString("Prestador"));
            objPrestador.atualizarDadosSharedPreferences(getApplicationContext(), sharedPreferences);
            // Sent after the preferences are written, so the header reads the new values when it
            // refreshes.
            avisarAtualizacao();

            Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_ok, Toast.LENGTH_LONG).show();
            // The screen closes only on success; on error the form stays with the user's input.
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            // Uses the server text when there is one, otherwise the generic save-failure string.
            if (msg.isEmpty())
                msg = getString(R.string.msg_cadastro_upd_erro_default);

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * NavigationActivity refreshes its header on this broadcast.
     */
    private void avisarAtualizacao() {
        // A local broadcast, delivered only inside this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));
    }

    //
    // Photo
    //

    private View.OnClickListener imgPerfilClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without the permissions the answer comes to onRequestPermissionsResult.
            if (PermissionUtil.validateImageCropper(activity)) {
                // With permissions already granted, the cropper opens at once.
                selectImagem();
            }
        }
    };

    /**
     * Same square 640x640 crop as the registration photo step.
     */
    private void selectImagem() {
        CropImage
                .activity()
                .setRequestedSize(640, 640)
                .setFixAspectRatio(true)
                .start(activity);
    }

    /**
     * The photo is sent as soon as it is cropped, apart from the form.
     */
    private void uploadImagem(String encoded) {
        // Not cancelable: the upload finishes or fails before the user can act again.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_foto_processando), true, false);

        // Unlike the PUT, this endpoint takes the provider id as a query parameter.
        String url = getString(R.string.server_url_webservices) + "Prestador/GravarAlterarFoto?prestadorID=" + usuarioId;

        Map<String, String> params = new HashMap<>();
        // The cropped image goes as a Base64 string; NomeArquivo carries only the extension.
        params.put("Arquivo", encoded);
        params.put("NomeArquivo", ".jpg");

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, updateImagemVolleyCallback, "USUARIO_ALTERAR_FOTO");
    }

    private VolleyCallback updateImagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            String foto = result.getString("Foto");
            // commit writes synchronously, so the new photo is stored before the broadcast goes
            // out.
            sharedPreferences.edit().putString("FOTO", foto).commit();
            avisarAtualizacao();

            // Shows the stored photo value rather than the local crop, so the screen matches the
            // server.
            exibirFoto(foto);
            Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_foto_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            if (msg.isEmpty())
                msg = getString(R.string.msg_cadastro_upd_foto_processando_erro_default);

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here and left to the superclass.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // A cancelled crop matches neither branch and does nothing.
            if (resultCode == RESULT_OK) {
                String encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
                // An empty result means the cropped file could not be encoded, so nothing is
                // uploaded.
                if (TextUtils.isEmpty(encoded))
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                else
                    uploadImagem(encoded);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                LogUtil.e(TAG, "Cropping failed: " + result.getError());
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 9 is PermissionUtil's request code.
        if (requestCode == 9) {
            // A denial shows a toast explaining why the permission is needed; the user can tap the
            // photo again to retry.
            if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults))
                selectImagem();
            else
                Toast.makeText(getApplicationContext(), R.string.msg_permissao_cadastro_foto_aceitar, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels all four tags, whichever are still in flight, so no callback touches views after
        // the screen is gone.
        VolleyController.getInstance(activity).cancelRequest("GENERO_LISTAR", "USUARIO_CONSULTAR", "USUARIO_ALTERAR", "USUARIO_ALTERAR_FOTO");

        // Dismissing a showing dialog on destroy keeps it from outliving its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
