package br.com.wellaren.cluberlibrary.prestador.location;

/**
 * Address found for a CEP (postal code) by one of the web services of CepWebApiRequest. The
 * state is what the service returned: usually the abbreviation (UF), possibly the full name.
 */
public class CepWebApi {

    private String logradouro;
    private String bairro;
    private String cidade;
    private String estado;
    private String cep;

    public CepWebApi(String endereco, String bairro, String cidade, String estado, String cep) {
        this.logradouro = endereco;
        this.bairro = bairro;
        this.cidade = cidade;
        this.estado = estado;
        this.cep = cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public String getEstado() {
        return estado;
    }

    @Override
    public String toString() {
        return "CepWebApi{" +
                "logradouro='" + logradouro + '\'' +
                ", bairro='" + bairro + '\'' +
                ", cidade='" + cidade + '\'' +
                ", estado='" + estado + '\'' +
                ", cep='" + cep + '\'' +
                '}';
    }
}
