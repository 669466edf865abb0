/*
 * Robolectric test of the alert list AlertaNotificacaoActivity for driver 1, run against a local
 * server that Ambiente starts. It waits until the list holds the driver's three alerts. It then
 * taps one row showing the unread marker and polls the server until one fewer alert of that driver
 * is unread.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AlertaNotificacaoActivityTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        // The screen loads and updates the alerts of driver 1.
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("USUARIO_ID", 1).commit();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Counts driver 1's unread alerts straight from the server's data, so the tap's effect shows
     * up there and not in the list.
     */
    private long naoLidos() {
        long n = 0;
        for (JsonElement e : servidor.colecao("alertas"))
            if (e.getAsJsonObject().get("PrestadorID").getAsLong() == 1 && !e.getAsJsonObject().get("Lido").getAsBoolean())
                n++;
        return n;
    }

    @Test
    public void listaOsAlertasEMarcaComoLidoAoTocar() {
        AlertaNotificacaoActivity activity = Robolectric.buildActivity(AlertaNotificacaoActivity.class).setup().get();
        RecyclerView lista = activity.findViewById(R.id.alerta_notificacao_recyclerView);
        // dados.json: three alerts for driver 1, two unread
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3);
        assertEquals(2, naoLidos());

        Ambiente.textos(lista);
        // Taps only the first row whose unread marker is visible, then stops, so the unread count
        // can drop by exactly one, from 2 to 1.
        for (int i = 0; i < lista.getChildCount(); i++)
            if (lista.getChildAt(i).findViewById(R.id.item_alerta_notificacao_nao_lido).isShown()) {
                lista.getChildAt(i).performClick();
                break;
            }
        Ambiente.aguardar(() -> naoLidos() == 1);
    }
}
