package br.com.wellaren.cluberlibrary.prestador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/**
 * What the tests share: the stand-in server on the port of server_url_webservices, the server
 * credentials that the hosting program hands the app, and a wait that runs the main looper.
 */
public final class Ambiente {

    private Ambiente() {
    }

    /** Starts the stand-in with its seed data and hands the app the credentials it holds. */
    public static Servidor iniciarServidor() {
        Context context = RuntimeEnvironment.getApplication();
        Servidor servidor = Servidor.iniciar(Uri.parse(context.getString(R.string.server_url_webservices)).getPort());
        ClUber.Defaults.SERVER_USERNAME = servidor.credencial()[0];
        ClUber.Defaults.SERVER_PASSWORD = servidor.credencial()[1];
        return servidor;
    }

    /** The system's part for the screens that bind the GPS service: it creates the service and hands them its binder. */
    public static GpsServiceBind ligarServicoGps() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, GpsServiceBind.class);
        GpsServiceBind gps = Robolectric.buildService(GpsServiceBind.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), gps.onBind(intent));
        return gps;
    }

    /** A map app installed here, the default one for geo: links, as the navigation buttons open it. */
    public static void instalarAppDeMapa() {
        ComponentName mapa = new ComponentName("br.teste.mapa", "br.teste.mapa.Mapa");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        PackageManager pacotes = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pacotes).addActivityIfNotPresent(mapa);
        shadowOf(pacotes).addIntentFilterForActivity(mapa, geo);
    }

    /** A call to the stand-in server through the app's own request queue, as a screen of the app makes it. */
    public static JSONObject pedir(int metodo, String caminho, Map<String, String> params) {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject[] resposta = new JSONObject[1];
        VolleyController.getInstance(context).makeRequest(metodo, context.getString(R.string.server_url_webservices) + caminho, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                resposta[0] = response;
            }

            @Override
            public void onError(ErrorMessage error) {
                throw new AssertionError(error.getMessage());
            }
        });
        aguardar(() -> resposta[0] != null);
        return resposta[0];
    }

    /**
     * Taps that item of the main screen's drawer and runs the looper for the second the follow-up
     * lists wait for their GPS poll; gives the list the new screen shows.
     */
    public static RecyclerView abrirPelaGaveta(NavigationActivity navegacao, int item, int lista) {
        Menu menu = ((NavigationView) navegacao.findViewById(R.id.nav_view)).getMenu();
        navegacao.onNavigationItemSelected(menu.findItem(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return navegacao.findViewById(lista);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void aguardar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 10_000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condição não atendida em 10 s", condicao.getAsBoolean());
    }

    /** Lays the view out on a 480x800 screen and gives the text of every TextView shown in it. */
    public static List<String> textos(View raiz) {
        raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 480, 800);
        List<String> textos = new ArrayList<>();
        juntar(raiz, textos);
        return textos;
    }

    private static void juntar(View view, List<String> textos) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            textos.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                juntar(((ViewGroup) view).getChildAt(i), textos);
    }

    /** The first view of that type in the tree, depth first. */
    public static <T extends View> T encontrar(View view, Class<T> tipo) {
        if (tipo.isInstance(view))
            return tipo.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T achado = encontrar(((ViewGroup) view).getChildAt(i), tipo);
                if (achado != null)
                    return achado;
            }
        return null;
    }
}
