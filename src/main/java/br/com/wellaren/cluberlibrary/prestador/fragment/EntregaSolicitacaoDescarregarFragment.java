package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.DescarregarSolicitacaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaDescarregarActivity;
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

/**
 * Fragmento com a listagem das solicitações para descarregar.
 */
public class EntregaSolicitacaoDescarregarFragment extends BaseFragment {

    /**
     * Key under which the selection sent with the unload request is stored in the callback params.
     * onSuccess reads the same SparseArray back to know which rows to remove.
     */
    private static final String PARAM_SELECTED_ITEMS = "PARAM_SELECTED_ITEMS";

    private static final String TAG = EntregaSolicitacaoDescarregarFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private long usuarioId;
    private DescarregarSolicitacaoAdapter adapter;

    private ActionMode mActionMode;
    private Menu cabMenu;

    private ProgressDialog progressDialog;

    public EntregaSolicitacaoDescarregarFragment() {
        // Required empty public constructor
    }

    /**
     * Cria uma nova instância do fragmento.
     * @return Fragmento.
     */
    public static EntregaSolicitacaoDescarregarFragment newInstance() {
        return new EntregaSolicitacaoDescarregarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_entrega_acompanhar_descarga, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getActivity();
        Context context = activity.getApplicationContext(); //Para evitar vazamento da memória.

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context);

        //Instanciar componentes visuais...
        progressBar = view.findViewById(R.id.entrega_acompanhar_descarga_progress);
        recyclerView = view.findViewById(R.id.entrega_acompanhar_descarga_recyclerView);

        //Configurar RecyclerView...
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true); //Diz ao sistema que não iremos alterar o tamanho do Recycler em nenhum momento e o sistema poderá realizar otimizações somente para isso.
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Clears the list and shows the progress bar before the request, so old rows are never
        // shown while loading.
        startProgress(); //Iniciar barra de progresso.
        listarDescarregar(); //Listar solicitações disponíveis...

        return view;
    }

    /* Inicializa a barra de progresso do fragmento. */
    private void startProgress() {
        //Limpar...
        hideErrorView(); //Esconder página com alguma mensagem de erro, se estiver sendo exibida.
        progressBar.setVisibility(View.VISIBLE);
        // Detaching the adapter hides rows from an earlier load until the new response arrives.
        recyclerView.setAdapter(null);
    }

    //region LISTAR

    /* RequestCallback da listagem dos descarregamentos disponíveis. */
    private VolleyCallback listaDescarregarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE); //Esconder barra de progresso.

            //Montar classes...
            List<SolicitacaoCountMercadoria> classes = SolicitacaoCountMercadoria.decodeJsonList(response.getString("SolicitacaoCountMercadoria"));

            // If activity or the decoded list is null, only the progress bar is hidden. No rows
            // and no empty message are shown.
            if (activity != null && classes != null) {
                if (!classes.isEmpty()) {
                    //Montar RecyclerView...
                    adapter = new DescarregarSolicitacaoAdapter(activity, classes, listClickListener, listLongClickListener); //Configurar Adapter...
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_entrega_descarregar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "listaDescarregarVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE); //Esconder barra de progresso.

            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_entrega_descarregar_listar_erro_default);
            }

            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retries go through listarDescarregarNovamente so the progress bar and
                    // cleared list are restored first.
                    listarDescarregarNovamente(); //Tentar acionar a listagem novamente...
                }
            });
        }
    };

    /* Solicitar a listagem das solicitações para Descarregar por um determinado prestador em um fluxo de entregas. */
    private void listarDescarregar() {
        // Read on every request. It falls back to 0 when the preference is absent, and 0 is still
        // sent as prestadorID.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Solicitacao/ListaDescarregar";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId)); //ID do prestador logado.

        // The "DESCARREGAR_LISTAR" tag must match the one cancelled in onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, listaDescarregarVolleyCallback, "DESCARREGAR_LISTAR");
    }

    /* Inicializa progresso e tenta se conectar novamente ao servidor... */
    private void listarDescarregarNovamente() {
        startProgress(); //Reinicializa o progresso...
        listarDescarregar(); //Tentar conectar ao servidor novamente...
    }

    //endregion

    //region DESCARREGAR

    /* RequestCallback da ação de descarregar as solicitações. Aqui é avisado sobre a resposta do servidor em relação a ação de Descarregar. */
    private VolleyCallbackParams descarregarAcaoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "descarregarAcaoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //Obter elementos selecionados...
            @SuppressLint("UseSparseArrays") SparseArray<SolicitacaoCountMercadoria> selectedList = (SparseArray<SolicitacaoCountMercadoria>) params.get(PARAM_SELECTED_ITEMS);

            //Remover elementos selecionados deste adapter.
            List<SolicitacaoCountMercadoria> adapterList = adapter.getList();
            // SparseArray keys are adapter positions in ascending order, so walking from the last
            // key removes higher positions first. Lower positions then still point at the right
            // rows. Example: with positions 1 and 3 selected in a five-item list, 3 is removed,
            // then 1. Going forward would remove 1 first, and index 3 would then hit the former
            // item 4.
            for (int i = selectedList.size() - 1; i >= 0; i--) {
                adapterList.remove(adapterList.get(selectedList.keyAt(i)));
            }
            // Hands the shortened list back so the adapter shows the removal.
            adapter.setList(adapterList);

            // The count is passed both as the plural quantity and as the format argument.
            Toast.makeText(activity, getResources().getQuantityString(R.plurals.msg_entrega_descarregar_ok, (selectedList.size()), selectedList.size()), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "descarregarAcaoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_entrega_descarregar_erro_default);
            }

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); //Mostrar mensagem de erro...
        }
    };

    /* Efetuar a ação de descarregar as solicitações selecionadas pelo usuário. */
    private void descarregarAcao() {
        //Obter ID das solicitações a serem descarregadas...
        SparseArray<SolicitacaoCountMercadoria> selectedList = adapter.getSelectedItems();
        List<SolicitacaoCountMercadoria> classes = AppUtil.asList(selectedList);

        // Only IDs go to the server. The selected objects themselves travel only in the callback
        // params.
        List<Long> solicitacaoIds = new ArrayList<>(); //Só enviaremos os IDs das solicitações que precisam ser descarregadas para o servidor web.
        for (SolicitacaoCountMercadoria s : classes) {
            solicitacaoIds.add(s.getSolicitacaoID());
        }

        //Montar parâmetros...
        long prestadorId = sharedPreferences.getLong("USUARIO_ID", 0);
        // Sent as a JSON array in the "Solicitacoes" field, e.g. two selected requests 12 and 15
        // give "[12,15]".
        String solicitacaoIdsJson = new Gson().toJson(solicitacaoIds);

        String url = getString(R.string.server_url_webservices) + "Solicitacao/Descarregar";
        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(prestadorId));
        params.put("Solicitacoes", solicitacaoIdsJson);

        //Para avisar quais os elementos da lista foram descarregados...
        Map<String, Object> paramsCallback = new HashMap<>();
        paramsCallback.put(PARAM_SELECTED_ITEMS, selectedList);

        // Indeterminate and not cancelable, so the user cannot act while the request runs. Both
        // callbacks dismiss it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_descarregar_processando), true, false);
        // The "DESCARREGAR_ACAO" tag must match the one cancelled in onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, descarregarAcaoVolleyCallback, paramsCallback, "DESCARREGAR_ACAO");
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 matches the request code used when opening EntregaDescarregarActivity from a row
        // click.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                listarDescarregarNovamente(); //Atualizar listagem (pois ocorreu alguma alteração durante a visita nesta solicitação)...
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both tags so neither callback touches this fragment's views after it is
        // destroyed.
        VolleyController.getInstance(activity).cancelRequest("DESCARREGAR_LISTAR", "DESCARREGAR_ACAO");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //region LISTENERS

    /* RecyclerViewListenerHack do clique curto/simples da celula. */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCountMercadoria>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCountMercadoria classe) {
            //Clique na caixa de seleção ou seleção em andamento?
            if ((view.getId() == R.id.item_descarregar_check) || (mActionMode != null)) {
                onListItemSelect(position);
            } else { //Se não, iniciar processos padrões de exibição dos dados.
                //Exibir detalhes dos serviços a serem executados nesta solicitação...
                Intent intent = new Intent(activity, EntregaDescarregarActivity.class);
                intent.putExtra(SolicitacaoCountMercadoria.EXTRA_KEY, classe);

                startActivityForResult(intent, 1001);
            }
        }
    };

    //RecyclerViewListenerHack do clique longo da celula.
    private RecyclerViewListenerHack.OnLongClickListener listLongClickListener = new RecyclerViewListenerHack.OnLongClickListener<SolicitacaoCountMercadoria>() {
        @Override
        public void onLongPressClickListener(View view, int position, SolicitacaoCountMercadoria classe) {
            onListItemSelect(position);
        }
    };

    //endregion

    /* ActionBar do ActionMode (aquela que aparece ao selecionar vários itens). */
    private androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Kept so onListItemSelect and the select-all action can switch menu items. It is set
            // back to null when the mode ends.
            cabMenu = menu; //Menu global...
            //Inflar menu...
            mode.getMenuInflater().inflate(R.menu.entrega_descarregar_action_mode, menu);

            return true; //Criado...
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            //Configurar menu e suas opções (que aparecem na ActionBar)...
            menu.findItem(R.id.action_descarregar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_selecionar_todos).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_deselecionar_todos).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            //Qual opção do menu foi clicada...
            int itemId = item.getItemId();
            if (itemId == R.id.action_descarregar) {
                descarregarRowsDialog(); //Descarregar as solicitações...
            } else if (itemId == R.id.action_selecionar_todos) {
                adapter.selectAll();
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.solicitacoes_selecionadas, adapter.getSelectedCount(), adapter.getSelectedCount()));
                cabMenu.findItem(R.id.action_selecionar_todos).setVisible(false);
                cabMenu.findItem(R.id.action_deselecionar_todos).setVisible(true);
            } else if (itemId == R.id.action_deselecionar_todos) {
                // Finishing the mode is the whole "deselect all". onDestroyActionMode clears the
                // adapter's selection.
                mActionMode.finish();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Runs however the mode ends (back, deselect all, after unloading), so the selection
            // never outlives the action mode.
            adapter.removeSelection();
            if (mActionMode != null) {
                mActionMode = null;
            }
            cabMenu = null; //Limpar menu...
        }
    };

    /* Obter as informações das solicitações selecionadas na lista. */
    private void onListItemSelect(int position) {
        // Toggle first. The resulting selected count then decides whether the action mode starts
        // or finishes.
        adapter.toggleSelection(position, adapter.getList().get(position)); //Selecionar item...
        boolean hasCheckedItems = (adapter.getSelectedCount() > 0); //Obter número de itens já selecionados...

        if (hasCheckedItems && (mActionMode == null)) {
            //Iniciar uma nova ActionMode...
            mActionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
        } else if (!hasCheckedItems && (mActionMode != null)) {
            mActionMode.finish(); //Finalizar ActionMode...
        }

        if (mActionMode != null) {
            mActionMode.setTitle(getResources().getQuantityString(R.plurals.solicitacoes_selecionadas, adapter.getSelectedCount(), adapter.getSelectedCount()));

            // Only one of "select all" and "deselect all" is visible at a time, depending on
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

    /* Exibe o Dialog solicitando confirmação da ação de descarregar as solicitações. */
    private void descarregarRowsDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.msg_dialog_entrega_descarregar))
                .setPositiveButton(getString(R.string.dialog_entrega_descarregar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Must run before mActionMode.finish(). Finishing the mode clears the
                        // adapter's selection, which descarregarAcao reads to build the request.
                        descarregarAcao(); //Efetuar a ação de descarregamento das solicitações...
                        mActionMode.finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }

}
