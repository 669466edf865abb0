/*
 * Runs a contact form that prefills the sender's email and phone from the app's shared preferences
 * and sends the filled-in form to the server. Submitting first checks the fields, then builds a
 * POST request through the shared VolleyController while a blocking progress dialog is shown. The
 * reply lands in faleConoscoVolleyCallback, which closes the dialog and either shows a
 * confirmation that ends the screen or shows a toast with the error. A tappable contact phone row
 * is shown only when a contact number was saved in preferences, and tapping it opens the dialer.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaleConoscoActivity extends BaseActivity {

    private static final String TAG = "FaleConoscoActivity";

    private Activity activity;
    private ProgressDialog progressDialog;

    private View layoutTelefoneContato;
    private TextView textTelefoneContato;
    private EditText editEmail;
    private EditText editTelefone;
    private EditText editAssunto;
    private EditText editMensagem;
    private TextInputLayout textInputEmail;
    private TextInputLayout textInputTelefone;
    private TextInputLayout textInputAssunto;
    private TextInputLayout textInputMensagem;
    private Button btnOk;

    /**
     * Read from preferences in loadUsuario and sent as "UsuarioID"; stays 0 when no user id was
     * ever saved.
     */
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fale_conosco);
        setDisplayHomeAsUpEnabled(true, true);

        // Activity
        activity = this;

        // Views
        layoutTelefoneContato = findViewById(R.id.fale_conosco_layout_telefone);
        textTelefoneContato = findViewById(R.id.fale_conosco_text_telefone_contato);
        textInputEmail = findViewById(R.id.fale_conosco_textInput_email);
        textInputTelefone = findViewById(R.id.fale_conosco_textInput_telefone);
        textInputAssunto = findViewById(R.id.fale_conosco_textInput_assunto);
        textInputMensagem = findViewById(R.id.fale_conosco_textInput_mensagem);
        editEmail = findViewById(R.id.fale_conosco_edit_email);
        editTelefone = findViewById(R.id.fale_conosco_edit_telefone);
        editAssunto = findViewById(R.id.fale_conosco_edit_assunto);
        editMensagem = findViewById(R.id.fale_conosco_edit_mensagem);
        btnOk = findViewById(R.id.fale_conosco_btn);

        // Máscaras
        editTelefone.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editTelefone));

        // Listeners
        textTelefoneContato.setOnClickListener(textTelefoneContatoClickListener);
        btnOk.setOnClickListener(btnClickListener);

        loadUsuario();
    }

    private void loadUsuario() {

        // Recuperar shared preferences
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this.getApplicationContext());
        // A missing key yields 0, so the request would carry "0" as the user id.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);
        String usuarioEmail = sharedPreferences.getString("EMAIL", "");
        String usuarioTelefone = sharedPreferences.getString("TELEFONE", "");
        // Defaults to null rather than "", but TextUtils.isEmpty treats both alike, so the row is
        // hidden in either case.
        String telefoneContato = sharedPreferences.getString("TELEFONE_CONTATO", null);

        editEmail.setText(usuarioEmail);
        // The phone is stored as plain digits and masked here for display; validar and the submit
        // handler unmask it again before use.
        editTelefone.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, usuarioTelefone));
        layoutTelefoneContato.setVisibility(TextUtils.isEmpty(telefoneContato) ? View.GONE : View.VISIBLE);
        textTelefoneContato.setText(telefoneContato);
    }

    /**
     * Checks every rule in turn rather than stopping at the first failure, so all empty fields are
     * flagged at once. For example, with email and phone empty, a subject typed and the message
     * empty, errors appear on email, phone and message, and the result is false.
     */
    private boolean validar() {

        // Limpar erros
        limparErros();

        boolean statusOk = true;
        String email, telefone, assunto, mensagem;

        // Localizar dados
        email = editEmail.getText().toString().trim();
        telefone = MaskUtil.unmask(editTelefone.getText().toString());
        // Subject and message are not trimmed, unlike email, so text made only of spaces passes
        // the empty checks.
        assunto = editAssunto.getText().toString();
        mensagem = editMensagem.getText().toString();

        // Either an email or a phone is enough; only when both are blank do the two fields get the
        // same error.
        if (email.isEmpty() && telefone.isEmpty()) {
            textInputEmail.setError(getString(R.string.msg_fale_conosco_contato_vazio));
            textInputTelefone.setError(getString(R.string.msg_fale_conosco_contato_vazio));
            statusOk = false;
        }

        if (assunto.isEmpty()) {
            textInputAssunto.setError(getString(R.string.msg_fale_conosco_assunto_vazio));
            statusOk = false;
        }

        if (mensagem.isEmpty()) {
            textInputMensagem.setError(getString(R.string.msg_fale_conosco_mensagem_vazio));
            statusOk = false;
        }
        return statusOk;
    }

    private void limparErros() {
        // Turning error display off removes the text and its space; a later setError with a
        // non-empty message turns it back on.
        textInputEmail.setErrorEnabled(false);
        textInputTelefone.setErrorEnabled(false);
        textInputAssunto.setErrorEnabled(false);
        textInputMensagem.setErrorEnabled(false);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fields are read again below with the same trim and unmask steps as validar, so
            // the values sent match those just checked.
            if (validar()) {
                // URL
                String url = getString(R.string.server_url_webservices) + "Atendimento/CriarAtendimento";
                // Dados
                String email = editEmail.getText().toString().trim();
                String telefone = MaskUtil.unmask(editTelefone.getText().toString());
                String assunto = editAssunto.getText().toString();
                String mensagem = editMensagem.getText().toString();

                // Add params to a request
                Map<String, String> params = new HashMap<>();
                params.put("UsuarioID", String.valueOf(usuarioId));
                params.put("TipoClientePrestadorID", String.valueOf(2));
                params.put("Email", email);
                params.put("Telefone", telefone);
                params.put("Assunto",  assunto);
                params.put("Mensagem", mensagem);

                // Progress dialog
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_fale_conosco_processando), true, false);

                // Make POST request
                VolleyController.getInstance(activity)
                    .makeRequest(Request.Method.POST, url, params, faleConoscoVolleyCallback, "FALE_CONOSCO");
            }
        }
    };

    /**
     * Listener para evento click do telefone de contato
     */
    private View.OnClickListener textTelefoneContatoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the number shown in the row with a "0" put in front of it.
            AppUtil.dialPhoneNumber(activity, "0" + textTelefoneContato.getText().toString());
        }
    };

    private VolleyCallback faleConoscoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "faleConoscoVolleyCallback: onSuccess: " + response.toString());

            // Dismiss progress dialog
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // Alert dialog
            new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_fale_conosco_ok)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "faleConoscoVolleyCallback: onError: " + errorMessage);

            // Dismiss progress dialog
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // Tratativa de erros
            String errorMsg = errorMessage.getMessage();
            // An empty server message is replaced by the default error text so the toast is never
            // blank.
            if(errorMsg.isEmpty()) {
                errorMsg = getString(R.string.msg_fale_conosco_erro_default);
            }
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };
}
