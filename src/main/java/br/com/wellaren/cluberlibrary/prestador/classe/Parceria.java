/*
 * Describes a partnership between a client or provider and a partner, with its card, due day,
 * status and the partner record in objParceiroEndereco. The status ID alone decides isValido and
 * isCancelado, while the embedded Parceiro supplies the discount terms that ParceriaMovimento
 * copies.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class Parceria implements Serializable {
    public static final String EXTRA_KEY = Parceria.class.getName();

    public static final String EXTRA_PARCERIA_ID = "EXTRA_PARCERIA_ID";

    private long ParceriaID;
    private long TipoClientePrestadorID;
    private long ClienteID;
    private long CartaoCreditoID;
    private long PrestadorID;
    private long TipoParceiroID;
    private long StatusParceriaID;
    private boolean Ativo;
    private long ParceiroID;
    private int DiaVencimento;
    private String TipoParceiroDesc;
    private String StatusParceriaDesc;
    private String NumeroCartao;
    /**
     * ParceriaMovimento.setDadosParceria reads TipoDesconto and Desconto from this object and
     * throws NullPointerException if it is null.
     */
    private Parceiro objParceiroEndereco;

    public long getParceriaID() {
        return ParceriaID;
    }

    public long getTipoClientePrestadorID() {
        return TipoClientePrestadorID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public long getCartaoCreditoID() {
        return CartaoCreditoID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public long getTipoParceiroID() {
        return TipoParceiroID;
    }

    public long getStatusParceriaID() {
        return StatusParceriaID;
    }

    public boolean isAtivo() {
        return Ativo;
    }

    public long getParceiroID() {
        return ParceiroID;
    }

    public int getDiaVencimento() {
        return DiaVencimento;
    }

    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }

    public String getStatusParceriaDesc() {
        return StatusParceriaDesc;
    }

    public String getNumeroCartao() {
        return NumeroCartao;
    }

    public Parceiro getObjParceiroEndereco() {
        return objParceiroEndereco;
    }

    /**
     * Accepts status IDs 1, 5 and 6; every ID isCancelado accepts is also accepted here, so a
     * cancelled partnership still counts as valid.
     */
    public boolean isValido() {
        return StatusParceriaID == 1 || StatusParceriaID == 5 || StatusParceriaID == 6;
    }

    /**
     * True only for status IDs 5 and 6, a subset of isValido's set; status 1 is valid but not
     * cancelled.
     */
    public boolean isCancelado() {
        return StatusParceriaID == 5 || StatusParceriaID == 6;
    }


}
