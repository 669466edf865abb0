package br.com.wellaren.cluberlibrary.prestador.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Masks a CPF or CNPJ while it is typed: "000.000.000-00" up to 11 digits, then
 * "00.000.000/0000-00" up to 14. Setting an already masked text leaves it as it is.
 */
public class CpfCnpjMask {

    public static TextWatcher insert(final EditText editText) {
        return new TextWatcher() {
            private boolean atualizando;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando) return;

                String masked = MaskUtil.maskDocument(s.toString());
                if (!masked.equals(s.toString())) {
                    atualizando = true;
                    s.replace(0, s.length(), masked);
                    atualizando = false;
                }
            }
        };
    }
}
