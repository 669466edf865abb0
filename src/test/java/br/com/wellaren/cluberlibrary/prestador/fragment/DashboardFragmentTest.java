/*
 * Checks DashboardFragment against the test server. abrir adds a new fragment to a bare activity
 * and returns its view. Each test polls until the balance text matches an amount formatted by
 * valor, then reads the other fields directly. The tests cover the pre-paid panel with a
 * withdrawal, the post-paid panel, an error page whose retry reloads, and the weekly detail screen
 * opened from the panel.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.ui.DashboardDetalheTabActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    private Servidor servidor;
    private SharedPreferences prefs;
    private AppCompatActivity activity;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // Driver 1 with the withdraw option enabled, both written before any fragment exists.
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("EXIBE_RETIRAR_SALDO_PRESTADOR", true).commit();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private View abrir() {
        DashboardFragment fragment = new DashboardFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private String valor(double v) {
        // Uses the screen's own format resources, so valor(35.5) gives the exact text the balance
        // field shows for 35.5.
        return activity.getString(R.string.valor, activity.getString(R.string.moeda), v);
    }

    private static String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private JsonObject prestador(int indice) {
        // Zero-based, so index 0 is driver 1's record.
        return servidor.colecao("prestadores").get(indice).getAsJsonObject();
    }

    @Test
    public void mostraOPainelDoServidorERetiraOSaldo() {
        View tela = abrir();
        // dados.json: driver 1 is pre-paid with R$ 35.50 and accepted 9 of 10 offers
        Ambiente.aguardar(() -> texto(tela, R.id.dashboard_text_saldo).equals(valor(35.5)));
        assertEquals("90%", texto(tela, R.id.dashboard_text_job_aceitou));
        assertEquals("Pré-pago", texto(tela, R.id.dashboard_text_tipo_acerto));
        assertEquals(valor(50.0), texto(tela, R.id.dashboard_text_limite_negativo));
        assertTrue(tela.findViewById(R.id.dashboard_btn_pre_pago).isShown());
        assertFalse(tela.findViewById(R.id.dashboard_btn_pos_pago).isShown());
        // The balance is also kept in prefs as a float under SALDO.
        assertEquals(35.5f, prefs.getFloat("SALDO", 0), 0.001);

        tela.findViewById(R.id.dashboard_btn_retirar_saldo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for two entries means the data starts with one; the withdrawal also brings the
        // driver's balance on the server to 0.
        Ambiente.aguardar(() -> servidor.colecao("retiradas").size() == 2);
        assertEquals(0, prestador(0).get("Saldo").getAsDouble(), 0.001);
        // A new dialog carrying the success message follows the server's answer.
        Ambiente.aguardar(() -> Ambiente.textos(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.msg_dialog_dashboard_retirar_saldo_ok)));
    }

    @Test
    public void posPagoMostraOValorAPagarESemSaldoNaoOfereceRetirada() {
        // dados.json: driver 3 is post-paid and owes R$ 12.00
        prefs.edit().putLong("USUARIO_ID", 3).commit();
        View tela = abrir();
        // A balance of -12 shows as an amount to pay of 12 on the post-paid panel.
        Ambiente.aguardar(() -> texto(tela, R.id.dashboard_text_saldo).equals(valor(-12.0)));

        assertEquals("Pós-pago", texto(tela, R.id.dashboard_text_tipo_acerto));
        assertEquals(valor(12.0), texto(tela, R.id.dashboard_text_valor_pagar));
        assertTrue(texto(tela, R.id.dashboard_text_periodicidade).startsWith("A cada 7 dias, vencimento em "));
        assertTrue(tela.findViewById(R.id.dashboard_btn_pos_pago).isShown());
        assertFalse(tela.findViewById(R.id.dashboard_btn_pre_pago).isShown());
        assertFalse(tela.findViewById(R.id.dashboard_layout_retirar_saldo_frame).isShown());
    }

    @Test
    public void erroDoServidorMostraAMensagemETentarDeNovoRecarrega() {
        // A password the server refuses, as the error text below shows; this shared static is set
        // back from servidor.credencial() before the retry.
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        View tela = abrir();
        View erro = tela.findViewById(R.id.error_view);
        Ambiente.aguardar(erro::isShown);
        assertTrue(Ambiente.textos(erro).contains("Acesso não autorizado."));

        ClUber.Defaults.SERVER_PASSWORD = servidor.credencial()[1];
        // The error view's button retries; with the right password the balance loads and the error
        // view hides.
        Ambiente.encontrar(erro, Button.class).performClick();
        Ambiente.aguardar(() -> texto(tela, R.id.dashboard_text_saldo).equals(valor(35.5)));
        assertFalse(erro.isShown());
    }

    @Test
    public void detalheSemanalTemUmaAbaPorSemanaComOsGanhos() {
        View tela = abrir();
        Ambiente.aguardar(() -> texto(tela, R.id.dashboard_text_saldo).equals(valor(35.5)));
        tela.findViewById(R.id.dashboard_btn_detalhe_semanal).performClick();

        // Robolectric only records the intent the panel started, so the detail activity is built
        // from it.
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        DashboardDetalheTabActivity detalhe = Robolectric.buildActivity(DashboardDetalheTabActivity.class, pedido).setup().get();
        TabLayout abas = detalhe.findViewById(R.id.dashboard_detalhe_tabs);
        Ambiente.aguardar(abas::isShown);
        // dados.json: the current week, then the week of ride 1 (finished on 10/05/2024, R$ 20.32 for the driver)
        assertEquals(2, abas.getTabCount());
        assertEquals("06/05 a 12/05", abas.getTabAt(1).getText().toString());

        abas.getTabAt(1).select();
        assertEquals(1, ((ViewPager) detalhe.findViewById(R.id.dashboard_detalhe_viewpager)).getCurrentItem());
        // The pager's fragment at index 1 holds the page of the selected second tab.
        View pagina = detalhe.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(valor(20.32), texto(pagina, R.id.dashboard_detalhe_page_valor));
        assertEquals("1 solicitação", texto(pagina, R.id.dashboard_detalhe_page_quantidade));
    }
}
