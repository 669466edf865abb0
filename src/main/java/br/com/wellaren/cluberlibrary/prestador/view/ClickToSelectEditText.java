package br.com.wellaren.cluberlibrary.prestador.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import br.com.wellaren.cluberlibrary.prestador.interfaces.Listable;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only field whose tap opens a single-choice list of the items' labels. Choosing one shows
 * its label and tells the listener. setSelectedItem from code does not call the listener.
 */
public class ClickToSelectEditText<T extends Listable> extends TextInputEditText {

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item, int position);
    }

    private List<T> mItems = new ArrayList<>();
    private T mSelectedItem;
    private OnItemSelectedListener<T> mOnItemSelectedListener;

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Not typeable: no focus, no cursor, no long-press text menu.
        setFocusable(false);
        setCursorVisible(false);
        setLongClickable(false);
        setClickable(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirLista();
            }
        });
    }

    private void abrirLista() {
        if (mItems.isEmpty()) return;

        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            labels[i] = mItems.get(i).getLabel();
        }

        new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setSingleChoiceItems(labels, indexOf(mSelectedItem), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        T item = mItems.get(which);
                        setSelectedItem(item);
                        if (mOnItemSelectedListener != null) {
                            mOnItemSelectedListener.onItemSelectedListener(item, which);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private int indexOf(T item) {
        if (item == null) return -1;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId() == item.getId()) return i;
        }
        return -1;
    }

    /**
     * Null clears the list. The current selection is kept; callers set it apart.
     */
    public void setItems(List<T> items) {
        mItems = items != null ? items : new ArrayList<T>();
    }

    public List<T> getItems() {
        return mItems;
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Null clears the selection and the text.
     */
    public void setSelectedItem(T item) {
        mSelectedItem = item;
        setText(item == null ? null : item.getLabel());
    }

    /**
     * Selects the item of the current list with this id; with none, clears the selection.
     */
    public void setSelectedItem(long id) {
        T found = null;
        for (T item : mItems) {
            if (item != null && item.getId() == id) {
                found = item;
                break;
            }
        }
        setSelectedItem(found);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mOnItemSelectedListener = listener;
    }
}
