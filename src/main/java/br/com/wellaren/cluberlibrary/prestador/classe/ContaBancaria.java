package br.com.wellaren.cluberlibrary.prestador.classe;

/**
 * The provider's bank account, built by Gson from JSON. ContaBancariaID is boxed, so an account
 * not yet saved has a null id.
 */
public class ContaBancaria {

    private Long ContaBancariaID;
    private long PrestadorID;
    private String NomeFavorecido;
    private String CPFouCNPJ;
    private long BancoID;
    private String Agencia;
    private String Conta;
    private String Digito;
    private String TipoOperacao; // [CC=Conta corrente|CP=Conta poupança]

    public Long getContaBancariaID() {
        return ContaBancariaID;
    }

    public String getNomeFavorecido() {
        return NomeFavorecido;
    }

    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }

    public long getBancoID() {
        return BancoID;
    }

    public String getAgencia() {
        return Agencia;
    }

    public String getConta() {
        return Conta;
    }

    public String getDigito() {
        return Digito;
    }

    public String getTipoOperacao() {
        return TipoOperacao;
    }
}
