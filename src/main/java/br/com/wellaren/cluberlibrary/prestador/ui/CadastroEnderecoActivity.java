/*
 * Runs the address step of a provider's registration: it loads the provider's saved address into a
 * form, lets a typed CEP fill the form, and saves it with a PUT. Loading is a chain of requests,
 * and each step starts the next one from its success callback: carregarDados, then listarEstados,
 * then consultarUsuario, then listarCidades. The order matters because a state and a city can only
 * be selected once their lists are loaded. The screen keeps one progressDialog field; each stage
 * either reuses or replaces the dialog, and the callbacks dismiss whichever dialog is current.
 * Every request carries a tag so that onDestroy can cancel it. After a save succeeds, or when the
 * user skips the step, control moves on through LoginPrestador.nextStep.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Cidade;
import br.com.wellaren.cluberlibrary.prestador.classe.Endereco;
import br.com.wellaren.cluberlibrary.prestador.classe.Estado;
import br.com.wellaren.cluberlibrary.prestador.classe.LoginPrestador;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.interfaces.TextFinishCallback;
import br.com.wellaren.cluberlibrary.prestador.location.CepWebApi;
import br.com.wellaren.cluberlibrary.prestador.location.CepWebApiRequest;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.JsonUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

/**
 * Screen that reads the provider's ID from objLogin and writes the saved address back into it, so
 * the next step sees the current address.
 */
public class CadastroEnderecoActivity extends BaseActivity {
    // STATIC
    private static String TAG = "CadastroEnderecoActivity";

    // PRIVATE OBJECTS
    private Activity activity;
    /**
     * Read only by onCreateOptionsMenu, for the ENDERECO_OBRIGATORIO flag.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Comes from the starting intent under LoginPrestador.EXTRA_KEY and must be present, because
     * carregarDados calls getPrestador on it straight away.
     */
    private LoginPrestador objLogin;
    /**
     * Shared by every stage, which either overwrites it or reuses it; listarCidades keeps a dialog
     * that is already showing, so a load chain shows a single dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so usuarioVolleyCallback can detach it while it writes the stored CEP, and
     * reattach it afterwards.
     */
    private TextWatcher cepTextWatcher;

    // PRIVATE UI
    private ImageView imgPerfil;
    private TextView textPerfilNome, textPerfilEmail;
    /**
     * These layouts only display validation errors; the complement field has no layout here
     * because validar never checks it.
     */
    private TextInputLayout textInputLogradouro, textInputNumero, textInputBairro, textInputCep, textInputCidade, textInputEstado;
    private EditText editLogradouro, editNumero, editComplemento, editBairro, editCep;
    /**
     * Its items depend on the selected state and are cleared whenever the state changes or a CEP
     * result arrives.
     */
    private ClickToSelectEditText<Cidade> editCidade;
    private ClickToSelectEditText<Estado> editEstado;
    private Button btnCadastro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_endereco);
        // Error and data views are registered before any request can fail, since the error
        // callbacks call showErrorView.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        objLogin = (LoginPrestador) getIntent().getSerializableExtra(LoginPrestador.EXTRA_KEY);

        // Buscando elementos da UI
        imgPerfil = findViewById(R.id.perfil_img);
        textPerfilNome = findViewById(R.id.perfil_text_nome);
        textPerfilEmail = findViewById(R.id.perfil_text_email);
        textInputLogradouro = findViewById(R.id.cadastro_upd_textInput_logradouro);
        textInputNumero = findViewById(R.id.cadastro_upd_textInput_numero);
        textInputBairro = findViewById(R.id.cadastro_upd_textInput_bairro);
        textInputCep = findViewById(R.id.cadastro_upd_textInput_cep);
        textInputCidade = findViewById(R.id.cadastro_upd_textInput_cidade);
        textInputEstado = findViewById(R.id.cadastro_upd_textInput_estado);
        editLogradouro = findViewById(R.id.cadastro_upd_edit_logradouro);
        editNumero = findViewById(R.id.cadastro_upd_edit_numero);
        editComplemento = findViewById(R.id.cadastro_upd_edit_complemento);
        editBairro = findViewById(R.id.cadastro_upd_edit_bairro);
        editCep = findViewById(R.id.cadastro_upd_edit_cep);
        editCidade = findViewById(R.id.cadastro_upd_edit_cidade);
        editEstado = findViewById(R.id.cadastro_upd_edit_estado);
        btnCadastro = findViewById(R.id.cadastro_upd_btn);

        // Registrando ouvinte
        editEstado.setOnItemSelectedListener(estadoItemSelectedListener);
        btnCadastro.setOnClickListener(btnClickListener);

        // Inserindo método de máscara do campo de cep
        cepTextWatcher = MaskUtil.insert(MaskUtil.MaskType.CEP, editCep, cepWatcherCallback);
        editCep.addTextChangedListener(cepTextWatcher);

        // Iniciando processamento
        carregarDados();
    }

    /**
     * Ouvinte: Botão de avançar cadastro
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless every required field passes; if one fails, its error text is
            // already shown on its layout.
            if (validar()) {
                // Not cancelable (last argument false), so the user cannot leave the dialog while
                // the PUT is pending; the callbacks dismiss it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_processando), true, false);

                // Obtendo valores atuais
                Prestador objPrestador = objLogin.getPrestador();
                long prestadorID = objPrestador.getPrestadorID();
                // Null while the provider has no address yet; JSONObject.put with a plain null
                // drops the key, so nullable IDs go through JsonUtil.getObjectFromNullable.
                Long enderecoID = objPrestador.getEndereco() == null ? null : objPrestador.getEndereco().getEnderecoID();
                String logradouro = editLogradouro.getText().toString().trim();
                String numero = editNumero.getText().toString().trim();
                String complemento = editComplemento.getText().toString().trim();
                String bairro = editBairro.getText().toString().trim();
                // The CEP is sent without its mask characters, in the same form the CEP lookup
                // receives.
                String cep = MaskUtil.unmask(editCep.getText().toString());
                Long cidadeID = null;
                // validar has already rejected a missing selection, but the null checks stay, so
                // reading the IDs cannot throw here.
                if(editCidade.getSelectedItem() != null) {
                    cidadeID = editCidade.getSelectedItem().getId();
                }
                Long estadoId = null;
                if(editEstado.getSelectedItem() != null) {
                    estadoId = editEstado.getSelectedItem().getId();
                }

                // Criando objeto JSON para envio ao servidor
                JSONObject jsonEndereco = new JSONObject();
                // If a put fails, the exception is only printed and the request is still sent with
                // the keys written so far.
                try {
                    jsonEndereco.put("PrestadorID", String.valueOf(prestadorID));
                    jsonEndereco.put("EnderecoID", JsonUtil.getObjectFromNullable(enderecoID));
                    jsonEndereco.put("Logradouro", logradouro);
                    jsonEndereco.put("Numero", numero);
                    jsonEndereco.put("Complemento", complemento);
                    jsonEndereco.put("Bairro", bairro);
                    jsonEndereco.put("CEP", cep);
                    jsonEndereco.put("CidadeID", JsonUtil.getObjectFromNullable(cidadeID));
                    jsonEndereco.put("EstadoID", JsonUtil.getObjectFromNullable(estadoId));

                    LogUtil.e(TAG, jsonEndereco.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The provider ID goes both in the query string and in the form parameters.
                String URL = getString(R.string.server_url_webservices) + "Prestador/PutPrestadorEndereco?id=" + String.valueOf(prestadorID);

                Map<String, String> params = new HashMap<>();
                params.put("PrestadorID", String.valueOf(prestadorID));
                // The address travels as a JSON string inside the form parameter Endereco, not as
                // a JSON request body.
                params.put("Endereco", jsonEndereco.toString());

                // The tag USUARIO_ALTERAR lets onDestroy cancel this request if the screen closes
                // first.
                VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, URL, params, cadastroUpdVolleyCallback, "USUARIO_ALTERAR");
            }
        }
    };

    /**
     * Ouvinte: Quando a digitação do CEP for concluída
     */
    private TextFinishCallback cepWatcherCallback = new TextFinishCallback() {
        @Override
        public void onFinish(EditText editText) {
            // Clears earlier errors, such as an empty-CEP message, before a new lookup.
            limparErros();
            // This dialog is cancelable with no listener, so the user can dismiss it while the
            // lookup keeps running.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cep), true, true, null);

            // The lookup sends no extra data; cepWebApiCallback works only from the returned
            // address.
            CepWebApiRequest.getInstance(activity).requestEndereco(
                    MaskUtil.unmask(editCep.getText().toString()),
                    cepWebApiCallback, null);
        }
    };

    /**
     * Ouvinte: Seleção do estado
     */
    private ClickToSelectEditText.OnItemSelectedListener<Estado> estadoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Estado>() {
        @Override
        public void onItemSelectedListener(Estado item, int position) {
            // The old city list and selection are cleared first, so a city from the previous state
            // cannot stay selected.
            editCidade.setItems(null);
            editCidade.setSelectedItem(null);
            if(item != null) {
                // A city ID of 0 with no description means no city is preselected; the user
                // chooses one from the new list.
                listarCidades(item.getEstadoID(), 0L, null);
            }
        }
    };

    /**
     * Método chamado ao tocar no botão de avançar cadastro para validar os campos
     */
    private boolean validar() {
        // Old errors are cleared first, so only the current failures are shown.
        limparErros();
        String logradouro = editLogradouro.getText().toString().trim();
        String numero = editNumero.getText().toString().trim();
        String bairro = editBairro.getText().toString().trim();
        // The CEP is checked after unmasking, and only for emptiness; its length is not checked.
        String cep = MaskUtil.unmask(editCep.getText().toString());
        Long cidadeID = editCidade.getSelectedItem() == null ? null : editCidade.getSelectedItem().getId();
        Long estadoID = editEstado.getSelectedItem() == null ? null : editEstado.getSelectedItem().getId();

        // Caso haja algum erro, define a variável como falso
        boolean valido = true;

        // Valida se o campo logradouro é vazio ou branco
        if (logradouro.isEmpty()) {
            // Every check runs, with no early return, so all the failing fields show their errors
            // at once.
            valido = false;
            textInputLogradouro.setError(getString(R.string.msg_cadastro_upd_logradouro_vazio));
        }

        // Valida se o campo número é vazio ou branco
        if (numero.isEmpty()) {
            valido = false;
            textInputNumero.setError(getString(R.string.msg_cadastro_upd_numero_vazio));
        }

        // Valida se o campo bairro é vazio ou branco
        if (bairro.isEmpty()) {
            valido = false;
            textInputBairro.setError(getString(R.string.msg_cadastro_upd_bairro_vazio));
        }

        // Valida se o campo cep é vazio ou branco
        if (cep.isEmpty()) {
            valido = false;
            textInputCep.setError(getString(R.string.msg_cadastro_upd_cep_vazio));
        }

        // Valida se o campo cidade é nulo, nesse dropdown ele não pode ficar vazio
        if (cidadeID == null) {
            valido = false;
            textInputCidade.setError(getString(R.string.msg_cadastro_upd_cidade_vazio));
        }

        // Valida se o campo estado é nulo, nesse dropdown ele não pode ficar vazio
        if (estadoID == null) {
            valido = false;
            textInputEstado.setError(getString(R.string.msg_cadastro_upd_estado_vazio));
        }

        return valido;
    }

    /**
     * Método utilizado para limpar os erros de validação do formulário
     */
    private void limparErros() {
        // Each pair clears the message and turns error display off, which also removes the space
        // kept for the error line.
        textInputLogradouro.setError(null);
        textInputLogradouro.setErrorEnabled(false);

        textInputNumero.setError(null);
        textInputNumero.setErrorEnabled(false);

        textInputBairro.setError(null);
        textInputBairro.setErrorEnabled(false);

        textInputCep.setError(null);
        textInputCep.setErrorEnabled(false);

        textInputCidade.setError(null);
        textInputCidade.setErrorEnabled(false);

        textInputEstado.setError(null);
        textInputEstado.setErrorEnabled(false);
    }

    /**
     * Método chamado em onCreate: Realiza carregamento dos dados
     */
    private void carregarDados() {
        // Hidden again here, because the retry button of the error view calls this method to
        // restart the whole chain.
        hideErrorView();
        Prestador objPrestador = objLogin.getPrestador();

        // Shows the data already held in objLogin at once; usuarioVolleyCallback later refreshes
        // it from the server.
        textPerfilNome.setText(objPrestador.getPrestadorNome());
        textPerfilEmail.setText(objPrestador.getEmail());

        // The photo loads only when its URL is non-empty; thumbnail(0.5f) shows a half-size
        // version first, and RESOURCE caches the decoded image on disk.
        if(!TextUtils.isEmpty(objPrestador.getFoto())) {
            Glide.with(activity)
                    .load(objPrestador.getFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPerfil);
        }

        // Cancelable, and cancelling closes the screen, because the form cannot be used until the
        // states and the provider are loaded.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_usuario), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // The dialog stays open across the chain; the user or cities callback closes it, or an
        // error callback on failure.
        listarEstados();
    }

    /**
     * Método chamado para listar os estados disponíveis do aplicativo
     */
    private void listarEstados() {
        String url = getString(R.string.server_url_webservices) + "Estado";
        Map<String, String> parameters = new HashMap<>();

        // estadosVolleyCallback fills the state list and only then calls consultarUsuario, so the
        // saved state ID can be matched against loaded items.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parameters, estadosVolleyCallback, "ESTADO_LISTAR");
    }

    /**
     * Método chamado para listar todas as cidades do estado selecionado
     * Se a cidade não for nula, ela irá pegar o ID da cidade dentro do objeto dataSource
     *
     * @param idEstado   Identificador do estado a ser utilizado para buscar as cidades
     * @param idCidade   Identificador da cidade caso tenha sido encontrado
     * @param cidadeDesc Nome da descrição da cidade a ser acessada na função onSuccess (é definido pelo serviço de CEP)
     */
    private void listarCidades(long idEstado, long idCidade, String cidadeDesc) {
        // An open dialog from the load chain or the CEP lookup is reused; otherwise a
        // non-cancelable one is opened for this request.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cidade_processando), true, false);
        }
        String URL = getString(R.string.server_url_webservices) + "Cidade/CidadePorEstado";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("estadoID", String.valueOf(idEstado));

        // Sent along with the request and handed back to cidadesVolleyCallback, which uses it to
        // pick the city and to choose how to report errors.
        Map<String, Object> dataSource = new HashMap<>();
        // Autoboxed to Long, which is why the callback can cast the value straight back to long; a
        // positive value means select this ID, and 0 means match by cidadeDesc or select nothing.
        dataSource.put("cidadeID", idCidade);
        dataSource.put("cidadeDesc", cidadeDesc);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, URL, parameters, cidadesVolleyCallback, dataSource, "CIDADE_LISTAR");
    }

    /**
     * Método chamado para consultar usuário a partir do identificador do usuário
     */
    private void consultarUsuario() {
        // Fetches the provider by the ID held in objLogin, to get the current saved address.
        String url = getString(R.string.server_url_webservices) + "Prestador/" + objLogin.getPrestador().getPrestadorID();
        Map<String, String> parameters = new HashMap<>();

        // Only called from estadosVolleyCallback.onSuccess, after the state list is filled.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, parameters, usuarioVolleyCallback, "USUARIO_CONSULTAR");
    }

    /**
     * Método chamado para abrir a próxima tela
     */
    private void abrirProximaTela() {
        // The next screen is chosen by LoginPrestador.nextStep; both a successful save and the
        // skip menu item end up here.
        objLogin.nextStep(activity);
    }

    /**
     * Ouvinte: Retorno do serviço para cadastro do endereço do prestador
     */
    private VolleyCallback cadastroUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onSuccess: " + response.toString());
            // Dismissed before any parsing, so the dialog also closes if decoding throws.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Obtendo objeto a partir da resposta
            Prestador objPrestador = Prestador.decodeJson(response.getString("Prestador"));

            // Após terminar de atualizar o usuário, atualiza o endereço do objeto local
            objLogin.getPrestador().setEndereco(objPrestador.getEndereco());

            // Chamando método para abrir próxima tela
            abrirProximaTela();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // An empty server message is replaced by a generic text; the form keeps its values so
            // the user can submit again.
            String errorMessage = error.getMessage();
            errorMessage = errorMessage.isEmpty() ?
                    getString(R.string.msg_cadastro_upd_erro_default) : errorMessage;

            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Ouvinte: Retorno do serviço para obter estados
     */
    private VolleyCallback estadosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "estadosVolleyCallback: onSuccess: " + response.toString());

            // Obtendo array a partir da resposta
            JSONArray jsonArray = response.getJSONArray("Estado");

            // Chamando helper para inserir itens no componente de dropdown
            Type type = new TypeToken<ArrayList<Estado>>() {
            }.getType();
            Gson gson = new Gson();

            List<Estado> estados = gson.fromJson(jsonArray.toString(), type);
            editEstado.setItems(estados);

            // Após terminar a listagem dos estados, efetua consulta do usuário e obtém a sequência
            consultarUsuario();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "estadosVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMessage = error.getMessage();
            errorMessage = errorMessage.isEmpty() ?
                    getString(R.string.msg_cadastro_upd_itens_erro_default) : errorMessage;

            // A failure while loading states blocks the whole form; retry reruns carregarDados
            // from the first step.
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Ouvinte: Retorno do serviço para obter cidades
     */
    private VolleyCallbackParams cidadesVolleyCallback = new VolleyCallbackParams() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> dataSource) throws JSONException {
            LogUtil.d(TAG, "cidadesVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                // Ends the load chain or the CEP lookup, so the shared dialog closes here
                // whichever one started it.
                progressDialog.dismiss();
            }

            // Obtendo array a partir da resposta
            JSONArray jsonArray = response.getJSONArray("Cidade");

            // Chamando helper para inserir itens no componente de dropdown
            Type type = new TypeToken<ArrayList<Cidade>>() {
            }.getType();
            Gson gson = new Gson();

            List<Cidade> cidades = gson.fromJson(jsonArray.toString(), type);
            editCidade.setItems(cidades);

            // Efetuando seleção da cidade
            long cidadeID = (long) dataSource.get("cidadeID");
            String cidadeDesc = (String) dataSource.get("cidadeDesc");
            // A positive ID comes from the saved address; otherwise the description comes from the
            // CEP service, or is null when the user picked the state.
            if(cidadeID > 0) {
                editCidade.setSelectedItem(cidadeID);
            } else {

                // Procurando a correspondência da cidade obtida através do serviço de CEP na lista de cidades
                if (!TextUtils.isEmpty(cidadeDesc)) {
                    // The first city whose description matches through
                    // AppUtil.equalsIgnoreCaseAndSpecial is selected; if none matches, the city
                    // stays empty and validar later flags it.
                    for (Cidade cidade : editCidade.getItems()) {
                        if (cidade != null && AppUtil.equalsIgnoreCaseAndSpecial(cidade.getCidadeDesc(), cidadeDesc)) {
                            editCidade.setSelectedItem(cidade);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> dataSource) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The same dataSource tells which flow started the request.
            long cidadeID = (long) dataSource.get("cidadeID");

            // Caso o ID da cidade seja maior que zero, a função foi chamada a partir da consulta do usuário
            // Nesse caso, exibe a tela de erro com a opção de tentar novamente
            if(cidadeID > 0) {
                // Reuses the state-error handling, which shows the full error view with retry,
                // since the form cannot be filled without the saved city.
                estadosVolleyCallback.onError(error);
            } else {
                String errorMessage = error.getMessage();
                errorMessage = errorMessage.isEmpty() ?
                        getString(R.string.msg_cadastro_upd_cidade_erro_default) : errorMessage;

                // When the user picked the state or the CEP lookup started this, only a toast is
                // shown and the form stays usable.
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Ouvinte: Retorno do serviço para consultar o usuário
     */
    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "usuarioVolleyCallback: onSuccess: " + response.toString());

            // Obtendo objeto a partir da resposta
            Prestador objPrestador = Prestador.decodeJson(response.getString("Prestador"));

            if(!TextUtils.isEmpty(objPrestador.getFoto())) {
                Glide.with(activity)
                        .load(objPrestador.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPerfil);
            }

            textPerfilNome.setText(objPrestador.getPrestadorNome());
            textPerfilEmail.setText(objPrestador.getEmail());

            // Removendo ouvinte do CEP para não disparar a consulta ao preencher o campo
            editCep.removeTextChangedListener(cepTextWatcher);

            Endereco objEndereco = objPrestador.getEndereco();
            // The local address is replaced even when the server returns none, so objLogin matches
            // the server.
            objLogin.getPrestador().setEndereco(objEndereco);
            if (objEndereco != null) {
                editLogradouro.setText(objEndereco.getLogradouro());
                editNumero.setText(objEndereco.getNumero());
                editComplemento.setText(objEndereco.getComplemento());
                editBairro.setText(objEndereco.getBairro());
                // The CEP is stored unmasked and masked again for display.
                editCep.setText(MaskUtil.mask(MaskUtil.MaskType.CEP, objEndereco.getCEP()));
                // Selection by ID works only because the state list was loaded before this request
                // was made.
                editEstado.setSelectedItem(objEndereco.getEstadoID());
            }

            // Caso haja estado selecionado, lista as cidades selecionando a cidade do endereço
            if (editEstado.getSelectedItem() == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } else {
                // Passing the saved city ID makes cidadesVolleyCallback select it and report a
                // failure through the error view.
                listarCidades(objEndereco.getEstadoID(), objEndereco.getCidadeID(), null);
            }

            // Reattached only after every field is written, so later edits by the user trigger
            // lookups again.
            editCep.addTextChangedListener(cepTextWatcher);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMessage = error.getMessage();
            errorMessage = errorMessage.isEmpty() ?
                    getString(R.string.msg_cadastro_upd_usuario_erro_default) : errorMessage;

            // Retry restarts from the state list, because the provider query depends on it.
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Ouvinte: Retorno do serviço de CEP para obter objeto do endereço
     */
    private CepWebApiRequest.CepWebApiCallback cepWebApiCallback = new CepWebApiRequest.CepWebApiCallback() {
        @Override
        public void onSuccess(CepWebApi cepWebApi, Map<String, Object> dataSource) {
            LogUtil.d(TAG, "cepWebApiCallback: onSuccess: " + cepWebApi);

            // Guards against a result that arrives when no activity is set.
            if (activity != null) {
                String logradouro = cepWebApi.getLogradouro();
                String bairro = cepWebApi.getBairro();
                String cidade = cepWebApi.getCidade();
                String sigla = cepWebApi.getEstado();

                editLogradouro.setText(logradouro);
                editBairro.setText(bairro);
                // Earlier selections are cleared before matching, so a failed match leaves both
                // fields empty and not stale.
                editCidade.setSelectedItem(null);
                editEstado.setSelectedItem(null);
                editCidade.setItems(null);

                // Efetuando seleção do estado retornado pelo serviço de CEP
                for (Estado estado : editEstado.getItems()) {
                    // The CEP service's state value is compared with both the abbreviation and the
                    // full name, ignoring case; for example "SP" matches a state whose
                    // abbreviation is SP.
                    if (estado != null && (estado.getSigla().equalsIgnoreCase(sigla) || estado.getEstadoDesc().equalsIgnoreCase(sigla))) {
                        editEstado.setSelectedItem(estado);
                        // City ID 0 plus the CEP city name makes cidadesVolleyCallback match by
                        // description; the lookup dialog is still showing and is reused.
                        listarCidades(estado.getId(), 0, cidade);
                        break;
                    }
                }

                // Caso nenhum estado tenha sido selecionado, fecha o diálogo de progresso
                if(editEstado.getSelectedItem() == null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                // An empty street moves focus to the street field for manual entry; otherwise
                // focus goes to the number field, the next field to fill.
                if (logradouro.isEmpty()) {
                    editLogradouro.requestFocus();
                } else {
                    editNumero.requestFocus();
                }
            }
        }

        @Override
        public void notFound() {
            LogUtil.d(TAG, "cepWebApiCallback: notFound");
            if (activity != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The CEP field keeps its value and the other fields stay as they were.
                Toast.makeText(activity, R.string.msg_cadastro_upd_cep_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every tag this screen uses, so late responses do not update views of a destroyed
        // activity.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(
                "ESTADO_LISTAR",
                "CIDADE_LISTAR",
                "USUARIO_CONSULTAR",
                "CEP_CONSULTAR",
                "USUARIO_ALTERAR");
        // Closes any dialog still showing, so it does not outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /*      MENU      */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The skip option appears only when the address is not required; the default from
        // ClUber.Defaults applies when the preference was never saved.
        boolean enderecoObrigatorio = sharedPreferences.getBoolean("ENDERECO_OBRIGATORIO", ClUber.Defaults.ENDERECO_OBRIGATORIO);
        if(!enderecoObrigatorio) {
            getMenuInflater().inflate(R.menu.activity_cadastros, menu);
            return true;
        } else {
            // Returning false shows no options menu at all.
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_cadastros_pular) {
            // Skipping moves on without saving anything from the form.
            abrirProximaTela();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
