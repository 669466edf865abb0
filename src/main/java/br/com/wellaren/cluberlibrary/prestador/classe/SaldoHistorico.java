package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One movement of the provider's balance, as PontosHistorico is one of the points: the amount
 * (negative for a debit), the balance after it and its reason.
 */
public class SaldoHistorico {
    private double Valor;
    private double Saldo;
    private Date DataHoraCriacao;
    private String MotivoSaldo;

    public double getValor() {
        return Valor;
    }

    public double getSaldo() {
        return Saldo;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getMotivoSaldo() {
        return MotivoSaldo;
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Returns null, not an empty list, for null or
     * empty JSON.
     */
    public static List<SaldoHistorico> decodeJsonList(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, new TypeToken<ArrayList<SaldoHistorico>>(){}.getType());
    }
}
