/*
 * Lists the deliveries a provider is following. onCreateView builds the list screen, binds to
 * GpsServiceBind and schedules runnableGps, which polls the service for a location fix. Once a fix
 * arrives, or after GPS_TENTATIVAS_QTDE tries with the saved coordinates, runnableGps sends one
 * tagged GET request. Its callback fills the RecyclerView, shows an empty message, or shows an
 * error view whose retry re-sends the request. A sort choice from the dialog also re-sends it with
 * the current fix, if any. onDestroy cancels the tagged request, drops any queued poll and unbinds
 * the service.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.EntregaAcompanharAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.EntregaDetalheActivity;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaAcompanharEntregaFragment extends BaseFragment {

    private static final String TAG = "EntregaAcompanharEntregaFragment";
    /**
     * Bundle key shared by newInstance and onCreate for the tipo argument.
     */
    private static final String ARG_TIPO = "TIPO";

    private SharedPreferences sharedPreferences;

    /**
     * Re-read from preferences on every request; falls back to 0 when USUARIO_ID is missing.
     */
    private long usuarioId;

    /**
     * Sort bar, shown only once a non-empty list is loaded and hidden on an empty or failed
     * result.
     */
    private ViewGroup layoutSort;
    private TextView txtSort;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private EntregaAcompanharAdapter adapter;

    /**
     * Host activity kept from onCreateView; serves as context for the service binding, the adapter
     * and the Volley controller.
     */
    private Activity activity;

    private int mTipo;
    /**
     * Index chosen in the sort dialog: 0 becomes sequencia=true and 1 becomes sequencia=false.
     */
    private int tipoSort = 0;
    /**
     * The dialog passes the clicked index directly into tipoSort, so the order of these labels
     * defines the values.
     */
    private String[] mSortableItems = new String[]{"Ordenar por Sequência", "Ordenar por Distância"};

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why each use
     * checks it first.
     */
    private GpsServiceBind mService;
    /**
     * Taken from the bindService result so onDestroy unbinds even if the connection never arrived.
     */
    private boolean mBound = false;

    private Handler mHandler;
    /**
     * Seconds between polls, converted with Constantes.MILISEGUNDOS_POR_SEGUNDO for postDelayed.
     */
    private int mSecondsRefresh = 1;
    /**
     * Polls without a fix before the list is asked with the saved coordinates: 3 s at one poll a
     * second.
     */
    private static final int GPS_TENTATIVAS_QTDE = 3;
    /**
     * Count of polls that found no fix; incremented only by runnableGps and never reset.
     */
    private int mTentativaGps = 0;

    public static EntregaAcompanharEntregaFragment newInstance(int tipo) {
        EntregaAcompanharEntregaFragment fragment = new EntregaAcompanharEntregaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TIPO, tipo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing bundle or key leaves mTipo at 0.
            mTipo = getArguments().getInt(ARG_TIPO, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the pickup-list layout and its view ids.
        View view = inflater.inflate(R.layout.fragment_entrega_acompanhar_coleta, container, false);
        // Registers the error view and the data view with BaseFragment so its show and hide calls
        // toggle between them.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.entrega_acompanhar_coleta_progress);
        recyclerView = view.findViewById(R.id.entrega_acompanhar_coleta_recyclerView);
        layoutSort = view.findViewById(R.id.entrega_acompanhar_layout_sort);
        txtSort = view.findViewById(R.id.entrega_acompanhar_coleta_sort_text);

        // The initial label is position 0, in step with tipoSort starting at 0.
        txtSort.setText(mSortableItems[0]);
        layoutSort.setOnClickListener(layoutSortClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The spinner is on before anything is fetched, because the first request waits on GPS
        // polling.
        startProgress();

        Intent intent = new Intent(activity, GpsServiceBind.class);
        // The binding completes asynchronously through mConnection, so mService is still null
        // here.
        mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        mHandler = new Handler();
        // A first tick that runs before the connection arrives is counted as a failed try.
        mHandler.postDelayed(runnableGps, mSecondsRefresh*Constantes.MILISEGUNDOS_POR_SEGUNDO);

        return view;
    }

    /**
     * Loading state shared by every request: error view hidden, spinner shown and the adapter
     * removed so stale rows disappear.
     */
    private void startProgress() {
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
    }

    /* ###################################
     * Listener
     * ################################### */

    private View.OnClickListener layoutSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
            alertDialog.setTitle("Critério de Ordenação");
            alertDialog.setItems(mSortableItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    tipoSort = position;
                    txtSort.setText(mSortableItems[position]);
                    // The refetch reads tipoSort when it builds parameters, which is how the new
                    // order reaches the server.
                    listarAcompanharNovamente();
                }
            });        alertDialog.setPositiveButton(R.string.dialog_close_button, null);
            // The close button just dismisses the dialog and keeps the current order.
            alertDialog.create().show();
        }
    };

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
        @Override
        public void onClickListener(View view, int position, DestinoMercadoria obj) {
            Intent intent = new Intent(activity, EntregaDetalheActivity.class);
            // The whole DestinoMercadoria object travels in the intent under EXTRA_KEY, along with
            // the ACOMPANHAR=true flag.
            intent.putExtra(DestinoMercadoria.EXTRA_KEY, obj);
            intent.putExtra("ACOMPANHAR", true);
            startActivity(intent);
        }
    };

    /* ###################################
     * GPS Service
     * ################################### */

    /**
     * Executada após X milesegundos para esperar o chacagem de localização
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            // Requests once the service is bound and has a fix, or with the saved coordinates
            // after GPS_TENTATIVAS_QTDE polls without one. The runnable is not reposted after
            // that, so polling stops; otherwise it retries on the next tick.
            if (mService != null && mService.getLastLocation() != null) {
                // Example with no connection yet: ticks 1 and 2 repost, and tick 3 reaches the
                // limit and falls back to the saved coordinates.
                listarAcompanhar(mService.getLastLocation());
                // Clears any still-queued post so no further tick sends another request.
                mHandler.removeCallbacks(runnableGps);
            } else if (++mTentativaGps >= GPS_TENTATIVAS_QTDE) {
                listarAcompanhar(null);
            } else {
                mHandler.postDelayed(this, mSecondsRefresh*Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to GpsServiceBind, cast the IBinder and get the service instance
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            // Expects a GpsServiceBinder; a different binder type would throw ClassCastException.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mBound stays true so that onDestroy still unbinds.
            mService = null;
        }
    };

    /* ###################################
     * Request
     * ################################### */

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "historicoVolleyCallback: onSuccess: " + response.toString());
            // The spinner goes off before decoding, so a JSONException leaves the screen with
            // neither spinner nor rows.
            progressBar.setVisibility(View.GONE);

            // Items come as a JSON string under the key DestinoMercadoria and are decoded
            // separately.
            List<DestinoMercadoria> list = DestinoMercadoria.decodeJsonList(response.getString("DestinoMercadoria"));

            // If the activity is gone or the decode yields null, the screen is left as it is,
            // without even the empty message.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    // Each response gets a new adapter, so a re-sorted result fully replaces the
                    // earlier rows.
                    adapter = new EntregaAcompanharAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                    layoutSort.setVisibility(View.VISIBLE);
                } else {
                    layoutSort.setVisibility(View.GONE);
                    showEmptyView(getString(R.string.msg_acompanhar_entrega_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);
            layoutSort.setVisibility(View.GONE);

            String message = error.getMessage();
            // An empty server message is swapped for a text from string resources.
            if (message.isEmpty()) {
                message = getString(R.string.msg_acompanhar_entrega_listar_vazio);
            }
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Retry takes the same route as a sort change: loading state, then the current
                    // fix or the saved coordinates.
                    listarAcompanharNovamente();
                }
            });
        }
    };

    /**
     * Assembles the query parameters and issues the GET request, whose result goes to
     * historicoVolleyCallback.
     */
    private void listarAcompanhar(Location location) {
        // Usuario
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Endpoint
        String endpoint = getString(R.string.server_url_webservices);
        String url = endpoint + "Destino/Entregas";

        // Parametros
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(usuarioId));
        // With no fix, the coordinates stored as strings in preferences are sent, each "0" if
        // absent.
        if (location == null) {
            params.put("latitude", sharedPreferences.getString("LATITUDE", "0"));
            params.put("longitude", sharedPreferences.getString("LONGITUDE", "0"));
        } else {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }
        // tipoSort 0 (sequence order) yields "true"; tipoSort 1 (distance order) yields "false".
        params.put("sequencia", String.valueOf(tipoSort == 0));

        // Tagged HISTORICO_LISTAR so onDestroy can cancel it.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, historicoVolleyCallback, "HISTORICO_LISTAR");
    }

    private void listarAcompanharNovamente() {
        startProgress();

        Location location = null;
        // Uses the fix the service holds now, with no polling, so refreshes go out immediately,
        // with null when none is available.
        if (mService != null && mService.getLastLocation() != null) {
            location = mService.getLastLocation();
        }

        listarAcompanhar(location);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels by the tag used in listarAcompanhar.
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_LISTAR");

        // Needed when the fragment is destroyed before polling has finished.
        if (mHandler != null)
            mHandler.removeCallbacks(runnableGps);

        // Unbinds whenever the bind was registered, even if the connection never came up or has
        // since dropped.
        if (mBound) {
            activity.unbindService(mConnection);
            mBound = false;
        }
    }

}
