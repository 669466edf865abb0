/*
 * Shows the same tabbed chat screen for one request and optional destination, but builds the tabs
 * directly in onCreate without loading request data. Tab-bar visibility comes only from the
 * shared-preferences flag for the request type, and the page to open comes straight from the
 * launch extra. A local broadcast receiver reacts to new messages, close requests and
 * admin-visibility changes by looking up the TabLayout and toggling it, playing a sound or
 * vibrating on matching messages. onDestroy stops the player and unregisters the receiver.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ChatTabPagerAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.tabs.TabLayout;

public class ChatActivity_BKP extends BaseActivity {

    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    public static String EXTRA_TOCAR = "EXTRA_TOCAR";
    private static String TAG = ChatActivity_BKP.class.getSimpleName();
    /**
     * Static, so it reflects whichever instance of this screen last resumed or paused.
     */
    public static boolean mResume;
    public boolean tocar = false;
    private long solicitacaoId;
    private long destinoId;
    private int tipoSolicitacao;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat mensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                int intentTipoChat = intent.getIntExtra(EXTRA_CHAT_TIPO, 0);

                // Messages for another request or destination are dropped before any sound or tab
                // change.
                if (solicitacaoId != mensagemChat.getSolicitacaoID() || destinoId != mensagemChat.getDestinoID())
                    return;

                if (intentTipoChat == 1) {
                    // Looks the TabLayout up again by id instead of using the mTabLayout field; an
                    // admin message only ever shows the bar, never hides it.
                    TabLayout mTabLayout = findViewById(R.id.chat_tab_tabs);
                    //Mensagem admin, exibir tabs
                    mTabLayout.setVisibility(View.VISIBLE);
                }
                playSoundOrVibrate();
            } else if (intent.getAction().equals("ACTION_CHAT_CLOSE")) {
                //Fechar tela de Chat se for da mesma solicitação
                long solicitacaoFechadaId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
                // An id of 0, also returned when the extra is missing, closes any open chat
                // screen.
                if(solicitacaoFechadaId == 0 || solicitacaoFechadaId == solicitacaoId){
                    ChatActivity_BKP.this.finish();
                }
            } else if (intent.getAction().equals("ACTION_CHAT_EXIBE_ADMIN")) {
                boolean exibeAdmin = intent.getBooleanExtra("EXTRA_CHAT_EXIBE_ADMIN", false);
                // A false extra falls back to the preference flag, so the bar is hidden only when
                // both are false.
                if(!exibeAdmin){
                    exibeAdmin = sharedPreferences.getBoolean((tipoSolicitacao == 4) ? "EXIBE_CHAT_ADMIN_ENTREGA" : "EXIBE_CHAT_ADMIN", false);
                }
                TabLayout mTabLayout = findViewById(R.id.chat_tab_tabs);
                mTabLayout.setVisibility((exibeAdmin) ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_tab);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        // The preferences hold the admin-visibility flags read by setupTabs and the receiver.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        destinoId = getIntent().getLongExtra(Destino.EXTRA_DESTINO_ID, 0);
        tipoSolicitacao = getIntent().getIntExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 0);

        setupToolbar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CHAT_MENSAGEM");
        intentFilter.addAction("ACTION_CHAT_CLOSE");
        intentFilter.addAction("ACTION_CHAT_EXIBE_ADMIN");
        // Registered on the application context's manager; onDestroy unregisters from the same
        // manager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, intentFilter);
        tocar = getIntent().getBooleanExtra(EXTRA_TOCAR, false);
        if (tocar) {
            playSoundOrVibrate();
        }

        mTabLayout = findViewById(R.id.chat_tab_tabs);
        mViewPager = findViewById(R.id.chat_tab_viewpager);
        // Needs mTabLayout and mViewPager from the lookups just above.
        setupTabs();

        int intentTipoChat = getIntent().getIntExtra(EXTRA_CHAT_TIPO,0);
        // Selected after setupTabs so the adapter already exists; default 0 is the first page.
        mViewPager.setCurrentItem(intentTipoChat);
    }

    /**
     * Only type 4 swaps the stub layout and sets a title built from the request id and, when
     * positive, the destination id.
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
        setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The adapter is built for every request type, while the tab bar shows only when the
     * preference key for this type is true.
     */
    private void setupTabs(){
        String tabExibirAdmin = (tipoSolicitacao == 4) ? "EXIBE_CHAT_ADMIN_ENTREGA" : "EXIBE_CHAT_ADMIN";
        boolean exibeAdmin = sharedPreferences.getBoolean(tabExibirAdmin, false);
        mViewPager.setAdapter(new ChatTabPagerAdapter(getSupportFragmentManager(), getApplicationContext(), solicitacaoId, destinoId, tipoSolicitacao));
        // Keeps every page of the adapter in memory, so switching tabs does not recreate chat
        // fragments.
        mViewPager.setOffscreenPageLimit(ChatTabPagerAdapter.FRAGMENT_COUNT);
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.setVisibility((!exibeAdmin) ? View.GONE : View.VISIBLE);
    }

    /**
     * Plays chat_sound on the ring stream in normal mode with non-zero ring volume, vibrates in
     * vibrate mode, and otherwise does nothing; any exception is printed and swallowed.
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
                    // A previous player is released before a new one is created, so only one
                    // player is held.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                    }
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(activity, soundUri);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.setLooping(false);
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
     * Called only from onDestroy; the player is stopped before release.
     */
    private void stopSoundOrVibrate(){
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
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
        mResume = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        mResume = false;
    }
}
