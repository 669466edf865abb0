package br.com.wellaren.cluberlibrary.prestador.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.prestador.interfaces.TextFinishCallback;

/**
 * Brazilian input masks. In a mask, '#' takes the next digit and any other character is copied,
 * only while digits remain, so "1234" as CEP gives "1234" and "123456" gives "12345-6". Digits
 * beyond the mask are dropped.
 */
public class MaskUtil {

    public enum MaskType { TEL, CEP }

    private static final String MASK_TEL_8 = "(##) ####-####";
    private static final String MASK_TEL_9 = "(##) #####-####";
    private static final String MASK_CEP = "#####-###";
    private static final String MASK_CPF = "###.###.###-##";
    private static final String MASK_CNPJ = "##.###.###/####-##";

    /**
     * Removes only the mask characters (dots, dashes, slashes, parentheses and spaces), so
     * letters stay, e.g. in a plate or a referral code.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.\\-/()\\s]", "");
    }

    /**
     * Null or empty gives "". A phone with more than 10 digits takes the nine-digit mobile mask.
     */
    public static String mask(MaskType type, String value) {
        if (value == null) return "";
        String digitos = digitos(value);
        return aplicar(getMask(type, digitos), digitos);
    }

    /**
     * CPF up to 11 digits, CNPJ above. Null gives "".
     */
    public static String maskDocument(String value) {
        if (value == null) return "";
        String digitos = digitos(value);
        return aplicar(digitos.length() > 11 ? MASK_CNPJ : MASK_CPF, digitos);
    }

    public static TextWatcher insert(MaskType type, EditText editText) {
        return insert(type, editText, null);
    }

    /**
     * Re-masks the text on every change. The callback runs once each time the text becomes a
     * different complete value (all the mask's digits typed), e.g. to look up a CEP.
     */
    public static TextWatcher insert(final MaskType type, final EditText editText, final TextFinishCallback callback) {
        return new TextWatcher() {
            private boolean atualizando;
            private String ultimoCompleto;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando) return;

                String digitos = digitos(s.toString());
                String mask = getMask(type, digitos);
                String masked = aplicar(mask, digitos);

                if (!masked.equals(s.toString())) {
                    atualizando = true;
                    s.replace(0, s.length(), masked);
                    atualizando = false;
                }

                boolean completo = digitos.length() >= contarDigitos(mask);
                if (completo && callback != null && !masked.equals(ultimoCompleto)) {
                    callback.onFinish(editText);
                }
                ultimoCompleto = completo ? masked : null;
            }
        };
    }

    static String digitos(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    static String aplicar(String mask, String digitos) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length() && i < digitos.length(); m++) {
            char c = mask.charAt(m);
            if (c == '#') {
                sb.append(digitos.charAt(i++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String getMask(MaskType type, String digitos) {
        if (type == MaskType.CEP) return MASK_CEP;
        return digitos.length() > 10 ? MASK_TEL_9 : MASK_TEL_8;
    }

    private static int contarDigitos(String mask) {
        int n = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '#') n++;
        }
        return n;
    }
}
