/*
 * Shows the destinations whose goods are still to be unloaded for the single request passed in the
 * intent, and lets the user unload a chosen subset on the server. onCreate fills a header from
 * that request, then a tagged GET loads the destinations into a RecyclerView; an error view offers
 * a retry, and an empty message appears when nothing is left. Tapping a row opens its detail,
 * while tapping its check box or long-pressing starts a contextual action mode in which taps
 * toggle selection. Unloading asks for confirmation, POSTs the selected destination IDs, drops
 * those rows on success, and finishes with RESULT_OK once the list is empty. The click listeners,
 * the action mode callback and the network callbacks coordinate through the shared fields adapter,
 * mActionMode and cabMenu.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DescarregarEntregaAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaDescarregarActivity extends BaseActivity {
    private static final String TAG = "EntregaDescarregarActivity";

    /**
     * Key under which descarregarAcao hands the selection to the POST callback, so the success
     * handler removes exactly the rows that were sent.
     */
    private static final String PARAM_SELECTED_ITEMS = "PARAM_SELECTED_ITEMS";

    public static final int REQUEST_DESCARREGAR = 1001;

    private Activity activity;
    /**
     * Non-null only while the contextual selection mode is open; the click listener checks it to
     * decide between opening a row's detail and toggling the row.
     */
    private ActionMode mActionMode;

    /**
     * Menu of the open action mode, stored by onCreateActionMode and cleared by
     * onDestroyActionMode; the select-all and clear-all items are swapped through it.
     */
    private Menu cabMenu;

    private TextView textNumeroPedido, textStatus, textOrigemEndereco;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DescarregarEntregaAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Request read from the intent extra; it supplies the header texts and the solicitacaoID of
     * the list query, so the screen must be started with this extra present.
     */
    private SolicitacaoCountMercadoria objSolicitacaoCountMercadoria;

    private SharedPreferences sharedPreferences;
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_descarregar);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        // Holds the logged-in provider id under "USUARIO_ID"; both requests read it and send 0
        // when it is missing.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        //obtem a solicitacao recebida
        objSolicitacaoCountMercadoria = (SolicitacaoCountMercadoria)
                getIntent().getSerializableExtra(SolicitacaoCountMercadoria.EXTRA_KEY);

        textNumeroPedido = findViewById(R.id.entrega_descarregar_numero_pedido);
        textStatus = findViewById(R.id.entrega_descarregar_status);
        textOrigemEndereco = findViewById(R.id.entrega_descarregar_origem);

        progressBar = findViewById(R.id.entrega_descarregar_progress);

        recyclerView = findViewById(R.id.entrega_descarregar_recyclerView);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(activity);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The header depends only on the intent extra, so it is shown before the list request
        // returns.
        exibirDados();

        //inicia a listagem das mercadorias a descarregar
        startProgress();
        listarDescarregar();
    }

    /**
     * Puts the screen in its loading state: the error view is hidden and the adapter detached, so
     * a retry never shows stale rows under the spinner.
     */
    private void startProgress() {
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
    }

    private RecyclerViewListenerHack.OnClickListener listClickListener =
            new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {

        @Override
        public void onClickListener(View view, int position, DestinoMercadoria objDescarregarEntrega) {

            // A tap on anything other than the check box opens the detail only while no action
            // mode is open; once selection has started, every tap toggles the row.
            if (view.getId() != R.id.item_descarregar_check &&
                    (mActionMode == null)) {

                Intent it = new Intent(activity, EntregaDetalheActivity.class);
                it.putExtra(DestinoMercadoria.EXTRA_KEY, objDescarregarEntrega);
                startActivity(it);

            } else {
                onListItemSelect(position);
            }

        }
    };

    private RecyclerViewListenerHack.OnLongClickListener listLongClickListener =
            new RecyclerViewListenerHack.OnLongClickListener<DestinoMercadoria>() {

        @Override
        public void onLongPressClickListener(View view, int position, DestinoMercadoria objDescarregarEntrega) {
            onListItemSelect(position);
        }
    };

    /**
     * Sends a GET for the destinations still to be unloaded by this provider on this request; the
     * answer goes to listaDescarregarVolleyCallback under the list tag, so onDestroy can cancel
     * it.
     */
    private void listarDescarregar() {
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String serverUrl = getString(R.string.server_url_webservices) + "Destino/ListaDescarregar";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCountMercadoria.getSolicitacaoID()));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, serverUrl, params,
                listaDescarregarVolleyCallback, KEY_DESCARREGAR_LISTAR);
    }

    /**
     * Retry entry used by the error view: it restores the loading state first, because the failed
     * load left the progress bar hidden.
     */
    private void listarDescarregarNovamente() {
        startProgress();
        listarDescarregar();
    }

    private void descarregarAcao() {
        // The selection is read here, before descarregarRowsDialog finishes the action mode,
        // because onDestroyActionMode calls removeSelection on the adapter.
        SparseArray<DestinoMercadoria> selected = adapter.getSelectedItems();
        List<DestinoMercadoria> selectedList = AppUtil.asList(selected);

        //ids dos destinos selecionados
        List<Long> ids = new ArrayList<>();
        for (DestinoMercadoria objDestinoMercadoria : selectedList) {
            // Only the destination IDs go to the server; with IDs 12 and 15 selected, the Destinos
            // parameter becomes the JSON array [12,15].
            ids.add(objDestinoMercadoria.getObjDestino().getDestinoID());
        }

        long prestadorID = sharedPreferences.getLong("USUARIO_ID", 0);

        String serverUrl = getString(R.string.server_url_webservices) + "Solicitacao/Descarregar";

        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(prestadorID));
        params.put("Destinos", new Gson().toJson(ids));

        Map<String, Object> objectParams = new HashMap<>();
        objectParams.put(PARAM_SELECTED_ITEMS, selected);

        // An indeterminate dialog that the user cannot cancel blocks the screen until either
        // callback dismisses it, which prevents a second unload of the same rows.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_descarregar_processando), true, false);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, serverUrl, params,
                descarregarAcaoVolleyCallback, objectParams, KEY_DESCARREGAR_ACAO);
    }

    /**
     * Tags that identify this screen's requests, so onDestroy can cancel them. The list's tag
     * differs from EntregaSolicitacaoDescarregarFragment's: that list reloads on this screen's
     * result, before this screen is destroyed.
     */
    private static final String KEY_DESCARREGAR_LISTAR = "DESCARREGAR_ENTREGA_LISTAR";
    private static final String KEY_DESCARREGAR_ACAO = "DESCARREGAR_ACAO";

    private VolleyCallback listaDescarregarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The list comes as a JSON string inside the "DestinoMercadoria" field; getString
            // throws JSONException when that field is absent.
            List<DestinoMercadoria> lista = DestinoMercadoria.decodeJsonList(
                    response.getString("DestinoMercadoria"));

            // A null decoded list leaves the screen blank without an empty message; only a
            // non-empty list gets a new adapter, which also discards any earlier selection.
            if (activity != null && lista != null) {
                if (!lista.isEmpty()) {
                    adapter = new DescarregarEntregaAdapter(activity, lista, listClickListener, listLongClickListener);
                    recyclerView.setAdapter(adapter);

                } else {
                    showEmptyView(getString(R.string.msg_entrega_descarregar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "listaDescarregarVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);

            // An empty server message falls back to the generic list error text.
            String message = (error.getMessage().isEmpty()) ?
                    getString(R.string.msg_entrega_descarregar_listar_erro_default) : error.getMessage();
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarDescarregarNovamente();
                }
            });
        }
    };

    private VolleyCallbackParams descarregarAcaoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "descarregarAcaoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //obtem os selecionados
            SparseArray<DestinoMercadoria> selected = (SparseArray<DestinoMercadoria>) params.get(PARAM_SELECTED_ITEMS);
            // Removes rows from the adapter's current list; the keys of the selection are used as
            // positions in that list.
            List<DestinoMercadoria> lista = adapter.getList();

            // Keys are walked from last to first, so each removal only shifts rows after the
            // positions still to be visited. With [A,B,C,D] and keys {1,3}, D goes first, giving
            // [A,B,C], then B, giving [A,C]; walking upward would remove B and then find no row at
            // position 3.
            for(int z = (selected.size() -1); z >= 0; z--) {
                DestinoMercadoria destinoMercadoria = lista.get(selected.keyAt(z));
                lista.remove(destinoMercadoria);
            }

            adapter.setList(lista);

            // The plural resource gets the count twice: once to choose the plural form and once as
            // the format argument.
            Toast.makeText(activity,
                    getResources().getQuantityString(R.plurals.msg_entrega_descarregar_ok,
                            selected.size(), selected.size()),
                    Toast.LENGTH_LONG).show();

            // When no destination is left, the screen closes with RESULT_OK; otherwise it stays
            // open for the remaining rows.
            if (adapter.getList().isEmpty()) {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "descarregarAcaoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On failure the list and dialog-free screen stay as they were, with only a toast, so
            // the user can select again and retry.
            String message = (error.getMessage().isEmpty()) ?
                    getString(R.string.msg_entrega_descarregar_erro_default) : error.getMessage();

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private void exibirDados() {
        textNumeroPedido.setText(String.valueOf(objSolicitacaoCountMercadoria.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCountMercadoria.getStatusSolicitacaoDesc());
        textOrigemEndereco.setText(objSolicitacaoCountMercadoria.getOrigemEndereco());
    }

    /**
     * Cancels both tagged requests so that no callback touches the views of a destroyed screen,
     * and closes a still-visible progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VolleyController.getInstance(activity).cancelRequest(KEY_DESCARREGAR_LISTAR, KEY_DESCARREGAR_ACAO);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks for confirmation before unloading. The negative button does nothing beyond the dialog
     * closing itself, so the action mode and its selection survive a cancel.
     */
    private void descarregarRowsDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.msg_dialog_entrega_descarregar))
                .setPositiveButton(getString(R.string.dialog_entrega_descarregar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //descarregar das selecionadas
                        descarregarAcao();
                        // Closing the action mode after sending clears the selection through
                        // onDestroyActionMode; the request already holds its own reference to the
                        // selected rows.
                        mActionMode.finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Toggles one row, then keeps the action mode in step with the selection count: it opens the
     * mode for the first selected row and closes it when the count drops to zero.
     */
    private void onListItemSelect(int position) {
        adapter.toggleSelection(position, adapter.getList().get(position));

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) activity)
                    .startSupportActionMode(actionModeCallback);
        } else if (!hasCheckedItems && mActionMode != null) {
            // there are no selected items, finish the actionMode
            mActionMode.finish();
        }

        // The title and menu items are updated only while a mode remains. This relies on cabMenu
        // having been set by onCreateActionMode when the mode started.
        if (mActionMode != null) {
            //set action mode title on item selection
            mActionMode.setTitle(getResources().
                    getQuantityString(R.plurals.solicitacoes_selecionadas,
                            adapter.getSelectedCount(), adapter.getSelectedCount()));

            // Exactly one of the select-all and clear-all items is visible at a time, depending on
            // whether every row is selected.
            if (adapter.allSelected()) {
                cabMenu.findItem(R.id.action_selecionar_todos).setVisible(false);
                cabMenu.findItem(R.id.action_deselecionar_todos).setVisible(true);

            } else {
                cabMenu.findItem(R.id.action_selecionar_todos).setVisible(true);
                cabMenu.findItem(R.id.action_deselecionar_todos).setVisible(false);

            }
        }
    }



    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            cabMenu = menu;
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.entrega_descarregar_action_mode, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // All three actions are forced into the bar every time the mode is prepared, instead
            // of into an overflow menu.
            menu.findItem(R.id.action_descarregar)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_selecionar_todos)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_deselecionar_todos)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int i = item.getItemId();
            // Unload only opens the confirmation, and the mode stays open until the user confirms.
            // Select all updates the title and menu by hand, because it bypasses onListItemSelect.
            // Clear all just finishes the mode, and onDestroyActionMode then clears the selection.
            if (i == R.id.action_descarregar) {
                //descarregar das selecionadas
                descarregarRowsDialog();

            } else if (i == R.id.action_selecionar_todos) {
                //seleciona todos os itens do adapter
                adapter.selectAll();
                //set action mode title on item selection
                mActionMode.setTitle(getResources().
                        getQuantityString(R.plurals.solicitacoes_selecionadas,
                                adapter.getSelectedCount(),
                                adapter.getSelectedCount()));
                cabMenu.findItem(R.id.action_selecionar_todos).setVisible(false);
                cabMenu.findItem(R.id.action_deselecionar_todos).setVisible(true);

            } else if (i == R.id.action_deselecionar_todos) {
                //finaliza actionMode
                mActionMode.finish();

            }
            // The callback returns false for every item, including the ones it has just handled.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the back action, by clear all, by the last
            // row being deselected or after an unload. The selection is cleared and both fields
            // reset, so the next selection starts a fresh mode.
            adapter.removeSelection();
            if (mActionMode != null) {
                mActionMode = null;
            }
            cabMenu = null;
        }
    };

}
