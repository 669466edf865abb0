/*
 * Lets a provider register or edit their bank account by loading it from the web service and
 * sending it back. On create, it reads whether it runs as a signup step and takes the provider id
 * from the LoginPrestador extra or from shared preferences. carregarDados then chains two GETs:
 * the bank list first, and only after that succeeds, the provider's saved account, which fills the
 * form. The button validates the form and sends a POST when no account id is held, or a PUT to
 * ContaBancaria/{id} when one is. In signup, success or the optional skip item hands control to
 * objLogin.nextStep; otherwise a toast confirms.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Banco;
import br.com.wellaren.cluberlibrary.prestador.classe.ContaBancaria;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.prestador.util.JsonUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ContaBancariaActivity extends BaseActivity {

    private static String TAG = ContaBancariaActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Provider id sent with every request; in signup it comes from the login extra, otherwise from
     * "USUARIO_ID" in preferences, which defaults to 0.
     */
    private long usuarioId;
    /**
     * True when opened as a signup step: up navigation is turned off, the button text changes, a
     * successful save moves to the next step, and the skip menu may appear.
     */
    private boolean flagCadastro = false;
    /**
     * One dialog reference is shared by loading and saving; each show replaces it, and the
     * callbacks and onDestroy dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    private LoginPrestador objLogin;
    /**
     * Last account returned by the server; it stays null until the query answers and decides
     * between POST and PUT through contaBancariaCadastrada.
     */
    private ContaBancaria objContaBancaria;

    private TextInputLayout textInputNome;
    private TextInputLayout textInputDocumento;
    private TextInputLayout textInputBanco;
    private TextInputLayout textInputAgencia;
    private TextInputLayout textInputConta;
    private TextInputLayout textInputDigito;
    private EditText editNome;
    private EditText editDocumento;
    private ClickToSelectEditText<Banco> editBanco;
    private EditText editAgencia;
    private EditText editConta;
    private EditText editDigito;
    private RadioGroup rgTipoOperacao;
    private Button btnAlterar;

    /**
     * Set by prepararResStrings just before a save, so the callbacks show create or update
     * messages matching the mode at the moment the request started.
     */
    private int resStringOk;
    private int resStringProcessando;
    private int resStringErroDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conta_bancaria);

        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        // Kept as a Context for the anonymous listeners and callbacks, where this would refer to
        // the listener instead.
        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        flagCadastro = getIntent().getBooleanExtra("EXTRA_FLAG_CADASTRO", false);
        objLogin = (LoginPrestador) getIntent().getSerializableExtra(LoginPrestador.EXTRA_KEY);

        textInputNome = findViewById(R.id.conta_bancaria_textInput_nome);
        textInputDocumento = findViewById(R.id.conta_bancaria_textInput_documento);
        textInputBanco = findViewById(R.id.conta_bancaria_textInput_banco);
        textInputAgencia = findViewById(R.id.conta_bancaria_textInput_agencia);
        textInputConta = findViewById(R.id.conta_bancaria_textInput_conta);
        textInputDigito = findViewById(R.id.conta_bancaria_textInput_digito);

        editNome = findViewById(R.id.conta_bancaria_edit_nome);
        editDocumento = findViewById(R.id.conta_bancaria_edit_documento);
        editBanco = findViewById(R.id.conta_bancaria_edit_banco);
        editAgencia = findViewById(R.id.conta_bancaria_edit_agencia);
        editConta = findViewById(R.id.conta_bancaria_edit_conta);
        editDigito = findViewById(R.id.conta_bancaria_edit_digito);
        rgTipoOperacao = findViewById(R.id.conta_bancaria_rg_tipo_operacao);
        btnAlterar = findViewById(R.id.conta_bancaria_btn);

        // The mask formats the CPF or CNPJ as it is typed; the click handler strips it with
        // MaskUtil.unmask before sending.
        editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento));

        btnAlterar.setOnClickListener(btnClickListener);

        if (flagCadastro) {
            // Se for cadastro não pode voltar
            setDisplayHomeAsUpEnabled(false);

            btnAlterar.setText(R.string.cadastro_btn);

            // In signup the LoginPrestador extra must be present, because the id is read from it
            // here.
            usuarioId = objLogin.getPrestador().getPrestadorID();
        } else {
            // If the key is missing, the id is 0 and the account query asks for prestadorID=0.
            usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

            // Once the provider is approved, the form becomes read-only and the save button is
            // hidden, so the data can only be viewed.
            if (sharedPreferences.getBoolean("APROVADO", false))
                setEnabled(false);
        }

        // The load chain starts here, so the form fills in only after both the bank list and the
        // account have arrived.
        carregarDados();
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless every field passes; validar marks all failing fields in one
            // pass.
            if (validar()) {
                // This must run before the dialog, which reads resStringProcessando.
                prepararResStrings();

                // Inicializar a tela de aguarde
                progressDialog = ProgressDialog.show(activity, "", getString(resStringProcessando), true, false);

                String nome = editNome.getText().toString().trim();
                // Only the raw document characters are sent, without the mask's punctuation.
                String documento = MaskUtil.unmask(editDocumento.getText().toString());
                Long bancoId = editBanco.getSelectedItem() == null ? null : editBanco.getSelectedItem().getId();
                String agencia = editAgencia.getText().toString().trim();
                String conta = editConta.getText().toString().trim();
                String digito = editDigito.getText().toString().trim();
                // Stays null only if neither radio button matches; validar has already required
                // one to be checked.
                String tipoOperacao = null;

                int checkedId = rgTipoOperacao.getCheckedRadioButtonId();
                if (checkedId == R.id.conta_bancaria_radio_tipo_operacao_corrente) {
                    tipoOperacao = "CC";
                } else if (checkedId == R.id.conta_bancaria_radio_tipo_operacao_poupanca) {
                    tipoOperacao = "CP";
                }

                String url = getString(R.string.server_url_webservices) + "ContaBancaria/";
                Map<String, String> params = new HashMap<>();

                int method;

                // The same map serves POST and PUT; only the PUT branch adds ContaBancariaID.
                params.put("PrestadorID", String.valueOf(usuarioId));
                params.put("NomeFavorecido", nome);
                params.put("CPFouCNPJ", documento);
                params.put("BancoID", JsonUtil.getStringFromNullable(bancoId));
                params.put("Agencia", agencia);
                params.put("Conta", conta);
                params.put("Digito", digito);
                params.put("TipoOperacao", tipoOperacao);

                // Example: if the query returned an account with id 15, the URL ends in
                // ContaBancaria/15 and the method is PUT; with no account, or an id of null or 0,
                // it is a POST to ContaBancaria/.
                if (contaBancariaCadastrada()) {
                    url += objContaBancaria.getContaBancariaID();
                    method = Request.Method.PUT;

                    params.put("ContaBancariaID", String.valueOf(objContaBancaria.getContaBancariaID()));
                } else {
                    method = Request.Method.POST;
                }

                // The tag lets onDestroy cancel this request if the screen closes first.
                VolleyController.getInstance(activity).makeRequest(method, url, params, contaBancariaUpdVolleyCallback, "CONTA_BANCARIA_ALTERAR");
            }
        }
    };

    /**
     * Returns true only when all checks pass; each check runs on its own so every invalid field
     * shows its error at once, instead of stopping at the first failure.
     */
    private boolean validar() {

        boolean valido = true;

        // Limpar as mensagens de erro
        limparErros();

        String nome = editNome.getText().toString().trim();
        // Unlike the submit path, the document is still masked here, and that masked text is what
        // ValidationUtil receives.
        String documento = editDocumento.getText().toString().trim();
        Long bancoId = editBanco.getSelectedItem() == null ? null : editBanco.getSelectedItem().getId();
        String agencia = editAgencia.getText().toString().trim();
        String conta = editConta.getText().toString().trim();
        String digito = editDigito.getText().toString().trim();
        int checkedId = rgTipoOperacao.getCheckedRadioButtonId();

        if (nome.isEmpty()) {
            valido = false;
            textInputNome.setError(getString(R.string.msg_conta_bancaria_nome_vazio));
        }
        if (documento.isEmpty()) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_conta_bancaria_documento_vazio));
        } else if (! ValidationUtil.isValidDocument(documento)) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_conta_bancaria_documento_invalido));
        }
        if (bancoId == null) {
            valido = false;
            textInputBanco.setError(getString(R.string.msg_conta_bancaria_banco_vazio));
        }
        if (agencia.isEmpty()) {
            valido = false;
            textInputAgencia.setError(getString(R.string.msg_conta_bancaria_agencia_vazio));
        }
        if (conta.isEmpty()) {
            valido = false;
            textInputConta.setError(getString(R.string.msg_conta_bancaria_conta_vazio));
        }
        if (digito.isEmpty()) {
            valido = false;
            textInputDigito.setError(getString(R.string.msg_conta_bancaria_digito_vazio));
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked; the radio group has no
        // TextInputLayout, so a toast reports it instead.
        if (checkedId <= 0) {
            valido = false;
            Toast.makeText(activity, R.string.msg_conta_bancaria_tipo_operacao_vazio, Toast.LENGTH_LONG).show();
        }

        return valido;
    }

    /**
     * Clears the previous round's errors; setErrorEnabled(false) also removes the space reserved
     * for the error text.
     */
    private void limparErros() {
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);
        textInputDocumento.setError(null);
        textInputDocumento.setErrorEnabled(false);
        textInputBanco.setError(null);
        textInputBanco.setErrorEnabled(false);
        textInputAgencia.setError(null);
        textInputAgencia.setErrorEnabled(false);
        textInputConta.setError(null);
        textInputConta.setErrorEnabled(false);
        textInputDigito.setError(null);
        textInputDigito.setErrorEnabled(false);
    }

    /**
     * Entry point for both the first load and every retry from the error view.
     */
    private void carregarDados() {

        // Ocultar a mensagem de erro
        hideErrorView();

        // Inicializar a tela de aguarde
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_conta_bancaria_load), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the loading dialog closes the screen instead of leaving a half-filled
                // form.
                finish();
            }
        });

        // Banks load first because the account's BancoID is later selected by id from this list.
        listarBancos();
    }

    private void listarBancos() {

        String url = getString(R.string.server_url_webservices) + "Banco";

        HashMap<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, bancosVolleyCallback, "BANCO_LISTAR");
    }

    private void consultarContaBancaria() {
        // The provider id travels in the query string, so the params map stays empty for this GET.
        String url = getString(R.string.server_url_webservices) + "Prestador/ContaBancariaPrestador?prestadorID=" + usuarioId;

        HashMap<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, contaBancariaVolleyCallback, "CONTA_BANCARIA_CONSULTAR");
    }

    /**
     * True only when an account with a positive id is held; a null account, a null id or an id of
     * 0 all count as not registered.
     */
    private boolean contaBancariaCadastrada() {
        return objContaBancaria != null && objContaBancaria.getContaBancariaID() != null && objContaBancaria.getContaBancariaID() > 0;
    }

    private void prepararResStrings() {
        if (contaBancariaCadastrada()) {
            resStringOk = R.string.msg_conta_bancaria_upd_ok;
            resStringProcessando = R.string.msg_conta_bancaria_upd_processando;
            resStringErroDefault = R.string.msg_conta_bancaria_upd_erro_default;
        } else {
            resStringOk = R.string.msg_conta_bancaria_ok;
            resStringProcessando = R.string.msg_conta_bancaria_processando;
            resStringErroDefault = R.string.msg_conta_bancaria_erro_default;
        }
    }

    private VolleyCallback bancosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "bancosVolleyCallback: onSuccess: " + response.toString());

            // getJSONArray throws JSONException if "Banco" is missing or not an array, and this
            // method passes that exception on.
            JSONArray json = response.getJSONArray("Banco");
            // The TypeToken keeps the list's element type, so Gson builds Banco objects rather
            // than generic maps.
            Type founderSetType = new TypeToken<ArrayList<Banco>>(){}.getType();
            List<Banco> bancos = new Gson().fromJson(json.toString(), founderSetType);
            editBanco.setItems(bancos);

            // Consultar os dados cadastrados
            consultarContaBancaria();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "bancosVolleyCallback: onError: " + errorMessage);

            // On success the dialog stays open until the account query finishes; only this error
            // path closes it early.
            if (progressDialog != null) progressDialog.dismiss();

            String msgErro = errorMessage.getMessage();
            // An empty server message falls back to the default bank-list error text.
            if (msgErro.isEmpty()) msgErro = getString(R.string.msg_conta_bancaria_load_itens_erro_default);

            // Retry reruns the whole chain, starting again with the bank list.
            showErrorView(msgErro, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback contaBancariaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "contaBancariaVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) progressDialog.dismiss();

            // If the key holds JSON null, getString yields the text "null", which Gson turns into
            // a null object, so the form stays empty and the next save is a POST.
            objContaBancaria = new Gson().fromJson(response.getString("ContaBancaria"), ContaBancaria.class);

            if (objContaBancaria != null) {
                editNome.setText(objContaBancaria.getNomeFavorecido());
                editDocumento.setText(MaskUtil.maskDocument(objContaBancaria.getCPFouCNPJ()));
                // The account's bank is selected by id, which works only because the bank list was
                // set before this query.
                editBanco.setSelectedItem(objContaBancaria.getBancoID());
                editAgencia.setText(objContaBancaria.getAgencia());
                editConta.setText(objContaBancaria.getConta());
                editDigito.setText(objContaBancaria.getDigito());

                String tipoOperacao = objContaBancaria.getTipoOperacao();
                // A type other than CC or CP leaves no radio button checked, and validar then asks
                // the user to choose one.
                if (tipoOperacao.equalsIgnoreCase("CC"))
                    rgTipoOperacao.check(R.id.conta_bancaria_radio_tipo_operacao_corrente);
                else if (tipoOperacao.equalsIgnoreCase("CP"))
                    rgTipoOperacao.check(R.id.conta_bancaria_radio_tipo_operacao_poupanca);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "contaBancariaVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            String msgErro = errorMessage.getMessage();
            if (msgErro.isEmpty()) msgErro = getString(R.string.msg_conta_bancaria_load_erro_default);

            showErrorView(msgErro, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback contaBancariaUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "contaBancariaUpdVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) progressDialog.dismiss();

            // Keeping the server's returned account means another save from the same screen sends
            // a PUT with the new id.
            objContaBancaria = new Gson().fromJson(response.getString("ContaBancaria"), ContaBancaria.class);

            // In signup, success moves straight to the next step; otherwise the user stays here
            // and sees the success toast.
            if (flagCadastro) {
                abrirProximaTela();
            } else {
                Toast.makeText(getApplicationContext(), resStringOk, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "contaBancariaUpdVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            String msgErro = errorMessage.getMessage();
            // The fallback uses the create or update default that was chosen when the button was
            // clicked.
            if (msgErro.isEmpty()) msgErro = getString(resStringErroDefault);

            Toast.makeText(getApplicationContext(), msgErro, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Depends on objLogin, which is set only through the intent extra; both callers, a successful
     * save and the skip item, are reached only when flagCadastro is true.
     */
    private void abrirProximaTela() {
        objLogin.nextStep(activity);
    }

    /**
     * Radio buttons are made unclickable instead of disabled, and the button is hidden instead of
     * disabled, so the form has no action left to press.
     */
    private void setEnabled(boolean enabled) {
        editNome.setEnabled(enabled);
        editDocumento.setEnabled(enabled);
        editAgencia.setEnabled(enabled);
        editConta.setEnabled(enabled);
        editDigito.setEnabled(enabled);
        editBanco.setEnabled(enabled);
        for (int i = 0; i < rgTipoOperacao.getChildCount(); i++) {
            rgTipoOperacao.getChildAt(i).setClickable(enabled);
        }

        btnAlterar.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelar todas as requisições Volley
        VolleyController.getInstance(getApplicationContext()).cancelRequest("BANCO_LISTAR", "CONTA_BANCARIA_CONSULTAR", "CONTA_BANCARIA_ALTERAR");

        // Dismissing here keeps a dialog from outliving its activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;

        // The skip item appears only during signup, and only when the preference marks the bank
        // account as not mandatory; ClUber.Defaults supplies the value when the key is unset.
        if (flagCadastro && ! sharedPreferences.getBoolean("CONTA_BANCARIA_OBRIGATORIA", ClUber.Defaults.CONTA_BANCARIA_OBRIGATORIA)) {
            getMenuInflater().inflate(R.menu.activity_cadastros, menu);
            ret = true;
        }

        // Returning false means no options menu is shown.
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Skip moves on to the next signup step without saving anything.
        if (id == R.id.menu_cadastros_pular) {
            abrirProximaTela();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
