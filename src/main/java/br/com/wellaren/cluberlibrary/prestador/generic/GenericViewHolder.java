package br.com.wellaren.cluberlibrary.prestador.generic;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder of the GenericAdapter rows. The whole row is the click and long-click target;
 * subclasses override onClick/onLongClick to forward the position to their adapter. By default a
 * click does nothing and a long click is not consumed.
 */
public class GenericViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public GenericViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rows without an action (e.g. section headers) keep this no-op.
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
