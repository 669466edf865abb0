/*
 * Lists a provider's documents from the web service and uploads a cropped photo for the tapped
 * row. listarDocumentos resets the list state and fetches the documents; documentosVolleyCallback
 * builds the sectioned adapter and marks the list as loaded. A row tap stores
 * documentoSelecionado, checks the permission and opens the cropper. onActivityResult
 * Base64-encodes the crop and posts it, and uploadVolleyCallback puts the stored document in place
 * of the matching row. isDocumentosEnviados reads the adapter and listaCarregada to decide whether
 * the registration may move on. Both requests carry tags so onDestroy can cancel them.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DocumentoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DocumentoPrestadorVeiculo;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.FotoUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The documents the provider and each of his vehicles must send, grouped under a header per
 * vehicle. Tapping a row sends a photo of that document; the download button opens the one
 * already sent. As a registration step (EXTRA_FLAG_CADASTRO) the button goes to the next step,
 * once every document is sent when DOCUMENTO_PRESTADOR_OBRIGATORIO is on.
 */
public class DocumentoActivity extends BaseActivity {

    private static final String TAG = DocumentoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Shown only while an upload is running.
     */
    private ProgressDialog progressDialog;

    private boolean flagCadastro;
    /**
     * Read from the intent. It supplies the provider id in registration and the nextStep call,
     * which is reachable only in registration because the button is hidden otherwise.
     */
    private LoginPrestador objLogin;
    /**
     * Stays 0 outside registration when no USUARIO_ID is stored.
     */
    private long usuarioId;

    private RecyclerView recyclerView;
    private DocumentoAdapter adapter;
    /**
     * True only after a successful list answer. With adapter null, it tells "loaded but empty"
     * apart from "not loaded or failed".
     */
    private boolean listaCarregada;
    private ProgressBar progressBar;
    private Button btnProximo;

    /**
     * The row whose photo is being picked; its type and vehicle go with the upload.
     */
    private DocumentoPrestadorVeiculo documentoSelecionado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documento);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        flagCadastro = getIntent().getBooleanExtra("EXTRA_FLAG_CADASTRO", false);
        objLogin = (LoginPrestador) getIntent().getSerializableExtra(LoginPrestador.EXTRA_KEY);

        progressBar = findViewById(R.id.documento_progress);
        recyclerView = findViewById(R.id.documento_recyclerView);
        btnProximo = findViewById(R.id.documento_btn);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        btnProximo.setOnClickListener(btnProximoClickListener);

        // During registration the provider comes from the login object and the flow can't be left
        // with Up; otherwise the stored id is used.
        if (flagCadastro) {
            setDisplayHomeAsUpEnabled(false);
            // In registration the intent has to carry a LoginPrestador with its provider.
            usuarioId = objLogin.getPrestador().getPrestadorID();
        } else {
            usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        }
        btnProximo.setVisibility(flagCadastro ? View.VISIBLE : View.GONE);

        listarDocumentos();
    }

    private void listarDocumentos() {
        String url = getString(R.string.server_url_webservices) + "Prestador/Documentos";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        // Everything is reset before each request, including a retry, so the Next check refuses
        // while the list is loading or after a failure.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        adapter = null;
        listaCarregada = false;

        // The tag is the one onDestroy cancels.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, documentosVolleyCallback, "DOCUMENTO_LISTAR");
    }

    private VolleyCallback documentosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "documentosVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            // The documents come as a JSON string under this key; if the key is missing, getString
            // throws JSONException.
            List<DocumentoPrestadorVeiculo> documentos = DocumentoPrestadorVeiculo.decodeJsonList(response.getString("DocumentoPrestadorVeiculo"));
            // Set before the empty check, so an empty list counts as loaded and
            // isDocumentosEnviados then asks for nothing.
            listaCarregada = true;

            if (documentos == null || documentos.isEmpty()) {
                showEmptyView(getString(R.string.msg_documento_listar_vazio));
            } else {
                // The adapter's list mixes section headers with documents, so its positions are
                // positions in that mixed list.
                adapter = new DocumentoAdapter(activity, DocumentoPrestadorVeiculo.addSectionsToList(getResources(), documentos), listClickListener, null);
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "documentosVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            String msg = error.getMessage();
            // An empty server message is replaced with the default text.
            if (msg.isEmpty())
                msg = getString(R.string.msg_documento_listar_erro_default);

            // The retry calls listarDocumentos again, which resets the list state before the new
            // request.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarDocumentos();
                }
            });
        }
    };

    /**
     * Only document rows reach here (section headers take no clicks).
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Object>() {
        @Override
        public void onClickListener(View view, int position, Object item) {
            DocumentoPrestadorVeiculo documento = (DocumentoPrestadorVeiculo) item;

            // The download button and the rest of the row report through the same listener; the
            // clicked view's id tells them apart.
            if (view.getId() == R.id.item_documento_btn_download) {
                AppUtil.openWebPage(activity, documento.getDocumento());
            } else {
                // Stored before the permission check, so a photo picked after the permission is
                // granted is still uploaded for this row.
                documentoSelecionado = documento;
                // When this returns false, the picker is opened from onRequestPermissionsResult
                // once the permission is granted.
                if (PermissionUtil.validateImageCropper(activity)) {
                    selectImagem();
                }
            }
        }
    };

    /**
     * Free aspect ratio, since documents come in many shapes; large enough to stay readable.
     */
    private void selectImagem() {
        // The crop comes back through onActivityResult with
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage
                .activity()
                .setRequestedSize(1280, 1280)
                .start(activity);
    }

    /**
     * Sends the new document, the file in Base64 as its Documento, as the JSON of
     * DocumentoPrestadorVeiculo.
     */
    private void uploadDocumento(String encoded) {
        // The new document takes the provider id plus the type and vehicle of the tapped row;
        // these are the fields the reply is matched on.
        DocumentoPrestadorVeiculo novo = DocumentoPrestadorVeiculo.newDocumento(usuarioId,
                documentoSelecionado.getTipoDocumentoID(), encoded, documentoSelecionado.getVeiculoID());

        String url = getString(R.string.server_url_webservices) + "Prestador/GravarDocumento";

        Map<String, String> params = new HashMap<>();
        params.put("DocumentoPrestadorVeiculo", new Gson().toJson(novo));

        // Indeterminate and not cancelable: the user waits until a callback dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_documento_upload_processando), true, false);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, uploadVolleyCallback, "DOCUMENTO_UPLOAD");
    }

    private VolleyCallback uploadVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "uploadVolleyCallback: onSuccess");
            if (progressDialog != null)
                progressDialog.dismiss();

            // The reply holds the stored document, which now carries its server id.
            DocumentoPrestadorVeiculo salvo = DocumentoPrestadorVeiculo.decodeJson(response.getString("DocumentoPrestadorVeiculo"));

            // The stored document takes the place of the row of the same type and vehicle.
            if (adapter != null) {
                List<Object> lista = adapter.getList();
                // Only the first row with the same type and vehicle is replaced. Headers are
                // skipped by the instanceof check. With no adapter, nothing is replaced.
                for (int i = 0; i < lista.size(); i++) {
                    if (lista.get(i) instanceof DocumentoPrestadorVeiculo && salvo.checkTipoDocumentoEVeiculo((DocumentoPrestadorVeiculo) lista.get(i))) {
                        // The replaced row now carries a stored id, so isDocumentosEnviados counts
                        // it as sent.
                        adapter.changeItem(i, salvo);
                        break;
                    }
                }
            }

            Toast.makeText(getApplicationContext(), R.string.msg_documento_upload_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "uploadVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            // An empty server message is replaced with the default upload error.
            if (msg.isEmpty())
                msg = getString(R.string.msg_documento_upload_erro_default);

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A stored value wins; otherwise the library default decides whether every document
            // must be sent first.
            boolean obrigatorio = sharedPreferences.getBoolean("DOCUMENTO_PRESTADOR_OBRIGATORIO", ClUber.Defaults.DOCUMENTO_PRESTADOR_OBRIGATORIO);

            if (obrigatorio && !isDocumentosEnviados()) {
                Toast.makeText(activity, R.string.msg_documento_obrigatorio, Toast.LENGTH_LONG).show();
            } else {
                objLogin.nextStep(activity);
            }
        }
    };

    /**
     * A row with no stored document (id 0) is still to be sent. Until the list has loaded nothing
     * counts as sent; an empty list asks for nothing.
     */
    private boolean isDocumentosEnviados() {
        if (!listaCarregada)
            return false;
        if (adapter == null)
            return true;

        // Example: rows with ids 12, 0 and 7 give false because of the 0; after that row is
        // replaced by an upload reply, the result is true. Headers are ignored.
        for (Object item : adapter.getList()) {
            if (item instanceof DocumentoPrestadorVeiculo && ((DocumentoPrestadorVeiculo) item).getDocumentoPrestadorID() <= 0)
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // documentoSelecionado is checked because the crop result is useless without a row to
            // attach it to.
            if (resultCode == RESULT_OK && documentoSelecionado != null) {
                String encoded = FotoUtil.getBase64StringFromUri(activity, result.getUri());
                // An empty encoding means the cropped file couldn't be read, so nothing is sent.
                if (TextUtils.isEmpty(encoded))
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                else
                    uploadDocumento(encoded);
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
            // Granting reopens the picker for the row already stored in documentoSelecionado.
            if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults))
                selectImagem();
            else
                Toast.makeText(getApplicationContext(), R.string.msg_permissao_cadastro_foto_aceitar, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels by the tags given at makeRequest any list or upload request still in flight.
        VolleyController.getInstance(activity).cancelRequest("DOCUMENTO_LISTAR", "DOCUMENTO_UPLOAD");

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
