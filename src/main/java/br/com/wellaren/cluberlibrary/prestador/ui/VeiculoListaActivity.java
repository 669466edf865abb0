/*
 * Lists the provider's vehicles from the web service and lets the user add, edit, delete or
 * activate one. listarVeiculos sends a GET tagged VEICULO_LISTAR. Its callback parses the array,
 * shows the active vehicle's description and appends a "new" button item after the vehicles.
 * Tapping a vehicle row opens a reused bottom sheet whose buttons act on the vehicle held in
 * objVeiculoAux and selectedPosition. The delete and activate requests read what they need before
 * resetSelected clears that state. The list reloads after activation or when VeiculoActivity
 * returns RESULT_OK for REQUEST_CRUD, and requests under the three tags are cancelled in
 * onDestroy.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.VeiculoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Veiculo;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.bottomsheet.BottomSheetDialog;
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

public class VeiculoListaActivity extends BaseActivity {

    /**
     * Request code shared by the create and edit launches of VeiculoActivity; onActivityResult
     * reloads the list only for this code together with RESULT_OK.
     */
    public static final int REQUEST_CRUD = 1001;
    private static final String TAG = VeiculoListaActivity.class.getSimpleName();
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView textAtivo;
    private VeiculoAdapter adapter;

    private BottomSheetDialog mBottomSheetDialog;
    private View btnEdit, btnDelete, btnAtivo;
    private ProgressDialog progressDialog;

    /**
     * Vehicle and adapter row chosen in the bottom sheet. exibirBottomSheet sets them, and
     * resetSelected sets them back to null and -1 when the sheet is cancelled or after a delete or
     * activate request has been sent.
     */
    private Veiculo objVeiculoAux;
    private int selectedPosition;

    /**
     * Rows carry either a Veiculo or the GenericObject appended as the trailing button; of the
     * GenericObjects, only one whose id is NEW reacts, by opening an empty VeiculoActivity.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            if(object instanceof Veiculo) {
                exibirBottomSheet((Veiculo) object, position);
            } else {
                int id = ((GenericObject) object).getId();
                if(id == GenericObject.GenericObjectID.NEW) {
                    startActivityNew();
                }
            }
        }
    };

    private View.OnClickListener btnEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBottomSheetDialog.dismiss();

            Intent intent = new Intent(activity, VeiculoActivity.class);
            // objVeiculoAux is still set here because dismiss, unlike cancel, does not trigger
            // bottomSheetCancelListener.
            intent.putExtra(Veiculo.EXTRA_KEY, objVeiculoAux);
            startActivityForResult(intent, REQUEST_CRUD);
        }
    };

    private View.OnClickListener btnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBottomSheetDialog.dismiss();

            // Deletion runs only from the positive button; the negative button passes a null
            // listener, so the stored selection is left as it is.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_veiculo_lista_delete)
                    .setPositiveButton(R.string.dialog_veiculo_lista_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            excluirVeiculo();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private View.OnClickListener btnAtivoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBottomSheetDialog.dismiss();

            // The sheet shows this button only for an inactive, approved vehicle, so objVeiculoAux
            // here always matches that case.
            ativarVeiculo();
        }
    };

    /**
     * Fires only when the sheet is cancelled rather than dismissed by one of its buttons, so each
     * button's own action decides when the selection is cleared.
     */
    private DialogInterface.OnCancelListener bottomSheetCancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    resetSelected();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_veiculo_lista);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);
        activity = this;

        sharedPreferences =
                SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        progressBar = findViewById(R.id.veiculo_lista_progress);
        recyclerView = findViewById(R.id.veiculo_lista_recyclerView);
        textAtivo = findViewById(R.id.veiculo_lista_ativo);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        prepararBottomSheet();

        listarVeiculos();
    }

    /**
     * The sheet and its listeners are built once in onCreate; each later show only toggles the
     * three buttons' visibility.
     */
    private void prepararBottomSheet() {
        mBottomSheetDialog = new BottomSheetDialog(activity);
        View sheetView = this.getLayoutInflater().inflate(R.layout.dialog_veiculo, null);
        mBottomSheetDialog.setContentView(sheetView);

        btnEdit = sheetView.findViewById(R.id.dialog_veiculo_btn_edit);
        btnDelete = sheetView.findViewById(R.id.dialog_veiculo_btn_delete);
        btnAtivo = sheetView.findViewById(R.id.dialog_veiculo_btn_ativo);
        btnEdit.setOnClickListener(btnEditClickListener);
        btnDelete.setOnClickListener(btnDeleteClickListener);
        btnAtivo.setOnClickListener(btnAtivoClickListener);

        mBottomSheetDialog.setOnCancelListener(bottomSheetCancelListener);
    }

    /**
     * Decides which actions the sheet offers. An inactive approved vehicle gets ATIVAR and EXCLUIR
     * but not edit. An inactive unapproved one gets edit and EXCLUIR. An active unapproved one
     * gets only edit.
     */
    private void exibirBottomSheet(Veiculo objVeiculoAux, int position) {
        // Veículo ativo e aprovado não abre o menu
        if (!objVeiculoAux.isAtivo() || !objVeiculoAux.isAprovado()) {
            // The selection is stored only when the sheet will show, so a tap on an active
            // approved vehicle leaves any earlier selection unchanged.
            this.objVeiculoAux = objVeiculoAux;
            selectedPosition = position;

            if (!this.objVeiculoAux.isAtivo()) {
                // Se o veículo estiver aprovado mostra-se o botão ATIVAR; EXCLUIR sempre aparece
                btnAtivo.setVisibility(this.objVeiculoAux.isAprovado() ? View.VISIBLE : View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                // Se o veículo já estiver ativo os botões ATIVAR e EXCLUIR são ocultados
                btnAtivo.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }

            // Se o veículo estiver aprovado não poderá ser editado
            btnEdit.setVisibility(this.objVeiculoAux.isAprovado() ? View.GONE : View.VISIBLE);

            mBottomSheetDialog.show();
        }
    }

    /**
     * Clears the rows and the active label before fetching, so a retry or reload does not show the
     * old list while the request runs.
     */
    private void listarVeiculos() {
        hideErrorView();
        recyclerView.setAdapter(null);
        textAtivo.setText(null);

        // Provider id stored under USUARIO_ID, with 0 when the key is absent; it is sent as the
        // prestadorID parameter.
        long prestadorID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Prestador/Veiculos";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("prestadorID", String.valueOf(prestadorID));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        // The VEICULO_LISTAR tag is what onDestroy uses to cancel this request.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, parameters, veiculosVolleyCallback, "VEICULO_LISTAR");
    }

    private VolleyCallback veiculosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // getJSONArray throws JSONException when the response has no Veiculo key, ending
            // onSuccess before the progress state changes any further.
            JSONArray arrayVeiculos = response.getJSONArray("Veiculo");

            Type type = new TypeToken<ArrayList<Veiculo>>() {}.getType();
            // Lista sem tipo: recebe também o botão "novo" no final
            List objVeiculos = (new Gson()).fromJson(arrayVeiculos.toString(), type);

            if(activity != null && objVeiculos != null) {
                if (!objVeiculos.isEmpty()) {
                    // Only the first active vehicle found supplies the label; if none is active,
                    // setText(null) leaves the label empty.
                    String veiculoAtivo = null;
                    for (Object item : objVeiculos) {
                        Veiculo veiculo = (Veiculo) item;
                        if (veiculo.isAtivo()) {
                            veiculoAtivo = veiculo.getVeiculoDescricao();
                            break;
                        }
                    }

                    textAtivo.setText(veiculoAtivo);

                    // The button row is appended only when vehicles exist; an empty response shows
                    // the empty view instead, whose own button also opens VeiculoActivity.
                    objVeiculos.add(GenericObject.createButtonNew(getString(R.string.veiculo_lista_listar_btn_ins)));

                    adapter = new VeiculoAdapter(activity, objVeiculos, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {
                    showEmptyView();
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "veiculosVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);
            // An empty server message falls back to a default text, and the retry button reruns
            // the whole listing, including clearing the view.
            String errorMessage = error.getMessage();

            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_veiculo_lista_listar_erro_default);
            }

            showErrorView(errorMessage,
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            listarVeiculos();
                        }
                    });
        }
    };

    private void showEmptyView() {
        // Here the empty view's action button creates a vehicle rather than retrying the request.
        showEmptyView(getString(R.string.msg_veiculo_lista_listar_vazio),
                getString(R.string.veiculo_lista_listar_btn_vazio),
                new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        startActivityNew();
                    }
                });
    }

    private void startActivityNew() {
        Intent intent = new Intent(activity, VeiculoActivity.class);
        startActivityForResult(intent, REQUEST_CRUD);
    }

    private void excluirVeiculo() {
        // The id is read from objVeiculoAux now because resetSelected runs as soon as makeRequest
        // returns, before any response.
        String url = getString(R.string.server_url_webservices) + "Veiculo/" + objVeiculoAux.getVeiculoID();
        HashMap<String, String> parameters = new HashMap<>();
        Map<String, Object> extraParameters = new HashMap<>();
        // The row's item is passed with the request because resetSelected() below clears
        // selectedPosition before the response arrives.
        extraParameters.put("item", adapter.getList().get(selectedPosition));

        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.DELETE, url, parameters, excluirVolleyCallback,
                        extraParameters, "VEICULO_EXCLUIR");

        resetSelected();
    }

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> extraParameters) throws JSONException {
            // Works from the row item carried in extraParameters, since the selection fields are
            // already cleared when this runs.
            LogUtil.d(TAG, "excluirVolleyCallback: onSuccess: " + response.toString());

            progressBar.setVisibility(View.GONE);

            // Removes the row where the vehicle stands now, as an earlier delete may have moved it.
            // A list reloaded meanwhile no longer holds it.
            int position = adapter.getList().indexOf(extraParameters.get("item"));
            if (position >= 0) adapter.removeItem(position);

            // The trailing "new" button stays in the adapter, so one item means no vehicles remain.
            if (adapter.getItemCount() <= 1) {
                // For example, deleting A from [A, B, new] leaves two items and the list stays;
                // deleting B afterwards leaves only the button, so the empty view replaces it.
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> extraParameters) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + error);

            // On failure the row stays in the list, and only a long toast reports the error.
            progressBar.setVisibility(View.GONE);
            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_veiculo_lista_excluir_erro_default);
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private void ativarVeiculo() {
        // veiculoID travels in the URL itself, so the parameter map stays empty.
        String url = getString(R.string.server_url_webservices) + "Veiculo/Ativar?veiculoID=" + objVeiculoAux.getVeiculoID();
        HashMap<String, String> parameters = new HashMap<>();

        // Indeterminate and not cancelable, so the dialog blocks the screen until a callback or
        // onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, null,
                getString(R.string.msg_veiculo_lista_ativar_processando), true, false);

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, parameters, ativarVeiculoVolleyCallback, "VEICULO_ATIVAR");

        resetSelected();
    }

    private VolleyCallback ativarVeiculoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The list reloads so that the active label and the row states reflect the server
            // after activation.
            AppUtil.showAlertDialogOK(activity, R.string.msg_veiculo_lista_ativar_ok);

            listarVeiculos();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "veiculosVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_veiculo_lista_ativar_erro_default);
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private void resetSelected() {
        objVeiculoAux = null;
        // -1 marks that no row is selected.
        selectedPosition = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels requests under the three tags used by listarVeiculos, excluirVeiculo and
        // ativarVeiculo.
        VolleyController.getInstance(activity)
                .cancelRequest("VEICULO_LISTAR", "VEICULO_EXCLUIR", "VEICULO_ATIVAR");

        // A dialog still showing belongs to this activity's window, so it is dismissed here along
        // with it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled return, leaves the current list untouched.
        if (requestCode == REQUEST_CRUD) {
            if (resultCode == RESULT_OK) {
                listarVeiculos();
            }
        }
    }
}
