/*
 * Renders License entries as item_license rows, each showing name, link and text as plain strings.
 * onCreateViewHolder inflates the row, the ViewHolder keeps its three text views, and
 * onBindViewHolder copies the entry at the position into them. Clicks on a holder go to
 * GenericAdapter.onClick with the adapter position, and the listeners given to the constructor are
 * passed on to GenericAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.License;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * One row per license: its name, link and text.
 */
public class LicenseAdapter extends GenericAdapter<License, LicenseAdapter.ViewHolder> {

    public LicenseAdapter(Context context, List<License> lst,
                          RecyclerViewListenerHack.OnClickListener onClickListener,
                          RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_license, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        License item = mList.get(position);

        viewHolder.viewNome.setText(item.getName());
        // The link is set as plain text; nothing here makes it clickable or opens it.
        viewHolder.viewLink.setText(item.getLink());
        viewHolder.viewTexto.setText(item.getText());
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewNome;
        private TextView viewLink;
        private TextView viewTexto;

        public ViewHolder(View itemView) {

            super(itemView);

            // Looked up once per holder, not on every bind.
            viewNome = itemView.findViewById(R.id.item_license_nome);
            viewLink = itemView.findViewById(R.id.item_license_link);
            viewTexto = itemView.findViewById(R.id.item_license_texto);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending;
            // the value is passed on unchecked.
            LicenseAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
