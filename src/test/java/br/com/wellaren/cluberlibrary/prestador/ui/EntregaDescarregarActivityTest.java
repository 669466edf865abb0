/*
 * Robolectric tests for unloading at the depot, both for the whole list of picked-up requests and
 * for each stop of one request, run against the fake server. Setup starts the server and stores
 * driver 1. It posts the start of the trip and the pickup for request 7, hosts
 * EntregaSolicitacaoDescarregarFragment in a bare AppCompatActivity and waits for two rows. The
 * helpers open and read the action mode by walking the window's views, press unload and confirm
 * the dialog, and read a stop's status straight from the server's "solicitacoes" collection. The
 * second test hands its result back to the list by hand.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.gson.JsonObject;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.EntregaSolicitacaoDescarregarFragment;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * Unloading at the depot, from the list of requests with goods picked up (the drawer's screen) and
 * per stop. dados.json: stop 9 of request 8 is picked up; the setup picks up request 7 (stops 7, 8).
 */
@RunWith(RobolectricTestRunner.class)
public class EntregaDescarregarActivityTest {

    /**
     * Started before and stopped after each test, so every test sees the stored data as setup
     * leaves it.
     */
    private Servidor servidor;
    /**
     * Bare host for the list fragment; its window holds the action mode buttons, and it receives
     * the result of the per-stop screen.
     */
    private AppCompatActivity principal;
    private RecyclerView solicitacoes;

    @Before
    public void iniciar() {
        // The server must be running before the two posts below and before the fragment loads its
        // list.
        servidor = Ambiente.iniciarServidor();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the driver id is stored before any request or screen
        // reads it.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putLong("USUARIO_ID", 1).commit();
        // Posted in this order, and each waits for its reply, so request 7 is picked up before the
        // list is built.
        pedir("Prestador/IniciarViagem?solicitacaoID=7");
        pedir("Solicitacao/Coletar?solicitacaoID=7");
        principal = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow makes the fragment's views exist before the lookup below.
        principal.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, EntregaSolicitacaoDescarregarFragment.newInstance()).commitNow();
        solicitacoes = principal.findViewById(R.id.entrega_acompanhar_descarga_recyclerView);
        // newest first: request 8, then 7
        esperarLinhas(solicitacoes, 2);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Posts to the configured web service with no parameters and waits for the reply; an error
     * reply throws from the callback and fails the test. The one-element array lets the anonymous
     * callback hand its result to the waiting lambda.
     */
    private void pedir(String caminho) {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject[] resposta = new JSONObject[1];
        VolleyController.getInstance(app).makeRequest(Request.Method.POST, app.getString(R.string.server_url_webservices) + caminho, new HashMap<>(), new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                resposta[0] = response;
            }

            @Override
            public void onError(ErrorMessage error) {
                throw new AssertionError(error.getMessage());
            }
        });
        Ambiente.aguardar(() -> resposta[0] != null);
    }

    private static void esperarLinhas(RecyclerView lista, int linhas) {
        // Needs an exact count, so a list that has not yet shrunk from 2 to 1 rows keeps the wait
        // going.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == linhas);
        Ambiente.textos(lista);
    }

    /** Lets the action mode bar and the rows' changes play out. */
    private static void animar() {
        // Advances the main looper's clock by one second so that delayed posts and animations run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The action mode's button for that menu item, or null while it is hidden. */
    private static View acao(Activity activity, int id) {
        // Returns null when the button is hidden, which the tests use with assertNull to prove an
        // item is gone.
        animar();
        Ambiente.textos(activity.getWindow().getDecorView());
        return procurarAcao(activity.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search; the first view for the item id decides the result, so a match that is
     * not shown returns null without looking further.
     */
    private static View procurarAcao(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view.isShown() ? view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View achada = procurarAcao(((ViewGroup) view).getChildAt(i), id);
                if (achada != null)
                    return achada;
            }
        return null;
    }

    /** Presses "unload" in the action mode and confirms. */
    private static void descarregar(Activity activity) {
        // Needs the action mode open with the unload button showing, that is, at least one row
        // marked.
        acao(activity, R.id.action_descarregar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Request n sits at index n - 1, so destino(8, 0) reads the first stop of element 7.
     */
    private JsonObject destino(int solicitacao, int indice) {
        // dados.json lists requests 1 to 8 in order
        return servidor.colecao("solicitacoes").get(solicitacao - 1).getAsJsonObject().getAsJsonArray("lstDestino").get(indice).getAsJsonObject();
    }

    private static CheckBox marca(RecyclerView lista, int linha) {
        animar();
        Ambiente.textos(lista);
        // Rows are addressed as children of the RecyclerView, so row 0 is the top row on screen.
        return lista.getChildAt(linha).findViewById(R.id.item_descarregar_check);
    }

    @Test
    public void descarregaAsSolicitacoesMarcadas() {
        // A long click on row 1, request 7, opens the action mode with that row marked.
        solicitacoes.getChildAt(1).performLongClick();
        assertTrue(marca(solicitacoes, 1).isChecked());
        // select all, then clear: the action mode ends with nothing marked
        acao(principal, R.id.action_selecionar_todos).performClick();
        assertTrue(marca(solicitacoes, 0).isChecked());
        // With every row marked, select-all is hidden.
        assertNull(acao(principal, R.id.action_selecionar_todos));
        acao(principal, R.id.action_deselecionar_todos).performClick();
        assertFalse(marca(solicitacoes, 0).isChecked() || marca(solicitacoes, 1).isChecked());
        assertNull(acao(principal, R.id.action_descarregar));

        // Ticking request 8's checkbox alone marks it and brings the unload button back.
        marca(solicitacoes, 0).performClick();
        descarregar(principal);
        esperarLinhas(solicitacoes, 1);
        assertTrue(Ambiente.textos(solicitacoes).contains("7"));
        assertEquals("1 solicitação descarregada.", ShadowToast.getTextOfLatestToast());
        // Only request 8's stop moves to 3; request 7's stop keeps 2.
        assertEquals(3, destino(8, 0).get("StatusDestinoID").getAsInt());
        assertEquals(2, destino(7, 0).get("StatusDestinoID").getAsInt());
    }

    @Test
    public void descarregaParadaAParadaEAListaVoltaAoFim() {
        // A plain click opens request 7's stops for a result instead of marking the row.
        solicitacoes.getChildAt(1).performClick();
        Intent pedido = shadowOf(principal).getNextStartedActivityForResult().intent;
        // The captured intent is replayed into the real per-stop screen.
        ActivityController<EntregaDescarregarActivity> controle = Robolectric.buildActivity(EntregaDescarregarActivity.class, pedido).setup();
        EntregaDescarregarActivity tela = controle.get();
        RecyclerView paradas = tela.findViewById(R.id.entrega_descarregar_recyclerView);
        esperarLinhas(paradas, 2);
        assertEquals("7", ((TextView) tela.findViewById(R.id.entrega_descarregar_numero_pedido)).getText().toString());

        // the second stop: the first one stays, and so does the screen
        paradas.getChildAt(1).performLongClick();
        descarregar(tela);
        esperarLinhas(paradas, 1);
        assertTrue(Ambiente.textos(paradas).contains("Rua Tabapuã, 300 - Itaim Bibi, São Paulo - SP"));
        assertEquals(3, destino(7, 1).get("StatusDestinoID").getAsInt());
        assertEquals(2, destino(7, 0).get("StatusDestinoID").getAsInt());
        assertFalse(tela.isFinishing());

        marca(paradas, 0).performClick();
        descarregar(tela);
        // Unloading the last stop finishes the screen by itself.
        Ambiente.aguardar(tela::isFinishing);
        assertEquals(3, destino(7, 0).get("StatusDestinoID").getAsInt());
        // as the system does it: the list gets the result, then the finished screen is destroyed
        shadowOf(principal).receiveResult(pedido, shadowOf(tela).getResultCode(), null);
        controle.pause().stop().destroy();
        // The list reloads after the result and keeps only request 8.
        Ambiente.aguardar(() -> solicitacoes.getAdapter() != null);
        assertTrue(Ambiente.textos(solicitacoes).contains("8"));
        assertEquals(1, solicitacoes.getAdapter().getItemCount());
    }
}
