package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Settlement payment forms followed by button rows. Any element that is not a FormaPagamentoAcerto
 * is shown as a button and must be a GenericObject. Card rows have a delete button whose clicks
 * reach the listener with that button as the view.
 */
public class FormaPagamentoAcertoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "FormaPagamentoAcertoAdapter";
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BUTTON = 1;

    /**
     * The rows are copied into a list of their own, so button rows can be added to it.
     */
    public FormaPagamentoAcertoAdapter(Context context, List<? extends Object> lst,
                                       RecyclerViewListenerHack.OnClickListener onClickListener,
                                       RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, new ArrayList<Object>(lst), onClickListener, onLongClickListener);
    }

    //
    // Event(s)
    //

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        if (viewType == ITEM_TYPE_ITEM) {
            v = mLayoutInflater
                    .inflate(R.layout.item_forma_pagamento, parent, false);

            return new ViewHolder(v);
        }
        else {
            v = mLayoutInflater
                    .inflate(R.layout.item_button, parent, false);

            return new ButtonViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {

        if (getItemViewType(position) == ITEM_TYPE_ITEM)
            ((ViewHolder) viewHolder).bindViewHolder(position);
        else
            ((ButtonViewHolder) viewHolder).bindViewHolder(position);
    }

    @Override
    public int getItemViewType(int position) {

        return (mList.get(position) instanceof FormaPagamentoAcerto) ? ITEM_TYPE_ITEM : ITEM_TYPE_BUTTON;
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewImg;
        private TextView viewDesc;
        private TextView viewTipo;
        private ImageButton btnExcluir;

        public ViewHolder(View itemView) {

            super(itemView);

            viewImg = itemView.findViewById(R.id.item_forma_pagamento_img);
            viewDesc = itemView.findViewById(R.id.item_forma_pagamento_desc);
            viewTipo = itemView.findViewById(R.id.item_forma_pagamento_tipo);
            btnExcluir = itemView.findViewById(R.id.item_forma_pagamento_btn_cartao_credito_excluir);

            // The listener tells the delete button from the row by the clicked view's id.
            btnExcluir.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAcertoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position) {

            FormaPagamentoAcerto item = (FormaPagamentoAcerto) mList.get(position);

            viewDesc.setText(item.getDescricao());

            // The card brand image from the server, else the local icon of the payment type.
            if (!TextUtils.isEmpty(item.getBandeiraCartaoImg())) {
                Glide.with(mContext).load(item.getBandeiraCartaoImg()).error(item.getDrawable(mContext.getResources())).into(viewImg);
            } else {
                Glide.with(mContext).clear(viewImg);
                viewImg.setImageDrawable(item.getDrawable(mContext.getResources()));
            }

            // Only cards carry a CartaoCredito, so only they show a card type and can be deleted.
            if (item.isCartao()) {
                viewTipo.setText(item.getCartaoCredito().getTipoCartaoText(mContext.getResources()));
                btnExcluir.setVisibility(View.VISIBLE);
            } else {
                viewTipo.setText(null);
                btnExcluir.setVisibility(View.GONE);
            }
            viewTipo.setVisibility(TextUtils.isEmpty(viewTipo.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    public class ButtonViewHolder extends GenericViewHolder {

        private TextView viewButton;

        public ButtonViewHolder(View itemView) {

            super(itemView);

            viewButton = itemView.findViewById(R.id.item_button);
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAcertoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position) {

            // Button rows must hold a GenericObject.
            GenericObject item = (GenericObject) mList.get(position);

            viewButton.setText(item.getText());
        }
    }
}
