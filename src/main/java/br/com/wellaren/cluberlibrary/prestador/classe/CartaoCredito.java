/*
 * A Serializable payment-card record with getters only and a static string key named after the
 * class. getTipoCartaoText maps the single-letter TipoCartao code to a localized credit or debit
 * label.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.Serializable;

public class CartaoCredito implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.CartaoCredito";
    private long CartaoCreditoID;
    private String NumeroCartao;
    private String NomeNoCartao;
    private String ValidadeMes;
    private String ValidadeAno;
    private String CvvCartao;
    private String TipoCartao;
    private boolean Padrao;

    public long getCartaoCreditoID() {
        return CartaoCreditoID;
    }

    public String getNumeroCartao() {
        return NumeroCartao;
    }

    public String getNomeNoCartao() {
        return NomeNoCartao;
    }

    public String getValidadeMes() {
        return ValidadeMes;
    }

    public String getValidadeAno() {
        return ValidadeAno;
    }

    public String getCvvCartao() {
        return CvvCartao;
    }

    public String getTipoCartao() {
        return TipoCartao;
    }

    @Override
    public String toString() {
        return "CartaoCredito{" +
                "CartaoCreditoID=" + CartaoCreditoID +
                ", NumeroCartao='" + NumeroCartao + '\'' +
                ", NomeNoCartao='" + NomeNoCartao + '\'' +
                ", ValidadeMes='" + ValidadeMes + '\'' +
                ", ValidadeAno='" + ValidadeAno + '\'' +
                ", CvvCartao='" + CvvCartao + '\'' +
                ", TipoCartao='" + TipoCartao + '\'' +
                ", Padrao=" + Padrao +
                '}';
    }

    /**
     * Returns an empty string when TipoCartao is null or empty. "C" in either case maps to the
     * credit label, and every other non-empty value maps to debit, so "c" gives credit while "D"
     * or "X" give debit.
     */
    public String getTipoCartaoText(Resources resources) {
        String ret = "";
        if (!TextUtils.isEmpty(this.TipoCartao)) {
            ret = resources.getString((TipoCartao.equalsIgnoreCase("C"))
                    ? R.string.cartao_tipo_credito
                    : R.string.cartao_tipo_debito);
        }
        return ret;
    }
}
