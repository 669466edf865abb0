/*
 * Registers a new Prestador account from a form, in either password mode or OAuth mode, chosen by
 * whether a LoginOAuthModelApp extra arrived in the Intent. onCreate wires the views, builds the
 * terms text with clickable links and starts a GET for the GeneroUsuario options. In OAuth mode it
 * also pre-fills name and email and hides the password field. Pressing the button runs validar; if
 * every check passes, a POST is sent, and success replaces the whole task with
 * CadastroFotoActivity. Both requests share the single progressDialog field and are tagged, so
 * onDestroy can cancel them and dismiss the dialog.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.GeneroUsuario;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.prestador.util.JsonUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CadastroActivity extends BaseActivity {
    private static String TAG = "CadastroActivity";

    public static final String EXTRA_FLAG_CADASTRO = "EXTRA_FLAG_CADASTRO";
    /**
     * Put as true on the Intent that opens CadastroFotoActivity after a successful registration.
     */
    public static final String EXTRA_FLAG_CADASTRO_INICIO = "EXTRA_FLAG_CADASTRO_INICIO";

    private SharedPreferences sharedPreferences;

    /**
     * Null in password mode. When set, validar skips the password checks, the payload carries
     * FacebookID and GoogleID instead of Senha, and the password field is hidden.
     */
    private LoginOAuthModelApp objLoginOAuthModelApp;

    private TextInputLayout textInputNome;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputEmail;
    private TextInputLayout textInputSenha;
    private TextInputLayout textInputDocumento;
    private TextInputLayout textInputGenero;
    private TextInputLayout textInputCodigoIndicacao;

    private EditText editNome;
    private EditText editCelular;
    private EditText editEmail;
    private EditText editSenha;
    private EditText editDocumento;
    private ClickToSelectEditText<GeneroUsuario> editGenero;
    private EditText editCodigoIndicacao;
    private CheckBox checkTermoUso;
    private CheckBox checkPossuiMaquinaCartao;
    private TextView textTermoUso;

    private Button btnCadastro;

    private Activity activity;
    /**
     * Reassigned by carregarItens and by the submit click. Callbacks and onDestroy dismiss
     * whichever dialog is current at that moment.
     */
    private ProgressDialog progressDialog;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // validar marks every failing field at once rather than stopping at the first, so
            // nothing below runs unless the whole form is valid.
            if (validar()) {
                String nome = editNome.getText().toString().trim();
                // The phone and document fields hold masked text from their text watchers; unmask
                // strips that formatting so the server receives the raw value.
                String celular = MaskUtil.unmask(editCelular.getText().toString());
                String email = editEmail.getText().toString().trim();
                String senha = editSenha.getText().toString().trim();
                String documento = MaskUtil.unmask(editDocumento.getText().toString());
                // Upper-cased before unmasking, so codes typed in lower case reach the server in
                // upper case.
                String codigo_indicacao = MaskUtil.unmask(editCodigoIndicacao.getText().toString().toUpperCase());
                // Null when nothing is selected. validar has already rejected that case unless
                // GENERO_ID_FIXO is positive.
                Long generoId = editGenero.getSelectedItem() == null ? null : Long.valueOf(editGenero.getSelectedItem().getId());
                boolean checkPossuiMaquinaCartao = CadastroActivity.this.checkPossuiMaquinaCartao.isChecked();

                Long generoIdEnviado = generoId;
                // A positive GENERO_ID_FIXO overrides the selection; prepararViews hides the
                // selector in that case.
                if (ClUber.Defaults.GENERO_ID_FIXO > 0)
                    generoIdEnviado = ClUber.Defaults.GENERO_ID_FIXO;

                // Falls back to an empty string when no "FCM_ID" value has been stored yet.
                String tokenFCM = sharedPreferences.getString("FCM_ID", "");

                String url = getString(R.string.server_url_webservices) + "Prestador/";
                Map<String, String> params = new HashMap<>();
                params.put("PrestadorNome", nome);
                params.put("Celular", celular);
                params.put("Email", email);
                params.put("CPFouCNPJ", documento);
                params.put("GeneroUsuarioID", JsonUtil.getStringFromNullable(generoIdEnviado));
                params.put("fcmID", tokenFCM);
                params.put("Plataforma", "A");
                params.put("PossuiMaquinaCartao", checkPossuiMaquinaCartao ? "true" : "false");

                // Exactly one credential set is sent: Senha in password mode, or the two OAuth IDs
                // otherwise.
                if (objLoginOAuthModelApp == null) {
                    params.put("Senha", senha);
                } else {
                    params.put("FacebookID", objLoginOAuthModelApp.getFacebookID());
                    params.put("GoogleID", objLoginOAuthModelApp.getGoogleID());
                }

                // The referral code is only sent when prepararViews made the field visible from
                // the UTILIZA_INDICACAO preference.
                if (textInputCodigoIndicacao.getVisibility() == View.VISIBLE)
                    params.put("CodigoIndicacao", codigo_indicacao);

                // Indeterminate and not cancelable (last argument false), so the user cannot
                // dismiss it while the POST is in flight.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_processando), true, false);

                // The "USUARIO_CADASTRAR" tag lets onDestroy cancel this request if the screen
                // closes first.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cadastroVolleyCallback, "USUARIO_CADASTRAR");
            }
        }
    };
    private View.OnClickListener btnLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Attached to the terms text by prepararViews; each link opens its URL resource in a web view.
     */
    private ClickableSpan btnTermoUsoClickListener = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            AppUtil.openWebView(activity, getString(R.string.url_termo_uso));
        }
    };
    private ClickableSpan btnPoliticaPrivacidadeClickListener = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            AppUtil.openWebView(activity, getString(R.string.url_politica_privacidade));
        }
    };

    /**
     * Fills the selector with one GeneroUsuario per server entry. A JSONException from missing
     * keys propagates out of onSuccess.
     */
    private VolleyCallback generosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "generosVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            List<GeneroUsuario> lista = new ArrayList<>();
            // Expects an object like
            // {"GeneroUsuario":[{"GeneroUsuarioID":1,"GeneroUsuarioDesc":"..."}]}; an empty array
            // leaves the selector with no items.
            JSONArray jsonArray = result.getJSONArray("GeneroUsuario");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                lista.add(new GeneroUsuario(jsonObject.getLong("GeneroUsuarioID"), jsonObject.getString("GeneroUsuarioDesc")));
            }
            editGenero.setItems(lista);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "generosVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            // An empty server message is replaced by the default text so the error view never
            // shows blank.
            if (msg.isEmpty())
                msg = getString(R.string.msg_cadastro_itens_erro_default);

            // The retry button calls carregarItens, which hides the error view, shows the loading
            // dialog again and repeats the GET.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarItens();
                }
            });
        }
    };

    private VolleyCallback cadastroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "cadastroVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // The "Prestador" field is read as a string and decoded by Prestador.decodeJson before
            // it is wrapped into a LoginPrestador for the next screen.
            LoginPrestador loginPrestador = LoginPrestador.from(Prestador.decodeJson(result.getString("Prestador")));

            Intent intent = new Intent(activity, CadastroFotoActivity.class);
            // NEW_TASK combined with CLEAR_TASK removes this form and every activity under it from
            // the back stack, so Back from the photo step cannot return to the form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_FLAG_CADASTRO_INICIO, true);
            intent.putExtra(LoginPrestador.EXTRA_KEY, loginPrestador);
            startActivity(intent);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cadastroVolleyCallback: onError: " + error);
            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = error.getMessage();
            // Same fallback as the list callback, using the registration-specific default message.
            if (msg.isEmpty())
                msg = getString(R.string.msg_cadastro_erro_default);

            // The application context is used for the toast; the form stays as filled so the user
            // can correct the data and resend.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);

        setupErrorView(R.id.error_view, R.id.view_data);

        // Stored so the anonymous listeners and callbacks can pass this activity as a Context.
        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Null when the screen was opened without OAuth data, which selects password mode.
        objLoginOAuthModelApp = (LoginOAuthModelApp) getIntent().getSerializableExtra(LoginOAuthModelApp.EXTRA_KEY);

        textInputNome = findViewById(R.id.cadastro_textInput_nome);
        textInputCelular = findViewById(R.id.cadastro_textInput_celular);
        textInputEmail = findViewById(R.id.cadastro_textInput_email);
        textInputSenha = findViewById(R.id.cadastro_textInput_senha);
        textInputDocumento = findViewById(R.id.cadastro_textInput_documento);
        textInputGenero = findViewById(R.id.cadastro_textInput_genero);
        textInputCodigoIndicacao = findViewById(R.id.cadastro_textInput_codigo_indicacao);
        editNome = findViewById(R.id.cadastro_edit_nome);
        editCelular = findViewById(R.id.cadastro_edit_celular);
        editEmail = findViewById(R.id.cadastro_edit_email);
        editSenha = findViewById(R.id.cadastro_edit_senha);
        editDocumento = findViewById(R.id.cadastro_edit_documento);
        editGenero = findViewById(R.id.cadastro_edit_genero);
        editCodigoIndicacao = findViewById(R.id.cadastro_edit_codigo_indicacao);
        checkTermoUso = findViewById(R.id.cadastro_check_termo_uso);
        checkPossuiMaquinaCartao = findViewById(R.id.cadastro_check_possui_maquina_cartao);
        textTermoUso = findViewById(R.id.cadastro_text_termo_uso);
        btnCadastro = findViewById(R.id.cadastro_btn);

        // These watchers format the text as it is typed; the submit handler unmasks it before
        // sending.
        editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento));
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        btnCadastro.setOnClickListener(btnClickListener);

        // Must run after sharedPreferences is assigned, because prepararViews reads the
        // UTILIZA_INDICACAO flag from it.
        prepararViews();
        carregarItens();

        if (objLoginOAuthModelApp != null)
            carregarDadosOAuth();
    }

    private void carregarDadosOAuth() {
        editNome.setText(objLoginOAuthModelApp.getUsuarioNome());
        editEmail.setText(objLoginOAuthModelApp.getLogin());
        // Hiding the field is safe for submission because validar only checks the password when
        // objLoginOAuthModelApp is null.
        textInputSenha.setVisibility(View.GONE);
    }

    private void prepararViews() {
        // Span offsets come from the lengths of the pieces. With a 10-character prefix (space
        // included), a 5-character terms link and a 3-character middle, the terms span covers
        // [10,15) and the privacy span covers [18,end).
        String termoUsoSpanDefault = getString(R.string.cadastro_termos_uso) + " ";
        String termoUsoSpanClick = getString(R.string.cadastro_termos_uso_click);
        String termoUsoSpanMeio = " " + getString(R.string.cadastro_termos_uso_e) + " ";
        String termoUsoSpanPoliticaPrivacidade = getString(R.string.cadastro_termos_uso_politica_privacidade_click);
        Spannable spannable = new SpannableString(termoUsoSpanDefault +
                termoUsoSpanClick +
                termoUsoSpanMeio +
                termoUsoSpanPoliticaPrivacidade);
        spannable.setSpan(
                btnTermoUsoClickListener,
                termoUsoSpanDefault.length(),
                termoUsoSpanDefault.length() + termoUsoSpanClick.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour spans reuse the same ranges as the click spans so that only the link text is
        // tinted.
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)),
                termoUsoSpanDefault.length(),
                termoUsoSpanDefault.length() + termoUsoSpanClick.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(btnPoliticaPrivacidadeClickListener,
                termoUsoSpanDefault.length() + termoUsoSpanClick.length() + termoUsoSpanMeio.length(),
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.secondary_text)),
                termoUsoSpanDefault.length() + termoUsoSpanClick.length() + termoUsoSpanMeio.length(),
                spannable.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textTermoUso.setText(spannable);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        textTermoUso.setMovementMethod(LinkMovementMethod.getInstance());

        // With a fixed ID the selector is not needed, and validar and the submit handler both use
        // the fixed value.
        if (ClUber.Defaults.GENERO_ID_FIXO > 0)
            textInputGenero.setVisibility(View.GONE);

        // The preference defaults to false, so the referral field stays hidden until the flag has
        // been stored as true.
        textInputCodigoIndicacao.setVisibility(
                sharedPreferences.getBoolean("UTILIZA_INDICACAO", false) ?
                        View.VISIBLE : View.GONE
        );
    }

    /**
     * Returns true only if every check passes, and sets an error on each failing TextInputLayout.
     * The phone and document are checked in their masked form: the phone only for emptiness, the
     * document through ValidationUtil.isValidDocument. The terms checkbox has no layout, so its
     * failure is shown as a toast.
     */
    private boolean validar() {
        // Clears the previous attempt's messages so that only current failures remain visible.
        limparErros();

        String nome = editNome.getText().toString().trim();
        String celular = editCelular.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String senha = editSenha.getText().toString().trim();
        String documento = editDocumento.getText().toString().trim();
        Long generoId = editGenero.getSelectedItem() == null ? null : Long.valueOf(editGenero.getSelectedItem().getId());
        boolean termoUso = checkTermoUso.isChecked();

        if (ClUber.Defaults.GENERO_ID_FIXO > 0)
            generoId = ClUber.Defaults.GENERO_ID_FIXO;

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

        if (objLoginOAuthModelApp == null) {
            if (senha.isEmpty()) {
                textInputSenha.setError(getString(R.string.msg_cadastro_senha_vazio));
                valido = false;
            } else if (senha.length() < Constantes.SENHA_MIN_LENGTH) {
                // The message resource is a format string; SENHA_MIN_LENGTH is inserted into it,
                // so it must keep a matching placeholder.
                textInputSenha.setError(String.format(getString(R.string.msg_cadastro_senha_tamanho_invalido), Constantes.SENHA_MIN_LENGTH));
                valido = false;
            }
        }

        if (documento.isEmpty()) {
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_vazio));
            valido = false;
        } else if (!ValidationUtil.isValidDocument(documento)) {
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_invalido));
            valido = false;
        }

        if (!termoUso) {
            Toast.makeText(activity, R.string.msg_cadastro_termo_uso_false, Toast.LENGTH_LONG).show();
            valido = false;
        }

        if (generoId == null) {
            textInputGenero.setError(getString(R.string.msg_cadastro_genero_vazio));
            valido = false;
        }

        return valido;
    }

    /**
     * setErrorEnabled(false) also collapses the space a TextInputLayout reserves for its error
     * line. The referral field is left out because validar never sets an error on it.
     */
    private void limparErros() {
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);

        textInputCelular.setError(null);
        textInputCelular.setErrorEnabled(false);

        textInputEmail.setError(null);
        textInputEmail.setErrorEnabled(false);

        textInputSenha.setError(null);
        textInputSenha.setErrorEnabled(false);

        textInputDocumento.setError(null);
        textInputDocumento.setErrorEnabled(false);

        textInputGenero.setError(null);
        textInputGenero.setErrorEnabled(false);
    }

    private void carregarItens() {
        hideErrorView();
        // Cancelable (fourth argument true) with a listener that finishes the activity, so backing
        // out of the loading step leaves the screen instead of showing a form with an empty
        // selector.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_itens_processando), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        listarGeneros();
    }

    private void listarGeneros() {
        String url = getString(R.string.server_url_webservices) + "GeneroUsuario";

        HashMap<String, String> params = new HashMap<>();
        // The GET sends an empty parameter map; the tag "GENERO_LISTAR" is the one onDestroy
        // cancels.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, generosVolleyCallback, "GENERO_LISTAR");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels both tagged requests so their callbacks do not touch destroyed views. Dismissing
        // the dialog keeps its window from outliving the activity.
        VolleyController.getInstance(activity).cancelRequest("GENERO_LISTAR", "USUARIO_CADASTRAR");
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
