/*
 * Binds the MensagemChat messages of a sale into item_follow_up rows, one per message in list
 * order, with sender label, send time and text. The ViewHolder finds the three views once and
 * onBindViewHolder refills them for each position from mList. The constructor passes no click
 * listeners to GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * The messages of a sale, shown as a follow-up list (item_follow_up, as FollowUpObjetosAdapter):
 * sender, time sent and the message.
 */
public class MensagemChatVendaAdapter extends GenericAdapter<MensagemChat, MensagemChatVendaAdapter.ViewHolder>
{
    private static final String TAG = MensagemChatVendaAdapter.class.getSimpleName();

    public MensagemChatVendaAdapter(Context context, List<MensagemChat> list)
    {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Same layout and view ids as the follow-up notes, so both lists look alike.
        View view = mLayoutInflater.inflate(R.layout.item_follow_up, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        MensagemChat item = mList.get(position);

        // Null when the message has neither a client nor a provider, which leaves the view empty.
        holder.viewTipo.setText(item.getTipoClientePrestadorText(mContext.getResources()));
        // Uses the time the message was sent, as two-digit day, month and year followed by 24-hour
        // time.
        holder.viewDataHora.setText(AppUtil.formatDateTime(item.getDataHoraEnviou(), "dd/MM/yy HH:mm"));
        // A null message sets empty text, so a reused row does not keep an older message.
        holder.viewTexto.setText(item.getMensagem());
    }

    @Override
    public int getItemCount()
    {
        // The count is read from mList on each call, so it tracks the list as it stands when
        // asked.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewTipo;
        private TextView viewDataHora;
        private TextView viewTexto;

        public ViewHolder(View itemView)
        {
            super(itemView);

            viewTipo = itemView.findViewById(R.id.item_follow_up_tipo);
            viewDataHora = itemView.findViewById(R.id.item_follow_up_datahora);
            viewTexto = itemView.findViewById(R.id.item_follow_up_texto);
        }
    }
}
