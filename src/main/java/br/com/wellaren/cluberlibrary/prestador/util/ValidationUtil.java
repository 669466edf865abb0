package br.com.wellaren.cluberlibrary.prestador.util;

/**
 * Brazilian document checks.
 */
public class ValidationUtil {

    private static final int[] PESOS_CNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Accepts the text masked or not: only its digits count. Valid means a CPF (11 digits) or a
     * CNPJ (14 digits) whose two check digits match; a run of one repeated digit is invalid.
     */
    public static boolean isValidDocument(String documento) {
        if (documento == null) return false;
        String digitos = documento.replaceAll("[^0-9]", "");

        if (digitos.length() != 11 && digitos.length() != 14) return false;
        if (digitos.matches("(\\d)\\1*")) return false;

        int[] d = new int[digitos.length()];
        for (int i = 0; i < d.length; i++) d[i] = digitos.charAt(i) - '0';

        if (d.length == 11) {
            return d[9] == digitoCpf(d, 9) && d[10] == digitoCpf(d, 10);
        } else {
            return d[12] == digitoCnpj(d, 12) && d[13] == digitoCnpj(d, 13);
        }
    }

    // Peso decrescente de n+1 até 2 sobre os n primeiros dígitos.
    private static int digitoCpf(int[] d, int n) {
        int soma = 0;
        for (int i = 0; i < n; i++) soma += d[i] * (n + 1 - i);
        int resto = (soma * 10) % 11;
        return resto == 10 ? 0 : resto;
    }

    // Pesos 5..2,9..2 (12 dígitos) ou 6..2,9..2 (13 dígitos).
    private static int digitoCnpj(int[] d, int n) {
        int offset = PESOS_CNPJ.length - n;
        int soma = 0;
        for (int i = 0; i < n; i++) soma += d[i] * PESOS_CNPJ[offset + i];
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
