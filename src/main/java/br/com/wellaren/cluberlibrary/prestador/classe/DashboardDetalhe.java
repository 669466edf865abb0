package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Weekly detail of the provider's earnings, built by Gson from JSON: one Semana per week, each
 * with its days. Semana is Serializable so a page can take it as an argument.
 */
public class DashboardDetalhe {

    private List<Semana> lstSemana;

    public List<Semana> getLstSemana() {
        return lstSemana;
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Gson returns null for null or empty input.
     */
    public static DashboardDetalhe decodeJson(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, DashboardDetalhe.class);
    }

    /**
     * One week, from DataInicio to DataFim, with its totals and one Dia per day.
     */
    public static class Semana implements Serializable {
        private Date DataInicio;
        private Date DataFim;
        private double ValorTotal;
        private int QuantidadeSolicitacoes;
        private List<Dia> lstDia;

        public Date getDataInicio() {
            return DataInicio;
        }

        public Date getDataFim() {
            return DataFim;
        }

        public double getValorTotal() {
            return ValorTotal;
        }

        public int getQuantidadeSolicitacoes() {
            return QuantidadeSolicitacoes;
        }

        public List<Dia> getLstDia() {
            return lstDia;
        }
    }

    /**
     * Earnings and number of requests of one day.
     */
    public static class Dia implements Serializable {
        private Date Data;
        private double Valor;
        private int QuantidadeSolicitacoes;

        public Date getData() {
            return Data;
        }

        public double getValor() {
            return Valor;
        }

        public int getQuantidadeSolicitacoes() {
            return QuantidadeSolicitacoes;
        }
    }
}
