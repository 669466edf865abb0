/*
 * Robolectric tests of the main screen, NavigationActivity, run against a stub server that each
 * test starts fresh and stops afterwards, seeded from stubs/server/dados.json. Each test stores a
 * driver id in the app's SharedPreferences, builds the activity and waits for the server's copy of
 * the driver before checking the header, menus, fragments, toolbar and the activities it starts.
 * Server-side changes are made by editing the stub's collections directly. Robolectric only
 * records services the screen starts, so tests take the recorded intent and run the service by
 * hand. Pushes are delivered the same way, by building the messaging service and calling it
 * directly.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Anuncio;
import br.com.wellaren.cluberlibrary.prestador.fcm.MyFirebaseMessagingService;
import br.com.wellaren.cluberlibrary.prestador.fragment.DashboardFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.prestador.service.AnuncioService;
import br.com.wellaren.cluberlibrary.prestador.service.ConfigSistemaService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarUsuarioService;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.AnuncioView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        // The server comes first because the helpers below and the activity itself reach it.
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // Fine location is granted before any activity is built so the screen's location code is
        // allowed to run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** The splash's part: the system settings stored from the server. */
    private void configurarSistema() {
        // Runs the settings service by hand with start id 1. The stored key
        // LIBERA_UTILIZA_MOBILIDADE is the sign that the server's settings reached the
        // preferences. Tests that need menus to follow those settings call this before abrir.
        Robolectric.buildService(ConfigSistemaService.class, new Intent()).create().startCommand(0, 1);
        Ambiente.aguardar(() -> prefs.contains("LIBERA_UTILIZA_MOBILIDADE"));
    }

    /** The main screen as the login leaves it, for that driver; waits for the server's copy of the driver. */
    private NavigationActivity abrir(long prestadorId) {
        // commit() rather than apply() so the id and the approval flag are on disk before the
        // activity reads them during setup().
        prefs.edit().putLong("USUARIO_ID", prestadorId).putBoolean("APROVADO", true).commit();
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The isFinishing() alternative lets abrir return for drivers the screen rejects and
        // closes on, for whom NOME may never be stored.
        Ambiente.aguardar(() -> prefs.contains("NOME") || activity.isFinishing());
        return activity;
    }

    /**
     * Casts to TextView, so the id must name a text view in raiz.
     */
    private String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private Fragment tela(NavigationActivity activity) {
        // Null when no fragment is shown in content_frame, which is what the unapproved-driver
        // test expects.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private JsonObject prestador(int indice) {
        // Read under the server's monitor. Index 0 is driver 1 and index 1 is driver 2 in
        // dados.json, as the tests use them.
        synchronized (servidor) {
            return servidor.colecao("prestadores").get(indice).getAsJsonObject();
        }
    }

    private Intent servicoIniciado(Class<?> classe) {
        // Consumes the started-services queue up to the first match. Intents it skips are lost, so
        // a later lookup cannot find a service that an earlier lookup passed over. It throws
        // AssertionError when the queue runs dry.
        for (Intent servico; (servico = shadowOf(app).getNextStartedService()) != null; )
            if (servico.getComponent().getClassName().equals(classe.getName()))
                return servico;
        throw new AssertionError(classe.getSimpleName() + " não foi iniciado");
    }

    private String iniciada() {
        // Pops the next started activity. It throws NullPointerException if none was started.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aprovadoVeSeusDadosEOMapaEVoltaAoMapaDasOutrasTelas() {
        configurarSistema();
        NavigationActivity activity = abrir(1);

        // dados.json: driver 1
        View cabecalho = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("João Carlos da Silva", texto(cabecalho, R.id.nav_header_nome));
        // The expected text is built with the same format resource and value (4.8f), so the test
        // does not depend on locale formatting.
        assertEquals(app.getString(R.string.nota, 4.8f), texto(cabecalho, R.id.nav_header_nota));
        assertEquals(app.getString(R.string.valor, "R$", 35.5), texto(cabecalho, R.id.nav_header_saldo));
        assertEquals("100", texto(cabecalho, R.id.nav_header_pontos));
        assertEquals(View.VISIBLE, cabecalho.findViewById(R.id.nav_header_pontos).getVisibility());
        assertTrue(tela(activity) instanceof MapsFragment);
        // Waits until the stub's record of driver 1 gains a Versao field, written by a request the
        // opened screen makes, so that request lands before parar stops the server.
        Ambiente.aguardar(() -> prestador(0).has("Versao"));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_dashboard));
        // Idling the main looper lets the fragment transaction from the menu selection commit
        // before tela() reads it.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(tela(activity) instanceof DashboardFragment);
        // Back from the dashboard returns to the map instead of closing the screen.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(tela(activity) instanceof MapsFragment);
    }

    @Test
    public void menuSegueOsModulosLigadosNoSistema() {
        configurarSistema();
        NavigationActivity activity = abrir(1);

        // dados.json: every module on
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int grupo : new int[]{R.id.nav_menu_group_mobilidade, R.id.nav_menu_group_entrega, R.id.nav_menu_group_geral, R.id.nav_devolucao})
            assertTrue(menu.findItem(grupo).isVisible());

        // the office turns deliveries, sales and partnerships off: the push reaches the open screen
        JsonObject config;
        // The relative path needs the test's working directory to be the module root. IOException
        // becomes unchecked so the test fails there.
        try (Reader dados = new FileReader("stubs/server/dados.json")) {
            config = JsonParser.parseReader(dados).getAsJsonObject().getAsJsonObject("configSistema");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String chave : new String[]{"LiberaEntrega", "UtilizaServicoVenda", "UtilizaConfiguracaoParcerias"})
            config.addProperty(chave, false);
        JsonObject push = new JsonObject();
        // The push is a JSON envelope with Identificador and Objeto, sent as the "message" data
        // entry. Objeto carries the full settings object with three flags switched off.
        push.addProperty("Identificador", "CS");
        push.add("Objeto", config);
        // The messaging service is built and called directly, with an arbitrary sender "x",
        // instead of going through a real push.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("message", push.toString()).build());
        // The screen's menu update reaches the main looper and runs only once it is idled.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.nav_menu_group_mobilidade).isVisible());
        assertFalse(menu.findItem(R.id.nav_menu_group_entrega).isVisible());
        // With sales and partnerships both off, the whole general group is hidden. Mobility stays
        // visible because its flag was left on.
        assertFalse(menu.findItem(R.id.nav_menu_group_geral).isVisible());
    }

    @Test
    public void semAprovacaoAsTelasFicamFechadasComOAviso() {
        // dados.json: driver 2 is under review; the approval stored on the phone is out of date
        NavigationActivity activity = abrir(2);
        Ambiente.aguardar(() -> activity.findViewById(R.id.navigation_text_alerta).isShown());
        assertEquals(app.getString(R.string.msg_navigation_usuario_em_aprovacao), texto(activity.getWindow().getDecorView(), R.id.navigation_text_alerta));
        assertNull(tela(activity));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int item : new int[]{R.id.nav_mapa, R.id.nav_dashboard, R.id.nav_historico, R.id.nav_entrega_coleta, R.id.nav_venda})
            assertFalse(menu.findItem(item).isEnabled());
        // Vehicle stays enabled while the other listed items are disabled, so an unapproved driver
        // can still reach it.
        assertTrue(menu.findItem(R.id.nav_veiculo).isEnabled());

        // dados.json: driver 3 is suspended; the notice opens the suspension history
        NavigationActivity suspenso = abrir(3);
        Ambiente.aguardar(() -> suspenso.findViewById(R.id.navigation_text_alerta).isShown());
        View aviso = suspenso.findViewById(R.id.navigation_text_alerta);
        assertEquals(app.getString(R.string.msg_navigation_usuario_suspenso_punicao), ((TextView) aviso).getText().toString());
        // Clicking the notice starts SuspensaoHistoricoActivity; iniciada() pops it from the
        // started queue.
        aviso.performClick();
        assertEquals(SuspensaoHistoricoActivity.class.getName(), iniciada());
    }

    @Test
    public void aprovadoComATelaAbertaGanhaAsTelasEOMapa() {
        NavigationActivity activity = abrir(2);
        View aviso = activity.findViewById(R.id.navigation_text_alerta);
        Ambiente.aguardar(aviso::isShown);

        // the office approves driver 2; the periodic check finds it
        synchronized (servidor) {
            // Changed in place on the stub's record. StatusPrestadorID 2 is the value this test
            // treats as approved.
            prestador(1).addProperty("StatusPrestadorID", 2);
        }
        // Stands in for the periodic check by running VerificarUsuarioService once by hand. The
        // open screen must react by showing the map and enabling items.
        Robolectric.buildService(VerificarUsuarioService.class, new Intent()).create().startCommand(0, 1);
        Ambiente.aguardar(() -> tela(activity) instanceof MapsFragment);
        assertFalse(aviso.isShown());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_dashboard).isEnabled());
        assertTrue(menu.findItem(R.id.nav_historico).isEnabled());
    }

    @Test
    public void primeiraPosicaoTrazOBannerEOsAnuncios() {
        // EXIBE_ANUNCIO true is what lets the screen fetch ads.
        prefs.edit().putBoolean("EXIBE_ANUNCIO", true).commit();
        // the office adds a footer ad for the main screen to dados.json's full-screen one
        synchronized (servidor) {
            // deepCopy keeps the full-screen ad at index 0 unchanged. The copy becomes ad 3 with
            // position Rodape and its own text.
            JsonObject rodape = servidor.colecao("anuncios").get(0).getAsJsonObject().deepCopy();
            rodape.addProperty("AnuncioID", 3);
            rodape.addProperty("Posicao", "Rodape");
            rodape.addProperty("Texto", "Lava-rápido com 10% para motoristas.");
            servidor.colecao("anuncios").add(rodape);
        }
        NavigationActivity activity = abrir(1);
        View banner = activity.findViewById(R.id.navigation_banner);
        // No banner before the first location fix.
        assertFalse(banner.isShown());

        // the GPS's first fix; the screen looks for it every second
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5614);
        fix.setLongitude(-46.6559);
        fix.setTime(System.currentTimeMillis());
        // Feeds the fix through the shadow LocationManager. idleFor(1s) then runs the screen's
        // once-a-second check that picks it up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ambiente.aguardar(banner::isShown);
        assertEquals("Horário de pico: a tarifa dinâmica está ativa na Avenida Paulista.",
                texto(banner, R.id.navigation_banner_text));
        // The fix's latitude is stored as the string "-23.5614".
        assertEquals("-23.5614", prefs.getString("LATITUDE", null));
        // The banner's button hides it again.
        activity.findViewById(R.id.navigation_banner_btn).performClick();
        assertFalse(banner.isShown());

        // the system runs the ad service the screen started
        Robolectric.buildService(AnuncioService.class, servicoIniciado(AnuncioService.class)).create().startCommand(0, 1);
        AnuncioView rodape = activity.findViewById(R.id.navigation_anuncio_view);
        Ambiente.aguardar(rodape::isShown);
        assertTrue(Ambiente.textos(rodape).contains("Lava-rápido com 10% para motoristas."));
        Intent telaCheia = shadowOf(app).getNextStartedActivity();
        // The full-screen ads go to AnuncioActivity as a serialized list. Its first entry is ad 1
        // from dados.json, not the added footer ad 3.
        assertEquals(AnuncioActivity.class.getName(), telaCheia.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Anuncio> anuncios = (List<Anuncio>) telaCheia.getSerializableExtra(Anuncio.EXTRA_KEY);
        assertEquals(1, anuncios.get(0).getAnuncioID());
    }

    @Test
    public void sessaoDeOutroAparelhoOuCadastroApagadoVoltaAoLogin() {
        // the server holds another phone's token for driver 1
        synchronized (servidor) {
            // The server's fcmID differs from FCM_ID on the phone, the case the screen treats as a
            // session on another device.
            prestador(0).addProperty("fcmID", "token-de-outro-aparelho");
        }
        prefs.edit().putString("FCM_ID", "token-deste-aparelho").commit();
        // abrir returns as soon as the screen is finishing. The login screen, the toast and the
        // removed USUARIO_ID show the session was dropped.
        assertTrue(abrir(1).isFinishing());
        assertEquals(LoginActivity.class.getName(), iniciada());
        assertEquals(app.getString(R.string.msg_usuario_conectou_outro_dispositivo), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("USUARIO_ID"));

        // a driver the server no longer has
        NavigationActivity activity = abrir(99);
        Ambiente.aguardar(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), iniciada());
        assertEquals(app.getString(R.string.msg_usuario_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void botoesDoCabecalhoEDaBarraAbremSuasTelas() {
        configurarSistema();
        NavigationActivity activity = abrir(1);
        Toolbar barra = activity.findViewById(R.id.toolbar);
        // dados.json: a prize campaign is running
        Ambiente.aguardar(() -> barra.getMenu().findItem(R.id.menu_navigation_premiacao) != null
                && barra.getMenu().findItem(R.id.menu_navigation_premiacao).isVisible());

        // the unread-alerts badge, from the service the screen started; dados.json: two unread
        Robolectric.buildService(AlertaNotificacaoIndicadorService.class, servicoIniciado(AlertaNotificacaoIndicadorService.class)).create().startCommand(0, 1);
        View alertas = barra.getMenu().findItem(R.id.menu_navigation_alerta_notificacao).getActionView();
        TextView indicador = alertas.findViewById(R.id.menu_item_alerta_notificacao_indicador);
        Ambiente.aguardar(() -> "2".equals(indicador.getText().toString()));
        assertEquals(View.VISIBLE, indicador.getVisibility());

        // The badge's action view carries the click listener, so the view is clicked rather than
        // the menu item.
        alertas.performClick();
        assertEquals(AlertaNotificacaoActivity.class.getName(), iniciada());
        // The prize item is passed straight to onOptionsItemSelected, as a toolbar tap would.
        activity.onOptionsItemSelected(barra.getMenu().findItem(R.id.menu_navigation_premiacao));
        assertEquals(CampanhaPremiacaoActivity.class.getName(), iniciada());
        View cabecalho = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // dados.json: referrals in use
        cabecalho.findViewById(R.id.nav_header_btn_campanha_indicacao).performClick();
        assertEquals(CampanhaIndicacaoActivity.class.getName(), iniciada());
        cabecalho.findViewById(R.id.nav_header_nota).performClick();
        assertEquals(AvaliacaoHistoricoActivity.class.getName(), iniciada());
        cabecalho.findViewById(R.id.nav_header_pontos).performClick();
        assertEquals(PontosHistoricoActivity.class.getName(), iniciada());
    }
}
