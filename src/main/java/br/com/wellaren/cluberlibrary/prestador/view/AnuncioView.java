package br.com.wellaren.cluberlibrary.prestador.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.classe.Anuncio;

import java.util.List;

/**
 * Footer banner: shows the ads of the list one at a time, each for its getTempoExibicao()
 * seconds, in a loop. A tap reports the click and opens the ad's link. No ads hide the view.
 */
public class AnuncioView extends FrameLayout {

    private ImageView viewImage;
    private TextView viewText;

    private List<Anuncio> mAnuncios;
    private int mIndex;

    public AnuncioView(Context context, AttributeSet attrs) {
        super(context, attrs);

        viewImage = new ImageView(context);
        viewImage.setAdjustViewBounds(true);
        viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(viewImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        viewText = new TextView(context);
        viewText.setGravity(Gravity.CENTER);
        addView(viewText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Anuncio anuncio = getAnuncioAtual();
                if (anuncio != null) anuncio.click(getContext());
            }
        });
    }

    /**
     * Replaces the ads and starts again from the first. Null or empty hides the view.
     */
    public void setAnuncios(List<Anuncio> anuncios) {
        removeCallbacks(proximoRunnable);
        mAnuncios = anuncios;
        mIndex = 0;

        if (anuncios == null || anuncios.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            exibir();
        }
    }

    private Anuncio getAnuncioAtual() {
        return (mAnuncios == null || mAnuncios.isEmpty()) ? null : mAnuncios.get(mIndex);
    }

    /**
     * Shows the current ad (Anuncio.show makes this view visible) and, with more than one ad,
     * schedules the next.
     */
    private void exibir() {
        Anuncio anuncio = getAnuncioAtual();
        anuncio.show(getContext(), this, viewImage, viewText);
        agendarProximo();
    }

    private void agendarProximo() {
        removeCallbacks(proximoRunnable);
        Anuncio anuncio = getAnuncioAtual();
        if (anuncio != null && mAnuncios.size() > 1) {
            postDelayed(proximoRunnable, anuncio.getTempoExibicao() * 1000L);
        }
    }

    private Runnable proximoRunnable = new Runnable() {
        @Override
        public void run() {
            mIndex = (mIndex + 1) % mAnuncios.size();
            exibir();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        agendarProximo();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(proximoRunnable);
        super.onDetachedFromWindow();
    }
}
