package br.com.wellaren.cluberlibrary.prestador.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Chat bubbles: messages sent by the provider on the right, the others on the left. A sent
 * message also tells whether it was received or seen.
 */
public class ChatAdapter extends GenericAdapter<MensagemChat, ChatAdapter.ViewHolder> {

    private static final String TAG = "ChatAdapter";

    public ChatAdapter(Context context, List<MensagemChat> lst) {
        super(context, lst);
    }

    //
    // Event(s)
    //

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = mLayoutInflater
                .inflate(R.layout.item_chat, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        MensagemChat item = mList.get(position);
        boolean enviada = item.isMensagemEnviada();

        // Side and colour are set both ways, so a recycled bubble does not keep the other look.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.viewBalao.getLayoutParams();
        params.gravity = enviada ? Gravity.END : Gravity.START;
        // The free 48dp stay on the other side, so long messages still show whose they are.
        int margem = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        params.setMarginStart(enviada ? margem : 0);
        params.setMarginEnd(enviada ? 0 : margem);
        viewHolder.viewBalao.setLayoutParams(params);
        viewHolder.viewBalao.setBackgroundResource(enviada ? R.drawable.shape_chat_enviada : R.drawable.shape_chat_recebida);

        viewHolder.viewMensagem.setText(item.getMensagem());

        String dataHora = item.getDataHoraEnviou() != null
                ? new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(item.getDataHoraEnviou())
                : "";

        if (enviada) {
            if (item.getDataHoraVisualizou() != null) {
                dataHora = mContext.getString(R.string.chat_mensagem_visualizada, dataHora);
            } else if (item.getDataHoraRecebeu() != null) {
                dataHora = mContext.getString(R.string.chat_mensagem_recebida, dataHora);
            }
        }
        viewHolder.viewDataHora.setText(dataHora);
    }

    public class ViewHolder extends GenericViewHolder {

        private View viewBalao;
        private TextView viewMensagem;
        private TextView viewDataHora;

        public ViewHolder(View itemView) {

            super(itemView);

            viewBalao = itemView.findViewById(R.id.item_chat_balao);
            viewMensagem = itemView.findViewById(R.id.item_chat_mensagem);
            viewDataHora = itemView.findViewById(R.id.item_chat_datahora);
        }
    }
}
