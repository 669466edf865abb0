/*
 * Lists partnerships from Parceria items in item_parceria rows. Photo, name and discount come from
 * the nested partner, which may be null, in which case those views are cleared; type and status
 * come from the partnership itself. The card line is shown only when a card number is present,
 * formatted through parceria_detalhe_cartao. Clicks on a holder go to GenericAdapter.onClick with
 * the adapter position, and the listeners given to the constructor are passed on to
 * GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceiro;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One row per partnership of the provider: the partner's photo, name and discount, then the
 * partner type, the partnership status and the linked card.
 */
public class ParceriaAdapter extends GenericAdapter<Parceria, ParceriaAdapter.ViewHolder> {

    private static final String TAG = "ParceriaAdapter";

    public ParceriaAdapter(Context context, List<Parceria> lst,
                           RecyclerViewListenerHack.OnClickListener onClickListener,
                           RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_parceria, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Parceria item = mList.get(position);
        // May be null; each read from it below is guarded, so a partnership without a partner
        // still shows its type, status and card.
        Parceiro parceiro = item.getObjParceiroEndereco();

        // Loading null clears a recycled row's old photo.
        Glide.with(mContext).load(parceiro != null ? parceiro.getFoto() : null).into(viewHolder.viewFoto);
        // Null clears the name of a reused row when the partner is missing.
        viewHolder.viewNome.setText(parceiro != null ? parceiro.getParceiroNome() : null);
        // The discount wording needs Resources; null clears a reused row's discount.
        viewHolder.viewDesconto.setText(parceiro != null ? parceiro.getDescontoText(mContext.getResources()) : null);

        // Read from the partnership, not the partner, so it shows even when the partner is
        // missing.
        viewHolder.viewTipo.setText(item.getTipoParceiroDesc());
        viewHolder.viewStatus.setText(item.getStatusParceriaDesc());

        // isEmpty covers both null and an empty number, so either one hides the card line.
        boolean temCartao = !TextUtils.isEmpty(item.getNumeroCartao());
        // The number goes into parceria_detalhe_cartao as its only argument; null clears a reused
        // row's old card text.
        viewHolder.viewCartao.setText(temCartao ? mContext.getString(R.string.parceria_detalhe_cartao, item.getNumeroCartao()) : null);
        viewHolder.viewCartao.setVisibility(temCartao ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewFoto;
        private TextView viewNome;
        private TextView viewDesconto;
        private TextView viewTipo;
        private TextView viewStatus;
        private TextView viewCartao;

        public ViewHolder(View itemView) {

            super(itemView);

            // Looked up once per holder and reused on every bind.
            viewFoto = itemView.findViewById(R.id.item_parceria_foto);
            viewNome = itemView.findViewById(R.id.item_parceria_nome);
            viewDesconto = itemView.findViewById(R.id.item_parceria_desconto);
            viewTipo = itemView.findViewById(R.id.item_parceria_tipo);
            viewStatus = itemView.findViewById(R.id.item_parceria_status);
            viewCartao = itemView.findViewById(R.id.item_parceria_cartao);
        }

        /**
         * getAdapterPosition is read at click time, so it reflects the row's current place after
         * inserts or removals.
         */
        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            ParceriaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
