/*
 * Robolectric tests open the chat screen for a ride and for deliveries. They check which tabs
 * show, client at position 0 and dispatch center at position 1, which page is selected, and what
 * the pages and toolbar display. Setup assigns ride 3 to driver 1 with status 2 in the server data
 * under the server's lock. Helpers find a record by SolicitacaoID, add a dispatch center message,
 * open screens while keeping each controller, and wait for a page's fragment and its list adapter.
 * Teardown destroys every opened chat before stopping the server.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    /**
     * Every controller opened in a test, so teardown can close them all.
     */
    private final List<ActivityController<ChatActivity>> telas = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        // dados.json: ride 3, offered to driver 1, taken by him
        synchronized (servidor) {
            JsonObject corrida = registro("solicitacoes", 3);
            corrida.addProperty("PrestadorID", 1);
            corrida.addProperty("StatusSolicitacaoID", 2);
        }
    }

    @After
    public void parar() {
        // ChatActivity.mResume is static: leave no chat in front for the next test
        for (ActivityController<ChatActivity> tela : telas)
            tela.pause().stop().destroy();
        servidor.parar();
    }

    /**
     * Scans the collection in order and returns the first record with this SolicitacaoID. It
     * throws an AssertionError naming the collection and the id when none matches.
     */
    private JsonObject registro(String colecao, long id) {
        for (JsonElement e : servidor.colecao(colecao))
            if (e.getAsJsonObject().get("SolicitacaoID").getAsLong() == id)
                return e.getAsJsonObject();
        throw new AssertionError(colecao + " " + id);
    }

    private void mensagemDaCentral(long solicitacaoId, String texto) {
        synchronized (servidor) {
            // JsonParser.parseString accepts unquoted names and single-quoted strings, so the
            // record can be written compactly. The text is inserted as it is, so it must not
            // contain a single quote.
            servidor.colecao("mensagensChat").add(JsonParser.parseString("{MensagemChatID: 90, SolicitacaoID: " + solicitacaoId
                    + ", AdministradorID: 1, DestinoID: 0, Mensagem: '" + texto + "', DataHoraEnviou: '2024-06-01T08:20:00',"
                    + " TipoEntidadeID: 3, TipoSolicitacao: 1, ParaTipoEntidadeID: 2}"));
        }
    }

    private ChatActivity abrir(Intent intent) {
        // The new controller is kept before its activity is returned, so teardown reaches it.
        telas.add(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        return telas.get(telas.size() - 1).get();
    }

    /** The page of that chat type (0 client, 1 administrator), once its messages are loaded. */
    private View pagina(ChatActivity chat, int tipoChat) {
        // "android:switcher:<pager id>:<position>" is the tag a FragmentPagerAdapter gives its
        // page fragments. So position 1 finds the dispatch center page.
        String aba = "android:switcher:" + R.id.chat_tab_viewpager + ":" + tipoChat;
        // The wait holds until the fragment exists and its recycler has an adapter, meaning the
        // page's messages have loaded.
        Ambiente.aguardar(() -> chat.getSupportFragmentManager().findFragmentByTag(aba) != null && ((RecyclerView) chat.getSupportFragmentManager()
                .findFragmentByTag(aba).getView().findViewById(R.id.chat_recyclerView)).getAdapter() != null);
        return chat.getSupportFragmentManager().findFragmentByTag(aba).getView();
    }

    @Test
    public void corridaAbreAConversaComOClienteEAAbaDaCentral() {
        // With "EXIBE_CHAT_ADMIN" on, a ride chat shows both tabs and opens on the client page.
        prefs.edit().putBoolean("EXIBE_CHAT_ADMIN", true).commit();
        mensagemDaCentral(3, "Passageiro com bagagem grande.");
        // as the ride's detail screen opens it
        ChatActivity chat = abrir(new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 3L));
        TabLayout abas = chat.findViewById(R.id.chat_tab_tabs);
        ViewPager paginas = chat.findViewById(R.id.chat_tab_viewpager);

        assertTrue(Ambiente.textos(pagina(chat, 0)).contains("Ana Paula Ferreira"));
        assertEquals(0, paginas.getCurrentItem());
        assertEquals(View.VISIBLE, abas.getVisibility());
        assertEquals("Cliente", abas.getTabAt(0).getText().toString());
        assertEquals("Central", abas.getTabAt(1).getText().toString());

        abas.getTabAt(1).select();
        assertEquals(1, paginas.getCurrentItem());
        // Selecting the second tab switches the pager, and that page lists the dispatch center
        // name and the added message.
        assertTrue(Ambiente.textos(pagina(chat, 1)).containsAll(Arrays.asList("Central de Atendimento", "Passageiro com bagagem grande.")));
    }

    @Test
    public void semAConversaDaCentralLigadaAAbaSoApareceQuandoACentralEscreveu() {
        // With the flag off, the tabs stay hidden unless the dispatch center has written on this
        // ride. Even when they show, the client page is selected.
        Intent intent = new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 3L).putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 1);
        ChatActivity semMensagem = abrir(intent);
        pagina(semMensagem, 1);
        assertEquals(View.GONE, semMensagem.findViewById(R.id.chat_tab_tabs).getVisibility());

        mensagemDaCentral(3, "Passageiro com bagagem grande.");
        ChatActivity comMensagem = abrir(intent);
        pagina(comMensagem, 1);
        assertEquals(View.VISIBLE, comMensagem.findViewById(R.id.chat_tab_tabs).getVisibility());
        assertEquals(0, ((ViewPager) comMensagem.findViewById(R.id.chat_tab_viewpager)).getCurrentItem());
    }

    @Test
    public void entregaMostraAsConversasDaEtapa() {
        prefs.edit().putBoolean("EXIBE_CHAT_ADMIN_ENTREGA", true).commit();
        // dados.json: delivery 7 waiting for its pickup, with a message from the administrator
        ChatActivity coleta = abrir(new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 7L)
                .putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 4));
        View central = pagina(coleta, 1);
        assertEquals(1, ((ViewPager) coleta.findViewById(R.id.chat_tab_viewpager)).getCurrentItem());
        assertEquals(View.GONE, coleta.findViewById(R.id.chat_tab_tabs).getVisibility());
        assertTrue(Ambiente.textos(central).contains("A coleta está liberada no balcão 2."));
        assertTrue(Ambiente.textos(coleta.findViewById(R.id.toolbar)).contains("Entrega 7"));

        // dados.json: delivery 8 collected; its stop 9 on its way
        synchronized (servidor) {
            // Updates the status of the first stop of delivery 8 before the chat opens, so the
            // screen sees the collected state.
            registro("solicitacoes", 8).getAsJsonArray("lstDestino").get(0).getAsJsonObject().addProperty("StatusDestinoID", 4);
        }
        // With a stop id and the pickup done, the chat opens on the client page with both tabs
        // visible. The toolbar names both the delivery and the stop.
        ChatActivity entrega = abrir(new Intent().putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 8L)
                .putExtra(Destino.EXTRA_DESTINO_ID, 9L).putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 4));
        assertTrue(Ambiente.textos(pagina(entrega, 0)).contains("Mercadinho Bom Preço"));
        assertEquals(0, ((ViewPager) entrega.findViewById(R.id.chat_tab_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, entrega.findViewById(R.id.chat_tab_tabs).getVisibility());
        assertTrue(Ambiente.textos(entrega.findViewById(R.id.toolbar)).contains("Entrega 8 · destino 9"));
    }
}
