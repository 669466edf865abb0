package br.com.wellaren.cluberlibrary.prestador.generic;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a List, with optional click and long-click listeners and a
 * multi-selection keyed by adapter position (value = the selected item).
 */
public abstract class GenericAdapter<T, VH extends GenericViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mList;
    protected SparseArray<T> mSelectedItems;

    private RecyclerViewListenerHack.OnClickListener<T> mOnClickListener;
    private RecyclerViewListenerHack.OnLongClickListener<T> mOnLongClickListener;

    public GenericAdapter(Context context, List<T> list) {
        this(context, list, null, null);
    }

    public GenericAdapter(Context context, List<T> list,
                          RecyclerViewListenerHack.OnClickListener<T> onClickListener,
                          RecyclerViewListenerHack.OnLongClickListener<T> onLongClickListener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mList = list;
        mSelectedItems = new SparseArray<>();
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    //
    // Clicks
    //

    /**
     * Holders pass getAdapterPosition(), which is NO_POSITION (-1) while an update is pending;
     * such clicks are dropped.
     */
    public void onClick(View view, int position) {
        if (mOnClickListener != null && isValidPosition(position)) {
            mOnClickListener.onClickListener(view, position, mList.get(position));
        }
    }

    /**
     * Returns true when a long-click listener received the event.
     */
    public boolean onLongClick(View view, int position) {
        if (mOnLongClickListener != null && isValidPosition(position)) {
            mOnLongClickListener.onLongPressClickListener(view, position, mList.get(position));
            return true;
        }
        return false;
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < mList.size();
    }

    //
    // List
    //

    public List<T> getList() {
        return mList;
    }

    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void add(T item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void changeItem(int position, T item) {
        mList.set(position, item);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    //
    // Selection
    //

    public void toggleSelection(int position, T item) {
        if (mSelectedItems.get(position) != null)
            mSelectedItems.remove(position);
        else
            mSelectedItems.put(position, item);
        notifyItemChanged(position);
    }

    public void selectAll() {
        for (int i = 0; i < mList.size(); i++) {
            mSelectedItems.put(i, mList.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Starts a new selection instead of clearing the current one, so a SparseArray obtained from
     * getSelectedItems() before this call (e.g. handed to a pending request) keeps its items.
     */
    public void removeSelection() {
        mSelectedItems = new SparseArray<>();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItems.size();
    }

    public boolean allSelected() {
        return getSelectedCount() == getItemCount();
    }

    public SparseArray<T> getSelectedItems() {
        return mSelectedItems;
    }
}
