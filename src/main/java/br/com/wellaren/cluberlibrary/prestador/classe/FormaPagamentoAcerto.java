/*
 * Settlement payment method built on TipoPagamentoAcerto. Only TipoPagamentoAcertoID 1 is treated
 * as a card, which selects the card number as the description and the card icon as the drawable.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.Serializable;

public class FormaPagamentoAcerto extends TipoPagamentoAcerto implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto";

    private CartaoCredito objCartaoCredito;
    private String BandeiraCartaoImg;

    public CartaoCredito getCartaoCredito() { return objCartaoCredito; }
    public String getBandeiraCartaoImg() { return BandeiraCartaoImg; }

    public boolean isCartao() {
        return this.TipoPagamentoAcertoID == 1;
    }

    public String getDescricao() {
        return (isCartao() ? objCartaoCredito.getNumeroCartao() : TipoPagamentoAcertoDesc);
    }

    /**
     * Returns the card icon for ID 1 and 0 for every other ID; getDrawable maps 0 to null.
     */
    public int getDrawableRes() {
        if (isCartao() || this.TipoPagamentoAcertoID == 1)
            return R.drawable.ic_credit_card;
        return 0;
    }

    /**
     * Any failure while loading the drawable is printed and turned into a null result.
     */
    public Drawable getDrawable(Resources res) {
        try {
            final int drawableRes = getDrawableRes();
            return (drawableRes > 0 ? ResourcesCompat.getDrawable(res, drawableRes, null) : null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
