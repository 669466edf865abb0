/*
 * Reads the card number, holder name, expiry month and year and the CVV, and checks them all on
 * the device. It then POSTs them with the provider id and card type to the CartaoCredito endpoint.
 * While that request runs, a non-cancelable progress dialog blocks input. Errors appear as a toast
 * and the form stays open for another try. onDestroy cancels the CARTAO_CADASTRAR request and
 * dismisses the dialog.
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
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form that registers a settlement card of the type given in EXTRA_TIPO_CARTAO ("C" credit, "D"
 * debit). A successful save returns RESULT_OK, and the caller reloads its list.
 */
public class CartaoCadastroActivity extends BaseActivity {

    /**
     * The intent extra key that carries the card type.
     */
    public static final String EXTRA_TIPO_CARTAO = "EXTRA_TIPO_CARTAO";

    private static final String TAG = CartaoCadastroActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextInputLayout textInputNumero;
    private TextInputLayout textInputNome;
    private TextInputLayout textInputMes;
    private TextInputLayout textInputAno;
    private TextInputLayout textInputCvv;

    private EditText editNumero;
    private EditText editNome;
    private EditText editMes;
    private EditText editAno;
    private EditText editCvv;

    private Button btnCadastrar;

    private ProgressDialog progressDialog;
    /**
     * "C" or whatever the caller sent; the value is posted as-is in TipoCartao.
     */
    private String tipoCartao;
    /**
     * 0 when no id was stored, because that is the getLong default.
     */
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_cadastro);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Without the extra the card is registered as a credit card.
        tipoCartao = getIntent().getStringExtra(EXTRA_TIPO_CARTAO);
        if (tipoCartao == null) tipoCartao = "C";

        // Any value other than "C", in either case, gets the debit title.
        setTitle(tipoCartao.equalsIgnoreCase("C") ? R.string.title_activity_cartao_cadastro_credito : R.string.title_activity_cartao_cadastro_debito);

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        textInputNumero = findViewById(R.id.cartao_cadastro_textInput_numero);
        textInputNome = findViewById(R.id.cartao_cadastro_textInput_nome);
        textInputMes = findViewById(R.id.cartao_cadastro_textInput_mes);
        textInputAno = findViewById(R.id.cartao_cadastro_textInput_ano);
        textInputCvv = findViewById(R.id.cartao_cadastro_textInput_cvv);

        editNumero = findViewById(R.id.cartao_cadastro_edit_numero);
        editNome = findViewById(R.id.cartao_cadastro_edit_nome);
        editMes = findViewById(R.id.cartao_cadastro_edit_mes);
        editAno = findViewById(R.id.cartao_cadastro_edit_ano);
        editCvv = findViewById(R.id.cartao_cadastro_edit_cvv);

        btnCadastrar = findViewById(R.id.cartao_cadastro_btn);
        btnCadastrar.setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // Not cancelable; both callbacks dismiss it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cartao_cadastro_processando), true, false);

                String urlEndPoint = getString(R.string.server_url_webservices) + "CartaoCredito";

                Map<String, String> params = new HashMap<>();
                // The provider id read from preferences links the card to this account.
                params.put("PrestadorID", String.valueOf(usuarioId));
                // Digits only, because validar accepted nothing else.
                params.put("NumeroCartao", getNumero());
                params.put("NomeNoCartao", editNome.getText().toString().trim());
                // parseInt can't fail here, since validar checked the month first. Padding turns
                // "3" into "03", and "11" stays "11".
                params.put("ValidadeMes", String.format("%02d", Integer.parseInt(editMes.getText().toString().trim())));
                // Sent as typed; validar already required exactly four digits.
                params.put("ValidadeAno", editAno.getText().toString().trim());
                params.put("CvvCartao", editCvv.getText().toString().trim());
                params.put("TipoCartao", tipoCartao);

                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlEndPoint, params, cadastrarVolleyCallback, "CARTAO_CADASTRAR");
            }
        }
    };

    private String getNumero() {
        return editNumero.getText().toString().trim();
    }

    /**
     * Checks every field and flags each invalid one, rather than stopping at the first.
     */
    private boolean validar() {
        limparErros();

        String numero = getNumero();
        String nome = editNome.getText().toString().trim();
        String mes = editMes.getText().toString().trim();
        String ano = editAno.getText().toString().trim();
        String cvv = editCvv.getText().toString().trim();

        boolean valido = true;

        // Card numbers have 13 to 19 digits.
        if (!numero.matches("\\d{13,19}")) {
            textInputNumero.setError(getString(R.string.msg_cartao_cadastro_numero_invalido));
            valido = false;
        }

        if (nome.isEmpty()) {
            textInputNome.setError(getString(R.string.msg_cartao_cadastro_nome_vazio));
            valido = false;
        }

        // Gates the expiry check, so parseInt only ever runs on a month and year that passed their
        // patterns.
        boolean validadeOk = true;
        // The pattern runs first and short-circuits, so text like "a" is rejected without parsing.
        // "0" and "13" fail the range test.
        if (!mes.matches("\\d{1,2}") || Integer.parseInt(mes) < 1 || Integer.parseInt(mes) > 12) {
            textInputMes.setError(getString(R.string.msg_cartao_cadastro_mes_invalido));
            valido = validadeOk = false;
        }

        if (!ano.matches("\\d{4}")) {
            textInputAno.setError(getString(R.string.msg_cartao_cadastro_ano_invalido));
            valido = validadeOk = false;
        }

        // A card stays valid until the end of its expiry month.
        if (validadeOk) {
            Calendar hoje = Calendar.getInstance();
            // Both sides count months as 12·year + month. E.g. expiry 03 of year Y gives 12Y+3. In
            // month 3 of Y, Calendar.MONTH is 2, so atual is also 12Y+3 and the card passes; a
            // month later atual is 12Y+4 and it is expired.
            int validade = Integer.parseInt(ano) * 12 + Integer.parseInt(mes);
            int atual = hoje.get(Calendar.YEAR) * 12 + hoje.get(Calendar.MONTH) + 1;
            if (validade < atual) {
                // The expiry error is placed on the year field.
                textInputAno.setError(getString(R.string.msg_cartao_cadastro_vencido));
                valido = false;
            }
        }

        // Three or four digits, e.g. "123" or "1234".
        if (!cvv.matches("\\d{3,4}")) {
            textInputCvv.setError(getString(R.string.msg_cartao_cadastro_cvv_invalido));
            valido = false;
        }

        return valido;
    }

    /**
     * Turning errors off as well as clearing them keeps a previous run's messages from staying on
     * fields that are now filled.
     */
    private void limparErros() {
        textInputNumero.setError(null);
        textInputNumero.setErrorEnabled(false);
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);
        textInputMes.setError(null);
        textInputMes.setErrorEnabled(false);
        textInputAno.setError(null);
        textInputAno.setErrorEnabled(false);
        textInputCvv.setError(null);
        textInputCvv.setErrorEnabled(false);
    }

    private VolleyCallback cadastrarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "cadastrarVolleyCallback: onSuccess: " + result.toString());

            // Dismissed before finish, so the dialog does not outlive the screen.
            if (progressDialog != null) progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_cartao_cadastro_ok, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the caller to refresh; a closed screen without a save leaves the
            // default result.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage message) {
            LogUtil.d(TAG, "cadastrarVolleyCallback: onError: " + message);

            if (progressDialog != null) progressDialog.dismiss();

            String msgError = message.getMessage();
            // An empty server message falls back to the generic error string.
            if (msgError.isEmpty()) msgError = getString(R.string.msg_cartao_cadastro_erro_default);
            Toast.makeText(getApplicationContext(), msgError, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the application context; the tag matches the one given to makeRequest in the click
        // listener.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("CARTAO_CADASTRAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
