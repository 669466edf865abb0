/*
 * Shows a read-only list of Avaliacao in item_avaliacao rows. Unlike the click-aware adapters, its
 * constructor passes no listeners. Each bind reads the item at the position and fills the three
 * views the ViewHolder looked up once.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;

import java.util.List;

/**
 * One row per rating: the stars, the request it belongs to and the comment, hidden when empty.
 */
public class AvaliacaoAdapter extends GenericAdapter<Avaliacao, AvaliacaoAdapter.ViewHolder> {

    private static final String TAG = "AvaliacaoAdapter";

    public AvaliacaoAdapter(Context context, List<Avaliacao> lst) {
        super(context, lst);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_avaliacao, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Avaliacao item = mList.get(position);

        // The score goes straight to the bar; the number of stars and the step size come from the
        // layout.
        viewHolder.ratingNota.setRating(item.getNota());
        // The request's id is formatted into the avaliacao_historico_solicitacao string, so each
        // rating names its request.
        viewHolder.viewSolicitacao.setText(mContext.getString(R.string.avaliacao_historico_solicitacao, item.getSolicitacaoID()));
        viewHolder.viewComentario.setText(item.getComentario());
        // Both branches are set on every bind, so a recycled row that hid an empty comment shows
        // the next non-empty one. isEmpty treats null and "" alike.
        viewHolder.viewComentario.setVisibility(TextUtils.isEmpty(item.getComentario()) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {

        private RatingBar ratingNota;
        private TextView viewSolicitacao;
        private TextView viewComentario;

        public ViewHolder(View itemView) {

            super(itemView);

            ratingNota = itemView.findViewById(R.id.item_avaliacao_nota);
            viewSolicitacao = itemView.findViewById(R.id.item_avaliacao_solicitacao);
            viewComentario = itemView.findViewById(R.id.item_avaliacao_comentario);
        }
    }
}
