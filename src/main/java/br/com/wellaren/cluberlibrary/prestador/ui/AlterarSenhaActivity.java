/*
 * A click runs validar. Only when every field passes does it post the current and new passwords
 * with the saved user id, under a progress dialog that cannot be cancelled. Success shows a toast
 * and closes the screen. Failure shows the server message or a default and leaves the form filled
 * for another try. The dialog is held in a field so both callbacks and onDestroy can dismiss it,
 * and the request tag lets onDestroy cancel the call.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged-in provider's password: the current one, then the new one twice. The new
 * password follows the sign-up rule of at least 3 characters.
 */
public class AlterarSenhaActivity extends BaseActivity {

    private static final String TAG = AlterarSenhaActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null until the first valid submit, and replaced by a new dialog on each one.
     */
    private ProgressDialog progressDialog;

    private TextInputLayout textInputSenhaAtual;
    private TextInputLayout textInputSenhaNova;
    private TextInputLayout textInputSenhaConfirmar;
    private EditText editSenhaAtual;
    private EditText editSenhaNova;
    private EditText editSenhaConfirmar;
    private Button btnAlterar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        textInputSenhaAtual = findViewById(R.id.alterar_senha_textInput_atual);
        textInputSenhaNova = findViewById(R.id.alterar_senha_textInput_nova);
        textInputSenhaConfirmar = findViewById(R.id.alterar_senha_textInput_confirmar);
        editSenhaAtual = findViewById(R.id.alterar_senha_edit_atual);
        editSenhaNova = findViewById(R.id.alterar_senha_edit_nova);
        editSenhaConfirmar = findViewById(R.id.alterar_senha_edit_confirmar);
        btnAlterar = findViewById(R.id.alterar_senha_btn);

        btnAlterar.setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // 0 when no user id was saved. The value is sent as it is.
                long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

                String url = getString(R.string.server_url_webservices) + "Prestador/RedefinirSenha";

                Map<String, String> params = new HashMap<>();
                params.put("PrestadorID", String.valueOf(usuarioId));
                // Trimmed the same way validar trims, so the checked value and the sent value
                // match. Spaces at either end of a password are dropped.
                params.put("SenhaAtual", editSenhaAtual.getText().toString().trim());
                params.put("NovaSenha", editSenhaNova.getText().toString().trim());

                // Indeterminate and not cancelable, so Back cannot close it. It stays until a
                // callback or onDestroy dismisses it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_alterar_senha_processando), true, false);

                // The confirmation field is not sent. It is only compared on the device.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, alterarSenhaVolleyCallback, "REDEFINIR_SENHA");
            }
        }
    };

    /**
     * Flags every failing field at once.
     */
    private boolean validar() {
        // Errors from an earlier attempt are cleared first, so a field the user has fixed loses
        // its message.
        limparErros();

        String senhaAtual = editSenhaAtual.getText().toString().trim();
        String senhaNova = editSenhaNova.getText().toString().trim();
        String senhaConfirmar = editSenhaConfirmar.getText().toString().trim();

        boolean valido = true;

        if (senhaAtual.isEmpty()) {
            textInputSenhaAtual.setError(getString(R.string.msg_alterar_senha_atual_vazio));
            valido = false;
        }

        // Thanks to the else, an empty new password shows only the empty message, not the length
        // message as well.
        if (senhaNova.isEmpty()) {
            textInputSenhaNova.setError(getString(R.string.msg_alterar_senha_nova_vazio));
            valido = false;
        } else if (senhaNova.length() < Constantes.SENHA_MIN_LENGTH) {
            // The minimum length is filled into the message shared with sign-up.
            textInputSenhaNova.setError(String.format(getString(R.string.msg_cadastro_senha_tamanho_invalido), Constantes.SENHA_MIN_LENGTH));
            valido = false;
        }

        // Compared after trimming, so "abc " confirms "abc". When both the new password and the
        // confirmation are empty, this check passes and only the empty message shows.
        if (!senhaConfirmar.equals(senhaNova)) {
            textInputSenhaConfirmar.setError(getString(R.string.msg_alterar_senha_confirmar_invalido));
            valido = false;
        }

        return valido;
    }

    /**
     * setErrorEnabled(false) also removes the space TextInputLayout reserves for error text, so
     * each field shrinks back.
     */
    private void limparErros() {
        textInputSenhaAtual.setError(null);
        textInputSenhaAtual.setErrorEnabled(false);

        textInputSenhaNova.setError(null);
        textInputSenhaNova.setErrorEnabled(false);

        textInputSenhaConfirmar.setError(null);
        textInputSenhaConfirmar.setErrorEnabled(false);
    }

    private VolleyCallback alterarSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "alterarSenhaVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // The application context ties the toast to the app rather than to the screen that
            // finish closes on the next line.
            Toast.makeText(getApplicationContext(), R.string.msg_alterar_senha_ok, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarSenhaVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            // An empty server message falls back to the default. The typed passwords stay in
            // place.
            String msg = error.getMessage();
            if (msg.isEmpty())
                msg = getString(R.string.msg_alterar_senha_erro_default);

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        VolleyController.getInstance(activity).cancelRequest("REDEFINIR_SENHA");

        // Dismissing a dialog that is still showing keeps it from leaking the window of the
        // destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
