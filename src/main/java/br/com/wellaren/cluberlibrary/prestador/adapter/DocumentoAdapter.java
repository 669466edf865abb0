/*
 * Shows a sectioned list of provider or vehicle documents, mixing header rows and document rows in
 * one list of Object. getItemViewType picks the row kind from the runtime class of each entry.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder and
 * delegates to its own bindViewHolder. Document rows show a status icon, an optional message about
 * status or upcoming expiry, and a download button when a file exists. Only the download button
 * forwards clicks.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.DocumentoPrestadorVeiculo;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DocumentoAdapter extends GenericAdapter<Object, GenericViewHolder>
{
    private static final String TAG = DocumentoAdapter.class.getSimpleName();
    /**
     * View type for document rows; it must stay in step with getItemViewType and the branches in
     * onCreateViewHolder and onBindViewHolder.
     */
    private static final int ITEM_TYPE_ITEM = 0;
    /**
     * View type for section header rows.
     */
    private static final int ITEM_TYPE_SECTION = 1;

    public DocumentoAdapter(Context context, List<Object> list)
    {
        super(context, list);
    }

    public DocumentoAdapter(Context context, List<Object> list,
                            RecyclerViewListenerHack.OnClickListener objOnClickListenerHack,
                            RecyclerViewListenerHack.OnLongClickListener objOnLongClickListenerHack)
    {
        super(context, list, objOnClickListenerHack, objOnLongClickListenerHack);
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Any type other than ITEM_TYPE_ITEM becomes a header, matching the else branch in
        // getItemViewType.
        if(viewType == ITEM_TYPE_ITEM)
        {
            View view = mLayoutInflater.inflate(R.layout.item_documento, parent, false);
            ViewHolder objViewHolder = new ViewHolder(view);
            return objViewHolder;
        }
        else
        {
            View view = mLayoutInflater.inflate(R.layout.item_section, parent, false);
            return new SectionViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(GenericViewHolder holder, int position)
    {
        // The view type is recomputed here so the cast matches the holder that onCreateViewHolder
        // made for that type.
        if(getItemViewType(position) == ITEM_TYPE_ITEM)
            ((ViewHolder)holder).bindViewHolder(position);
        else
            ((SectionViewHolder)holder).bindViewHolder(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only DocumentoPrestadorVeiculo entries are documents; everything else is treated as a
        // header. Header binding casts to GenericObject, so the list must contain only these two
        // kinds, or binding throws ClassCastException.
        if(mList.get(position) instanceof DocumentoPrestadorVeiculo)
            return ITEM_TYPE_ITEM;
        else
            return ITEM_TYPE_SECTION;
    }

    public class ViewHolder extends GenericViewHolder
    {
        private TextView viewTipoDocumento;
        private TextView viewMsg;
        private ImageView viewImgStatus;
        private ImageButton btnDownload;

        public ViewHolder(View itemView)
        {
            super(itemView);

            viewTipoDocumento = itemView.findViewById(R.id.item_documento_tipo);
            viewMsg = itemView.findViewById(R.id.item_documento_msg);
            viewImgStatus = itemView.findViewById(R.id.item_documento_img_status);
            btnDownload = itemView.findViewById(R.id.item_documento_btn_download);

            // Only the download button is wired to this holder, so its tap is what reaches the
            // adapter's onClick.
            btnDownload.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            DocumentoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position)
        {
            DocumentoPrestadorVeiculo objDocumentoPrestadorVeiculo = (DocumentoPrestadorVeiculo) mList.get(position);

            // -1 means no validity date. It falls outside the 0 to 30 range, so a document without
            // a date never gets the expiry alert.
            long lngDays = -1;
            String strMsg = objDocumentoPrestadorVeiculo.getStatusDocumentoDesc();

            if(objDocumentoPrestadorVeiculo.getDataValidade() != null)
            {
                long diff = objDocumentoPrestadorVeiculo.getDataValidade().getTime() - new Date().getTime();
                // toDays truncates toward zero. For example, a date 30 days and 20 hours ahead
                // gives 30, so the alert shows; 31 days ahead gives 31, so it does not.
                lngDays = TimeUnit.MILLISECONDS.toDays(diff);
            }

            viewTipoDocumento.setText(objDocumentoPrestadorVeiculo.getTipoDocumentoDesc());

            // Status 2 shows a green check and replaces the message: the expiry alert if the date
            // is 0 to 30 days away, otherwise no message. Status 1 shows a yellow warning and any
            // other status a red error; both keep the status description as the message.
            if(objDocumentoPrestadorVeiculo.getStatusDocumentoID() == 2)
            {
                viewImgStatus.setImageResource(R.drawable.ic_check_green_24dp);

                // Não está vencido
                // Mensagem de alerta de 30 dias antes do vencimento
                if(lngDays >= 0 && lngDays <= 30)
                    strMsg = mContext.getString(R.string.documento_vencimento, AppUtil.formatDate(objDocumentoPrestadorVeiculo.getDataValidade()));
                else
                    strMsg = null;
            }
            else if(objDocumentoPrestadorVeiculo.getStatusDocumentoID() == 1)
                viewImgStatus.setImageResource(R.drawable.ic_warning_yellow_24dp);
            else
                viewImgStatus.setImageResource(R.drawable.ic_error_red_24dp);

            viewMsg.setText(strMsg);
            // The message is hidden when it is null or empty, which covers status 2 documents that
            // are not close to expiry.
            viewMsg.setVisibility(TextUtils.isEmpty(viewMsg.getText()) ? View.GONE : View.VISIBLE);
            // The download button shows only when the record has a positive ID and a non-empty
            // document value. Otherwise it is GONE, so it cannot be tapped.
            btnDownload.setVisibility((objDocumentoPrestadorVeiculo.getDocumentoPrestadorID() <= 0 || TextUtils.isEmpty(objDocumentoPrestadorVeiculo.getDocumento())) ? View.GONE : View.VISIBLE);
        }
    }

    public class SectionViewHolder extends GenericViewHolder
    {
        private TextView viewSection;

        public SectionViewHolder(View itemView)
        {
            super(itemView);

            viewSection = itemView.findViewById(R.id.item_section);

            // Removes any click listener from the header's root view, so taps on headers do
            // nothing.
            itemView.setOnClickListener(null);
        }

        private void bindViewHolder(int position)
        {
            // Header entries must be GenericObject; their text is the section title.
            GenericObject objGenericObject = (GenericObject) mList.get(position);
            viewSection.setText(objGenericObject.getText());
        }
    }
}
