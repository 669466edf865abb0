/*
 * A Serializable client record with getters only and no constructor or setters. Its fields keep
 * Java defaults unless something fills them reflectively, for example deserialization. Through
 * Listable it exposes ClienteID as the id and ClienteNome as the label.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

import java.io.Serializable;

public class Cliente implements Serializable, Listable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.Cliente";
    private long ClienteID;
    private String ClienteNome;
    private String Celular;
    private String Email;
    private String Senha;
    private String Foto;
    private String fcmID;
    private String Plataforma;
    private boolean TelefoneValido;
    private long CidadeID;
    private double NotaMedia;
    private double Saldo;
    /**
     * A boxed Long, unlike the other IDs, so it can be null. Unboxing it into a primitive long at
     * a call site then throws a NullPointerException.
     */
    private Long GeneroUsuarioID;
    private long StatusClienteID;
    private String CPFouCNPJ;
    /**
     * Typed as long rather than boolean, so callers compare numbers instead of testing a flag.
     */
    private long Ativo;
    private long FiltroFeminino;

    public long getClienteID() {
        return ClienteID;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getCelular() {
        return Celular;
    }

    public String getEmail() {
        return Email;
    }

    public String getSenha() {
        return Senha;
    }

    public String getFoto() {
        return Foto;
    }

    public String getFcmID() {
        return fcmID;
    }

    public String getPlataforma() {
        return Plataforma;
    }

    public Long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public long getStatusClienteID() {
        return StatusClienteID;
    }

    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }

    public long getAtivo() {
        return Ativo;
    }

    public long getFiltroFeminino() {
        return FiltroFeminino;
    }

    /**
     * Leaves out TelefoneValido, CidadeID, NotaMedia, Saldo and FiltroFeminino.
     */
    @Override
    public String toString() {
        return "Cliente{" +
                "ClienteID=" + ClienteID +
                ", ClienteNome='" + ClienteNome + '\'' +
                ", Celular='" + Celular + '\'' +
                ", Email='" + Email + '\'' +
                ", Senha='" + Senha + '\'' +
                ", Foto='" + Foto + '\'' +
                ", fcmID='" + fcmID + '\'' +
                ", Plataforma='" + Plataforma + '\'' +
                ", GeneroUsuarioID=" + GeneroUsuarioID +
                ", StatusClienteID=" + StatusClienteID +
                ", CPFouCNPJ='" + CPFouCNPJ + '\'' +
                ", Ativo=" + Ativo +
                '}';
    }

    /**
     * Same value as getClienteID.
     */
    @Override
    public long getId() {
        return ClienteID;
    }

    /**
     * Returns the name as stored, possibly null.
     */
    @Override
    public String getLabel() {
        return this.ClienteNome;
    }

    public boolean isTelefoneValido() {
        return TelefoneValido;
    }

    public double getNotaMedia() {
        return NotaMedia;
    }

    public double getSaldo() {
        return Saldo;
    }

    public long getCidadeID() {
        return CidadeID;
    }
}
