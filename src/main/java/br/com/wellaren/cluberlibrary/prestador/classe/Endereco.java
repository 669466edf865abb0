/*
 * Plain serializable address record: the constructor fills it whole and getters read it back. The
 * IDs are boxed Long, so any of them can be null. Java serialization also needs every field type
 * to be serializable, which String and Long are.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.io.Serializable;

public class Endereco implements Serializable {

    private Long EnderecoID;
    private String Logradouro;
    private String Numero;
    private String Complemento;
    private String Bairro;
    private String CEP;
    private Long CidadeID;
    private Long EstadoID;
    private Long PrestadorID;

    /**
     * Assigns the arguments as given, with no checks, so null is accepted for every field. The CEP
     * parameter needs this. because it shadows the field of the same name, while the other
     * parameters differ from their fields in case.
     */
    public Endereco(Long enderecoID, String logradouro, String numero,
                    String complemento, String bairro, String CEP, Long cidadeID,
                    Long estadoID, Long prestadorID) {
        EnderecoID = enderecoID;
        Logradouro = logradouro;
        Numero = numero;
        Complemento = complemento;
        Bairro = bairro;
        this.CEP = CEP;
        CidadeID = cidadeID;
        EstadoID = estadoID;
        PrestadorID = prestadorID;
    }

    public Long getEnderecoID() {
        return EnderecoID;
    }

    public String getLogradouro() {
        return Logradouro;
    }

    public String getNumero() {
        return Numero;
    }

    public String getComplemento() {
        return Complemento;
    }

    public String getBairro() {
        return Bairro;
    }

    public String getCEP() {
        return CEP;
    }

    public Long getCidadeID() {
        return CidadeID;
    }

    public Long getEstadoID() {
        return EstadoID;
    }

    /**
     * Prints every field except PrestadorID. Null values appear as the text null.
     */
    @Override
    public String toString() {
        return "Endereco{" +
                "EnderecoID=" + EnderecoID +
                ", Logradouro='" + Logradouro + '\'' +
                ", Numero='" + Numero + '\'' +
                ", Complemento='" + Complemento + '\'' +
                ", Bairro='" + Bairro + '\'' +
                ", CEP='" + CEP + '\'' +
                ", CidadeID='" + CidadeID + '\'' +
                ", EstadoID=" + EstadoID +
                '}';
    }
}
