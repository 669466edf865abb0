/*
 * Holds one provider document, optionally tied to a vehicle, in the shape Gson reads from JSON:
 * keys must match the capitalized field names exactly as written. decodeJson and decodeJsonList
 * build instances from JSON text, and newDocumento fills only the few fields a new record needs.
 * addSectionsToList turns a decoded list into a mixed list of section headers and documents for
 * display. The class has no setters, so after creation only Gson or newDocumento set fields.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentoPrestadorVeiculo {

    private long TipoDocumentoID;
    private String TipoDocumentoDesc;
    private long DocumentoPrestadorID;
    private String Documento;
    private Date DataValidade;
    private long StatusDocumentoID;
    private long VeiculoID;
    private String VeiculoDescricao;
    private String StatusDocumentoDesc;
    private long PrestadorID;

    public long getTipoDocumentoID() {
        return TipoDocumentoID;
    }

    public String getTipoDocumentoDesc() {
        return TipoDocumentoDesc;
    }

    public long getDocumentoPrestadorID() {
        return DocumentoPrestadorID;
    }

    public String getDocumento() {
        return Documento;
    }

    public Date getDataValidade() {
        return DataValidade;
    }

    public long getStatusDocumentoID() {
        return StatusDocumentoID;
    }

    public long getVeiculoID() {
        return VeiculoID;
    }

    public String getVeiculoDescricao() {
        return VeiculoDescricao;
    }

    public String getStatusDocumentoDesc() {
        return StatusDocumentoDesc;
    }

    /**
     * Sets only PrestadorID, TipoDocumentoID, Documento and VeiculoID. Every other field keeps its
     * Java default, so DocumentoPrestadorID and StatusDocumentoID are 0 and DataValidade and the
     * description strings are null.
     */
    public static DocumentoPrestadorVeiculo newDocumento(final long PrestadorID,
    final long TipoDocumentoID, final String Documento, final long VeiculoID) {
        final DocumentoPrestadorVeiculo obj = new DocumentoPrestadorVeiculo();
        obj.PrestadorID = PrestadorID;
        obj.TipoDocumentoID = TipoDocumentoID;
        obj.Documento = Documento;
        obj.VeiculoID = VeiculoID;
        return obj;
    }

    /**
     * Builds a fresh Gson on each call, with dates parsed by the pattern yyyy-MM-dd'T'HH:mm:ss,
     * which has no zone or fraction part. Gson returns null for empty input.
     */
    public static DocumentoPrestadorVeiculo decodeJson(final String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json,
               DocumentoPrestadorVeiculo.class);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson creates
     * DocumentoPrestadorVeiculo elements instead of generic maps.
     */
    public static List<DocumentoPrestadorVeiculo> decodeJsonList(final String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json,
               new TypeToken<ArrayList<DocumentoPrestadorVeiculo>>(){}.getType());
    }

    /**
     * Inserts a header from GenericObject.createSection before each run of items that share a
     * VeiculoID. For VeiculoID 0 the title is the documento_prestador string; otherwise it is the
     * item's VeiculoDescricao. A header is added only when the ID differs from the previous
     * item's, so input must be grouped by vehicle. IDs 0,0,7,7 give header, item, item, header,
     * item, item, while 7,0,7 give three headers. An empty list gives an empty list.
     */
    public static List<Object> addSectionsToList(final Resources res, final List<DocumentoPrestadorVeiculo> items) {
        final List<Object> displayableItems = new ArrayList<>();
        Long lastVeiculoID = null;
        for (DocumentoPrestadorVeiculo item : items) {
            // lastVeiculoID is null only before the first item, which forces a header there. The
            // != unboxes the Long, so equal IDs are compared by value and never count as a change.
            if (lastVeiculoID == null || lastVeiculoID != item.getVeiculoID()) {
                lastVeiculoID = item.getVeiculoID();
                displayableItems.add(GenericObject.createSection((item.getVeiculoID() == 0) ?
                        res.getString(R.string.documento_prestador): item.getVeiculoDescricao()));
            }
            displayableItems.add(item);
        }
        return displayableItems;
    }

    /**
     * Matches on document type and vehicle only, ignoring the document text and the other IDs. obj
     * must be non-null.
     */
    public boolean checkTipoDocumentoEVeiculo(final DocumentoPrestadorVeiculo obj) {
        return (this.TipoDocumentoID == obj.getTipoDocumentoID() &&
                this.VeiculoID == obj.getVeiculoID());
    }
}
