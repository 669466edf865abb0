/*
 * executar drives one run: it binds the GPS service, deletes that run's old PNGs, opens the
 * launcher intent, then keeps polling the shadow application's queues of started services and
 * activities. Each one found is started or opened, and that resets a quiet clock. abrir opens a
 * screen and has salvar draw it into a numbered PNG. Calls rely on the looper only advancing
 * inside this class's idle calls.
 */
package br.com.wellaren.cluberlibrary.prestador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: AppOpenActivity opened as the launcher opens it, with the stand-in server running
 * (started by the caller). It does the Android system's part, creating each activity and starting
 * each service the app asks for, and saves each screen shown as a PNG in target/screens/. It plays
 * no user: it stops when the app has started nothing new for a few seconds. The PNGs of a run are
 * named after it, e.g. target/screens/novo-02-SplashActivity.png.
 */
public final class Inicio {

    private static final File PASTA = new File("target/screens");

    private Inicio() {
    }

    public static List<Activity> executar(String execucao) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sistema = shadowOf(app);
        List<Activity> telas = new ArrayList<>();
        // Bound before the first screen so any screen that binds the GPS service receives this
        // instance's binder.
        Ambiente.ligarServicoGps();
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AppOpenActivity.class);
        // listFiles gives null when the folder does not exist yet, hence the empty fallback; files
        // of other runs are kept.
        File[] antigas = PASTA.listFiles((pasta, nome) -> nome.startsWith(execucao + "-"));
        for (File antiga : antigas != null ? antigas : new File[0])
            antiga.delete();
        abrir(lancador, telas, execucao);

        // Time of the last new service or screen, in wall-clock time rather than the looper's
        // clock; three quiet seconds end the run.
        long quieto = System.currentTimeMillis();
        while (System.currentTimeMillis() - quieto < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each getNext call takes one intent off its queue, so a pass handles at most one
            // service and one screen, and the rest wait for later passes.
            Intent servico = sistema.getNextStartedService();
            Intent tela = sistema.getNextStartedActivity();
            if (servico != null) {
                iniciarServico(servico);
                quieto = System.currentTimeMillis();
            }
            if (tela != null) {
                abrir(tela, telas, execucao);
                quieto = System.currentTimeMillis();
            }
            pausar();
        }
        return telas;
    }

    @SuppressWarnings("unchecked")
    private static void iniciarServico(Intent intent) {
        try {
            Class<? extends Service> classe = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Creates a fresh instance and delivers one start command with flags 0 and start id 1.
            Robolectric.buildService(classe, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void abrir(Intent intent, List<Activity> telas, String execucao) {
        try {
            Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume; the half-second idle then
            // lets its posted work run before the picture.
            Activity activity = Robolectric.buildActivity(classe, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            telas.add(activity);
            // Numbered by list size after the add, so the first screen is "-01-" and the third
            // "-03-".
            salvar(activity, execucao + String.format("-%02d-", telas.size()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void salvar(Activity activity, String prefixo) {
        // A screen that finished at once is not drawn, yet it keeps its number, so the PNG numbers
        // can skip, e.g. "-01-" missing and "-02-" present.
        if (activity.isFinishing())
            return;
        View raiz = activity.getWindow().getDecorView();
        raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 480, 800);
        Bitmap imagem = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        PASTA.mkdirs();
        try (FileOutputStream saida = new FileOutputStream(new File(PASTA, prefixo + activity.getClass().getSimpleName() + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pausar() {
        try {
            // A real pause so that work on other threads, such as request responses, gets time
            // between passes.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
