/*
 * Groups two generic callback interfaces that report a clicked or long-pressed view, its position
 * and an item of type T.
 */
package br.com.wellaren.cluberlibrary.prestador.generic;

import android.view.View;

public class RecyclerViewListenerHack {
    public interface OnClickListener<T> {
        void onClickListener(View view, int position, T type);
    }
    public interface OnLongClickListener<T> {
        void onLongPressClickListener(View view, int position, T type);
    }
}
