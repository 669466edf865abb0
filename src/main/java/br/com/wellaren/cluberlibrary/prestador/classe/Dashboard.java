package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

/**
 * Earnings, points and settlement summary of the provider, built by Gson from JSON. The field
 * names, underscores included, are the JSON keys. It travels as a Serializable extra under
 * EXTRA_KEY.
 */
public class Dashboard implements Serializable {

    public static String EXTRA_KEY = Dashboard.class.getName();

    private double Saldo;
    private int Pontos;
    private int Suspensoes;
    private int QuantidadeIsencoes;
    private double PorcentagemJobAceitou;
    private double ValorDia;
    private double ValorSemana;
    private double ValorMes;

    private long TipoAcertoID; // [1=Pré-pago|2=Pós-pago]
    private String TipoAcertoDesc;
    private boolean RecargaAtiva;
    private double PrePago_LimiteNegativo;
    private double PosPago_Valor;
    private int PosPago_PeriodicidadeDias;
    private Date PosPago_DataVencimento;

    public double getSaldo() {
        return Saldo;
    }

    public int getPontos() {
        return Pontos;
    }

    public int getSuspensoes() {
        return Suspensoes;
    }

    public int getQuantidadeIsencoes() {
        return QuantidadeIsencoes;
    }

    public double getPorcentagemJobAceitou() {
        return PorcentagemJobAceitou;
    }

    public double getValorDia() {
        return ValorDia;
    }

    public double getValorSemana() {
        return ValorSemana;
    }

    public double getValorMes() {
        return ValorMes;
    }

    public long getTipoAcertoID() {
        return TipoAcertoID;
    }

    public String getTipoAcertoDesc() {
        return TipoAcertoDesc;
    }

    public boolean isRecargaAtiva() {
        return RecargaAtiva;
    }

    public double getPrePago_LimiteNegativo() {
        return PrePago_LimiteNegativo;
    }

    public double getPosPago_Valor() {
        return PosPago_Valor;
    }

    /**
     * Post-paid settlement period and next due date, for example "A cada 7 dias, vencimento em
     * 15/05/2024". A missing due date shows as "--".
     */
    public String getPeriodicidadeVencimento(Resources res) {
        String periodicidade = res.getQuantityString(R.plurals.dias, PosPago_PeriodicidadeDias, PosPago_PeriodicidadeDias);
        String vencimento = PosPago_DataVencimento == null ? "--" : AppUtil.formatDate(PosPago_DataVencimento);
        return res.getString(R.string.dashboard_periodicidade_vencimento, periodicidade, vencimento);
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Gson returns null for null or empty input.
     */
    public static Dashboard decodeJson(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, Dashboard.class);
    }
}
