/*
 * Binds a list of FollowUpObjetos into item_follow_up rows, one per entry in list order, with
 * sender label, time and note. onCreateViewHolder inflates the row and the ViewHolder looks up its
 * three text views once; onBindViewHolder then refills them from the entry at the position,
 * reading mList and mContext from GenericAdapter. The constructor passes no click listeners to
 * GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * The follow-up notes of a lost-item return in the order given, new ones appended at the end: who
 * wrote it (passenger or driver), when, and the note.
 */
public class FollowUpObjetosAdapter extends GenericAdapter<FollowUpObjetos, FollowUpObjetosAdapter.ViewHolder>
{
    private static final String TAG = FollowUpObjetosAdapter.class.getSimpleName();

    public FollowUpObjetosAdapter(Context context, List<FollowUpObjetos> list)
    {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the root's layout params are resolved against it.
        View view = mLayoutInflater.inflate(R.layout.item_follow_up, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        FollowUpObjetos item = mList.get(position);

        // The sender label is built by the item and needs Resources to pick its text.
        holder.viewTipo.setText(item.getTipoClientePrestadorText(mContext.getResources()));
        // A missing date gives null, which leaves the date view empty.
        holder.viewDataHora.setText(AppUtil.formatDateTime(item.getDataHora(), "dd/MM/yy HH:mm"));
        // A null note sets empty text, so a reused row never keeps an older note.
        holder.viewTexto.setText(item.getObservacao());
    }

    @Override
    public int getItemCount()
    {
        // The count is read from mList on each call, so it follows the list as it stands when
        // RecyclerView asks.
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

            // The lookups run once per holder, not on every bind, which is why the views are kept
            // in fields.
            viewTipo = itemView.findViewById(R.id.item_follow_up_tipo);
            viewDataHora = itemView.findViewById(R.id.item_follow_up_datahora);
            viewTexto = itemView.findViewById(R.id.item_follow_up_texto);
        }
    }
}
