/*
 * Pins down how VolleyController turns failures into ErrorMessage values for callbacks, using a
 * JDK HttpServer on loopback at a free port. The handler answers /json with 409 and a JSON error
 * body holding code 7, and any other path with 502 and an HTML body. guardar collects whatever
 * reaches a callback, and pedir waits for the first entry and casts it. Other tests stop the
 * server, swap in a handler returning an empty object, or call the synchronous request from a
 * worker thread.
 */
package br.com.wellaren.cluberlibrary.prestador.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the screens rest on when a call fails: the ErrorMessage that reaches their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class VolleyControllerTest {

    private HttpServer servidor;
    private String base;
    /**
     * Filled from Volley callbacks and polled by the waits; pedir takes element 0 as an
     * ErrorMessage.
     */
    private final List<Object> resultados = new ArrayList<>();

    @Before
    public void iniciar() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", troca -> {
            boolean json = troca.getRequestURI().getPath().equals("/json");
            byte[] corpo = (json ? "{\"error\":{\"code\":7,\"message\":\"Recusado\"}}" : "<html>erro</html>").getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(json ? 409 : 502, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        // Built from the port actually bound, since it is only known after start.
        base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private VolleyCallback guardar() {
        return new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                resultados.add(response);
            }

            @Override
            public void onError(ErrorMessage error) {
                resultados.add(error);
            }
        };
    }

    private ErrorMessage pedir(int metodo, String caminho) {
        VolleyController.getInstance(RuntimeEnvironment.getApplication())
                .makeRequest(metodo, base + caminho, new HashMap<>(), guardar());
        Ambiente.aguardar(() -> !resultados.isEmpty());
        return (ErrorMessage) resultados.get(0);
    }

    @Test
    public void corpoDeErroDoServidorViraAMensagem() {
        ErrorMessage erro = pedir(Request.Method.POST, "json");
        // The code and message come from the body's error object, not from the 409 status.
        assertEquals(7, erro.getCode());
        assertEquals("Recusado", erro.getMessage());
    }

    @Test
    public void corpoQueNaoEJsonDaOStatusHttpSemMensagem() {
        ErrorMessage erro = pedir(Request.Method.GET, "html");
        assertEquals(502, erro.getCode());
        // With a body that is not JSON, the code falls back to the HTTP status, 502, and the
        // message is empty.
        assertEquals("", erro.getMessage());
    }

    @Test
    public void semRespostaDaCodigoZero() {
        // Stopping first leaves nothing listening, so the request gets no response and the code is
        // 0.
        servidor.stop(0);
        ErrorMessage erro = pedir(Request.Method.GET, "json");
        assertEquals(0, erro.getCode());
    }

    @Test
    public void falhaAoLerARespostaViraErro() {
        HttpServer ok = servidor;
        // The error handler is swapped for one that answers every path with 200 and an empty JSON
        // object.
        ok.removeContext("/");
        ok.createContext("/", troca -> {
            byte[] corpo = "{}".getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        VolleyController.getInstance(RuntimeEnvironment.getApplication()).makeRequest(Request.Method.GET, base + "ok", new HashMap<>(), new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // The key is absent, so getString throws JSONException inside onSuccess; the
                // controller hands that to onError with code 0.
                response.getString("Ausente");
            }

            @Override
            public void onError(ErrorMessage error) {
                resultados.add(error);
            }
        });
        Ambiente.aguardar(() -> !resultados.isEmpty());
        assertEquals(0, ((ErrorMessage) resultados.get(0)).getCode());
    }

    @Test
    public void pedidoSincronoDevolveOErroNoFormatoDoServidor() throws Exception {
        // A one-element array lets the worker's lambda hand its result back.
        JSONObject[] resposta = new JSONObject[1];
        Thread trabalhador = new Thread(() -> resposta[0] = VolleyController.getInstance(RuntimeEnvironment.getApplication())
                .synchronousRequest(Request.Method.POST, base + "html", new HashMap<>(), null));
        trabalhador.start();
        Ambiente.aguardar(() -> !trabalhador.isAlive());
        // Even for the HTML failure, the synchronous call returns a JSON object shaped like the
        // server's error, with the 502 status as its code.
        assertTrue(resposta[0].has("error"));
        assertEquals(502, resposta[0].getJSONObject("error").getInt("code"));
    }
}
