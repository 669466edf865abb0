/*
 * Looks up addresses by CEP through CepWebApiRequest, with the outside plain-http lookups routed
 * to the test server through the JVM proxy port property. buscar builds an activity and starts one
 * request. Its callbacks add either the parsed address or a not-found marker to a list, and buscar
 * waits until that list is non-empty. Setup saves the previous proxy port and parar restores it.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class CepWebApiRequestTest {

    private Servidor servidor;
    /**
     * The http.proxyPort value in force before the test, put back in parar.
     */
    private String portaProxy;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // the outside CEP services are plain-http hosts: the JVM's proxy setting points them at the
        // stand-in, which answers their paths (https ViaCEP stays unreachable)
        portaProxy = System.getProperty("http.proxyPort");
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_url_webservices);
        // The port comes from the app's webservices URL, so proxied traffic reaches the same
        // server the app talks to.
        System.setProperty("http.proxyPort", String.valueOf(Uri.parse(base).getPort()));
    }

    @After
    public void parar() {
        System.setProperty("http.proxyPort", portaProxy);
        servidor.parar();
    }

    private List<Object> buscar(String cep) {
        List<Object> resultado = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CepWebApiRequest.getInstance(activity).requestEndereco(cep, new CepWebApiRequest.CepWebApiCallback() {
            @Override
            public void onSuccess(CepWebApi cepWebApi, Map<String, Object> callbackParams) {
                resultado.add(cepWebApi);
            }

            @Override
            public void notFound() {
                resultado.add("não encontrado");
            }
        }, null);
        // Returns after the first callback; the tests read only element 0.
        Ambiente.aguardar(() -> !resultado.isEmpty());
        return resultado;
    }

    @Test
    public void achaOEnderecoDoCep() {
        CepWebApi endereco = (CepWebApi) buscar("01001000").get(0);
        assertEquals("São Paulo", endereco.getCidade());
        assertEquals("SP", endereco.getEstado());
        // Checked with contains, so any street name holding "Sé" passes.
        assertTrue(endereco.getLogradouro().contains("Sé"));
    }

    @Test
    public void cepDesconhecidoNaoEncontrado() {
        assertEquals("não encontrado", buscar("99999999").get(0));
    }
}
