/*
 * Signs a provider in and handles the forgotten-password request. A tap on the login button
 * validates both fields, then posts the credentials with the stored push token and device details.
 * The answer is parsed into a LoginPrestador, which decides where to go next. The
 * forgotten-password flow asks for an e-mail or CPF in a dialog and posts it to a separate
 * endpoint. Both requests share the one progressDialog field, carry tags that onDestroy cancels,
 * and report failures as a toast.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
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

/**
 * Login with e-mail or CPF and password. The body carries the fields of LoginOAuthModelApp; the
 * answer becomes a LoginPrestador, whose nextStep opens the first registration step still missing
 * or, with none, logs the provider in.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Prefixes the debug log lines written by both callbacks.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Kept so the anonymous listeners and callbacks can pass this screen as a Context.
     */
    private Activity activity;
    /**
     * Read only for the stored push token under "FCM_ID".
     */
    private SharedPreferences sharedPreferences;
    /**
     * Shared by both requests: each show overwrites it, and whichever callback answers or
     * onDestroy dismisses the current one.
     */
    private ProgressDialog progressDialog;

    private TextInputLayout textInputLogin;
    private TextInputLayout textInputSenha;
    private EditText editLogin;
    private EditText editSenha;
    private Button btnLogin;
    private Button btnEsqueciSenha;
    private Button btnCadastro;
    private View cardCadastro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        textInputLogin = findViewById(R.id.login_textInput_login);
        textInputSenha = findViewById(R.id.login_textInput_senha);
        editLogin = findViewById(R.id.login_edit_login);
        editSenha = findViewById(R.id.login_edit_senha);
        btnLogin = findViewById(R.id.login_btn);
        btnEsqueciSenha = findViewById(R.id.login_btn_esqueci_senha);
        btnCadastro = findViewById(R.id.login_btn_cadastro);
        cardCadastro = findViewById(R.id.login_card_cadastro);

        btnLogin.setOnClickListener(btnLoginClickListener);
        btnEsqueciSenha.setOnClickListener(btnEsqueciSenhaClickListener);
        btnCadastro.setOnClickListener(btnCadastroClickListener);
        // The card and the plain button share one listener, so whichever is visible opens the same
        // sign-up screen.
        cardCadastro.setOnClickListener(btnCadastroClickListener);

        // The sign-up entry is either a card or a plain button, never both.
        cardCadastro.setVisibility(ClUber.Defaults.LOGIN_BTN_CADASTRO_CARD ? View.VISIBLE : View.GONE);
        btnCadastro.setVisibility(ClUber.Defaults.LOGIN_BTN_CADASTRO_CARD ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No request is made and no progress dialog appears unless both fields pass.
            if (validar()) {
                // The path is appended with no separator added here, so the base URL resource must
                // end with one.
                String url = getString(R.string.server_url_webservices) + "Prestador/Login";

                // Field names of LoginOAuthModelApp. An empty token is sent when none is stored yet.
                Map<String, String> params = new HashMap<>();
                params.put("login", getLogin(editLogin.getText().toString()));
                // Trimmed here just as validar trims it, so a password of only spaces never
                // reaches this line.
                params.put("senha", editSenha.getText().toString().trim());
                params.put("fcmId", sharedPreferences.getString("FCM_ID", ""));
                params.put("plataforma", "A");
                params.put("versaoDispositivo", AppUtil.getAndroidVersion());
                params.put("modeloDispositivo", AppUtil.getDeviceName());

                // Indeterminate and not cancelable (the last two arguments), so the user cannot
                // close it and only a callback or onDestroy removes it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_login_processando), true, false);

                // The "LOGIN" tag must match the one cancelled in onDestroy.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, loginVolleyCallback, "LOGIN");
            }
        }
    };

    private View.OnClickListener btnEsqueciSenhaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exibirEsqueciSenha();
        }
    };

    private View.OnClickListener btnCadastroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, CadastroActivity.class));
        }
    };

    /**
     * An e-mail goes as typed; a CPF goes without its mask.
     */
    private String getLogin(String texto) {
        // Leading and trailing spaces are removed before the @ test, so " a@b " counts as an
        // e-mail.
        String login = texto.trim();
        return login.contains("@") ? login : MaskUtil.unmask(login);
    }

    /**
     * Old errors are cleared first so a corrected field loses its message. Both fields are checked
     * without stopping early, so both errors can show at once.
     */
    private boolean validar() {
        textInputLogin.setError(null);
        textInputLogin.setErrorEnabled(false);
        textInputSenha.setError(null);
        textInputSenha.setErrorEnabled(false);

        boolean valido = true;

        if (editLogin.getText().toString().trim().isEmpty()) {
            textInputLogin.setError(getString(R.string.msg_login_login_vazio));
            valido = false;
        }

        if (editSenha.getText().toString().trim().isEmpty()) {
            textInputSenha.setError(getString(R.string.msg_cadastro_senha_vazio));
            valido = false;
        }

        return valido;
    }

    private VolleyCallback loginVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "loginVolleyCallback: onSuccess: " + response.toString());
            // Dismissed before parsing, so a JSONException thrown below does not leave the dialog
            // on screen.
            if (progressDialog != null)
                progressDialog.dismiss();

            // Every key is required: a missing one throws, and the error message is shown instead.
            JSONObject jsonLogin = response.getJSONObject("LoginPrestador");
            LoginPrestador loginPrestador = new LoginPrestador(
                    Prestador.decodeJson(jsonLogin.getString("Prestador")),
                    jsonLogin.getBoolean("TemFoto"),
                    jsonLogin.getBoolean("TemEndereco"),
                    jsonLogin.getBoolean("TemVeiculo"),
                    jsonLogin.getBoolean("TemConta"),
                    jsonLogin.getBoolean("TemDocumento"));

            // This activity does not finish itself here; any navigation after login happens inside
            // nextStep.
            loginPrestador.nextStep(activity);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "loginVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            // An empty server message falls back to the screen's own default text.
            if (msg.isEmpty())
                msg = getString(R.string.msg_login_erro_default);

            // The application context lets the toast stay up after this activity closes.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Asks for the e-mail or CPF, starting from what the login field holds, and requests the
     * password reset instructions.
     */
    private void exibirEsqueciSenha() {
        // The field is built in code and prefilled from the login field, so a login already typed
        // need not be typed again.
        final EditText editEsqueciSenha = new EditText(activity);
        editEsqueciSenha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editEsqueciSenha.setHint(R.string.login_login);
        editEsqueciSenha.setText(editLogin.getText());

        // The positive button gets a null listener here and is wired in onShow, because getButton
        // only returns the button once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_esqueci_senha_titulo)
                .setMessage(R.string.msg_dialog_esqueci_senha)
                .setView(editEsqueciSenha)
                .setPositiveButton(R.string.dialog_esqueci_senha_enviar, null)
                .setNegativeButton(R.string.dialog_cancelar, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set here so an empty field keeps the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Normalised with getLogin, so the reset request gets the login in the
                        // same form the login request sends.
                        String login = getLogin(editEsqueciSenha.getText().toString());
                        if (login.isEmpty()) {
                            editEsqueciSenha.setError(getString(R.string.msg_login_login_vazio));
                        } else {
                            // The input dialog closes before the request, so the progress dialog
                            // shows on its own.
                            dialog.dismiss();
                            esqueciSenha(login);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void esqueciSenha(String login) {
        String url = getString(R.string.server_url_webservices) + "Prestador/EsqueciSenha";

        Map<String, String> params = new HashMap<>();
        // The login is the only parameter this endpoint gets.
        params.put("login", login);

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_esqueci_senha_processando), true, false);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, esqueciSenhaVolleyCallback, "ESQUECI_SENHA");
    }

    private VolleyCallback esqueciSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "esqueciSenhaVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // On success the body is only logged; the user sees a fixed confirmation message.
            AppUtil.showAlertDialogOK(activity, R.string.msg_esqueci_senha_ok);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "esqueciSenhaVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            if (msg.isEmpty())
                msg = getString(R.string.msg_esqueci_senha_erro_default);

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels by the same two tags given to makeRequest.
        VolleyController.getInstance(activity).cancelRequest("LOGIN", "ESQUECI_SENHA");

        // The dialog may already be dismissed by a callback, so it is closed only while it is
        // still showing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
