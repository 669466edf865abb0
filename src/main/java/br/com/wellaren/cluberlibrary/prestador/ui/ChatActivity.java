/*
 * Shows a tabbed chat screen for one request (solicitacaoId) and an optional destination
 * (destinoId), with pages supplied by ChatTabPagerAdapter. onCreate reads the ids, the request
 * type and any preloaded objects from the launching Intent, builds the toolbar and registers a
 * local broadcast receiver, then carregarDados either uses the preloaded objects or, for type 4,
 * fetches the request detail over Volley before exibirDados builds the tabs. exibirTabs decides
 * whether the tab bar is visible by combining a shared-preferences flag with per-destination or
 * per-pickup flags, and the receiver re-runs it when messages arrive. New messages play a sound or
 * vibrate, and onDestroy releases the player and unregisters the receiver.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ChatTabPagerAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestadorEntrega;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.CustomViewPager;

import com.android.volley.Request;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ChatActivity extends BaseActivity {

    /**
     * Used both as a launch extra, where it is the page index to select, and as a broadcast extra,
     * where the value 1 forces the admin tab to show.
     */
    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    public static String EXTRA_TOCAR = "EXTRA_TOCAR";
    private static String TAG = ChatActivity.class.getSimpleName();
    /**
     * Static, so it holds the state of whichever instance of this screen last resumed or paused:
     * true between onResume and onPause.
     */
    public static boolean mResume;
    public boolean tocar = false;
    private long solicitacaoId;
    private long destinoId;
    private int tipoSolicitacao;
    /**
     * Page index from the launch Intent, applied only when the client tab is shown and the tabs
     * are first set up.
     */
    private int intentTipoChat;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /**
     * Filled from a launch extra or from the server response; when non-null, exibirTabs uses its
     * flags in preference to the pickup flags.
     */
    private DestinoMercadoria objDestinoMercadoria;
    private SolicitacaoPrestadorEntrega objSolicitacaoPrestadorEntrega;
    private TabLayout mTabLayout;
    private CustomViewPager mViewPager;
    private ProgressBar progressBar;
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat mensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                int intentTipoChat = intent.getIntExtra(EXTRA_CHAT_TIPO, 0);

                // Messages for another request or destination are ignored; with destinoId 0 only
                // messages whose destination id is also 0 pass.
                if (solicitacaoId != mensagemChat.getSolicitacaoID() || destinoId != mensagemChat.getDestinoID())
                    return;

                // selecionarPagina is false here, so the current page is kept while the tab bar
                // may appear.
                if (intentTipoChat == 1) {
                    //Mensagem admin, exibir tabs
                    exibirTabs(true, false);
                }
                // Runs for every matching message, whether or not the tab bar changed.
                playSoundOrVibrate();
            } else if (intent.getAction().equals("ACTION_CHAT_CLOSE")) {
                //Fechar tela de Chat se for da mesma solicitação
                long solicitacaoFechadaId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
                // An id of 0, which is also the result when the extra is missing, closes any open
                // chat screen.
                if(solicitacaoFechadaId == 0 || solicitacaoFechadaId == solicitacaoId){
                    ChatActivity.this.finish();
                }
            } else if (intent.getAction().equals("ACTION_CHAT_EXIBE_ADMIN")) {
                boolean exibirAdmin = intent.getBooleanExtra("EXTRA_CHAT_EXIBE_ADMIN", false);
                // A false extra cannot hide the admin tab when the preference flag is true,
                // because exibirTabs ORs the two.
                exibirTabs(exibirAdmin, false);
            }
        }
    };
    /**
     * Receives the result of consultarSolicitacaoEntrega; on success it builds the tabs, on error
     * it shows a retry view.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // The request is decoded from the string field "SolicitacaoPrestadorEntrega" of the
            // response object.
            objSolicitacaoPrestadorEntrega = SolicitacaoPrestadorEntrega.decodeJson(result.getString("SolicitacaoPrestadorEntrega"));
            //Encontrar o destino se preenchido
            if(destinoId > 0){
                // Iterables.find throws NoSuchElementException if no entry's destination id equals
                // destinoId.
                objDestinoMercadoria = Iterables.find(objSolicitacaoPrestadorEntrega.getLstDestino(), new Predicate<DestinoMercadoria>() {
                    @Override
                    public boolean apply(@NullableDecl DestinoMercadoria destinoMercadoria) {
                        return destinoId == destinoMercadoria.getObjDestino().getDestinoID();
                    }
                });
            }else{
                // With no destination, exibirTabs falls back to the pickup flags of the request.
                objDestinoMercadoria = null;
            }
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);
            String message = error.getMessage();
            // A blank server message is replaced by the default detail-error string.
            if(message.isEmpty())
                message = getString(R.string.msg_solicitacao_detalhe_erro_default);
            // Retry calls carregarDados again, which shows the progress bar and hides this error
            // view before loading.
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_tab);
        // The error view takes the place of view_data while an error is shown.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        destinoId = getIntent().getLongExtra(Destino.EXTRA_DESTINO_ID, 0);
        tipoSolicitacao = getIntent().getIntExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 0);
        intentTipoChat = getIntent().getIntExtra(EXTRA_CHAT_TIPO,0);
        // These extras may be absent, leaving the fields null; for type 4, carregarDados then
        // queries the server.
        objSolicitacaoPrestadorEntrega = (SolicitacaoPrestadorEntrega)getIntent().getSerializableExtra(SolicitacaoPrestadorEntrega.EXTRA_KEY);
        objDestinoMercadoria = (DestinoMercadoria)getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

        // Must follow reading the extras, because the title depends on tipoSolicitacao,
        // solicitacaoId and destinoId.
        setupToolbar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CHAT_MENSAGEM");
        intentFilter.addAction("ACTION_CHAT_CLOSE");
        intentFilter.addAction("ACTION_CHAT_EXIBE_ADMIN");
        // Registered on the application context's manager; onDestroy unregisters it from the same
        // manager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, intentFilter);
        tocar = getIntent().getBooleanExtra(EXTRA_TOCAR, false);
        if (tocar) {
            playSoundOrVibrate();
        }

        mTabLayout = findViewById(R.id.chat_tab_tabs);
        mViewPager = findViewById(R.id.chat_tab_viewpager);
        progressBar = findViewById(R.id.chat_tab_progress);

        // Runs last because carregarDados uses progressBar, mTabLayout and mViewPager, which are
        // looked up just above.
        carregarDados();
    }

    /**
     * For type 4 the stub is switched to app_bar_chat and the title is set; for example
     * solicitacaoId 12 and destinoId 3 format chat_titulo_entrega_destino with 12 and 3, while
     * destinoId 0 uses chat_titulo_entrega with 12 only.
     */
    private void setupToolbar(){
        ViewStub stub = findViewById(R.id.layout_stub);
        if (tipoSolicitacao == 4) {
            stub.setLayoutResource(R.layout.app_bar_chat);
        }

        stub.setVisibility(View.VISIBLE);
        setCustomToolbar(R.id.toolbar);
        TextView toolbar_textview = findViewById(R.id.app_bar_chat_titulo);
        if (tipoSolicitacao == 4) {
            if(destinoId > 0){
                toolbar_textview.setText(getString(R.string.chat_titulo_entrega_destino, solicitacaoId, destinoId));
            }else{
                toolbar_textview.setText(getString(R.string.chat_titulo_entrega, solicitacaoId));
            }
        }
        setDisplayHomeAsUpEnabled(true, true);
    }

    /**
     * Runs on every exibirDados, so a retry after an error builds a new adapter.
     */
    private void setupTabs(){
        mViewPager.setSwipeEnabled(false);
        mViewPager.setAdapter(new ChatTabPagerAdapter(getSupportFragmentManager(), getApplicationContext(), solicitacaoId, destinoId, tipoSolicitacao));
        // Keeps every page of the adapter alive, so switching tabs does not recreate chat
        // fragments.
        mViewPager.setOffscreenPageLimit(ChatTabPagerAdapter.FRAGMENT_COUNT);
        mTabLayout.setupWithViewPager(mViewPager);

        exibirTabs(false, true);
    }

    /**
     * The admin tab counts as shown when the preference key for this request type is true or
     * forceExibirAdmin is set; the client tab is shown by default.
     */
    private void exibirTabs(boolean forceExibirAdmin, boolean selecionarPagina){
        String tabExibirAdmin = (tipoSolicitacao == 4) ? "EXIBE_CHAT_ADMIN_ENTREGA" : "EXIBE_CHAT_ADMIN";
        boolean exibirAdmin = sharedPreferences.getBoolean(tabExibirAdmin, false);
        boolean exibirTabAdmin = exibirAdmin || forceExibirAdmin;
        boolean exibirCliente = true;

        //Em entregas, o destino ou a coleta definem se exibem o chat admin e o chat cliente x prestador
        if(tipoSolicitacao == 4){
            if(objDestinoMercadoria != null){
                exibirTabAdmin = exibirAdmin && objDestinoMercadoria.showChatEntregaAdmin();
                exibirCliente = objDestinoMercadoria.showChatEntregaClientePrestador();
            }else if(objSolicitacaoPrestadorEntrega != null){
                exibirTabAdmin = exibirAdmin && objSolicitacaoPrestadorEntrega.showChatColetaAdmin();
                exibirCliente = objSolicitacaoPrestadorEntrega.showChatColetaClientePrestador();
            }
        }

        // The bar is visible only when both tabs apply; for example, preference true and client
        // flag false gives GONE and, on setup, page 1.
        mTabLayout.setVisibility((!exibirTabAdmin || !exibirCliente) ? View.GONE : View.VISIBLE);

        if(selecionarPagina){
            if(!exibirCliente) {
                // With the client chat hidden, page 1 is selected regardless of intentTipoChat.
                mViewPager.setCurrentItem(1);
            }else{
                mViewPager.setCurrentItem(intentTipoChat);
            }
        }
    }

    private void carregarDados(){
        progressBar.setVisibility(View.VISIBLE);
        hideErrorView();

        // Only type 4 may need server data; other types build the tabs at once.
        if(tipoSolicitacao == 4){
            boolean consultar = true;
            /*
                Verifica se já existe o objDestinoMercadoria ou objSolicitacaoPrestadorEntrega carregado via extra,
                se não consulta a solicitação na função consultarSolicitacaoEntrega
             */
            if((destinoId > 0 && objDestinoMercadoria != null) || (solicitacaoId > 0 && objSolicitacaoPrestadorEntrega != null)){
                consultar = false;
                exibirDados();
            }
            if(consultar){
                consultarSolicitacaoEntrega();
            }
        }else{

            exibirDados();
        }
    }

    private void exibirDados(){
        progressBar.setVisibility(View.GONE);
        setupTabs();
    }

    private void consultarSolicitacaoEntrega(){
        // GET to the webservices base URL with solicitacaoID as the only parameter; the tag
        // "SOLICITACAO_CONSULTAR" is passed to VolleyController with it.
        String url = getString(R.string.server_url_webservices) + "Prestador/ColetaDetalhe";
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    /**
     * Normal ringer mode with a non-zero ring volume plays chat_sound on the ring stream; vibrate
     * mode vibrates; any other mode does nothing. Any exception, such as from prepare, is printed
     * and swallowed.
     */
    private void playSoundOrVibrate(){
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

                if(volume != 0){
                    //Tocar som
                    Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_sound);
                    // A previous player is released first, so at most one player is held while
                    // messages arrive in quick succession.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(activity, soundUri);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.setLooping(false);
                    // prepare blocks until the local resource is ready, so start can follow
                    // directly.
                    mMediaPlayer.prepare();

                    mMediaPlayer.start();
                }
            }else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // 600 ms, the first pulse of the accept and cancel screens' patterns.
                mVibrator.vibrate(600);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clearing mMediaPlayer after release means a later call will not release the same player
     * again.
     */
    private void stopSoundOrVibrate(){
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mVibrator != null){
            mVibrator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopSoundOrVibrate();
        // Unregistering stops broadcasts from reaching this finished screen.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        // mResume is set after super.onResume, so it turns true once the screen is resumed.
        mResume = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        mResume = false;
    }
}
