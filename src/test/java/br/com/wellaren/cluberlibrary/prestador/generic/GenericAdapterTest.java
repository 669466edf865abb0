/*
 * Checks that VeiculoAdapter's selection count follows toggles and select-all, and that the array
 * from getSelectedItems keeps its entries after removeSelection clears the adapter's selection.
 */
package br.com.wellaren.cluberlibrary.prestador.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import br.com.wellaren.cluberlibrary.prestador.adapter.VeiculoAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericAdapterTest {

    @Test
    public void selecaoEntregueAoPedidoSobreviveAoFimDoModoDeSelecao() {
        List<Object> itens = new ArrayList<>(List.of("a", "b", "c"));
        VeiculoAdapter adapter = new VeiculoAdapter(RuntimeEnvironment.getApplication(), itens, null, null);
        adapter.toggleSelection(0, "a");
        adapter.toggleSelection(2, "c");
        // Toggling position 0 a second time deselects it, so only "c" is left and the count is 1.
        adapter.toggleSelection(0, "a");
        assertEquals(1, adapter.getSelectedCount());
        adapter.selectAll();
        assertTrue(adapter.allSelected());

        // the screens hand this array to a request, then finish the action mode
        SparseArray<Object> enviados = adapter.getSelectedItems();
        adapter.removeSelection();
        assertEquals(0, adapter.getSelectedCount());
        // All three entries from selectAll are still in the array taken before the selection was
        // cleared.
        assertEquals(3, enviados.size());
    }
}
