/*
 * Shows one list mixing three row kinds in the order given. getItemViewType maps each element to a
 * type by its class, onCreateViewHolder inflates the layout and holder for that type, and
 * onBindViewHolder asks for the type again and casts the holder to match, so all three methods
 * must keep the same mapping. Each holder kind has a private bindViewHolder that reads its element
 * straight from mList at the position and casts it to the class its type was chosen from.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.SuspensaoHist;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.List;

/**
 * Mixed list of the suspension screen: Regra elements become rule rows (text and, with a
 * target, the progress towards it), SuspensaoHist elements become suspension rows, and every
 * other element a section header that must be a GenericObject. Rows do not react to taps.
 */
public class SuspensaoHistoricoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "SuspensaoHistoricoAdapter";
    /**
     * The three ids only need to differ from each other; they are the RecyclerView view types
     * compared in onCreateViewHolder, onBindViewHolder and getItemViewType.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_REGRA = 1;
    private static final int ITEM_TYPE_SECTION = 2;

    /**
     * One rule as shown: its text and the progress towards its target. A target of 0 shows the
     * text alone.
     */
    public static class Regra {
        /**
         * The fields are private yet read by RegraViewHolder, which Java allows because both
         * classes are nested in this adapter.
         */
        private String texto;
        private int progresso;
        private int maximo;

        public Regra(String texto, int progresso, int maximo) {
            this.texto = texto;
            this.progresso = progresso;
            this.maximo = maximo;
        }
    }

    public SuspensaoHistoricoAdapter(Context context, List<Object> lst) {
        super(context, lst);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than item or rule gets a section row, matching the fallback branch of
        // getItemViewType.
        if (viewType == ITEM_TYPE_ITEM)
            return new ViewHolder(mLayoutInflater.inflate(R.layout.item_suspensao_hist, parent, false));
        else if (viewType == ITEM_TYPE_REGRA)
            return new RegraViewHolder(mLayoutInflater.inflate(R.layout.item_suspensao_regra, parent, false));
        else
            return new SectionViewHolder(mLayoutInflater.inflate(R.layout.item_section, parent, false));
    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {

        // RecyclerView binds a holder that was created for this same view type, so recomputing the
        // type from the element makes each cast below match the holder.
        int viewType = getItemViewType(position);
        if (viewType == ITEM_TYPE_ITEM)
            ((ViewHolder) viewHolder).bindViewHolder(position);
        else if (viewType == ITEM_TYPE_REGRA)
            ((RegraViewHolder) viewHolder).bindViewHolder(position);
        else
            ((SectionViewHolder) viewHolder).bindViewHolder(position);
    }

    @Override
    public int getItemViewType(int position) {

        Object item = mList.get(position);
        // SuspensaoHist is tested before Regra, and anything else, a null element included since
        // instanceof is false for null, becomes a section.
        if (item instanceof SuspensaoHist)
            return ITEM_TYPE_ITEM;
        else if (item instanceof Regra)
            return ITEM_TYPE_REGRA;
        else
            return ITEM_TYPE_SECTION;
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewMotivo;
        private TextView viewPeriodo;

        public ViewHolder(View itemView) {

            super(itemView);

            viewMotivo = itemView.findViewById(R.id.item_suspensao_hist_motivo);
            viewPeriodo = itemView.findViewById(R.id.item_suspensao_hist_periodo);
        }

        private void bindViewHolder(int position) {

            SuspensaoHist item = (SuspensaoHist) mList.get(position);

            viewMotivo.setText(item.getMotivoSuspensao());

            // A suspension with no end only has its start.
            String inicio = AppUtil.formatDateTime(item.getDataHoraInicio(), "dd/MM/yyyy HH:mm");
            // These dates use a four-digit year, unlike the two-digit year of the points and
            // balance histories, and the end date is only formatted when present.
            viewPeriodo.setText(item.getDataHoraFim() == null
                    ? mContext.getString(R.string.suspensao_historico_periodo_sem_fim, inicio)
                    : mContext.getString(R.string.suspensao_historico_periodo, inicio,
                            AppUtil.formatDateTime(item.getDataHoraFim(), "dd/MM/yyyy HH:mm")));
        }
    }

    public class RegraViewHolder extends GenericViewHolder {

        private TextView viewTexto;
        private View layoutProgresso;
        private ProgressBar progressBar;
        private TextView viewProgresso;

        public RegraViewHolder(View itemView) {

            super(itemView);

            viewTexto = itemView.findViewById(R.id.item_suspensao_regra_texto);
            layoutProgresso = itemView.findViewById(R.id.item_suspensao_regra_layout_progresso);
            progressBar = itemView.findViewById(R.id.item_suspensao_regra_progress);
            viewProgresso = itemView.findViewById(R.id.item_suspensao_regra_progresso);
        }

        private void bindViewHolder(int position) {

            Regra item = (Regra) mList.get(position);

            viewTexto.setText(item.texto);
            // Visibility is set on every bind, so a recycled row that showed a rule with a target
            // does not keep its bar for a rule without one.
            layoutProgresso.setVisibility(item.maximo > 0 ? View.VISIBLE : View.GONE);
            // Max, progress and counter text are set even when the block is hidden; for example
            // progresso 3 and maximo 5 fill the bar to 3 of 5 and pass 3 and 5 to the progress
            // string.
            progressBar.setMax(item.maximo);
            progressBar.setProgress(item.progresso);
            viewProgresso.setText(mContext.getString(R.string.suspensao_regras_progresso, item.progresso, item.maximo));
        }
    }

    public class SectionViewHolder extends GenericViewHolder {

        private TextView viewSection;

        public SectionViewHolder(View itemView) {

            super(itemView);

            viewSection = itemView.findViewById(R.id.item_section);
        }

        private void bindViewHolder(int position) {

            // This cast is what makes section elements need to be GenericObject; an element of any
            // other class throws ClassCastException here.
            viewSection.setText(((GenericObject) mList.get(position)).getText());
        }
    }
}
