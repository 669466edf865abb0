/*
 * Shows the provider's list of scheduled requests. Each time the view is created,
 * listarAgendamentos reads the stored user id and issues a GET through VolleyController. The
 * shared callback parses the "SolicitacaoPrestador" array with Gson and then fills the
 * RecyclerView, shows an empty message, or shows an error view whose retry repeats the listing.
 * Tapping a row opens the detail activity with request code 1001, and only an OK result from that
 * screen reloads the list. The pending request is cancelled by its tag when the fragment is
 * destroyed.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.AgendamentoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.AgendamentoDetalheActivity;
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

public class AgendamentoFragment extends BaseFragment {

    /**
     * Bundle key written by newInstance and read back in onCreate, where a missing value becomes
     * 0.
     */
    private static final String ARG_TIPO = "TIPO";
    private static final String TAG = AgendamentoFragment.class.getSimpleName();
    private int mTipo;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private AgendamentoAdapter adapter;
    private long usuarioId;

    /**
     * Passed to the adapter as its row click handler. The request code 1001 must match the check
     * in onActivityResult, or returning from the detail screen will not trigger a reload.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoPrestador>() {
        public void onClickListener(View view, int position, SolicitacaoPrestador objSelected) {
            Intent intent = new Intent(activity, AgendamentoDetalheActivity.class);
            intent.putExtra(SolicitacaoPrestador.EXTRA_KEY, objSelected);
            startActivityForResult(intent, 1001);

        }
    };

    private VolleyCallback agendamentosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            LogUtil.d(TAG, "agendamentosVolleyCallback: onSuccess: " + jsonObjectResult.toString());

            progressBar.setVisibility(View.GONE);

            // The date pattern has no time zone, so server timestamps must look like
            // yyyy-MM-ddTHH:mm:ss exactly for Gson to parse Date fields.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // Throws JSONException if the key is missing or is not an array, and onSuccess passes
            // that exception on to its caller.
            JSONArray objJSONArrayResult = jsonObjectResult.getJSONArray("SolicitacaoPrestador");

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SolicitacaoPrestador objects instead of generic maps.
            Type type = new TypeToken<ArrayList<SolicitacaoPrestador>>() {
            }.getType();

            List<SolicitacaoPrestador> items = gson.fromJson(objJSONArrayResult.toString(), type);

            // A null parse result or a missing activity leaves the list blank with the spinner
            // already hidden. An empty array shows the empty-state message instead.
            if (activity != null && items != null) {
                if (!items.isEmpty()) {
                    adapter = new AgendamentoAdapter(activity, items, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_agendamento_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "agendamentosVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // An empty server message is replaced by the default listing error text.
            String msg = errorMessage.getMessage();

            if (msg.isEmpty()) {

                msg = getString(R.string.msg_agendamento_listar_erro_default);

            }

            // The retry calls listarAgendamentos, which hides this error view again before
            // reloading.
            showErrorView(msg, new ErrorView.RetryListener() {

                @Override
                public void onRetry() {
                    listarAgendamentos();
                }
            });

        }
    };

    public static AgendamentoFragment newInstance(int tipo) {

        AgendamentoFragment fragment = new AgendamentoFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TIPO, tipo);
        fragment.setArguments(args);

        return fragment;

    }

    public AgendamentoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            mTipo = getArguments().getInt(ARG_TIPO, 0);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_agendamento, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        // Cached for the callbacks and onDestroy, which run outside onCreateView.
        activity = getActivity();

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.agendamento_progress);
        recyclerView = view.findViewById(R.id.agendamento_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Loading starts again each time the view is recreated.
        listarAgendamentos();

        return view;
    }

    private void listarAgendamentos() {
        // Re-read on every load. When no id is stored it is 0, and the string "0" is sent.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Prestador/Agendamentos";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears the old rows so stale data is not shown while the new request is in flight.
        recyclerView.setAdapter(null);
        // The tag "AGENDAMENTOS_LISTAR" must match the one in onDestroy so the request can be
        // cancelled.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, agendamentosVolleyCallback, "AGENDAMENTOS_LISTAR");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled detail screen, or any other request code, leaves the current list untouched.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            listarAgendamentos();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        VolleyController.getInstance(activity).cancelRequest("AGENDAMENTOS_LISTAR");

    }

}
