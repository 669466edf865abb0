/*
 * Describes provider suspension rules in five groups: overall points, points within a period,
 * consecutive points lost, overall suspensions and suspensions within a period. It also carries a
 * FilialID, RegiaoID and CidadeID. Each group has an on/off flag, a threshold count, a
 * temporary-suspension flag, a days-or-hours unit with its amount, and a points figure. Getters
 * expose every field read-only. Each group has a text method that turns its fields into a
 * localized sentence using Resources string and plural lookups. The text methods only read fields,
 * so they can be called in any order.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;

public class ConfigSuspensao {

    private long ConfigSuspensaoID;
    // PontuacaoGeral
    private boolean PtsGeralSuspende;
    /**
     * Threshold that getPtsGeralSuspensaoText puts into its sentence. The Periodo and Seguidos
     * groups use their Qtde fields the same way.
     */
    private int PtsGeralQtde;
    private boolean PtsGeralSuspensaoTemporaria;
    private int PtsGeralDiasOuHoras; // [1=Dias|2=Horas]
    /**
     * Amount in the unit chosen by PtsGeralDiasOuHoras. It is also the plural quantity, so 1 and 3
     * may select different word forms.
     */
    private int PtsGeralValorDiasOuHoras;
    /**
     * Passed into the temporary sentence with no zero check. The GanhaPontos fields work
     * differently: they add a line only when above 0.
     */
    private int PtsGeralVoltarPontos;
    // PontuacaoPorPeriodo
    private boolean PtsPeriodoSuspende;
    private int PtsPeriodoQtde;
    /**
     * Second format argument, after PtsPeriodoQtde, in both forms of the period text.
     */
    private int PtsPeriodoQtdeDias;
    private boolean PtsPeriodoSuspensaoTemporaria;
    private int PtsPeriodoDiasOuHoras; // [1=Dias|2=Horas]
    private int PtsPeriodoValorDiasOuHoras;
    private int PtsPeriodoGanhaPontos;
    // PontuacaoSeguidos
    private boolean PtsSeguidosPerdaSuspende;
    private int PtsSeguidosQtde;
    private boolean PtsSeguidosSuspensaoTemporaria;
    private int PtsSeguidosDiasOuHoras; // [1=Dias|2=Horas]
    private int PtsSeguidosValorDiasOuHoras;
    private int PtsSeguidosGanhaPontos;
    // SuspensaoGeral
    private boolean SuspGeral;
    private int SuspGeralQtde;
    private boolean SuspGeralSuspensaoTemporaria;
    private int SuspGeralDiasOuHoras; // [1=Dias|2=Horas]
    private int SuspGeralDiasOuHorasValor;
    private int SuspGeralVoltarPontos;
    // SuspensaoPorPeriodo
    private boolean SuspPeriodo;
    private int SuspPeriodoQtde;
    private int SuspPeriodoQtdeDias;
    private boolean SuspPeriodoSuspensaoTemporaria;
    private int SuspPeriodoDiasOuHoras; // [1=Dias|2=Horas]
    private int SuspPeriodoDiasOuHorasValor;
    private int SuspPeriodoGanhaPontos;

    private long FilialID;
    private long RegiaoID;
    private long CidadeID;

    public long getConfigSuspensaoID() {
        return ConfigSuspensaoID;
    }

    // PontuacaoGeral
    public boolean isPtsGeralSuspende() {
        return PtsGeralSuspende;
    }

    public int getPtsGeralQtde() {
        return PtsGeralQtde;
    }

    public boolean isPtsGeralSuspensaoTemporaria() {
        return PtsGeralSuspensaoTemporaria;
    }

    public int getPtsGeralDiasOuHoras() {
        return PtsGeralDiasOuHoras;
    }

    public int getPtsGeralValorDiasOuHoras() {
        return PtsGeralValorDiasOuHoras;
    }

    public int getPtsGeralVoltarPontos() {
        return PtsGeralVoltarPontos;
    }

    // PontuacaoPorPeriodo
    public boolean isPtsPeriodoSuspende() {
        return PtsPeriodoSuspende;
    }

    public int getPtsPeriodoQtde() {
        return PtsPeriodoQtde;
    }

    public int getPtsPeriodoQtdeDias() {
        return PtsPeriodoQtdeDias;
    }

    public boolean isPtsPeriodoSuspensaoTemporaria() {
        return PtsPeriodoSuspensaoTemporaria;
    }

    public int getPtsPeriodoDiasOuHoras() {
        return PtsPeriodoDiasOuHoras;
    }

    public int getPtsPeriodoValorDiasOuHoras() {
        return PtsPeriodoValorDiasOuHoras;
    }

    public int getPtsPeriodoGanhaPontos() {
        return PtsPeriodoGanhaPontos;
    }

    // PontuacaoSeguidos
    public boolean isPtsSeguidosPerdaSuspende() {
        return PtsSeguidosPerdaSuspende;
    }

    public int getPtsSeguidosQtde() {
        return PtsSeguidosQtde;
    }

    public boolean isPtsSeguidosSuspensaoTemporaria() {
        return PtsSeguidosSuspensaoTemporaria;
    }

    public int getPtsSeguidosDiasOuHoras() {
        return PtsSeguidosDiasOuHoras;
    }

    public int getPtsSeguidosValorDiasOuHoras() {
        return PtsSeguidosValorDiasOuHoras;
    }

    public int getPtsSeguidosGanhaPontos() {
        return PtsSeguidosGanhaPontos;
    }

    // SuspensaoGeral
    public boolean isSuspGeral() {
        return SuspGeral;
    }

    public int getSuspGeralQtde() {
        return SuspGeralQtde;
    }

    public boolean isSuspGeralSuspensaoTemporaria() {
        return SuspGeralSuspensaoTemporaria;
    }

    public int getSuspGeralDiasOuHoras() {
        return SuspGeralDiasOuHoras;
    }

    public int getSuspGeralDiasOuHorasValor() {
        return SuspGeralDiasOuHorasValor;
    }

    public int getSuspGeralVoltarPontos() {
        return SuspGeralVoltarPontos;
    }

    // SuspensaoPorPeriodo
    public boolean isSuspPeriodo() {
        return SuspPeriodo;
    }

    public int getSuspPeriodoQtde() {
        return SuspPeriodoQtde;
    }

    public int getSuspPeriodoQtdeDias() {
        return SuspPeriodoQtdeDias;
    }

    public boolean isSuspPeriodoSuspensaoTemporaria() {
        return SuspPeriodoSuspensaoTemporaria;
    }

    public int getSuspPeriodoDiasOuHoras() {
        return SuspPeriodoDiasOuHoras;
    }

    public int getSuspPeriodoDiasOuHorasValor() {
        return SuspPeriodoDiasOuHorasValor;
    }

    public int getSuspPeriodoGanhaPontos() {
        return SuspPeriodoGanhaPontos;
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

    public String getPtsGeralSuspensaoText(Resources res) {
        // Only the temporary flag decides which sentence is built. PtsGeralSuspende is not read,
        // so text is produced even when that rule is off.
        if (PtsGeralSuspensaoTemporaria) {
            // Any unit other than 1, including 0 from a missing key, selects the horas plural.
            int resDiasOuHO = PtsGeralDiasOuHoras == 1 ? R.plurals.dias : R.plurals.horas;
            // The amount is passed twice: once as the quantity that picks the plural form and once
            // as the format argument. Example: amount 3 with unit 2 gives the horas form for 3,
            // with 3 inserted.
            String diasOuHorasText = res.getQuantityString(resDiasOuHO, PtsGeralValorDiasOuHoras, PtsGeralValorDiasOuHoras);
            // Format arguments in order: the threshold, the unit text, then the points restored.
            return res.getString(R.string.suspensao_regras_text_suspensao_geral_temp, PtsGeralQtde, diasOuHorasText,
                    PtsGeralVoltarPontos);
        }
        // The non-temporary form carries only the threshold.
        return res.getString(R.string.suspensao_regras_text_suspensao_geral, PtsGeralQtde);
    }

    /**
     * Builds the period sentence the way getPtsGeralSuspensaoText builds its own. It adds the
     * period length as an argument and, instead of a points argument, an optional second line.
     */
    public String getPtsPeriodoSuspensaoText(Resources res) {
        if (PtsPeriodoSuspensaoTemporaria) {
            int resDiasOuHO = PtsPeriodoDiasOuHoras == 1 ? R.plurals.dias : R.plurals.horas;
            String diasOuHorasText = res.getQuantityString(resDiasOuHO, PtsPeriodoValorDiasOuHoras, PtsPeriodoValorDiasOuHoras);
            String retorno = res.getString(R.string.suspensao_regras_text_suspensao_periodo_temp,
                    PtsPeriodoQtde, PtsPeriodoQtdeDias, diasOuHorasText);
            // Example: PtsPeriodoGanhaPontos of 0 or below returns the single sentence. A value of
            // 2 appends a newline and the earn-points line, with the suspensao_pontos plural
            // chosen for 2.
            if (PtsPeriodoGanhaPontos > 0) {
                retorno += "\n" + res.getString(R.string.suspensao_regras_text_encerrar_ganhar_pontos,
                        res.getQuantityString(R.plurals.suspensao_pontos, PtsPeriodoGanhaPontos, PtsPeriodoGanhaPontos));
            }
            return retorno;
        }
        // The non-temporary form never includes the earn-points line, even when
        // PtsPeriodoGanhaPontos is above 0.
        return res.getString(R.string.suspensao_regras_text_suspensao_periodo,
                PtsPeriodoQtde, PtsPeriodoQtdeDias);
    }

    /**
     * Same shape as the period text but without the period length. isPtsSeguidosPerdaSuspende is
     * not read here either.
     */
    public String getPtsSeguidosPerdaSuspensaoText(Resources res) {
        if (PtsSeguidosSuspensaoTemporaria) {
            int resDiasOuHO = PtsSeguidosDiasOuHoras == 1 ? R.plurals.dias : R.plurals.horas;
            String diasOuHorasText = res.getQuantityString(resDiasOuHO, PtsSeguidosValorDiasOuHoras, PtsSeguidosValorDiasOuHoras);
            String retorno = res.getString(R.string.suspensao_regras_text_suspensao_pontos_seguidos_temp,
                    PtsSeguidosQtde, diasOuHorasText);
            // The extra line needs both a temporary rule and PtsSeguidosGanhaPontos above 0.
            if (PtsSeguidosGanhaPontos > 0) {
                retorno += "\n" + res.getString(R.string.suspensao_regras_text_encerrar_ganhar_pontos,
                        res.getQuantityString(R.plurals.suspensao_pontos, PtsSeguidosGanhaPontos, PtsSeguidosGanhaPontos));
            }
            return retorno;
        }
        return res.getString(R.string.suspensao_regras_text_suspensao_pontos_seguidos, PtsSeguidosQtde);
    }

    /**
     * Mirrors getPtsGeralSuspensaoText using the suspension-count fields, with
     * SuspGeralVoltarPontos as the last argument and no zero check.
     */
    public String getSuspGeralSuspensaoText(Resources res) {
        if (SuspGeralSuspensaoTemporaria) {
            // As in the other groups, a unit of 1 selects dias and anything else selects horas.
            int resDiasOuHO = SuspGeralDiasOuHoras == 1 ? R.plurals.dias : R.plurals.horas;
            String diasOuHorasText = res.getQuantityString(resDiasOuHO, SuspGeralDiasOuHorasValor, SuspGeralDiasOuHorasValor);
            return res.getString(R.string.suspensao_regras_text_suspensao_por_suspensao_geral_temp, SuspGeralQtde, diasOuHorasText,
                    SuspGeralVoltarPontos);
        }
        return res.getString(R.string.suspensao_regras_text_suspensao_por_suspensao_geral, SuspGeralQtde);
    }

    /**
     * Mirrors getPtsPeriodoSuspensaoText using the suspension-count fields. The earn-points line
     * again needs a temporary rule and SuspPeriodoGanhaPontos above 0.
     */
    public String getSuspPeriodoSuspensaoText(Resources res) {
        if (SuspPeriodoSuspensaoTemporaria) {
            int resDiasOuHO = SuspPeriodoDiasOuHoras == 1 ? R.plurals.dias : R.plurals.horas;
            String diasOuHorasText = res.getQuantityString(resDiasOuHO, SuspPeriodoDiasOuHorasValor, SuspPeriodoDiasOuHorasValor);
            String retorno = res.getString(R.string.suspensao_regras_text_suspensao_por_suspensao_periodo_temp,
                    SuspPeriodoQtde, SuspPeriodoQtdeDias, diasOuHorasText);
            if (SuspPeriodoGanhaPontos > 0) {
                retorno += "\n" + res.getString(R.string.suspensao_regras_text_encerrar_ganhar_pontos,
                        res.getQuantityString(R.plurals.suspensao_pontos, SuspPeriodoGanhaPontos, SuspPeriodoGanhaPontos));
            }
            return retorno;
        }
        // Two arguments: SuspPeriodoQtde, then SuspPeriodoQtdeDias.
        return res.getString(R.string.suspensao_regras_text_suspensao_por_suspensao_periodo, SuspPeriodoQtde, SuspPeriodoQtdeDias);
    }
}
