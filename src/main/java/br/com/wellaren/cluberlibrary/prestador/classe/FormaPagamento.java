/*
 * Payment method built on TipoPagamento, whose TipoPagamentoID, TipoPagamentoDesc and
 * PossePagamento fields drive every check here. isCartao, isDinheiro and isViaApp feed
 * getDescricao and getDrawableRes, and getDrawable turns the resource id into a Drawable.
 * newFaturado builds a variant with no card attached.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.Serializable;

public class FormaPagamento extends TipoPagamento implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamento";

    private CartaoCredito objCartaoCredito;
    private String BandeiraCartaoImg;

    public CartaoCredito getCartaoCredito() {
        return objCartaoCredito;
    }

    public String getBandeiraCartaoImg() {
        return BandeiraCartaoImg;
    }

    @Override
    public String toString() {
        return "FormaPagamento{" +
                "objCartaoCredito=" + objCartaoCredito +
                ", TipoPagamentoID=" + TipoPagamentoID +
                ", TipoPagamentoDesc='" + TipoPagamentoDesc + '\'' +
                '}';
    }

    /**
     * IDs 1 and 3 count as card types. That makes getDescricao read the card number and
     * getDrawableRes pick the card icon.
     */
    public boolean isCartao() {
        return (this.TipoPagamentoID == 1 || this.TipoPagamentoID == 3);
    }

    public boolean isDinheiro() {
        return this.TipoPagamentoID == 5;
    }

    public boolean isViaApp() { return this.PossePagamento == 3; }

    public String getDescricao() {
        // For card types the text comes from objCartaoCredito.getNumeroCartao, so those instances
        // need the card object set. Other types show TipoPagamentoDesc.
        return (isCartao() ? objCartaoCredito.getNumeroCartao() : TipoPagamentoDesc);
    }

    /**
     * ID 4 shares the card icon without being a card type. A result of 0 means no icon, as for ID
     * 2 from newFaturado.
     */
    public int getDrawableRes() {
        if (isCartao() || this.TipoPagamentoID == 4)
            return R.drawable.ic_credit_card;
        if (this.TipoPagamentoID == 5)
            return R.drawable.ic_money_bill_wave;
        return 0;
    }

    /**
     * Returns null when there is no icon or when the lookup throws; the exception is only printed.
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

    /**
     * Sets ID 2, the tipo_pagamento_faturado text and no card, so isCartao is false and
     * getDescricao returns that text.
     */
    public static FormaPagamento newFaturado(Resources res) {
        FormaPagamento obj = new FormaPagamento();
        obj.TipoPagamentoID = 2;
        obj.TipoPagamentoDesc = res.getString(R.string.tipo_pagamento_faturado);
        obj.objCartaoCredito = null;
        return obj;
    }

}
