/*
 * Round trip through CryptoSecurity under a key and IV set on the static ClUber.Defaults fields.
 * The cipher text must differ from the plain text and decrypt back to it, and empty input must
 * decrypt to empty.
 */
package br.com.wellaren.cluberlibrary.prestador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import br.com.wellaren.cluberlibrary.prestador.ClUber;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoSecurityTest {

    @After
    public void limpar() {
        // The key and IV are static, so they are put back to empty here; otherwise they would leak
        // into later tests in the same JVM.
        ClUber.Defaults.CRYPTO_KEY = "";
        ClUber.Defaults.CRYPTO_IV = new byte[]{};
    }

    @Test
    public void cifraEDecifraComAChaveDoProgramaEVazioNaoFalha() {
        // the hosting program sets the key and IV it shares with the server
        ClUber.Defaults.CRYPTO_KEY = "0123456789abcdef";
        ClUber.Defaults.CRYPTO_IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        String cifrado = CryptoSecurity.encrypt("12345");
        assertNotEquals("12345", cifrado);
        assertEquals("12345", CryptoSecurity.decrypt(cifrado));
        // Empty input gives empty output rather than an exception.
        assertEquals("", CryptoSecurity.decrypt(""));
    }
}
