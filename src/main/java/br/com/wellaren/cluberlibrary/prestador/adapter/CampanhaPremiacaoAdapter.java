/*
 * Binds CampanhaPremiacao items to item_campanha_premiacao rows, with no click listeners. Each
 * bind formats the period from the start and end dates and sets the prize text. It then calls
 * exibirProgresso once for each target, finished and accepted, and shows the OK image when isOK is
 * true. exibirProgresso writes the text, the bar and their visibility together, so a recycled row
 * holds only the current item's values.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.CampanhaPremiacao;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * One row per prize campaign: period, prize, and the progress towards each target. A target of 0
 * is not part of the campaign, so its line is hidden. Rows do not react to taps.
 */
public class CampanhaPremiacaoAdapter extends GenericAdapter<CampanhaPremiacao, CampanhaPremiacaoAdapter.ViewHolder> {

    private static final String TAG = "CampanhaPremiacaoAdapter";

    public CampanhaPremiacaoAdapter(Context context, List<CampanhaPremiacao> lst) {
        super(context, lst);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_campanha_premiacao, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        CampanhaPremiacao item = mList.get(position);
        Resources resources = mContext.getResources();

        // Both ends of the period use the same pattern; what happens with a null date is decided
        // by AppUtil.formatDateTime.
        viewHolder.viewPeriodo.setText(resources.getString(R.string.campanha_premiacao_periodo,
                AppUtil.formatDateTime(item.getDataHoraInicio(), "dd/MM/yy HH:mm"),
                AppUtil.formatDateTime(item.getDataHoraFim(), "dd/MM/yy HH:mm")));

        // getPremioText is null for an unknown prize type.
        String premio = item.getPremioText(resources);
        viewHolder.viewPremio.setText(premio);
        viewHolder.viewPremio.setVisibility(premio == null ? View.GONE : View.VISIBLE);

        // The progress comes from getQtdeFinalizadasProgressoOrMin and the target from
        // getQtdeFinalizadas, and both numbers go into the label. Example: progress 3 with target
        // 10 gives a bar with max 10 and progress 3, about 30% filled.
        exibirProgresso(viewHolder.viewFinalizadas, viewHolder.progressFinalizadas,
                resources.getString(R.string.campanha_premiacao_finalizadas, item.getQtdeFinalizadasProgressoOrMin(), item.getQtdeFinalizadas()),
                item.getQtdeFinalizadasProgressoOrMin(), item.getQtdeFinalizadas());
        exibirProgresso(viewHolder.viewAceitas, viewHolder.progressAceitas,
                resources.getString(R.string.campanha_premiacao_aceitas, item.getQtdeAceitasProgressoOrMin(), item.getQtdeAceitas()),
                item.getQtdeAceitasProgressoOrMin(), item.getQtdeAceitas());

        // The check image shows only when isOK is true and is GONE otherwise.
        viewHolder.imgOK.setVisibility(item.isOK() ? View.VISIBLE : View.GONE);
    }

    private void exibirProgresso(TextView text, ProgressBar progressBar, String label, int progresso, int meta) {
        // A target of 0 or less hides both the label and the bar. Text, max and progress are still
        // written, so the views hold this item's values.
        int visibility = meta > 0 ? View.VISIBLE : View.GONE;
        text.setText(label);
        text.setVisibility(visibility);
        // setMax must come before setProgress, because ProgressBar clamps progress to the current
        // max. Example: a recycled bar with max 5 and a new progress of 8 of 10 would be cut to 5
        // if progress were set first.
        progressBar.setMax(meta);
        progressBar.setProgress(progresso);
        progressBar.setVisibility(visibility);
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewPeriodo;
        private TextView viewPremio;
        private TextView viewFinalizadas;
        private ProgressBar progressFinalizadas;
        private TextView viewAceitas;
        private ProgressBar progressAceitas;
        private ImageView imgOK;

        public ViewHolder(View itemView) {

            super(itemView);

            viewPeriodo = itemView.findViewById(R.id.item_campanha_premiacao_periodo);
            viewPremio = itemView.findViewById(R.id.item_campanha_premiacao_premio);
            viewFinalizadas = itemView.findViewById(R.id.item_campanha_premiacao_finalizadas);
            progressFinalizadas = itemView.findViewById(R.id.item_campanha_premiacao_progress_finalizadas);
            viewAceitas = itemView.findViewById(R.id.item_campanha_premiacao_aceitas);
            progressAceitas = itemView.findViewById(R.id.item_campanha_premiacao_progress_aceitas);
            imgOK = itemView.findViewById(R.id.item_campanha_premiacao_img_ok);
        }
    }
}
