/*
 * Shows ride payment forms from a list of FormaPagamento, one item_forma_pagamento row each.
 * onCreateViewHolder inflates the row, and the ViewHolder finds its views and hides the delete
 * button once per holder; onBindViewHolder then fills description, image and card type for the
 * position. The image comes from the server brand URL through Glide when there is one, otherwise
 * from the item's local drawable. Clicks on a holder are handed to GenericAdapter.onClick with the
 * holder's adapter position, and the listeners given to the constructor are passed on to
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
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One row per ride payment form: icon, description and, for a card, its type. It shares the row
 * layout of FormaPagamentoAcertoAdapter without the delete button.
 */
public class FormaPagamentoAdapter extends GenericAdapter<FormaPagamento, FormaPagamentoAdapter.ViewHolder> {

    private static final String TAG = "FormaPagamentoAdapter";

    public FormaPagamentoAdapter(Context context, List<FormaPagamento> lst,
                                 RecyclerViewListenerHack.OnClickListener onClickListener,
                                 RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_forma_pagamento, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        FormaPagamento item = mList.get(position);

        viewHolder.viewDesc.setText(item.getDescricao());

        // The card brand image from the server, else the local icon of the payment type.
        if (!TextUtils.isEmpty(item.getBandeiraCartaoImg())) {
            // error() puts the local drawable in place if the download fails, so a bad URL still
            // shows the type icon.
            Glide.with(mContext).load(item.getBandeiraCartaoImg()).error(item.getDrawable(mContext.getResources())).into(viewHolder.viewImg);
        } else {
            // Clearing first cancels any Glide load still pending for a reused row; otherwise it
            // could finish later and overwrite the local icon set on the next line.
            Glide.with(mContext).clear(viewHolder.viewImg);
            viewHolder.viewImg.setImageDrawable(item.getDrawable(mContext.getResources()));
        }

        // Only a card has a CartaoCredito to read the type from; every other form gets null, which
        // empties the text.
        viewHolder.viewTipo.setText(item.isCartao() ? item.getCartaoCredito().getTipoCartaoText(mContext.getResources()) : null);
        // Hidden when empty, so non-card rows and cards with an empty type text take no space; set
        // on every bind because holders are reused.
        viewHolder.viewTipo.setVisibility(TextUtils.isEmpty(viewHolder.viewTipo.getText()) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewImg;
        private TextView viewDesc;
        private TextView viewTipo;

        public ViewHolder(View itemView) {

            super(itemView);

            viewImg = itemView.findViewById(R.id.item_forma_pagamento_img);
            viewDesc = itemView.findViewById(R.id.item_forma_pagamento_desc);
            viewTipo = itemView.findViewById(R.id.item_forma_pagamento_tipo);
            // The shared layout's delete button is hidden once per holder; nothing in this adapter
            // shows it again or gives it a listener.
            itemView.findViewById(R.id.item_forma_pagamento_btn_cartao_credito_excluir).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            FormaPagamentoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
