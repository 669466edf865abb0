/*
 * Form screen where a service provider creates or edits one vehicle through the web service. On
 * creation it reads an optional Veiculo and a registration flag from the intent. The provider id
 * comes from the login object while registering, or from shared preferences otherwise. The vehicle
 * type list is then fetched, and an existing vehicle's values are shown only after it arrives.
 * Submitting validates every field, then POSTs a new vehicle or PUTs one whose id is positive.
 * Success either advances the registration flow or closes with RESULT_OK. Loading and saving share
 * one progressDialog field, and the message resource ids depend on whether the vehicle already
 * exists.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.TipoVeiculo;
import br.com.wellaren.cluberlibrary.prestador.classe.Veiculo;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.JsonUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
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

public class VeiculoActivity extends BaseActivity {

    public static String TAG = "VeiculoActivity";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextInputLayout textInputMarca;
    private TextInputLayout textInputModelo;
    private TextInputLayout textInputPlaca;
    private TextInputLayout textInputRenavam;
    private TextInputLayout textInputCor;
    private TextInputLayout textInputAno;
    private TextInputLayout textInputTipo;

    private EditText editMarca;
    private EditText editModelo;
    private EditText editPlaca;
    private EditText editRenavam;
    private EditText editCor;
    private EditText editAno;
    private ClickToSelectEditText<TipoVeiculo> editTipo;

    private Button btnAlterar;

    /**
     * Provider id sent as PrestadorID on every save; 0 when not in registration mode and the
     * preference key is absent.
     */
    private long usuarioId;
    /**
     * Null or id 0 means a new vehicle; after a successful save it holds the server's returned
     * copy.
     */
    private Veiculo objVeiculo;
    /**
     * True while the screen is one step of provider registration rather than a standalone edit.
     */
    private boolean flagCadastro = false;
    private LoginPrestador objLogin;

    /**
     * Single dialog reused for type loading and for saving, so each callback dismisses whichever
     * one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * String resource ids chosen by prepararResStrings; they hold 0 until that method runs.
     */
    private int resStringProcessando;
    private int resStringOk;
    private int resStringErroDefault;
    private int resStringLoadItens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_veiculo);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // May be null, which puts the screen in create mode.
        objVeiculo = (Veiculo) getIntent().getSerializableExtra(Veiculo.EXTRA_KEY);

        // Cadastro
        flagCadastro = getIntent().getBooleanExtra("EXTRA_FLAG_CADASTRO", false);
        // Needed when the registration flag is true, because the provider id and the next-step
        // navigation are both read from it.
        objLogin = (LoginPrestador) getIntent().getSerializableExtra(LoginPrestador.EXTRA_KEY);

        textInputMarca = findViewById(R.id.veiculo_textInput_marca);
        textInputModelo = findViewById(R.id.veiculo_textInput_modelo);
        textInputPlaca = findViewById(R.id.veiculo_textInput_placa);
        textInputRenavam = findViewById(R.id.veiculo_textInput_renavam);
        textInputCor = findViewById(R.id.veiculo_textInput_cor);
        textInputAno = findViewById(R.id.veiculo_textInput_ano);
        textInputTipo = findViewById(R.id.veiculo_textInput_tipo);

        editMarca = findViewById(R.id.veiculo_edit_marca);
        editModelo = findViewById(R.id.veiculo_edit_modelo);
        editPlaca = findViewById(R.id.veiculo_edit_placa);
        editRenavam = findViewById(R.id.veiculo_edit_renavam);
        editCor = findViewById(R.id.veiculo_edit_cor);
        editAno = findViewById(R.id.veiculo_edit_ano);
        editTipo = findViewById(R.id.veiculo_edit_tipo);

        btnAlterar = findViewById(R.id.veiculo_btn);
        btnAlterar.setOnClickListener(btnClickListener);

        // Registration mode hides the up arrow and relabels the button, so the user moves forward
        // only by saving.
        if (flagCadastro) {
            setDisplayHomeAsUpEnabled(false);
            btnAlterar.setText(R.string.cadastro_btn);
            usuarioId = objLogin.getPrestador().getPrestadorID();
        } else {
            usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        }

        // Must run before carregarDados, which reads resStringLoadItens for its dialog; otherwise
        // the id would still be 0, which is not a valid string resource.
        prepararResStrings();
        carregarDados();
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // Recomputed per click so the messages match whether objVeiculo currently has a
                // positive id.
                prepararResStrings();
                // Not cancelable, so the user cannot dismiss it while the save request is pending.
                progressDialog = ProgressDialog.show(activity, "", getString(resStringProcessando), true, false);

                String marca = editMarca.getText().toString().trim();
                String modelo = editModelo.getText().toString().trim();
                // The plate has its mask removed before sending, while the other fields are only
                // trimmed; validation checks the masked text.
                String placa = MaskUtil.unmask(editPlaca.getText().toString());
                String renavam = editRenavam.getText().toString().trim();
                String cor = editCor.getText().toString().trim();
                String ano = editAno.getText().toString().trim();
                // Null when no type is chosen, though validar already rejects that case before
                // this point.
                Long tipoId = editTipo.getSelectedItem() == null ? null : editTipo.getSelectedItem().getId();

                String urlEndPoint = getString(R.string.server_url_webservices) + "Veiculo";
                int volleyMethod = Request.Method.POST;

                Map<String, String> params = new HashMap<>();
                params.put("PrestadorID", String.valueOf(usuarioId));
                params.put("Marca", marca);
                params.put("Modelo", modelo);
                params.put("Placa", placa);
                params.put("Renavam", renavam);
                params.put("Cor", cor);
                params.put("AnoModelo", ano);
                params.put("TipoVeiculoID", JsonUtil.getStringFromNullable(tipoId));

                // Example: a vehicle with id 15 gives URL "…Veiculo/15", VeiculoID "15" and PUT; a
                // null vehicle or id 0 keeps POST to "…Veiculo" with no VeiculoID.
                if (veiculoCadastrado()) {
                    urlEndPoint += "/" + objVeiculo.getVeiculoID();
                    params.put("VeiculoID", String.valueOf(objVeiculo.getVeiculoID()));
                    volleyMethod = Request.Method.PUT;
                }

                // The tag lets onDestroy cancel this request by name.
                VolleyController.getInstance(activity).makeRequest(volleyMethod, urlEndPoint, params, veiculoUpdVolleyCallback, "VEICULO_ALTERAR");
            }
        }
    };

    /**
     * Every field is checked without returning early, so all empty fields show their error at
     * once; returns false if any check failed.
     */
    private boolean validar() {
        limparErros();

        String marca = editMarca.getText().toString().trim();
        String modelo = editModelo.getText().toString().trim();
        String placa = editPlaca.getText().toString().trim();
        String renavam = editRenavam.getText().toString().trim();
        String cor = editCor.getText().toString().trim();
        String ano = editAno.getText().toString().trim();
        Long tipoId = editTipo.getSelectedItem() == null ? null : editTipo.getSelectedItem().getId();

        boolean valido = true;

        if (marca.isEmpty()) {
            textInputMarca.setError(getString(R.string.msg_veiculo_marca_vazio));
            valido = false;
        }

        if (modelo.isEmpty()) {
            textInputModelo.setError(getString(R.string.msg_veiculo_modelo_vazio));
            valido = false;
        }

        if (placa.isEmpty()) {
            textInputPlaca.setError(getString(R.string.msg_veiculo_placa_vazio));
            valido = false;
        }

        if (renavam.isEmpty()) {
            textInputRenavam.setError(getString(R.string.msg_veiculo_renavam_vazio));
            valido = false;
        }

        if (cor.isEmpty()) {
            textInputCor.setError(getString(R.string.msg_veiculo_cor_vazio));
            valido = false;
        }

        if (ano.isEmpty()) {
            textInputAno.setError(getString(R.string.msg_veiculo_ano_vazio));
            valido = false;
        }

        if (tipoId == null) {
            textInputTipo.setError(getString(R.string.msg_veiculo_tipo_vazio));
            valido = false;
        }

        return valido;
    }

    /**
     * Clears each error and disables it so fields that are now valid drop their old message before
     * revalidation.
     */
    private void limparErros() {
        textInputMarca.setError(null);
        textInputMarca.setErrorEnabled(false);
        textInputModelo.setError(null);
        textInputModelo.setErrorEnabled(false);
        textInputPlaca.setError(null);
        textInputPlaca.setErrorEnabled(false);
        textInputRenavam.setError(null);
        textInputRenavam.setErrorEnabled(false);
        textInputCor.setError(null);
        textInputCor.setErrorEnabled(false);
        textInputAno.setError(null);
        textInputAno.setErrorEnabled(false);
        textInputTipo.setError(null);
        textInputTipo.setErrorEnabled(false);
    }

    private void carregarDados() {
        hideErrorView();

        // Cancelable, and cancelling finishes the activity, since the form cannot be used without
        // the type list.
        progressDialog = ProgressDialog.show(activity, "", getString(resStringLoadItens), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });

        // The dialog opened above is dismissed by either branch of tiposVolleyCallback.
        listarTipos();
    }

    private VolleyCallback veiculoUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            String jsonResult = result.toString();

            LogUtil.d(TAG, "veiculoUpdVolleyCallback: onSuccess: " + jsonResult);

            if (progressDialog != null) progressDialog.dismiss();

            // Replaces the local vehicle with the server's version, so a later save sees its id
            // and uses PUT.
            objVeiculo = new Gson().fromJson(result.getString("Veiculo"), Veiculo.class);

            // In registration the login object decides the next screen instead of returning a
            // result.
            if (flagCadastro) {
                // Abre o proximo passo do cadastro
                abrirProximaTela();
            } else {
                Toast.makeText(getApplicationContext(), resStringOk, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onError(ErrorMessage message) {
            LogUtil.d(TAG, "veiculoUpdVolleyCallback: onError: " + message);

            if (progressDialog != null) progressDialog.dismiss();

            String msgError = message.getMessage();
            // Falls back to the create or update default message chosen by prepararResStrings when
            // the server message is empty.
            if (msgError.isEmpty()) msgError = getString(resStringErroDefault);
            Toast.makeText(getApplicationContext(), msgError, Toast.LENGTH_LONG).show();
        }
    };

    private void listarTipos() {
        String urlEndPoint = getString(R.string.server_url_webservices) + "TipoVeiculo";
        int volleyMethod = Request.Method.GET;

        // Empty map: the type list request sends no parameters.
        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(volleyMethod, urlEndPoint, params, tiposVolleyCallback, "TIPO_VEICULO_LISTAR");
    }

    private VolleyCallback tiposVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            String jsonResult = result.toString();

            LogUtil.d(TAG, "tiposVolleyCallback: onSuccess: " + jsonResult);

            if (progressDialog != null) progressDialog.dismiss();

            JSONArray tiposArray = result.getJSONArray("TipoVeiculo");
            Type tiposList = new TypeToken<ArrayList<TipoVeiculo>>() {
            }.getType();
            // Gson needs the TypeToken to keep the ArrayList<TipoVeiculo> element type, which
            // erasure would otherwise lose.
            List<TipoVeiculo> tiposArrayList = new Gson().fromJson(tiposArray.toString(), tiposList);
            // Items must be set before exibirDados, because selecting the vehicle's type looks it
            // up by id among these items.
            editTipo.setItems(tiposArrayList);

            // Only an existing or passed-in vehicle fills the form; in create mode the fields stay
            // blank.
            if (objVeiculo != null) {
                exibirDados();
            }
        }

        @Override
        public void onError(ErrorMessage message) {
            LogUtil.d(TAG, "tiposVolleyCallback: onError: " + message);

            if (progressDialog != null) progressDialog.dismiss();

            String msgError = message.getMessage();
            if (msgError.isEmpty()) msgError = getString(R.string.msg_veiculo_load_itens_erro_default);

            // Retry reruns carregarDados, which hides this error view and shows the loading dialog
            // again.
            showErrorView(msgError, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private void exibirDados() {
        editMarca.setText(objVeiculo.getMarca());
        editModelo.setText(objVeiculo.getModelo());
        editPlaca.setText(objVeiculo.getPlaca());
        editRenavam.setText(objVeiculo.getRenavam());
        editCor.setText(objVeiculo.getCor());
        editAno.setText(objVeiculo.getAnoModelo());
        // Selects by type id, which relies on the list just loaded by tiposVolleyCallback.
        editTipo.setSelectedItem(objVeiculo.getTipoVeiculoID());
    }

    /**
     * Both a null vehicle and an id of 0 or less count as not yet saved.
     */
    private boolean veiculoCadastrado() {
        return objVeiculo != null && objVeiculo.getVeiculoID() > 0;
    }

    /**
     * Example: a vehicle with id 15 picks the msg_veiculo_upd_* texts and msg_veiculo_load; a null
     * vehicle picks msg_veiculo_ok, msg_veiculo_processando, msg_veiculo_erro_default and
     * msg_veiculo_load_itens.
     */
    private void prepararResStrings() {
        if (veiculoCadastrado()) {
            resStringOk = R.string.msg_veiculo_upd_ok;
            resStringProcessando = R.string.msg_veiculo_upd_processando;
            resStringErroDefault = R.string.msg_veiculo_upd_erro_default;

            resStringLoadItens = R.string.msg_veiculo_load;
        } else {
            resStringOk = R.string.msg_veiculo_ok;
            resStringProcessando = R.string.msg_veiculo_processando;
            resStringErroDefault = R.string.msg_veiculo_erro_default;

            resStringLoadItens = R.string.msg_veiculo_load_itens;
        }
    }

    private void abrirProximaTela() {
        // Called only in registration mode, where objLogin comes from the intent.
        objLogin.nextStep(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels outstanding requests by their tags when the screen goes away.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("TIPO_VEICULO_LISTAR", "VEICULO_CONSULTAR", "VEICULO_ALTERAR");

        // Dismissing a still-visible dialog keeps it from outliving its activity's window.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

}
