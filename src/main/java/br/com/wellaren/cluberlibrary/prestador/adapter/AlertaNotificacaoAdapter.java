/*
 * Binds a list of AlertaNotificacao to item_alerta_notificacao rows in a RecyclerView, using the
 * list, context and inflater it inherits from GenericAdapter. onCreateViewHolder inflates a row,
 * and the ViewHolder looks up its four views once. onBindViewHolder then fills the title, text,
 * date and read state from the item at that position. A tap goes from ViewHolder.onClick to the
 * adapter's onClick with the row's position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per alert. Unread alerts show a marker and a bold title.
 */
public class AlertaNotificacaoAdapter extends GenericAdapter<AlertaNotificacao, AlertaNotificacaoAdapter.ViewHolder> {

    private static final String TAG = "AlertaNotificacaoAdapter";

    public AlertaNotificacaoAdapter(Context context, List<AlertaNotificacao> lst,
                                    RecyclerViewListenerHack.OnClickListener onClickListener,
                                    RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    //
    // Event(s)
    //

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout root's layout params are resolved.
        View v = mLayoutInflater
                .inflate(R.layout.item_alerta_notificacao, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        AlertaNotificacao item = mList.get(position);

        // The title is built with the app's Resources, not from the item's fields alone.
        viewHolder.viewTitulo.setText(item.getTitulo(mContext.getResources()));
        viewHolder.viewTexto.setText(item.getTexto());

        // The alert's start date, or its creation date when it has none.
        Date data = item.getDataHoraInicio() != null ? item.getDataHoraInicio() : item.getDataHoraCriacao();
        // The pattern gives a two-digit day, month and year, then a 24-hour time, in the device's
        // default locale.
        viewHolder.viewDataHora.setText(data != null
                ? new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(data)
                : null);
        // When the item has neither date, the line is cleared and set to GONE, so it takes no
        // space in the row.
        viewHolder.viewDataHora.setVisibility(data != null ? View.VISIBLE : View.GONE);

        // Both states are set, so a recycled row does not keep the previous alert's look.
        boolean naoLido = !item.isLido();
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether the
        // alert is read or not.
        viewHolder.viewNaoLido.setVisibility(naoLido ? View.VISIBLE : View.INVISIBLE);
        // Passing a null typeface keeps the default font family and changes only the style.
        viewHolder.viewTitulo.setTypeface(null, naoLido ? Typeface.BOLD : Typeface.NORMAL);
    }

    public class ViewHolder extends GenericViewHolder {

        private View viewNaoLido;
        private TextView viewTitulo;
        private TextView viewTexto;
        private TextView viewDataHora;

        public ViewHolder(View itemView) {

            super(itemView);

            viewNaoLido = itemView.findViewById(R.id.item_alerta_notificacao_nao_lido);
            viewTitulo = itemView.findViewById(R.id.item_alerta_notificacao_titulo);
            viewTexto = itemView.findViewById(R.id.item_alerta_notificacao_texto);
            viewDataHora = itemView.findViewById(R.id.item_alerta_notificacao_datahora);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            AlertaNotificacaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
