package br.com.wellaren.cluberlibrary.prestador.interfaces;

import android.widget.EditText;

/**
 * Called when the text of a field is complete (e.g. a CEP with all its digits).
 */
public interface TextFinishCallback {
    void onFinish(EditText editText);
}
