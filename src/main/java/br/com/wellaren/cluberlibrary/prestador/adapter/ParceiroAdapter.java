/*
 * Shows partners from a list of Parceiro in item_parceiro rows: photo loaded by Glide, name, type,
 * discount text and address. onBindViewHolder sets all five views on every bind, so a reused
 * holder carries nothing over, and the address line is hidden when the address is empty. Clicks on
 * a holder go to GenericAdapter.onClick with the adapter position, and the listeners given to the
 * constructor are passed on to GenericAdapter.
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
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One row per partner found by the search: photo, name, type, discount and address.
 */
public class ParceiroAdapter extends GenericAdapter<Parceiro, ParceiroAdapter.ViewHolder> {

    private static final String TAG = "ParceiroAdapter";

    public ParceiroAdapter(Context context, List<Parceiro> lst,
                           RecyclerViewListenerHack.OnClickListener onClickListener,
                           RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    //
    // Event(s)
    //

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_parceiro, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Parceiro item = mList.get(position);

        // Loading null clears a recycled row's old photo.
        Glide.with(mContext).load(item.getFoto()).into(viewHolder.viewFoto);

        viewHolder.viewNome.setText(item.getParceiroNome());
        viewHolder.viewTipo.setText(item.getTipoParceiroDesc());
        // The discount wording is built by the item and needs the context's Resources.
        viewHolder.viewDesconto.setText(item.getDescontoText(mContext.getResources()));
        viewHolder.viewEndereco.setText(item.getEnderecoCompleto());
        // TextUtils.isEmpty counts null as empty, so a partner without an address hides the line;
        // both outcomes set visibility because holders are reused.
        viewHolder.viewEndereco.setVisibility(TextUtils.isEmpty(item.getEnderecoCompleto()) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewFoto;
        private TextView viewNome;
        private TextView viewTipo;
        private TextView viewDesconto;
        private TextView viewEndereco;

        public ViewHolder(View itemView) {

            super(itemView);

            // Looked up once per holder, not on every bind.
            viewFoto = itemView.findViewById(R.id.item_parceiro_foto);
            viewNome = itemView.findViewById(R.id.item_parceiro_nome);
            viewTipo = itemView.findViewById(R.id.item_parceiro_tipo);
            viewDesconto = itemView.findViewById(R.id.item_parceiro_desconto);
            viewEndereco = itemView.findViewById(R.id.item_parceiro_endereco);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending.
            ParceiroAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
