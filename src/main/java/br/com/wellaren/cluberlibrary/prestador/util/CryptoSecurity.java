package br.com.wellaren.cluberlibrary.prestador.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import br.com.wellaren.cluberlibrary.prestador.ClUber;

/**
 * AES/CBC/PKCS5 with the key and IV the hosting program sets in ClUber.Defaults.CRYPTO_KEY and
 * CRYPTO_IV; the cipher text travels as Base64. The server encrypts the map keys it sends this
 * way and decrypts the shared-trip id. Empty input gives "", and so does any failure (e.g. no key
 * set), which is logged.
 */
public class CryptoSecurity {

    private static final String TAG = CryptoSecurity.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String texto) {
        if (TextUtils.isEmpty(texto)) return "";
        try {
            byte[] cifrado = getCipher(Cipher.ENCRYPT_MODE).doFinal(texto.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cifrado, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.e(TAG, "encrypt: " + e);
            return "";
        }
    }

    public static String decrypt(String textoCifrado) {
        if (TextUtils.isEmpty(textoCifrado)) return "";
        try {
            byte[] cifrado = Base64.decode(textoCifrado, Base64.DEFAULT);
            return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(cifrado), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(TAG, "decrypt: " + e);
            return "";
        }
    }

    private static Cipher getCipher(int mode) throws Exception {
        SecretKeySpec key = new SecretKeySpec(ClUber.Defaults.CRYPTO_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(ClUber.Defaults.CRYPTO_IV));
        return cipher;
    }
}
