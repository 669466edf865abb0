/*
 * Runs the provider's main screen: a navigation drawer whose header, menu groups and gating come
 * from flags and profile values in the app's SharedPreferences, with drawer items either swapping
 * a fragment into content_frame or starting another activity. onCreate fills the UI from stored
 * values, then asks the web service for fresh user data; the reply rewrites the stored values,
 * refreshes the header, re-applies the approval gate when it changed, and rebroadcasts the
 * provider. A bound GPS service is polled until it has a location, which is stored, geocoded to
 * query a banner, and used to start the ads service before unbinding. Local broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, let other components refresh the header,
 * menu, ads or alert badge, open the map, re-check approval or log out.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.Prestador;
import br.com.wellaren.cluberlibrary.prestador.fragment.AgendamentoFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.DashboardFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.DevolucaoTabFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.EntregaAcompanharColetaFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.EntregaAcompanharEntregaFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.EntregaHistoricoTabFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.EntregaSolicitacaoDescarregarFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.HistoricoFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.ParceriaTabFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.VendaTabFragment;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.AnuncioService;
import br.com.wellaren.cluberlibrary.prestador.service.ConfigMapsApiService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.Constantes;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Used as the log tag for every receiver and callback here, and passed as the caller
     * identifier to AnuncioActivity.shouldAndOpenActivity.
     */
    public final static String TAG = NavigationActivity.class.getSimpleName();

    /**
     * Set to this at the start of onCreate and used as the Context for intents, dialogs, Volley
     * and LocalBroadcastManager; geocodeCallback checks it for null before querying the banner.
     */
    private Activity activity;
    private ViewGroup cardBanner;
    private TextView textBanner;
    private ImageButton btnBanner;
    private AnuncioView anuncioView;
    private SharedPreferences sharedPreferences;
    private NavigationView mNavigationView;
    private TextView textPerfilNome;
    private TextView textPerfilNota;
    private TextView textPerfilSaldo;
    private TextView textPerfilPontos;
    private TextView viewAlertaNotificacaoIndicador;
    private ImageView imgPerfil;
    private ImageView imgAlertaNotificacaoIndicador;
    private Button btnNavHeaderIndicacao;
    /**
     * Null until onServiceConnected and set back to null by onServiceDisconnected; runnableGps
     * checks it before reading a location.
     */
    private GpsServiceBind mService;
    /**
     * Set from the bindService result and again on connection; doUnbindService unbinds only while
     * it is true and then clears it, so a second call does nothing.
     */
    private boolean mBound = false;
    /**
     * Created in onServiceConnected, so it is null until the GPS service first connects; onDestroy
     * checks for that before removing callbacks.
     */
    private Handler mHandler;
    /**
     * Polling interval multiplier: every wait in the GPS loop is mSecondsRefresh times
     * Constantes.MILISEGUNDOS_POR_SEGUNDO.
     */
    private int mSecondsRefresh = 1;
    /**
     * Last ads model received on ACTION_ANUNCIO_GET; null until then, and handed to
     * MapsFragment.newInstance each time the map is displayed.
     */
    private ModelAnuncios objModelAnuncios;
    /**
     * One-shot flag: cleared on the first ads broadcast so the full-screen ads dialog is opened at
     * most once per instance of this activity.
     */
    private boolean showAnuncioTela = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, since every view field comes from
        // it.
        setContentView(R.layout.activity_navigation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        activity = this;

        // Loaded before the drawer setup because prepararMenuHeader and exibirMenu read flags from
        // it straight away.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // A null tint list leaves each menu icon in its own colors instead of the drawer's default
        // tint.
        mNavigationView.setItemIconTintList(null);

        cardBanner = findViewById(R.id.navigation_banner);
        textBanner = findViewById(R.id.navigation_banner_text);
        btnBanner = findViewById(R.id.navigation_banner_btn);
        anuncioView = findViewById(R.id.navigation_anuncio_view);
        // The banner close button only hides the card and clears its text; the banner is filled
        // later from bannerVolleyCallback.
        btnBanner.setOnClickListener(btnBannerClickListener);

        // Order matters: prepararMenuHeader looks up the header views that dadosUsuario writes
        // into, and both run from stored values before consultarUsuario starts the network request
        // whose reply refreshes them again.
        prepararMenuHeader();
        exibirMenu();
        dadosUsuario();
        configMapsApi();
        consultarUsuario();

        // The stored approval flag defaults to false, so with nothing stored yet the screens stay
        // disabled and the pending message is shown until usuarioVolleyCallback sees the server's
        // approval differ from this stored value and calls usuarioAprovado(true).
        boolean aprovado = sharedPreferences.getBoolean("APROVADO", false);

        if (!aprovado)
            usuarioAprovado(false);
        else
            displaySelectedScreen(R.id.nav_mapa);

        // Inicialização do serviço de GPS.
        Intent serviceIntent = new Intent(activity, GpsServiceBind.class);
        // mBound reflects whether the bind request was accepted, which can be true before
        // onServiceConnected runs, so onDestroy can still unbind a connection that never finished.
        mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Registrar o BroadCast Receiver para atualizar a interface (suspensão)
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSuspensaoOuStatusReceiver,
                new IntentFilter("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS"));

        // Registrar o BroadCast Receiver para atualizar a interface (informações do prestador)
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAtualizarReceiver,
                new IntentFilter("ACTION_ATUALIZAR_USUARIO"));

        // Registrar o BroadCast Receiver para o abrir mapa.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAbrirMapaReceiver,
                new IntentFilter("ACTION_ABRIR_MAPA"));

        // Registrar o BroadCast Receiver para a exibição da configuração do sistema.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mConfigSistemaReceiver,
                new IntentFilter("ACTION_CONFIG_SISTEMA"));

        // Registrar o BroadCast Receiver para a exibição de anúncios.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver,
                new IntentFilter("ACTION_ANUNCIO_GET"));

        // Registrar o BroadCast Receiver para logout.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mLogoutReceiver,
                new IntentFilter("ACTION_LOGOUT"));

        // Registrar o BroadCast Receiver para exibir o indicador de alertas/notificações.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAlertaNotificacaoReceiver,
                new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
    }

    @Override
    public void onBackPressed()
    {
        // Any exception while inspecting the drawer or fragments falls through to the default back
        // behavior in the catch block.
        try
        {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            // Verificar se existe algum fragment do mapa (MapsFragment)
            boolean isFragmentMapa = false;
            // Only the presence of a MapsFragment matters, so the scan stops at the first match.
            for (Fragment fragment : fragments)
            {
                if (fragment instanceof MapsFragment)
                {
                    isFragmentMapa = true;
                    break;
                }
            }

            // Three outcomes: an open drawer is closed; otherwise, if a fragment other than the
            // map is shown and the user is approved, the map is shown instead; otherwise the
            // default back runs. Example: approved user on HistoricoFragment presses back, gets
            // the map; pressing back on the map runs the default back. An unapproved user has had
            // every fragment removed, so the list is empty and back goes straight to the default.
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else if (fragments.size() > 0 && !isFragmentMapa &&
                     sharedPreferences.getBoolean("APROVADO", false))
                displaySelectedScreen(R.id.nav_mapa);
            else
                super.onBackPressed();
        }
        catch (Exception ex)
        {
            // Stack trace is printed and the default back still runs, so the key press is never
            // lost.
            ex.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The listed tags match those passed to makeRequest in consultarUsuario, consultarBanner
        // and the alert-indicator flow; cancelling them keeps their callbacks from touching views
        // of a destroyed activity.
        super.onDestroy();

        VolleyController.getInstance(getApplicationContext())
            .cancelRequest("USUARIO_VERIFICAR",
                           "BANNER_CONSULTAR",
                           "ALERTA_NOTIFICACAO_INDICADOR");

        // Stops the GPS polling loop if the service had connected and runnableGps is still
        // scheduled.
        if (mHandler != null)
            mHandler.removeCallbacks(runnableGps);

        // Each receiver registered in onCreate is removed here through the same application
        // context, so none outlives this activity.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSuspensaoOuStatusReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAtualizarReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAbrirMapaReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mConfigSistemaReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mLogoutReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAlertaNotificacaoReceiver);
        // Unbinds last; doUnbindService does nothing if runnableGps already unbound after getting
        // a location.
        doUnbindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_navigation, menu);
        // Must run after inflation because it looks up the alert item's action view inside the
        // inflated menu.
        criarMenuAux(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Reached both from a normal item click and from the action view's click, which
        // criarMenuAux forwards with performIdentifierAction.
        if (id == R.id.menu_navigation_alerta_notificacao)
        {
            startActivity(new Intent(activity, AlertaNotificacaoActivity.class));
            return true;
        }

        if (id == R.id.menu_navigation_premiacao)
        {
            startActivity(new Intent(activity, CampanhaPremiacaoActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Reloads preferences if the field is still unset so the flag lookup below has something
        // to read.
        if (sharedPreferences == null)
            sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Re-evaluated each time the menu is prepared; usuarioVolleyCallback calls
        // invalidateOptionsMenu so a changed flag takes effect after the server reply.
        boolean isCampanhaPremiacao = sharedPreferences.getBoolean("PRESTADOR_CAMPANHA_PREMIACAO", false);
        menu.findItem(R.id.menu_navigation_premiacao).setVisible(isCampanhaPremiacao);

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // displaySelectedScreen handles every drawer id, including those that launch an activity
        // or the logout dialog; returning true marks the item as handled.
        int id = item.getItemId();
        displaySelectedScreen(id);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Método para exibir a caixa de confirmação para realizar o logout da aplicação.
     */
    private void logoutDialog()
    {
        // Both buttons share one listener; only the positive button logs out, and the negative one
        // just lets the dialog dismiss.
        AlertDialog.Builder confirmacao = new AlertDialog.Builder(activity);
        confirmacao.setMessage(R.string.msg_dialog_desconectar);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    logout(null);
            }
        };

        confirmacao.setPositiveButton(R.string.dialog_desconectar, listener);
        confirmacao.setNegativeButton(R.string.dialog_cancelar, listener);
        confirmacao.show();
    }

    /**
     * Método para realizar a saída do sistema
     */
    private void logout(String mensagem)
    {
        // Every logout path in this activity goes through here: the confirmation dialog with null,
        // the web service callbacks with a message string, and mLogoutReceiver with the
        // broadcast's optional extra.
        Prestador.logout(activity, mensagem);
    }

    /**
     * Método para preparar as informações do usuário para o navigation drawer.
     */
    private void prepararMenuHeader()
    {
        // Index 0 is the first header view of the NavigationView; all header widgets below are
        // looked up inside it.
        View header = mNavigationView.getHeaderView(0);

        textPerfilNome = header.findViewById(R.id.nav_header_nome);
        textPerfilNota = header.findViewById(R.id.nav_header_nota);
        textPerfilSaldo = header.findViewById(R.id.nav_header_saldo);
        textPerfilPontos = header.findViewById(R.id.nav_header_pontos);
        imgPerfil = header.findViewById(R.id.nav_header_imageView);
        btnNavHeaderIndicacao = header.findViewById(R.id.nav_header_btn_campanha_indicacao);

        // Tapping the rating opens the ratings history and tapping the points opens the points
        // history; the text views act as buttons.
        textPerfilNota.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(activity, AvaliacaoHistoricoActivity.class));
            }
        });

        textPerfilPontos.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(activity, PontosHistoricoActivity.class));
            }
        });

        btnNavHeaderIndicacao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(activity, CampanhaIndicacaoActivity.class));
            }
        });

        // The referral button is shown only when UTILIZA_INDICACAO is true; GONE also removes its
        // space from the header.
        boolean isCampanhaIndicacao = sharedPreferences.getBoolean("UTILIZA_INDICACAO", false);
        btnNavHeaderIndicacao.setVisibility(isCampanhaIndicacao ? View.VISIBLE : View.GONE);
    }

    /**
     * Método para preencher os dados do usuário na interface.
     */
    private void dadosUsuario()
    {
        // Reloaded each call because the method also runs from mAtualizarReceiver and from the
        // user callback after other code rewrote the stored values.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        String nome = sharedPreferences.getString("NOME", "");
        float nota = sharedPreferences.getFloat("NOTA_MEDIA", 0);
        String foto = sharedPreferences.getString("FOTO", "");
        // SALDO is stored as a float and widened to double for the currency format below.
        double saldo = sharedPreferences.getFloat("SALDO", 0);
        int pontos = sharedPreferences.getInt("PRESTADOR_PONTOS", 0);

        textPerfilNome.setText(nome);
        // Both strings are format resources: the rating is passed as a float, and the balance as
        // currency symbol plus amount.
        textPerfilNota.setText(getString(R.string.nota, nota));
        textPerfilSaldo.setText(getString(R.string.valor, getString(R.string.moeda), saldo));
        textPerfilPontos.setText(String.valueOf(pontos));

        // Verifica se o link da foto do usuário está preenchido para carregar com a biblioteca 'Glide'.
        if (!foto.isEmpty())
            Glide.with(this).load(foto).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPerfil);

        // The points counter's visibility follows the UTILIZA_SUSPENSAO flag, not a
        // points-specific flag.
        boolean utilizaPontuacao = sharedPreferences.getBoolean("UTILIZA_SUSPENSAO", false);
        textPerfilPontos.setVisibility(utilizaPontuacao ? View.VISIBLE : View.GONE);
    }

    /**
     * Método para exibir o menu no navigation drawer.
     */
    private void exibirMenu()
    {
        // Exibe o menu de mobilidade.
        boolean exibe = sharedPreferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false);
        // Each group is shown only when its stored flag is true; missing keys default to hidden.
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_mobilidade).setVisible(exibe);

        // Exibe o menu de entrega.
        boolean exibeEntrega = sharedPreferences.getBoolean("LIBERA_UTILIZA_ENTREGA", false);
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_entrega).setVisible(exibeEntrega);

        // Exibe o menu geral (venda/parceria).
        boolean exibeVenda = sharedPreferences.getBoolean("UTILIZA_SERVICO_VENDA", ClUber.Defaults.UTILIZA_SERVICO_VENDA);
        boolean exibeParceria = sharedPreferences.getBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", ClUber.Defaults.UTILIZA_CONFIGURACAO_PARCERIAS);
        // The general group is visible when either sales or partnerships is on, and each item
        // follows its own flag. Example: venda true and parceria false shows the group with only
        // the sales item.
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_geral).setVisible(exibeVenda || exibeParceria);
        mNavigationView.getMenu().findItem(R.id.nav_venda).setVisible(exibeVenda);
        mNavigationView.getMenu().findItem(R.id.nav_parceria).setVisible(exibeParceria);

        // Verifica se a tela de devolução deve ser exibida (utiliza itens perdidos).
        if (exibe)
        {
            exibe = sharedPreferences.getBoolean("UTILIZA_ITENS_PERDIDOS", false);
            mNavigationView.getMenu().findItem(R.id.nav_devolucao).setVisible(exibe);
        }
    }

    /**
     * Método para exibir a tela de acordo com o menu selecionado.
     */
    private void displaySelectedScreen(int itemId)
    {
        // Stays null for items that start an activity or open the logout dialog, so those leave
        // the current content, title and checked item as they are.
        Fragment fragment = null;
        String title = getString(R.string.app_name);

        if (itemId == R.id.nav_mapa) {
            // Passes the latest ads model, which is still null if no ads broadcast has arrived
            // yet.
            fragment = MapsFragment.newInstance(objModelAnuncios);
            title = getString(R.string.nav_menu_mapa);
        } else if (itemId == R.id.nav_dashboard) {
            fragment = new DashboardFragment();
            title = getString(R.string.nav_menu_dashboard);
        } else if (itemId == R.id.nav_historico) {
            fragment = new HistoricoFragment();
            title = getString(R.string.nav_menu_historico);
        } else if (itemId == R.id.nav_agendamento) {
            fragment = new AgendamentoFragment();
            title = getString(R.string.nav_menu_agendamento);
        } else if (itemId == R.id.nav_devolucao) {
            fragment = new DevolucaoTabFragment();
            title = getString(R.string.nav_menu_devolucao);
        } else if (itemId == R.id.nav_entrega_coleta) {
            fragment = new EntregaAcompanharColetaFragment();
            title = getString(R.string.nav_menu_entrega_coleta);
        } else if (itemId == R.id.nav_entrega_descarregar) {
            fragment = new EntregaSolicitacaoDescarregarFragment();
            title = getString(R.string.nav_menu_entrega_descarregar);
        } else if (itemId == R.id.nav_entrega_entrega) {
            fragment = new EntregaAcompanharEntregaFragment();
            title = getString(R.string.nav_menu_entrega_entrega);
        } else if (itemId == R.id.nav_entrega_historico) {
            fragment = new EntregaHistoricoTabFragment();
            title = getString(R.string.nav_menu_entrega_historico);
        } else if (itemId == R.id.nav_venda) {
            fragment = new VendaTabFragment();
            title = getString(R.string.nav_menu_venda);
        } else if (itemId == R.id.nav_parceria) {
            fragment = new ParceriaTabFragment();
            title = getString(R.string.nav_menu_parceria);
        } else if (itemId == R.id.nav_forma_pagamento) {
            // The entries from here on open separate activities over this one instead of replacing
            // the content frame.
            startActivity(new Intent(activity, CartaoCreditoListaActivity.class));
        } else if (itemId == R.id.nav_veiculo) {
            startActivity(new Intent(activity, VeiculoListaActivity.class));
        } else if (itemId == R.id.nav_conta_bancaria) {
            startActivity(new Intent(activity, ContaBancariaActivity.class));
        } else if (itemId == R.id.nav_documentos) {
            startActivity(new Intent(activity, DocumentoActivity.class));
        } else if (itemId == R.id.nav_alterar_cadastro) {
            startActivity(new Intent(activity, CadastroUpdActivity.class));
        } else if (itemId == R.id.nav_alterar_senha) {
            startActivity(new Intent(activity, AlterarSenhaActivity.class));
        } else if (itemId == R.id.nav_config) {
            startActivity(new Intent(activity, ConfigActivity.class));
        } else if (itemId == R.id.nav_logout) {
            logoutDialog();
        }

        // Only fragment screens change content, title and the checked drawer item, so the
        // highlight stays on the last screen actually shown.
        if (fragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // Committing with state loss allowed avoids an exception when this runs from a
            // broadcast or network callback after the state was saved; such a change may simply be
            // lost.
            transaction.commitAllowingStateLoss();

            // The support action bar exists because onCreate installed the toolbar with
            // setSupportActionBar.
            getSupportActionBar().setTitle(title);

            mNavigationView.setCheckedItem(itemId);
        }

        // Closes the drawer for every id, including calls that come from back presses and
        // broadcasts where it may already be closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Método para consultar as informações do usuário no WebService.
     */
    private void consultarUsuario()
    {
        // A missing USUARIO_ID is sent as 0.
        long id = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Prestador/DadosPrinciais";
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));

        // Tagged USUARIO_VERIFICAR so onDestroy can cancel it; the reply is handled by
        // usuarioVolleyCallback.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                usuarioVolleyCallback, "USUARIO_VERIFICAR");
    }

    /**
     * Método para consultar o banner de notificação para o usuário.
     */
    private void consultarBanner(Geocode geocode)
    {
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "BannerNotificacao";
        Map<String, String> params = new HashMap<>();

        // tipoEntidadeID is sent as the fixed value 2 together with the stored user id.
        params.put("tipoEntidadeID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioID));

        // Without a geocode (failed or not found lookup) the query goes out without cidade and
        // estado.
        if (geocode != null)
        {
            params.put("cidade", geocode.getCity());
            params.put("estado", geocode.getState());
        }

        // Tagged BANNER_CONSULTAR so onDestroy can cancel it; bannerVolleyCallback shows the card
        // when the reply has a banner.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                bannerVolleyCallback, "BANNER_CONSULTAR");
    }

    /**
     * Método para consultar os anúncios disponíveis para o usuário.
     */
    private void consultarAnuncio()
    {
        try
        {
            // Ads are requested only when EXIBE_ANUNCIO is on, defaulting to
            // ClUber.Defaults.EXIBE_ANUNCIO when the key is missing.
            boolean exibeAnuncio = sharedPreferences.getBoolean("EXIBE_ANUNCIO", ClUber.Defaults.EXIBE_ANUNCIO);

            if (exibeAnuncio)
            {
                Intent service = new Intent(activity, AnuncioService.class);
                // MODE_GET tells AnuncioService which operation to run; this activity takes ads in
                // only through mAnuncioReceiver on ACTION_ANUNCIO_GET.
                service.putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_GET);
                startService(service);
            }
        }
        catch (Exception ex)
        {
            // Failures starting the service are printed and ignored, so the GPS flow continues to
            // unbind afterwards.
            ex.printStackTrace();
        }
    }

    /**
     * Método para buscar o geocode de acordo com as coordenadas obtidas.
     */
    private void getGeocode(double latitude, double longitude)
    {
        LatLng coords = new LatLng(latitude, longitude);
        GeocodeSearch geocodeSearch = GeocodeSearch.withLatLng(coords);
        // geocodeCallback routes success, error and not-found alike into consultarBanner, so the
        // banner query is always attempted after the lookup.
        GeocodeRequest.getGeocode(activity, geocodeSearch, geocodeCallback, null, false, true);
    }

    /**
     * Método para enviar a mensagem para atualizar o status de "Ativo" do prestador
     * de serviço.
     */
    private void atualizarAtivo()
    {
        // A plain local broadcast with a fully qualified action and no extras; it is sent after
        // each user data refresh.
        Intent intent = new Intent("br.com.wellaren.cluberlibrary.prestador.ACTION_PRESTADOR_ATIVO");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Método para abrir o mapa.
     */
    private void abrirMapa()
    {
        // Routes through displaySelectedScreen so the title, checked item and drawer state are
        // updated as for a menu tap.
        displaySelectedScreen(R.id.nav_mapa);
    }

    /**
     * Método para exibir mensagem de alerta caso o usuário não seja aprovado,
     * e remover os fragments para que não seja possível visualizar as telas.
     */
    private void usuarioAprovado(boolean isAprovado)
    {
        TextView textAlerta = findViewById(R.id.navigation_text_alerta);

        // Enables or disables every top-level item in group_telas at once; the loop below extends
        // that to their submenu items.
        mNavigationView.getMenu().setGroupEnabled(R.id.group_telas, isAprovado);
        // The module sections keep their screens in submenus, which the group call does not reach.
        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
            MenuItem item = mNavigationView.getMenu().getItem(i);
            if (item.getGroupId() == R.id.group_telas && item.hasSubMenu())
                for (int j = 0; j < item.getSubMenu().size(); j++)
                    item.getSubMenu().getItem(j).setEnabled(isAprovado);
        }

        if (!isAprovado)
        {
            // An unapproved user sees one of two messages depending on the stored suspension flag.
            boolean isSuspensao = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);

            if (isSuspensao)
            {
                textAlerta.setText(R.string.msg_navigation_usuario_suspenso_punicao);
                textAlerta.setTextColor(ContextCompat.getColor(activity, R.color.navigation_text_suspensao));
                textAlerta.setBackgroundColor(ContextCompat.getColor(activity, R.color.navigation_text_suspensao_background));
                // Only the suspension message is clickable, opening the suspension history.
                textAlerta.setOnClickListener(textMsgAlertaSuspensaoClickListener);
            }
            else
            {
                textAlerta.setText(R.string.msg_navigation_usuario_em_aprovacao);
                textAlerta.setTextColor(ContextCompat.getColor(activity, R.color.navigation_text_alerta));
                textAlerta.setBackgroundColor(ContextCompat.getColor(activity, R.color.navigation_text_alerta_background));
                // Clears any listener left from an earlier suspension message so the
                // pending-approval text does nothing when tapped.
                textAlerta.setOnClickListener(null);
            }

            textAlerta.setVisibility(View.VISIBLE);
            // The title is blanked because no screen is shown while unapproved.
            getSupportActionBar().setTitle("");

            // Remove todos os fragments (qualquer fragment aberto).
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Every fragment is removed so no screen content stays visible; with the list empty,
            // onBackPressed also goes straight to the default back.
            for (Fragment f : getSupportFragmentManager().getFragments())
                transaction.remove(f);

            transaction.commitAllowingStateLoss();
        }
        else
        {
            // Approval hides the alert and restores the map as the starting screen.
            textAlerta.setVisibility(View.GONE);

            // Retorna para o mapa.
            displaySelectedScreen(R.id.nav_mapa);
        }
    }

    /**
     * Método para atualizar a versão do aplicativo junto com outras informações cadastradas no
     * servidor (por exemplo, a versão do Android juntamente com o nome do dispositivo).
     */
    private void updateVersao()
    {
        // Sends the app version, Android version and device model in a PUT to the provider's
        // resource, addressed by the stored user id.
        long id = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Prestador/" + id;
        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(id));
        params.put("Versao", AppUtil.getAppVersion());
        params.put("VersaoDispositivo", AppUtil.getAndroidVersion());
        params.put("ModeloDispositivo", AppUtil.getDeviceName());

        // The reply is ignored through vazioVolleyCallback.
        VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params,
                vazioVolleyCallback, "USUARIO_ALTERAR");
    }

    private BroadcastReceiver mSuspensaoOuStatusReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mSuspensaoReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_PRESTADOR_SUSPENSAO_OU_STATUS"))
            {
                // Re-reads approval from preferences rather than from the intent, so whatever
                // sends this broadcast must have stored the new status first.
                boolean isAprovado = sharedPreferences.getBoolean("APROVADO", false);
                usuarioAprovado(isAprovado);
            }
        }
    };

    /**
     * Método para atualizar as informações do usuário na interface.
     */
    private BroadcastReceiver mAtualizarReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAtualizarReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ATUALIZAR_USUARIO"))
            {
                // Refreshes the header from stored values and then re-announces the active status.
                dadosUsuario();
                atualizarAtivo();
            }
        }
    };

    /**
     * Método para direcionar o usuário para a tela do mapa.
     */
    private BroadcastReceiver mAbrirMapaReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAbrirMapaReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ABRIR_MAPA"))
                abrirMapa();
        }
    };

    /**
     * Método para exibir o menu de acordo com o sistema.
     */
    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());

            // Re-applies the menu group flags from preferences; approval enabling is not redone
            // here.
            if (intent.getAction().equals("ACTION_CONFIG_SISTEMA"))
                exibirMenu();
        }
    };

    /**
     * Método para exibir os anúncios disponíveis.
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ANUNCIO_GET"))
            {
                // The model comes as a Serializable extra under ModelAnuncios.EXTRA_KEY and is
                // kept for the next map display.
                objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios anuncio = objModelAnuncios.getAnunciosPrincipal();
                // The footer view gets the principal entry's footer list, or null when there is no
                // principal entry.
                anuncioView.setAnuncios(anuncio == null ? null : anuncio.getListaRodape());

                // Faz com que o anúncio seja exibido de modo Dialog apenas uma vez.
                if (showAnuncioTela)
                {
                    // Cleared before checking for ads, so if the first broadcast has no principal
                    // entry the dialog is not opened on later broadcasts either.
                    showAnuncioTela = false;

                    // Exibe os anúncios em forma de Dialog.
                    if (anuncio != null)
                        AnuncioActivity.shouldAndOpenActivity(activity, anuncio.getListaTela(), TAG);
                }
            }
        }
    };

    /**
     * Método para realizar o logout após receber a ação via LocalBroadcastReceiver.
     */
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mLogoutReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_LOGOUT"))
            {
                // The message extra is optional; a missing one reaches logout as null, same as a
                // user logout.
                String message = intent.getStringExtra("EXTRA_MESSAGE");
                logout(message);
            }
        }
    };

    /**
     * Método para consultar o contador de alertas/notificações após receber a ação via LocalBroadcastReceiver.
     */
    private BroadcastReceiver mAlertaNotificacaoReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAlertaNotificacaoReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ALERTA_NOTIFICACAO_INDICADOR"))
                atualizarIndicadorAlerta();
        }
    };

    /**
     * Método para criar o menu do AppBar referente ao indicador de alertas/notificações.
     */
    public void criarMenuAux(final Menu menu)
    {
        // Called from onCreateOptionsMenu, so it runs again each time the menu is recreated, for
        // example after invalidateOptionsMenu.
        final MenuItem item = menu.findItem(R.id.menu_navigation_alerta_notificacao);

        item.getActionView().setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // A click on a custom action view does not reach onOptionsItemSelected by itself,
                // so it is forwarded as the item's own action.
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        });

        imgAlertaNotificacaoIndicador = item.getActionView().findViewById(R.id.menu_item_alerta_notificacao_img);
        viewAlertaNotificacaoIndicador = (TextView) item.getActionView().findViewById(R.id.menu_item_alerta_notificacao_indicador);
        // After the first layout the badge's minimum width is set to its height, so a one-digit
        // count is at least as wide as tall; the listener removes itself so this runs once.
        viewAlertaNotificacaoIndicador.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout()
            {
                viewAlertaNotificacaoIndicador.setMinWidth(viewAlertaNotificacaoIndicador.getHeight());
                viewAlertaNotificacaoIndicador.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Shows the stored count right away, then starts the service that refreshes it.
        atualizarIndicadorAlerta();
        consultarIndicadorAlerta();
    }

    /**
     * Método para atualizar o contador de alertas/notificações (quantidades).
     */
    private void atualizarIndicadorAlerta()
    {
        // The badge views exist only after the options menu is created; a broadcast before that is
        // ignored, and criarMenuAux shows the stored count once the menu appears.
        if (viewAlertaNotificacaoIndicador != null)
        {
            int quantidade = sharedPreferences.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0);
            viewAlertaNotificacaoIndicador.setText(String.valueOf(quantidade));

            // Example: a count of 3 shows the filled icon and the text 3; a count of 0 shows the
            // outline icon and hides the badge with INVISIBLE, which keeps its space.
            if (quantidade > 0)
            {
                imgAlertaNotificacaoIndicador.setImageResource(R.drawable.menu_ic_notifications_24dp);
                viewAlertaNotificacaoIndicador.setVisibility(View.VISIBLE);
            }
            else
            {
                imgAlertaNotificacaoIndicador.setImageResource(R.drawable.menu_ic_notifications_none_24dp);
                viewAlertaNotificacaoIndicador.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Método para consultar o contador de alertas/notificações.
     */
    private void consultarIndicadorAlerta()
    {
        try
        {
            Intent service = new Intent(activity, AlertaNotificacaoIndicadorService.class);
            // Any failure starting the service is printed and ignored, leaving the stored count on
            // screen.
            startService(service);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Método para iniciar o serviço de configuração da Api do Google Maps.
     */
    private void configMapsApi()
    {
        Intent service = new Intent(this, ConfigMapsApiService.class);
        // Started once from onCreate; no result is read back here.
        startService(service);
    }

    /**
     * Método para destruir o serviço de GPS
     */
    private void doUnbindService()
    {
        // Guarded so it runs once per binding; runnableGps and onDestroy both call it.
        if (mBound)
        {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                // An unbind error is printed and ignored, and mBound is still cleared below.
                e.printStackTrace();
            }

            mBound = false;
        }
    }

    /* RUNNABLE */
    private Runnable runnableGps = new Runnable()
    {
        // Polls every interval until the bound service has a location, then stores it, geocodes it
        // for the banner, requests ads, unbinds and stops; ads and banner are therefore fetched
        // once per activity instance.
        @Override public void run()
        {
            if (mService != null && mService.getLocation() != null)
            {
                Location location = mService.getLocation();

                // Grava no sharedPreferences as informações atualizadas.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("LATITUDE", String.valueOf(location.getLatitude()));
                editor.putString("LONGITUDE", String.valueOf(location.getLongitude()));
                // commit writes synchronously so the stored coordinates are in place before the
                // geocode and ads requests start.
                editor.commit();

                // Consulta o banner.
                getGeocode(location.getLatitude(), location.getLongitude());

                // Consulta o anúncio.
                consultarAnuncio();

                // Destroi o serviço.
                doUnbindService();

                // Encerra o handler.
                mHandler.removeCallbacks(runnableGps);
            }
            else
            {
                // No service or no location yet: the same runnable is posted again after one
                // interval.
                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    /* CALLBACKS */
    private VolleyCallback usuarioVolleyCallback = new VolleyCallback()
    {
        @Override public void onSuccess(JSONObject response) throws JSONException
        {
            // The Prestador field holds the provider as a JSON string, decoded by
            // Prestador.decodeJson.
            String jsonUsuario = response.getString("Prestador");
            Prestador prestador = Prestador.decodeJson(jsonUsuario);

            // Verifica se o usuário já está conectado em outro dispositivo.
            if (!prestador.isSessaoValida(getApplicationContext()))
            {
                // A session that is no longer valid logs out with a message and returns before any
                // stored data is changed.
                logout(getString(R.string.msg_usuario_conectou_outro_dispositivo));
                return;
            }

            // The previous flags must be read before atualizarDadosSharedPreferences overwrites
            // them, otherwise the change check below would compare the new values with themselves.
            boolean isAprovadoAnterior = sharedPreferences.getBoolean("APROVADO", false);
            boolean isAprovado = prestador.isAprovado();
            boolean isSuspensaoPunicaoAnterior = sharedPreferences.getBoolean("PRESTADOR_SUSPENSAO_PUNICAO", false);
            boolean isSuspensaoPunicao = prestador.isSuspensaoPunicao(getApplicationContext());

            // Atualiza os dados do usuário nas configurações.
            prestador.atualizarDadosSharedPreferences(getApplicationContext(), sharedPreferences);

            // Atualiza os dados no menu.
            dadosUsuario();

            // Atualiza a interface (se está aprovado ou não o usuário).
            if (isAprovado != isAprovadoAnterior || isSuspensaoPunicao != isSuspensaoPunicaoAnterior)
                usuarioAprovado(isAprovado);

            // Atualizar o status de "Ativo" do prestador de serviço.
            atualizarAtivo();

            // Atualiza somente a versão do aplicativo.
            updateVersao();

            // Recria o menu do AppBar para atualizar a opção de campanha premiação.
            invalidateOptionsMenu();

            // Enviar informações atualizadas do prestador.
            Intent intent = new Intent("ACTION_PRESTADOR_STATUS");
            intent.putExtra(Prestador.EXTRA_KEY, prestador);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }

        @Override public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + error);

            // A 404 means the user no longer exists on the server and forces logout; any other
            // error is only logged.
            if (error.getCode() == 404)
                logout(getString(R.string.msg_usuario_not_found));
        }
    };

    private VolleyCallback bannerVolleyCallback = new VolleyCallback()
    {
        @Override public void onSuccess(JSONObject response) throws JSONException
        {
            // isNull is true both for a missing key and a JSON null, and in either case the card
            // keeps its current state.
            if (!response.isNull("BannerNotificacao"))
            {
                JSONObject jsonBanner = response.getJSONObject("BannerNotificacao");
                textBanner.setText(jsonBanner.getString("BannerNotificacaoDesc"));
                cardBanner.setVisibility(View.VISIBLE);
            }
        }

        @Override public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "bannerVolleyCallback: onError: " + error);
        }
    };

    /**
     * Used for the version update, whose reply and errors are both ignored.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback()
    {
        @Override public void onSuccess(JSONObject response) throws JSONException {
        }

        @Override public void onError(ErrorMessage error) {
        }
    };

    private GeocodeRequest.GeocodeCallback geocodeCallback = new GeocodeRequest.GeocodeCallback()
    {
        @Override public void onSuccess(@Nullable Geocode geocode, @NonNull Map<String, Object> extras)
        {
            // Guards the banner query on the activity reference set in onCreate.
            if (activity != null)
                consultarBanner(geocode);
        }

        @Override public void onError(Exception exception, @NonNull Map<String, Object> extras)
        {
            // Errors and not-found results both fall back to a banner query without city and
            // state.
            onSuccess(null, extras);
        }

        @Override public void notFound(@NonNull Map<String, Object> extras)
        {
            onSuccess(null, extras);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service instance; polling starts one interval after the
            // connection.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;

            mHandler = new Handler();
            mHandler.postDelayed(runnableGps, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
        }

        @Override public void onServiceDisconnected(ComponentName className)
        {
            // The binding stays registered and reconnects on its own, so mBound is kept for
            // doUnbindService. Polling stops until onServiceConnected starts it again.
            mService = null;
            // mHandler is non-null here since onServiceConnected created it before any disconnect
            // can be reported.
            mHandler.removeCallbacks(runnableGps);
        }
    };

    private View.OnClickListener textMsgAlertaSuspensaoClickListener = new View.OnClickListener()
    {
        @Override public void onClick(View view)
        {
            startActivity(new Intent(activity, SuspensaoHistoricoActivity.class));
        }
    };

    private View.OnClickListener btnBannerClickListener = new View.OnClickListener()
    {
        @Override public void onClick(View view)
        {
            // Clearing the text as well leaves no stale banner text until a later reply fills the
            // card again.
            cardBanner.setVisibility(View.GONE);
            textBanner.setText(null);
        }
    };
}
