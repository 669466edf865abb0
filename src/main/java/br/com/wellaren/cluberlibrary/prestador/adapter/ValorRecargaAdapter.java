/*
 * Shows recharge packages as tappable rows. The only constructor takes the click and long-click
 * listeners and hands them to GenericAdapter, onCreateViewHolder inflates item_valor_recarga, and
 * onBindViewHolder fills the credit, the amount to pay, the discount and the message. The holder's
 * onClick sends the tapped view and the adapter position back to the adapter's onClick.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.ValorRecarga;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * One row per recharge package: the credit, the amount to pay with its discount (the discount
 * line only when there is one) and the package's message.
 */
public class ValorRecargaAdapter extends GenericAdapter<ValorRecarga, ValorRecargaAdapter.ViewHolder> {

    private static final String TAG = "ValorRecargaAdapter";

    public ValorRecargaAdapter(Context context, List<ValorRecarga> lst,
                               RecyclerViewListenerHack.OnClickListener onClickListener,
                               RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_valor_recarga, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        ValorRecarga item = mList.get(position);
        Resources resources = mContext.getResources();

        // Credit and price share the currency format R.string.valor; the price is then wrapped in
        // the amount-to-pay sentence.
        viewHolder.viewValorCredito.setText(resources.getString(R.string.valor, resources.getString(R.string.moeda), item.getValorCredito()));
        viewHolder.viewValorPagar.setText(resources.getString(R.string.saldo_adicionar_valor_pagar,
                resources.getString(R.string.valor, resources.getString(R.string.moeda), item.getValorPagar())));

        // Only a discount above zero counts, so zero or a negative value hides the line; the text
        // shown comes from the element's percentage text, not from the number tested.
        boolean temDesconto = item.getDesconto() > 0;
        viewHolder.viewDesconto.setText(temDesconto ? resources.getString(R.string.saldo_adicionar_desconto, item.getDescontoPorcentagemText()) : null);
        // Text and visibility are both reset on every bind, so a recycled row from a discounted
        // package shows no stale discount.
        viewHolder.viewDesconto.setVisibility(temDesconto ? View.VISIBLE : View.GONE);

        viewHolder.viewMensagem.setText(item.getMensagem());
        // A null message and an empty one both hide the view, since TextUtils.isEmpty covers both.
        viewHolder.viewMensagem.setVisibility(TextUtils.isEmpty(item.getMensagem()) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewValorCredito;
        private TextView viewValorPagar;
        private TextView viewDesconto;
        private TextView viewMensagem;

        public ViewHolder(View itemView) {

            super(itemView);

            // The four views are found once per inflated row and reused by every bind.
            viewValorCredito = itemView.findViewById(R.id.item_valor_recarga_valor_credito);
            viewValorPagar = itemView.findViewById(R.id.item_valor_recarga_valor_pagar);
            viewDesconto = itemView.findViewById(R.id.item_valor_recarga_desconto);
            viewMensagem = itemView.findViewById(R.id.item_valor_recarga_mensagem);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            ValorRecargaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
