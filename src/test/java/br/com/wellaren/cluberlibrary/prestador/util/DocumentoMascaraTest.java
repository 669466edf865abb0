/*
 * Covers MaskUtil's one-shot masks and unmask, ValidationUtil's document check fed masked text,
 * and the TextWatchers from MaskUtil.insert and CpfCnpjMask.insert. Those watchers are driven
 * through setText on real EditTexts.
 */
package br.com.wellaren.cluberlibrary.prestador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The masks and the CPF/CNPJ check that the sign-up, bank-account and address forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentoMascaraTest {

    @Test
    public void mascarasDeTelefoneCepEDocumento() {
        // Eleven digits is a mobile number: five digits before the dash.
        assertEquals("(11) 98765-4321", MaskUtil.mask(MaskUtil.MaskType.TEL, "11987654321"));
        // Ten digits is a landline: four digits before the dash.
        assertEquals("(11) 3456-7890", MaskUtil.mask(MaskUtil.MaskType.TEL, "1134567890"));
        assertEquals("01001-000", MaskUtil.mask(MaskUtil.MaskType.CEP, "01001000"));
        // null gives an empty string, not an exception.
        assertEquals("", MaskUtil.mask(MaskUtil.MaskType.TEL, null));
        // maskDocument picks the layout by length: 11 digits take the CPF pattern, 14 the CNPJ
        // pattern.
        assertEquals("529.982.247-25", MaskUtil.maskDocument("52998224725"));
        assertEquals("11.222.333/0001-81", MaskUtil.maskDocument("11222333000181"));
        // plates and referral codes keep their letters
        assertEquals("ABC1D23", MaskUtil.unmask("ABC-1D23"));
    }

    @Test
    public void digitosVerificadoresNoTextoMascarado() {
        // The masked form is accepted, so punctuation is stripped before the check digits are
        // computed.
        assertTrue(ValidationUtil.isValidDocument("529.982.247-25"));
        assertFalse(ValidationUtil.isValidDocument("529.982.247-26"));
        assertTrue(ValidationUtil.isValidDocument("11.222.333/0001-81"));
        assertFalse(ValidationUtil.isValidDocument("11.222.333/0001-80"));
        // All-equal digits are refused even though they pass the arithmetic. For 111111111 the
        // sums 54 and 65 both leave 10 mod 11, giving the digits 1 and 1.
        assertFalse(ValidationUtil.isValidDocument("111.111.111-11"));
        // Nine digits is neither a CPF nor a CNPJ.
        assertFalse(ValidationUtil.isValidDocument("529.982.247"));
    }

    @Test
    public void mascaraAoDigitarEAvisaUmaVezQuandoOCepFicaCompleto() {
        EditText campo = new EditText(RuntimeEnvironment.getApplication());
        List<String> completos = new ArrayList<>();
        campo.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CEP, campo, e -> completos.add(e.getText().toString())));
        // Four of the eight CEP digits: the mask is incomplete, so the callback has not fired.
        campo.setText("0100");
        assertTrue(completos.isEmpty());
        // A full CEP is rewritten to its masked form. The callback runs exactly once with that
        // text, even though the watcher's own rewrite changes the text again.
        campo.setText("01001000");
        assertEquals("01001-000", campo.getText().toString());
        assertEquals(List.of("01001-000"), completos);

        EditText documento = new EditText(RuntimeEnvironment.getApplication());
        documento.addTextChangedListener(CpfCnpjMask.insert(documento));
        // Eleven digits make the watcher apply the CPF layout.
        documento.setText("52998224725");
        assertEquals("529.982.247-25", documento.getText().toString());
    }
}
