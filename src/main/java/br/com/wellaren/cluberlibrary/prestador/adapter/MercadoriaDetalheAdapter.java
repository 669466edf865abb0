/*
 * Lists the goods of one delivery stop from MercadoriaCategoria items in item_mercadoria rows.
 * onBindViewHolder formats quantity with description, and the four size and weight values, through
 * string resources, sets the category, then hands the category view to AppUtil to set its
 * visibility. The constructor passes no click listeners to GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * The goods of one delivery stop: quantity and description, category, and the measures and
 * weight of one unit. Rows are not clickable.
 */
public class MercadoriaDetalheAdapter extends GenericAdapter<MercadoriaCategoria, MercadoriaDetalheAdapter.ViewHolder>
{
    private static final String TAG = MercadoriaDetalheAdapter.class.getSimpleName();

    public MercadoriaDetalheAdapter(Context context, List<MercadoriaCategoria> list)
    {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mLayoutInflater.inflate(R.layout.item_mercadoria, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        MercadoriaCategoria item = mList.get(position);
        Resources resources = mContext.getResources();

        // mercadoria_descricao takes the quantity first and the description second.
        holder.viewDescricao.setText(resources.getString(R.string.mercadoria_descricao, item.getQuantidade(), item.getDescricao()));
        // Must be set before the AppUtil call below, which is given only this view.
        holder.viewCategoria.setText(item.getCategoriaMercadoriaDesc());
        // The arguments go in the order height, width, length, weight and must match the
        // placeholders of mercadoria_medidas; swapping them puts a value under the wrong label.
        holder.viewMedidas.setText(resources.getString(R.string.mercadoria_medidas,
                item.getAltura(), item.getLargura(), item.getComprimento(), item.getPeso()));

        // Set on every bind, so a recycled row does not keep the previous item's visibility.
        AppUtil.setVisibleTextView(holder.viewCategoria);
    }

    @Override
    public int getItemCount()
    {
        // The count is read from mList on each call.
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewDescricao;
        private TextView viewCategoria;
        private TextView viewMedidas;

        public ViewHolder(View itemView)
        {
            super(itemView);

            // Looked up once per holder and reused on every bind.
            viewDescricao = itemView.findViewById(R.id.item_mercadoria_descricao);
            viewCategoria = itemView.findViewById(R.id.item_mercadoria_categoria);
            viewMedidas = itemView.findViewById(R.id.item_mercadoria_medidas);
        }
    }
}
