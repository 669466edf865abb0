package br.com.wellaren.cluberlibrary.prestador.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import br.com.wellaren.cluberlibrary.prestador.util.Constantes;

/**
 * Money field. Only digits are typed and they fill in from the cents, so typing 1, 2, 3, 4 shows
 * "0,01", "0,12", "1,23", "12,34". The text is always formatted with two decimals in
 * Constantes.DECIMAL_FORMAT_LOCAL, so 1234.5 shows "1.234,50".
 */
public class NumericEditText extends TextInputEditText {

    private final DecimalFormat mDecimalFormat;
    private boolean mFormatando;

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Constantes.DECIMAL_FORMAT_LOCAL);
        mDecimalFormat.setMinimumFractionDigits(2);
        mDecimalFormat.setMaximumFractionDigits(2);

        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(textWatcher);
    }

    /**
     * Empty or unreadable text counts as 0.
     */
    public double getNumericValue() {
        try {
            return mDecimalFormat.parse(getText().toString()).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    public void setNumericValue(double value) {
        setText(mDecimalFormat.format(value));
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The replace below fires this watcher again.
            if (mFormatando) return;

            String digitos = s.toString().replaceAll("[^0-9]", "");
            BigDecimal valor = digitos.isEmpty() ? BigDecimal.ZERO : new BigDecimal(digitos).movePointLeft(2);
            String formatado = mDecimalFormat.format(valor);

            if (!formatado.equals(s.toString())) {
                mFormatando = true;
                // The number key listener is also a filter of the text and would drop the
                // separators, so the formatted text goes in without the filters.
                InputFilter[] filtros = s.getFilters();
                s.setFilters(new InputFilter[0]);
                s.replace(0, s.length(), formatado);
                s.setFilters(filtros);
                mFormatando = false;
            }
            setSelection(s.length());
        }
    };
}
