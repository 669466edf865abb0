/*
 * shouldAndOpenActivity copies the ads into the intent, and onCreate reads them back. exibir shows
 * the entry at index through the Anuncio's own show, then schedules proximoRunnable after that
 * ad's display time. proximo cancels any pending timer, then either moves to the next entry or
 * finishes. The close button and the timer both go through proximo, so closing an ad by hand
 * restarts the clock for the next one. The main-thread handler is cleared in onDestroy so no timer
 * fires after the screen is gone.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Anuncio;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen ads of a screen (ListaAnuncios.getListaTela), one after another: each stays for its
 * getTempoExibicao() seconds or until closed, and the screen closes after the last. A tap on the
 * ad reports the click and opens its link.
 */
public class AnuncioActivity extends BaseActivity {

    private static final String TAG = AnuncioActivity.class.getSimpleName();

    private ArrayList<Anuncio> anuncios;
    private String tela;
    private int index;
    private Handler handler;

    private View layoutAnuncio;
    private ImageView imgAnuncio;
    private TextView textAnuncio;
    private ImageButton btnFechar;

    /**
     * Opens the screen when there is at least one ad; tela names the screen that asks, for the
     * log. Returns whether it was opened.
     */
    public static boolean shouldAndOpenActivity(Activity activity, List<Anuncio> anuncios, String tela) {
        // Also returns false when the calling screen is finishing, so no ad opens over a screen
        // that is closing.
        if (activity == null || activity.isFinishing() || anuncios == null || anuncios.isEmpty())
            return false;

        Intent intent = new Intent(activity, AnuncioActivity.class);
        // Copied into an ArrayList because the extra must be Serializable and a plain List need
        // not be. Later changes to the caller's list do not reach the ads shown.
        intent.putExtra(Anuncio.EXTRA_KEY, new ArrayList<>(anuncios));
        intent.putExtra(Anuncio.EXTRA_TELA, tela);
        activity.startActivity(intent);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anuncio);

        // Bound to the main looper so proximoRunnable runs on the UI thread, where the views are
        // changed.
        handler = new Handler(Looper.getMainLooper());
        anuncios = (ArrayList<Anuncio>) getIntent().getSerializableExtra(Anuncio.EXTRA_KEY);
        tela = getIntent().getStringExtra(Anuncio.EXTRA_TELA);

        layoutAnuncio = findViewById(R.id.anuncio_layout);
        imgAnuncio = findViewById(R.id.anuncio_img);
        textAnuncio = findViewById(R.id.anuncio_text);
        btnFechar = findViewById(R.id.anuncio_btn_fechar);

        // The tap reports the ad at the current index, the one on screen.
        layoutAnuncio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anuncios.get(index).click(AnuncioActivity.this);
            }
        });
        btnFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proximo();
            }
        });

        // Covers a launch without the extra or with an empty list. Returning here skips exibir,
        // whose get(0) would throw.
        if (anuncios == null || anuncios.isEmpty()) {
            finish();
            return;
        }

        index = 0;
        exibir();
    }

    private void exibir() {
        Anuncio anuncio = anuncios.get(index);
        LogUtil.d(TAG, "exibir: anuncio " + anuncio.getAnuncioID() + " da tela " + tela);

        anuncio.show(this, layoutAnuncio, imgAnuncio, textAnuncio);

        // Only one timer is ever pending, even when exibir runs again before the previous one
        // fired.
        handler.removeCallbacks(proximoRunnable);
        // Seconds to milliseconds: a display time of 5 gives 5000 ms. The 1000L makes the product
        // a long, so a large value cannot overflow int.
        handler.postDelayed(proximoRunnable, anuncio.getTempoExibicao() * 1000L);
    }

    private void proximo() {
        handler.removeCallbacks(proximoRunnable);

        // Example: with 3 ads and index 2, 3 < 3 is false, so the screen finishes instead of
        // advancing.
        if (index + 1 < anuncios.size()) {
            index++;
            exibir();
        } else {
            finish();
        }
    }

    private Runnable proximoRunnable = new Runnable() {
        @Override
        public void run() {
            proximo();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is set in onCreate before the early return, so it is never null here.
        handler.removeCallbacks(proximoRunnable);
    }
}
