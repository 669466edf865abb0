/*
 * Lists return (devolução) requests for the provider. Each row shows the creation date and time, a
 * formatted value, the returned object, the first destination's address and the status, using the
 * item_devolucao layout. Each list entry holds a provider-level solicitation, which supplies the
 * value, destinations and status. It wraps an inner Solicitacao that supplies the date and the
 * object description. Row clicks go to the adapter's onClick with their position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

public class DevolucaoAdapter extends GenericAdapter<SolicitacaoPrestador, DevolucaoAdapter.ViewHolder>
{
    private static final String TAG = DevolucaoAdapter.class.getSimpleName();

    public DevolucaoAdapter(Context context, List<SolicitacaoPrestador> list)
    {
        super(context, list);
    }

    public DevolucaoAdapter(Context context, List<SolicitacaoPrestador> list,
                            RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                            RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_devolucao, parent, false);
        ViewHolder objViewHolder = new ViewHolder(view);
        return objViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        SolicitacaoPrestador objSolicitacaoPrestador = mList.get(position);
        // The inner solicitation must not be null, since both the date and the object text are
        // read from it.
        Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();

        Resources resources = mContext.getResources();

        // The pattern gives two-digit day, month and year plus 24-hour hours and minutes, as
        // AppUtil formats it.
        String strDataHoraAbertura = AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm");
        // The valor string resource is a format template. The currency symbol resource fills its
        // first slot and the provider's value fills its second.
        String strValor = String.format(resources.getString(R.string.valor), resources.getString(R.string.moeda), objSolicitacaoPrestador.getValor());

        holder.viewDataHora.setText(strDataHoraAbertura);
        holder.viewValor.setText(strValor);
        holder.viewObjeto.setText(objSolicitacao.getDevolucaoObjeto());
        // Only the first destination is shown, so the destination list must have at least one
        // element; an empty list throws IndexOutOfBoundsException here. The element is cast to
        // Destino before its address is read.
        holder.viewEnderecoDestino.setText(((Destino) objSolicitacaoPrestador.getLstDestino().get(0)).getDestinoEndereco());
        // The status text comes from the provider-level record, not from the inner solicitation.
        holder.viewStatus.setText(objSolicitacaoPrestador.getStatusSolicitacaoDesc());
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewDataHora;
        private TextView viewValor;
        private TextView viewObjeto;
        private TextView viewEnderecoDestino;
        private TextView viewStatus;

        public ViewHolder(View itemView)
        {
            super(itemView);

            viewDataHora = itemView.findViewById(R.id.item_devolucao_datahora);
            viewValor = itemView.findViewById(R.id.item_devolucao_valor);
            viewObjeto = itemView.findViewById(R.id.item_devolucao_objeto);
            viewEnderecoDestino = itemView.findViewById(R.id.item_devolucao_endereco_destino);
            viewStatus = itemView.findViewById(R.id.item_devolucao_status);
        }

        @Override
        public void onClick(View v)
        {
            // Forwards the tap with the adapter position, which can be NO_POSITION (-1) during a
            // removal.
            DevolucaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
