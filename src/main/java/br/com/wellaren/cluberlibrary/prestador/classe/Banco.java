/*
 * Bank entry that can appear in pick lists through Listable. Its database ID serves as the list
 * id, and its label joins the bank code and name.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

/**
 * Cadastro de bancos.
 */
public class Banco implements Listable {

    private long BancoID;
    private int BancoCode;
    private String BancoDesc;

    public Banco(long bancoID, int bancoCode, String bancoDesc) {
        BancoID = bancoID;
        BancoCode = bancoCode;
        BancoDesc = bancoDesc;
    }

    public long getBancoID() {
        return BancoID;
    }

    public int getBancoCode() {
        return BancoCode;
    }

    public String getBancoDesc() {
        return BancoDesc;
    }

    @Override
    public String toString() {
        return "Banco{" +
                "BancoID=" + BancoID +
                ", BancoCode=" + BancoCode +
                ", BancoDesc='" + BancoDesc + '\'' +
                '}';
    }

    @Override
    public long getId() {
        // The database ID, not the bank code, identifies the entry.
        return BancoID;
    }

    @Override
    public String getLabel() {
        // Joins the code and name, so code 1 with name X gives "1 - X". The code is printed
        // without zero padding.
        return String.valueOf(BancoCode) + " - " + BancoDesc;
    }
}
