/*
 * Feeds a RecyclerView from one list of Object that mixes vehicle rows and button rows.
 * getItemViewType picks the row kind for each element by checking whether it is a Veiculo,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder back to
 * that kind before filling it. A vehicle row shows its description, status text and a status icon,
 * while a button row shows only the element's text. Taps on either kind go to the adapter's own
 * onClick with the holder's current position.
 */
package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Veiculo;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;

import java.util.List;

public class VeiculoAdapter extends GenericAdapter<Object, GenericViewHolder> {

    private static final String TAG = "VeiculoAdapter";
    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_BUTTON = 1;

    public VeiculoAdapter(Context context, List<Object> lst) {
        super(context, lst);
    }

    public VeiculoAdapter(Context context, List<Object> lst,
                          RecyclerViewListenerHack.OnClickListener onClickListener,
                          RecyclerViewListenerHack.OnLongClickListener onLongClickListener) {
        super(context, lst, onClickListener, onLongClickListener);
    }

    //
    // Event(s)
    //

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        // viewType comes from getItemViewType, so any value other than ITEM_TYPE_ITEM builds a
        // button row.
        if (viewType == ITEM_TYPE_ITEM) {
            v = mLayoutInflater
                    .inflate(R.layout.item_veiculo, parent, false);

            return new ViewHolder(v);
        }
        else {
            v = mLayoutInflater
                    .inflate(R.layout.item_button, parent, false);

            return new ButtonViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {

        // The type is worked out again from the position and matches the one the holder was
        // created for, so each cast lands on the right holder class.
        if (getItemViewType(position) == ITEM_TYPE_ITEM)
            ((ViewHolder) viewHolder).bindViewHolder(position);
        else
            ((ButtonViewHolder) viewHolder).bindViewHolder(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Anything that is not a Veiculo is treated as a button and later cast to GenericObject,
        // so the list must hold only those two kinds or binding throws ClassCastException.
        return (mList.get(position) instanceof Veiculo) ? ITEM_TYPE_ITEM : ITEM_TYPE_BUTTON;
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewImgStatus;
        private TextView viewDesc;
        private TextView viewStatus;

        public ViewHolder(View itemView) {

            super(itemView);

            viewImgStatus = itemView.findViewById(R.id.item_veiculo_img_status);
            viewDesc = itemView.findViewById(R.id.item_veiculo_desc);
            viewStatus = itemView.findViewById(R.id.item_veiculo_status);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not kept from binding, so it follows inserts and
            // removals made after the row was bound.
            VeiculoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position) {

            // Only rows typed ITEM_TYPE_ITEM reach here, so the cast holds.
            Veiculo item = (Veiculo) mList.get(position);

            viewDesc.setText(item.getVeiculoDescricao());
            viewStatus.setText(item.getStatusVeiculoDesc());

            // Status 2 = ok, 1 = aviso, demais = erro
            if (item.getStatusVeiculoID() == 2L) {
                // Status 2 gets the green check, status 1 the yellow warning, and any other value,
                // such as 0 or 3, the red error icon.
                viewImgStatus.setImageResource(R.drawable.ic_check_green_24dp);
                // Clearing the text here is what makes the status line collapse for this status at
                // the visibility check below.
                viewStatus.setText(null);
            }
            else if (item.getStatusVeiculoID() == 1L)
                viewImgStatus.setImageResource(R.drawable.ic_warning_yellow_24dp);
            else
                viewImgStatus.setImageResource(R.drawable.ic_error_red_24dp);

            // Visibility is set both ways on every bind, so a recycled holder never keeps the
            // state of its previous item. A status-1 vehicle with an empty status description is
            // hidden as well.
            viewStatus.setVisibility(TextUtils.isEmpty(viewStatus.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    public class ButtonViewHolder extends GenericViewHolder {

        private TextView viewButton;

        public ButtonViewHolder(View itemView) {

            super(itemView);

            viewButton = itemView.findViewById(R.id.item_button);
        }

        @Override
        public void onClick(View v) {
            VeiculoAdapter.this.onClick(v, getAdapterPosition());
        }

        private void bindViewHolder(int position) {

            // Button rows only need text, so any element that reaches here must be a
            // GenericObject.
            GenericObject item = (GenericObject) mList.get(position);

            viewButton.setText(item.getText());
        }
    }
}
