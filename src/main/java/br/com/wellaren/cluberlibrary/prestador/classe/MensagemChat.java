/*
 * Holds one chat message: the IDs tying it to a request and to a provider, client or
 * administrator, the text, and sent, received and viewed timestamps. Who a message involves is
 * read from which ID is positive, and that drives both the label text and whether the message
 * counts as sent.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.Serializable;
import java.util.Date;

public class MensagemChat implements Serializable {
    public static String EXTRA_KEY = MensagemChat.class.getName();

    public static String EXTRA_MENSAGEM_ID = "EXTRA_MENSAGEM_ID";

    private Long MensagemChatID;
    private Long SolicitacaoID;
    private Long PrestadorID;
    private Long ClienteID;
    private Long AdministradorID;
    private long DestinoID;
    private String Mensagem;
    private Date DataHoraEnviou;
    private Date DataHoraRecebeu;
    private Date DataHoraVisualizou;
    private Long TipoEntidadeID;
    private int TipoSolicitacao;

    /**
     * Unboxes the Long field, so a null MensagemChatID throws NullPointerException;
     * getSolicitacaoID does the same.
     */
    public long getMensagemChatID() {
        return MensagemChatID;
    }
    public long getSolicitacaoID() {
        return SolicitacaoID;
    }
    public long getDestinoID() {
        return DestinoID;
    }
    public Long getPrestadorID() {
        return PrestadorID;
    }
    public Long getClienteID() {
        return ClienteID;
    }
    public Long getAdministradorID() {
        return AdministradorID;
    }
    public String getMensagem() {
        return Mensagem;
    }
    public Date getDataHoraEnviou() {
        return DataHoraEnviou;
    }
    public Date getDataHoraRecebeu() {
        return DataHoraRecebeu;
    }
    public Date getDataHoraVisualizou() {
        return DataHoraVisualizou;
    }
    public Long getTipoEntidadeID() {
        return TipoEntidadeID;
    }
    public int getTipoSolicitacao() { return TipoSolicitacao; }

    /**
     * Checks the client first, so a message with both IDs positive gets the
     * follow_up_tipo_passageiro text; returns null when neither ID is positive.
     */
    public String getTipoClientePrestadorText(Resources res) {
        if (isCliente()) {
            return res.getString(R.string.follow_up_tipo_passageiro);
        } else if (isPrestador()) {
            return res.getString(R.string.follow_up_tipo_motorista);
        }

        return null;
    }

   public boolean isCliente() {
       return ClienteID != null && ClienteID > 0;
    }

    public boolean isPrestador() {
        return PrestadorID != null && PrestadorID > 0;
    }

    /**
     * True only when PrestadorID is positive and TipoEntidadeID equals 2; a null TipoEntidadeID is
     * tested before unboxing and yields false.
     */
    public boolean isMensagemEnviada(){
        if(isPrestador()){
            if(TipoEntidadeID != null && TipoEntidadeID == 2){
                return true;
            }
        }

        return false;
    }


}
