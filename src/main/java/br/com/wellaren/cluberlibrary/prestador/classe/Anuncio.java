/*
 * Models an ad banner and handles both its display and its taps. show() reports a view to
 * AnuncioService while the app is visible, then renders either the text or the image into the
 * given views. click() reports the tap to the same service and opens the hyperlink when one is
 * set. The service learns which ad and which action from the EXTRA_ANUNCIO_ID and EXTRA_MODE
 * extras.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.service.AnuncioService;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Serializable;

public class Anuncio implements Serializable {

    public static String EXTRA_KEY = Anuncio.class.getName();
    public static String EXTRA_ANUNCIO_ID = "EXTRA_ANUNCIO_ID";
    public static String EXTRA_TELA = "EXTRA_TELA";

    private long AnuncioID;
    private String Imagem;
    private String Texto;
    private String Hyperlink;
    private int TempoExibicao;

    public long getAnuncioID() {
        return AnuncioID;
    }

    public String getImagem() {
        return Imagem;
    }

    public String getTexto() {
        return Texto;
    }

    public String getHyperlink() {
        return Hyperlink;
    }

    public int getTempoExibicao() {
        // A zero or negative stored time falls back to 30, so a decoded 0 gives 30 while 15 stays
        // 15.
        return TempoExibicao <= 0 ? 30 : TempoExibicao;
    }

    //
    // Publics
    //

    /**
     * Monta a visualização do anúncio.
     */
    public void show(
            Context context,
            View viewParent, ImageView viewImage, TextView viewTextContent) {

        // startService can throw IllegalStateException when the system refuses to start a service.
        // Here it is only logged, so the banner below is still shown.
        try {
            // A view is reported only while the application is visible.
            if (MyLifecycleHandler.isApplicationVisible()) {
                Intent intent = new Intent(context, AnuncioService.class);
                intent.putExtra(EXTRA_ANUNCIO_ID, AnuncioID);
                intent.putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_SHOW);
                context.startService(intent);
            }
        }
        catch (IllegalStateException ed) {
            ed.printStackTrace();
        }

        viewParent.setVisibility(View.VISIBLE);

        // Both views have their visibility set on every call, so reusing them for another ad
        // leaves no stale content. An empty image URL means a text-only ad.
        if (TextUtils.isEmpty(Imagem)) {
            viewImage.setVisibility(View.GONE);
            viewTextContent.setVisibility(View.VISIBLE);
            viewTextContent.setText(Texto);
        }
        else {
            viewImage.setVisibility(View.VISIBLE);
            viewTextContent.setVisibility(View.GONE);
            // Glide shows a half-size thumbnail first and keeps the decoded image in its disk
            // cache.
            Glide.with(context)
                    .load(Imagem)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(viewImage);
        }
    }

    /**
     * Caso o banner possua alguma ação, deve ser acessado o link de ação.
     */
    public void click(Context context) {

        // The tap is reported before any link is opened.
        Intent intent = new Intent(context, AnuncioService.class);
        intent.putExtra(EXTRA_ANUNCIO_ID, AnuncioID);
        intent.putExtra(AnuncioService.EXTRA_MODE, AnuncioService.MODE_CLICK);
        context.startService(intent);

        // An ad without a hyperlink only reports the tap.
        if (!TextUtils.isEmpty(Hyperlink))
            AppUtil.openWebPage(context, Hyperlink);
    }
}
