package br.com.wellaren.cluberlibrary.prestador.classe;

import java.util.List;

/**
 * Chat header (request status, client and administrator) plus the messages of one request, built
 * by Gson from JSON.
 */
public class UsuariosMensagemChat {

    private long StatusSolicitacaoID;
    private String ClienteNome;
    private String ClienteFoto;
    private String AdministradorNome;
    private String AdministradorFoto;
    private List<MensagemChat> lstMensagemChat;

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getClienteFoto() {
        return ClienteFoto;
    }

    public String getAdministradorNome() {
        return AdministradorNome;
    }

    public String getAdministradorFoto() {
        return AdministradorFoto;
    }

    /**
     * Null when the JSON has no messages.
     */
    public List<MensagemChat> getLstMensagemChat() {
        return lstMensagemChat;
    }
}
