package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.HistoricoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * Fragmento para exibir o histórico de solicitações do prestador.
 */
public class HistoricoFragment extends BaseFragment {

    private static final String TAG = HistoricoFragment.class.getSimpleName();
    /**
     * Argument key for the history type passed to newInstance.
     */
    private static final String ARG_TIPO = "TIPO";

    private int mTipo;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private long usuarioId;
    private HistoricoAdapter adapter;

    public HistoricoFragment() {
        // Required empty public constructor
    }

    /**
     * Cria uma nova instância do fragmento da Tela Histórico.
     * Recebe via parâmetro o tipo de histórico a ser visualizado.
     * @return Fragmento.
     */
    public static HistoricoFragment newInstance(int tipo) {
        HistoricoFragment fragment = new HistoricoFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_TIPO, tipo);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Defaults to 0 when the argument is missing or the fragment was created without
            // arguments.
            mTipo = getArguments().getInt(ARG_TIPO, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_historico, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getActivity();
        Context context = activity.getApplicationContext(); //Para evitar vazamento da memória.

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context);

        //Instanciar componentes visuais...
        progressBar = view.findViewById(R.id.historico_progress);
        recyclerView = view.findViewById(R.id.historico_recyclerView);

        //Configurar RecyclerView...
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        // No divider decoration is added here, unlike the unload list.
        recyclerView.setHasFixedSize(true); //Diz ao sistema que não iremos alterar o tamanho do Recycler em nenhum momento e o sistema poderá realizar otimizações somente para isso.

        listarHistorico();

        return view;
    }

    /* RecyclerViewListenerHack do clique curto/simples da celula. */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoPrestador>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoPrestador classe) {
            //Visualizar detalhes dos serviços solicitados...
            Intent intent = new Intent(activity, SolicitacaoDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, classe);

            startActivityForResult(intent, 1001);
        }
    };

    //region LISTAR

    /* RequestCallback da listagem do histórico. */
    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "historicoVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE); //Esconder barra de progresso.

            // The date pattern has a literal 'T' and no time zone. Date fields in the response are
            // read with this format.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            //Montar classes...
            JSONArray jsonArray = response.getJSONArray("SolicitacaoPrestador");
            // TypeToken keeps the generic element type so Gson builds SolicitacaoPrestador objects
            // rather than plain maps.
            Type listType = new TypeToken<ArrayList<SolicitacaoPrestador>>(){}.getType();
            List<SolicitacaoPrestador> classes = gson.fromJson(jsonArray.toString(), listType);

            // If activity or the parsed list is null, only the progress bar is hidden. No rows and
            // no empty message are shown.
            if (activity != null && classes != null) {
                if (!classes.isEmpty()) {
                    //Montar RecyclerView...
                    adapter = new HistoricoAdapter(activity, classes, listClickListener, null); //Configurar Adapter...
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE); //Esconder barra de progresso.

            String message = error.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_historico_listar_erro_default);
            }

            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // listarHistorico resets the error view, progress bar and adapter itself, so
                    // calling it directly is enough for a retry.
                    listarHistorico(); //Tentar acionar a listagem novamente...
                }
            });
        }
    };

    /* Solicitar a listagem do histórico de solicitações do prestador logado. */
    private void listarHistorico() {
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Prestador/SolicitacoesHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId)); //ID do prestador logado.

        // The reset happens before every request, including retries and reloads after returning
        // from the details screen.
        hideErrorView(); //Esconder página com alguma mensagem de erro, se estiver sendo exibida.
        progressBar.setVisibility(View.VISIBLE); //Mostrar progressBar.
        recyclerView.setAdapter(null);

        // The "HISTORICO_SOLICITACOES_LISTAR" tag must match the one cancelled in onDestroy, and
        // differ from the other lists': the screen left is destroyed after this one has sent.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, historicoVolleyCallback, "HISTORICO_SOLICITACOES_LISTAR");
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 matches the request code used when opening SolicitacaoDetalheActivity from a row
        // click.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads only when the details screen returns RESULT_OK. Other results keep the
                // current list.
                listarHistorico(); //Atualizar listagem (pois ocorreu alguma alteração durante a visita nesta solicitação)...
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_SOLICITACOES_LISTAR");
    }

}
