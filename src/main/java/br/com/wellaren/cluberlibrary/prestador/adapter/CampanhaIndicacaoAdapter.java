/*
 * Renders a flat list where section headers and referral campaigns are mixed. getItemViewType
 * picks the type from each element's class. The same type then picks the holder class in
 * onCreateViewHolder and the cast in onBindViewHolder, so all three must agree. A campaign row
 * shows either its gerar button or its share button, depending on whether a code exists. The row
 * switches only when it is bound again.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Mixed list: CampanhaIndicacao elements become campaign rows, every other element a section
 * header that must be a GenericObject. Only the two buttons of a campaign row reach the listener,
 * with the button as the view: "gerar" while the campaign has no code yet, "share" once it has.
 */
public class CampanhaIndicacaoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "CampanhaIndicacaoAdapter";
    /**
     * The two view types returned by getItemViewType; any element that is not a campaign gets
     * SECTION.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_SECTION = 1;

    public CampanhaIndicacaoAdapter(Context context, List<Object> lst,
                                    RecyclerViewListenerHack.OnClickListener onClickListener,
                                    RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is always one of the two constants from getItemViewType, so anything other than
        // ITEM gets a header row.
        if (viewType == ITEM_TYPE_ITEM) {
            View v = mLayoutInflater.inflate(R.layout.item_campanha_indicacao, parent, false);
            return new ViewHolder(v);
        }
        else {
            View v = mLayoutInflater.inflate(R.layout.item_section, parent, false);
            return new SectionViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {

        // Works out the type again from the element rather than from the holder, which matches the
        // holder onCreateViewHolder built for that type.
        if (getItemViewType(position) == ITEM_TYPE_ITEM)
            ((ViewHolder) viewHolder).bindViewHolder(position);
        else
            ((SectionViewHolder) viewHolder).bindViewHolder(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Example: the list [GenericObject, CampanhaIndicacao, CampanhaIndicacao] gives the types
        // 1, 0, 0.
        return (mList.get(position) instanceof CampanhaIndicacao) ? ITEM_TYPE_ITEM : ITEM_TYPE_SECTION;
    }

    public class ViewHolder extends GenericViewHolder {

        private TextView viewRegras;
        private TextView viewCodigo;
        private Button btnGerar;
        private Button btnShare;

        public ViewHolder(View itemView) {

            super(itemView);

            viewRegras = itemView.findViewById(R.id.item_campanha_indicacao_regras);
            viewCodigo = itemView.findViewById(R.id.item_campanha_indicacao_codigo);
            btnGerar = itemView.findViewById(R.id.item_campanha_indicacao_btn_gerar);
            btnShare = itemView.findViewById(R.id.item_campanha_indicacao_btn_share);

            // The row itself does nothing; only the buttons are forwarded.
            itemView.setOnClickListener(null);
            // Both buttons use this holder as their listener, so onClick receives the tapped
            // button as v and the listener can tell the two apart by it.
            btnGerar.setOnClickListener(this);
            btnShare.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while an adapter update is pending.
            CampanhaIndicacaoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position) {

            // The cast holds because this holder is built only for positions whose element is a
            // CampanhaIndicacao.
            CampanhaIndicacao item = (CampanhaIndicacao) mList.get(position);

            viewRegras.setText(item.getMsgRegras(mContext.getResources()));

            // A null or empty code counts as no code: the code line and the share button are
            // hidden and only gerar shows. Any code shows the code line and share, and hides
            // gerar.
            boolean temCodigo = !TextUtils.isEmpty(item.getCodigo());
            viewCodigo.setText(temCodigo ? mContext.getString(R.string.campanha_indicacao_codigo, item.getCodigo()) : null);
            viewCodigo.setVisibility(temCodigo ? View.VISIBLE : View.GONE);
            btnShare.setVisibility(temCodigo ? View.VISIBLE : View.GONE);
            btnGerar.setVisibility(temCodigo ? View.GONE : View.VISIBLE);
        }
    }

    public class SectionViewHolder extends GenericViewHolder {

        private TextView viewSection;

        public SectionViewHolder(View itemView) {

            super(itemView);

            viewSection = itemView.findViewById(R.id.item_section);

            // Header rows take no taps.
            itemView.setOnClickListener(null);
        }

        private void bindViewHolder(int position) {

            // Every element that is not a campaign ends up here, so it must be a GenericObject or
            // this cast throws ClassCastException.
            GenericObject item = (GenericObject) mList.get(position);

            viewSection.setText(item.getText());
        }
    }
}
