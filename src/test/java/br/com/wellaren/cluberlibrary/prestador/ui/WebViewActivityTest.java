/*
 * Robolectric tests of WebViewActivity, opened with an Intent that carries either a help action or
 * a ready URL. Robolectric never renders the page, so each test reads the URL the WebView was last
 * asked to load and fetches it over HTTP from a server started before every test. Each test then
 * checks the page text. For the help actions it clicks the button and inspects the Intent that the
 * click started; for a ready URL it checks that the button is hidden.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        // A fresh server for each test; parar runs in @After, so it is stopped even when the test
        // fails.
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private WebViewActivity abrir(Intent intent) {
        // setup() drives the activity through create, start and resume, so its page has been
        // requested before get() returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** The page the WebView loaded, fetched as its renderer would. */
    private String pagina(WebViewActivity tela) throws IOException {
        // Gives the URL handed to loadUrl, not rendered content, which is why the page is fetched
        // below.
        String url = shadowOf((WebView) tela.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the address that did not answer
        // 200.
        assertEquals(url, 200, conexao.getResponseCode());
        try (InputStream corpo = conexao.getInputStream()) {
            // Decoded as UTF-8 so accented titles such as "Otimização" match the expected text.
            return new String(corpo.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void ajudaDaBateriaMostraAPaginaEAbreOsAjustes() throws IOException {
        // as the push diagnostic's battery row opens it
        WebViewActivity tela = abrir(new Intent().putExtra(WebViewActivity.EXTRA_ACTION, WebViewActivity.ACTION_IGNORAR_OTIMIZACAO));
        assertTrue(pagina(tela).contains("Otimização de bateria"));

        Button ajustes = tela.findViewById(R.id.webview_btn);
        assertEquals("Abrir ajustes de bateria", ajustes.getText().toString());
        ajustes.performClick();
        // getNextStartedActivity returns the Intent the click tried to start without launching it,
        // so the system settings screen is never needed.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
    }

    @Test
    public void ajudaDaXiaomiMostraAPaginaEAbreAsPermissoes() throws IOException {
        WebViewActivity tela = abrir(new Intent().putExtra(WebViewActivity.EXTRA_ACTION, WebViewActivity.ACTION_XIAOMI_PERMISSION));
        assertTrue(pagina(tela).contains("Permissões em aparelhos Xiaomi"));

        tela.findViewById(R.id.webview_btn).performClick();
        Intent permissoes = shadowOf(tela).getNextStartedActivity();
        // The Xiaomi help expects the MIUI permission editor, told which app to show through the
        // "extra_pkgname" extra.
        assertEquals("miui.intent.action.APP_PERM_EDITOR", permissoes.getAction());
        assertEquals(tela.getPackageName(), permissoes.getStringExtra("extra_pkgname"));
    }

    @Test
    public void enderecoDadoAbreSemBotao() throws IOException {
        // as the sign-up screen opens its terms of use
        WebViewActivity tela = abrir(new Intent().putExtra(WebViewActivity.EXTRA_URL,
                RuntimeEnvironment.getApplication().getString(R.string.url_termo_uso)));
        assertTrue(pagina(tela).contains("Termos de uso"));
        // With only a URL there is no action to offer, so the whole button container is GONE, not
        // just the button.
        assertEquals(View.GONE, tela.findViewById(R.id.webview_view_btn).getVisibility());
    }
}
