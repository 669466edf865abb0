/*
 * Holds one award campaign parsed from JSON with the same Gson date pattern used elsewhere in the
 * package. QtdeFinalizadas and QtdeAceitas act as targets, and the two progress fields hold the
 * amounts reached so far. The getters cap progress at the targets, isOK checks that both targets
 * are met, and getPremioText picks a localized prize description from TipoPremio.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CampanhaPremiacao {
    private long CampanhaPremiacaoID;
    private int TipoPremio;
    private double ValorPremio;
    private Date DataHoraInicio;
    private Date DataHoraFim;
    private long FilialID;
    private long RegiaoID;
    private long CidadeID;
    private Date DataHoraCriacao;
    private long AdministradorID;
    private int QtdeFinalizadas;
    private int QtdeAceitas;
    private int QtdeFinalizadasProgresso;
    private int QtdeAceitasProgresso;

    public long getCampanhaPremiacaoID() {
        return CampanhaPremiacaoID;
    }

    public int getTipoPremio() {
        return this.TipoPremio;
    }

    public double getValorPremio() {
        return ValorPremio;
    }

    public Date getDataHoraInicio() {
        return DataHoraInicio;
    }

    public Date getDataHoraFim() {
        return DataHoraFim;
    }

    public long getFilialID() {
        return FilialID;
    }

    public long getRegiaoID() {
        return RegiaoID;
    }

    public long getCidadeID() {
        return CidadeID;
    }

    public Date getDataHoraCriacao() {
        return this.DataHoraCriacao;
    }

    public long getAdministradorID() {
        return this.AdministradorID;
    }

    public int getQtdeFinalizadas() {
        return QtdeFinalizadas;
    }

    public int getQtdeAceitas() {
        return QtdeAceitas;
    }

    /**
     * Caps progress at the target, so progress 7 against a target of 5 returns 5. Progress below
     * the target is returned unchanged.
     */
    public int getQtdeFinalizadasProgressoOrMin() {
        return Math.min(this.QtdeFinalizadasProgresso, this.QtdeFinalizadas);
    }

    public int getQtdeAceitasProgressoOrMin() {
        return Math.min(this.QtdeAceitasProgresso, this.QtdeAceitas);
    }

    /**
     * Both counters must reach their targets. A target of 0 counts as met whenever the progress is
     * non-negative.
     */
    public boolean isOK() {
        return this.QtdeFinalizadasProgresso >= this.QtdeFinalizadas
                && this.QtdeAceitasProgresso >= this.QtdeAceitas;
    }

    /**
     * TipoPremio 1 gives a fixed currency amount, 2 a percentage of the total, and 3 a percentage
     * of the repasse. Any other type returns null, so callers must handle a missing text.
     */
    public String getPremioText(Resources resources) {
        String ret = null;
        if (this.TipoPremio == 1) {
            ret = resources.getString(R.string.campanha_premiacao_text_premio_valor_fixo
                    , resources.getString(R.string.valor, resources.getString(R.string.moeda), this.ValorPremio));
        }
        else if (this.TipoPremio == 2) {
            ret = resources.getString(R.string.campanha_premiacao_text_premio_percentual_total
                    , resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(this.ValorPremio, 0, 2)));
        }
        else if (this.TipoPremio == 3) {
            ret = resources.getString(R.string.campanha_premiacao_text_premio_percentual_repasse
                    , resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(this.ValorPremio, 0, 2)));
        }
        return ret;
    }

    public static CampanhaPremiacao decodeJson(String json) {
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return gson.fromJson(json, CampanhaPremiacao.class);
    }

    /**
     * The TypeToken keeps the element type so that Gson builds CampanhaPremiacao objects rather
     * than maps.
     */
    public static List<CampanhaPremiacao> decodeJsonList(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return gson.fromJson(json, new TypeToken<ArrayList<CampanhaPremiacao>>(){}.getType());
    }
}
