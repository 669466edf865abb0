package br.com.wellaren.cluberlibrary.prestador.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.AppOpenActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.GeoLocalizacao;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.prestador.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Foreground service that requests fused location updates and uploads each fix. While
 * checkContinueService() holds, onDestroy starts it again. It can also be bound to read the latest
 * location.
 */
public class GpsServiceBind extends Service {
    private static final String TAG = GpsServiceBind.class.getSimpleName();

    /*** PARAMETROS FUSEDLOCATIONPROVIDER ***/
    private static final int MILISEGUNDOS_POR_SEGUNDO = 1000;
    private static final int UPDATE_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * 1 * 60 * 1000 = 60,000 ms, the freshness window used by isBetterLocation.
     */
    private static final int TIME_DIFFERENCE_THRESHOLD = 1 * 60 * MILISEGUNDOS_POR_SEGUNDO;
    // Binder
    private final IBinder mBinder = new GpsServiceBinder();
    // Flag informando se o serviço está conectado
    private boolean mBound = false;
    // Objeto com a melhor localização atual do usuario
    private Location mCurrentBestLocation;
    // Objeto com última localização conhecida do usuário
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;

    /**
     * Seconds converted to ms. onCreate overwrites both values with the TS_GPS preference.
     */
    private long UPDATE_INTERVAL = ClUber.Defaults.TS_GPS * MILISEGUNDOS_POR_SEGUNDO;
    private long UPDATE_FASTEST_INTERVAL = ClUber.Defaults.TS_GPS * MILISEGUNDOS_POR_SEGUNDO;

    /**
     * Id passed to startForeground; it must be non-zero.
     */
    private final int NOTIFICATION_ID = 9;
    private Notification mNotification;

    private SharedPreferences sharedPreferences;
    private Gson gson;

    public GpsServiceBind() {
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        super.onCreate();

        /*** REGISTRA BROADCAST DE ENCERRAR SERVIÇO ***/
        IntentFilter encerrarServiceFilter = new IntentFilter("ACTION_ENCERRAR_GPS_SERVICE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEncerrarReceiver, encerrarServiceFilter);

        /*** REGISTRA BROADCAST DE MOSTRAR ICONE ***/
        IntentFilter showWidgetServiceFilter = new IntentFilter("ACTION_FLOATING_WIDGET_SHOW");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mShowFloatingWidgetReceiver, showWidgetServiceFilter);


        // Obtém o intervalo de atualização do GPS
        UPDATE_FASTEST_INTERVAL = UPDATE_INTERVAL = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getInt("TS_GPS", ClUber.Defaults.TS_GPS) * MILISEGUNDOS_POR_SEGUNDO;

        // gson must exist before updates start, because saveLocationWebserver and
        // getListGeoLocalizacao use it.
        gson = new Gson();

        // Prepara e inicia o GPS
        setFusedLocationClient();
        // createLocationRequest reads UPDATE_INTERVAL, so the preference read above must come
        // first. For example, TS_GPS 5 gives 5000 ms for both the interval and the fastest
        // interval.
        createLocationRequest();
        // Returns without requesting anything when location permission is missing. The service
        // keeps running with no fixes.
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();

        // Para o GPS Service
        stopLocationUpdates();

        // Verifica se existe solicitação, config motorista ativo para reiniciar o serviço, caso contrário, apenas o finaliza
        if (checkContinueService()) startGpsService(this);

        /*** DESREGISTRA O BROADCAST DE ENCERRAR SERVIÇO ***/
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEncerrarReceiver);

        /*** DESREGISTRA O BROADCAST DE MOSTRAR ICONE ***/
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mShowFloatingWidgetReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");

        // Set on each start command. Other methods load it themselves when it is still null.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Cria a notificação e roda em foreground
        showNotification();

        // Retorna o serviço considerando que chamadas retornem após o serviço ser terminado
        return START_STICKY;
    }

    /**
     * Inicia o serviço GPS
     */
    public static void startGpsService(Context context) {
        // Cria a intent para o serviço
        if (!AppUtil.isMyServiceRunning(context, GpsServiceBind.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Oreo, startForegroundService requires the service to call startForeground
                // shortly after. onStartCommand does this through showNotification.
                context.startForegroundService(new Intent(context, GpsServiceBind.class));
            } else {
                context.startService(new Intent(context, GpsServiceBind.class));
            }
        }
    }

    /**
     * Para o serviço de GPS
     */
    public static void stopGpsService(Context context) {
        // Handled only by a running instance's mEncerrarReceiver. With no instance registered, the
        // broadcast has no effect.
        Intent intent = new Intent("ACTION_ENCERRAR_GPS_SERVICE");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    // Métodos de IBinder
    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        return super.onUnbind(intent);
    }

    /**
     * Retorna melhor localização conhecida do usuário
     */
    public Location getLocation() {
        // Null until the first fix arrives through the location callback.
        return mCurrentBestLocation;
    }

    /**
     * Retorna última localização conhecida do usuário
     */
    public Location getLastLocation() {
        return mLastLocation;
    }


    /**
     * Cria o recurso de notificação. Mostrar notificação é uma obrigação quando o serviço está em foreground.
     */
    public void showNotification() {
        // The notification is built once and reused on every later start command.
        if (mNotification == null) {
            Intent notificationIntent = new Intent(getApplicationContext(), AppOpenActivity.class);

            mNotification = NotificationUtil.createNotificationForeground(
                    this,
                    R.drawable.ic_notification,
                    getString(R.string.gps_service_notification_title),
                    getString(R.string.gps_service_notification_text),
                    notificationIntent);
        }

        // Called on every start command, which keeps the Oreo startForegroundService contract
        // after each start.
        startForeground(NOTIFICATION_ID, mNotification);

        // Exibe ícone flutuante
        showFloatingWidget();
    }

    /**
     * Remove notifição do serviço GPS
     */
    public void removeNotification() {
        // true also removes the notification. The floating icon is then closed through its own
        // broadcast.
        stopForeground(true);

        // Fecha o ícone flutuante
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_FLOATING_WIDGET_CLOSE"));
    }

    /**
     * Exibe ícone flutuante
     */
    private void showFloatingWidget() {
        // sharedPreferences is read without a null check. Callers set it first: onStartCommand
        // directly, and the show receiver through checkContinueService.
        if (sharedPreferences.getBoolean("ICONE_FLUTUANTE", ClUber.Defaults.ICONE_FLUTUANTE))
            AppUtil.startServiceIfNotRunning(this, FloatingWidgetService.class);
    }

    private BroadcastReceiver mEncerrarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mEncerrarReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ENCERRAR_GPS_SERVICE")) {
                // Leaves the foreground state and closes the icon before stopping.
                removeNotification();
                stopSelf();
            }
        }
    };

    /**
     * Broadcast com ação de abrir ícone flutuante
     */
    private BroadcastReceiver mShowFloatingWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mShowFloatingWidgetReceiver: " + intent.getAction());
            // The icon is only shown while the service should keep running.
            if (intent.getAction().equals("ACTION_FLOATING_WIDGET_SHOW")) {
                // Só exibe o ícone se o serviço deve continuar ativo
                if (checkContinueService()) showFloatingWidget();
            }
        }
    };

    /*** FUSEDLOCATIONPROVIDER FUNCTIONS ***/

    /**
     * Inicializa variáveis utilizadas para o FusedLocationProviderClient
     */
    @SuppressLint("MissingPermission")
    private void setFusedLocationClient() {
        // Cria o FusedLocationProviderClient usando o serviço como contexto
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The client is created before the permission check, so stopLocationUpdates always has an
        // object. Without permission, mLastLocation stays null until an update arrives.
        if (!PermissionUtil.checkLocationPermission(this)) {
            return;
        }

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Salva em "mLastLocation" a última posição recebida pelo GPS
                            mLastLocation = location;
                        }
                    }
                });
    }

    /**
     * Inicializa a variavel mLocationRequest com os parâmetros relacionados a configuração do tempo de escuta do GPS.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();

        // Intervalo desejado para atualizações de geolocalização. Inexato.
        mLocationRequest.setInterval(UPDATE_INTERVAL);

        // Define o menor intervalo de atualização aceito pela aplicação
        mLocationRequest.setFastestInterval(UPDATE_FASTEST_INTERVAL);
        mLocationRequest.setPriority(UPDATE_PRIORITY);
    }

    /**
     * Inicializa atualização de geolocalização.
     * Obtém as atualizações através de uma chamada a requestLocationUpdates()
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (!PermissionUtil.checkLocationPermission(this)) {
            return;
        }
        // A null Looper delivers callbacks on the calling thread's looper, which here is the main
        // thread from onCreate.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null /* Looper */);
    }

    /**
     * Para o LocationProviderClient e remove o UpdateLocation
     */
    private void stopLocationUpdates() {
        try {
            // Any exception while removing updates is only logged, so onDestroy continues to the
            // restart check and the unregistering.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Determina se a localização lida é melhor que a comparada.
     *
     * @param location      A localização
     * @param currentBestLocation  A melhor localização para comparar nova localização com
     * @return true caso a nova localização é definida como a melhor localização
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A fix more than 60 s newer always wins, and one more than 60 s older always loses.
        // Between those, accuracy and provider decide.
        if (currentBestLocation == null) {
            // Uma nova localização é sempre melhor que ausência de uma localização
            return true;
        }

        // Verifica se localização recebida está com mais de 60 segundos (60*1000)
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TIME_DIFFERENCE_THRESHOLD;
        boolean isSignificantlyOlder = timeDelta < -TIME_DIFFERENCE_THRESHOLD;
        boolean isNewer = timeDelta > 0;

        // Se a nova localização é mais de 60 segundos mais recente, ela é definida como a melhor
        if (isSignificantlyNewer) {
            return true;
            // Caso a nova localização seja mais de 60 segundos mais antiga, mantem currentBestLocation
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Compara a precisão das localizações
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Worse by more than 200 accuracy units still loses, even from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Verifica se uma atualização de localização mais recente veio do mesmo provedor
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determina se a nova localização é mais precisa
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Checa se dois provedores são o mesmo
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison: two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            List<Location> locationList = locationResult.getLocations();
            // An empty list is ignored. The last entry is the newest fix.
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);

                // Atualiza localização atual do usuário
                updateLocation(location);
            }
        }
    };

    /**
     * Atualiza localização salva mais recente do usuário e a envia ao WebServer.
     */
    private void updateLocation(Location newLocation) {
        // Atualiza a melhor localização atual
        mCurrentBestLocation = newLocation;
        // Salva localização mais recente do usuário
        mLastLocation = newLocation;

        // Recebeu localização: Salva no WebServer
        new Thread(new Runnable() {
            // The thread reads the field when it runs, so if a later fix has already arrived it
            // uploads that one. saveLocationWebserver is synchronized, so uploads run one at a
            // time.
            @Override
            public void run() {
                saveLocationWebserver(mCurrentBestLocation);
            }
        }).start();

        // Verifica se existe solicitação, config motorista ativo para reiniciar o serviço, caso contrário, apenas o finaliza
        if (!checkContinueService()) {
            // Once there is no user, active flag or active request, the service stops.
            // checkContinueService is then false in onDestroy, so it is not restarted.
            removeNotification();
            stopSelf();
        }
    }

    /*** GPS WEBSERVICES ***/

    /**
     * Envia ao WebService a localização atual junto com as pendentes
     */
    private synchronized void saveLocationWebserver(Location mLocation) {
        // Loaded here as well, since this can run before onStartCommand has set the field.
        if (sharedPreferences == null)
            sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        long iUsuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        boolean bPrestadorAtivo = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        long iSolicitacaoID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
        long iDestinoID = sharedPreferences.getLong("KEY_ATIVO_DESTINO_ID", 0);
        boolean bSelectJobSolicitacao = sharedPreferences.getBoolean("SELECT_JOB_SOLICITACAO", false)
                || sharedPreferences.getBoolean("KEY_PRESTADOR_SELECT_JOB_SOLICITACAO", false);

        // Uploads when the provider is active or a request is active. The user id is not checked
        // here.
        if (bPrestadorAtivo || iSolicitacaoID > 0) {

            // Recebe o index salvo
            int iGeoIndex = 0;
            // Se existir corrida, obtém o próximo index
            if (iSolicitacaoID > 0) iGeoIndex = sharedPreferences.getInt("GEOLOCALIZACAO_INDEX", 0) + 1;

            // Localização atual
            List<GeoLocalizacao> lstGeoLocalizacoes = getListGeoLocalizacao(true, iGeoIndex);
            // Pending fixes are read and cleared first, and the current fix is appended last. With
            // an active request, the index is the saved index + 1 and is persisted (saved 7 sends
            // 8); without one it is 0.
            lstGeoLocalizacoes.add(GeoLocalizacao.create(mLocation, iUsuarioID, iSolicitacaoID, iDestinoID, iGeoIndex));

            String mJsonLstGeoLocalizacoes = gson.toJson(lstGeoLocalizacoes);
            String url = getString(R.string.server_url_webservices) + "GeoLocalizacao/InserirGeolocalizacoes";

            Map<String, String> params = new HashMap<>();
            params.put("lstGeoLocalizacao", mJsonLstGeoLocalizacoes);
            params.put("SelectJobSolicitacao", String.valueOf(bSelectJobSolicitacao));

            LogUtil.d(TAG, "QTDE: " + lstGeoLocalizacoes.size());
            // Blocking request; it runs on the worker thread started in updateLocation.
            JSONObject result = VolleyController.getInstance(getApplicationContext()).synchronousRequest(Request.Method.POST, url, params, "GEOLOCALIZACAO_INSERIR");
            LogUtil.d(TAG, "Result: " + (result != null ? result.toString() : "null"));

            // The batch is put back for the next upload when there is no response or it has an "error" key.
            if (result != null) {
                // Houve algum erro. Recoloca listaGeoLocalizacao no SharedPreferences ****
                if (result.has("error")) {
                    addGeoLocalizacao(lstGeoLocalizacoes);
                } else {
                    // optLong gives 0 when the key is missing. A positive id starts
                    // RecebeuSolicitacaoService for that request.
                    long mSolicitacaoID = result.optLong("SolicitacaoID");
                    if (mSolicitacaoID > 0) {
                        Intent it = new Intent(this, RecebeuSolicitacaoService.class);
                        it.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, mSolicitacaoID);
                        startService(it);
                    }
                }
            } else {
                addGeoLocalizacao(lstGeoLocalizacoes);
            }
        }
    }

    /**
     * Verifica se existe solicitação, config motorista ativo para reiniciar o serviço, caso contrário, apenas o finaliza
     */
    private boolean checkContinueService() {
        if (sharedPreferences == null) sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        long iUsuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        boolean bPrestadorAtivo = sharedPreferences.getBoolean("PRESTADOR_ATIVO", false);
        long iSolicitacaoID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        // Requires a user id > 0 and either the active flag or an active request id > 0.
        return iUsuarioID > 0  && (bPrestadorAtivo || iSolicitacaoID > 0);
    }

    /**
     * Retorna a lista salva pela instacia anterior de GeoLocalizacao
     *
     * @param isClearList Informa se apaga a lista
     */
    private List<GeoLocalizacao> getListGeoLocalizacao(boolean isClearList, int iGeoIndex) {
        // Read before the removal below, so the returned list holds what was stored.
        String jsonStorage = sharedPreferences.getString("LISTA_GEOLOCALIZACAO", null);

        // Salva o GeoIndex
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An index of 0 is not written, so addGeoLocalizacao passing 0 keeps the saved index.
        if (iGeoIndex > 0) editor.putInt("GEOLOCALIZACAO_INDEX", iGeoIndex);
        if (isClearList) editor.remove("LISTA_GEOLOCALIZACAO");
        // commit writes synchronously, so the clear is on disk before the caller continues.
        editor.commit();

        Type listType = new TypeToken<ArrayList<GeoLocalizacao>>() {
        }.getType();
        // Gson returns null for a null string, which becomes an empty list here.
        List<GeoLocalizacao> listGeoLocalizacao = gson.fromJson(jsonStorage, listType);
        if (listGeoLocalizacao == null) listGeoLocalizacao = new ArrayList<>();

        return listGeoLocalizacao;
    }

    /**
     * Salva a lista de GeoLocalizacao com os dados que não puderam ser enviados anteriormente
     */
    private void saveListGeoLocalizacao(String listGeoLocalizacao) {
        sharedPreferences.edit().putString("LISTA_GEOLOCALIZACAO", listGeoLocalizacao).commit();
    }

    /**
     * Adiciona as localizações não enviadas no sharedPreferences
     */
    private synchronized void addGeoLocalizacao(List<GeoLocalizacao> lstGeoLocalizacoes) {
        // Só salva localização se tiver solicitação
        if (sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0) > 0) {
            // Reads and clears the stored list, merges in the failed batch, then writes it back.
            // Failed fixes are kept only while a request is active.
            List<GeoLocalizacao> listGeoLocalizacoesSalvo = getListGeoLocalizacao(true, 0);
            listGeoLocalizacoesSalvo.addAll(lstGeoLocalizacoes);

            String mJsonLstGeoLocalizacoes = gson.toJson(listGeoLocalizacoesSalvo);
            saveListGeoLocalizacao(mJsonLstGeoLocalizacoes);
        }
    }

    /*** BINDER ***/
    // Classe usada pelo binder para o cliente
    public class GpsServiceBinder extends Binder {
        /**
         * Gives bound clients this service instance for getLocation and getLastLocation.
         */
        public GpsServiceBind getService() {
            return GpsServiceBind.this;
        }
    }
}
