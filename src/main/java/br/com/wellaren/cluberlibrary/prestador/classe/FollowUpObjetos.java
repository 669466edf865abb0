/*
 * Serializable follow-up entry with getters only, plus a helper that turns TipoClientePrestadorID
 * into a localized label. EXTRA_KEY holds the class's fully qualified name as a string.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.io.Serializable;
import java.util.Date;

public class FollowUpObjetos implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.FollowUpObjetos";

    private long FollowUpObjetosID;
    private long SolicitacaoID;
    private long TipoClientePrestadorID;
    private String Observacao;
    private Date DataHora;

    public long getFollowUpObjetosID() {
        return FollowUpObjetosID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getTipoClientePrestadorID() {
        return TipoClientePrestadorID;
    }

    public String getObservacao() {
        return Observacao;
    }

    public Date getDataHora() {
        return DataHora;
    }

    /**
     * Only the value 1 yields follow_up_tipo_passageiro. Any other ID, 0 included, yields
     * follow_up_tipo_motorista, so unexpected codes fall to that label.
     */
    public String getTipoClientePrestadorText(final Resources res) {
        return (TipoClientePrestadorID == 1 ?
                res.getString(R.string.follow_up_tipo_passageiro) :
                res.getString(R.string.follow_up_tipo_motorista));
    }
}
