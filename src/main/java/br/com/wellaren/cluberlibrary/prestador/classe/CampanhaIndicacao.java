/*
 * Holds one referral campaign as parsed from JSON and turns its settings into localized rule text
 * for display. Gson fills the fields by their exact names, and dates must match the pattern
 * yyyy-MM-dd'T'HH:mm:ss. The fields form two parallel groups, DE_ and PARA_. textoDE renders the
 * DE_ group and textoPARA renders the PARA_ group, and getMsgRegras joins the two results.
 * addSectionsToList flattens a list of campaigns into a mixed list, inserting a header object
 * wherever PARA_TipoEntidadeID changes.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.generic.GenericObject;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CampanhaIndicacao {
    private long CampanhaIndicacaoID;
    private long FilialID;
    private long RegiaoID;
    private long CidadeID;
    private long AdministradorID;
    private String Codigo;
    private long DE_TipoEntidadeID;
    /**
     * When false, textoDE skips every discount detail: type, validity, payment type, use count and
     * minimum fee.
     */
    private boolean DE_Desconto;
    /**
     * The value 2 renders DE_ValorDesconto as a currency amount, and any other value renders it as
     * a percentage.
     */
    private long DE_TipoDescontoID;
    private double DE_ValorDesconto;
    /**
     * Mentioned in the text only when greater than zero, through the "dias" plural.
     */
    private int DE_DiasValidadeDesconto;
    /**
     * Only checked for being greater than zero, and then DE_TipoPagamentoDesc is the text that
     * appears.
     */
    private long DE_TipoPagamentoID;
    private int DE_QuantidadeUso;
    /**
     * The text gains a sentence only when this is false.
     */
    private boolean DE_IgnorarTarifaMinima;
    private boolean DE_Isencao;
    private int DE_QuantidadeIsencao;
    private boolean DE_Credito;
    private double DE_Valor;
    /**
     * The value 1 maps to the client label and 2 to the provider label, and any other value maps
     * to an empty string. It also decides grouping in addSectionsToList and whether either rule
     * text is produced.
     */
    private long PARA_TipoEntidadeID;
    private boolean PARA_Desconto;
    private long PARA_TipoDescontoID;
    private double PARA_ValorDesconto;
    private int PARA_DiasValidadeDesconto;
    private long PARA_TipoPagamentoID;
    private int PARA_QuantidadeUso;
    private boolean PARA_IgnorarTarifaMinima;
    private boolean PARA_Isencao;
    private int PARA_QuantidadeIsencao;
    private boolean PARA_Credito;
    private double PARA_Valor;
    private boolean Ativo;
    private Date DataHoraCriacao;
    private String DE_TipoPagamentoDesc;
    private String PARA_TipoPagamentoDesc;

    public long getCampanhaIndicacaoID() {
        return this.CampanhaIndicacaoID;
    }

    public long getFilialID() {
        return this.FilialID;
    }

    public long getRegiaoID() {
        return this.RegiaoID;
    }

    public long getCidadeID() {
        return this.CidadeID;
    }

    public long getDE_TipoEntidadeID() {
        return this.DE_TipoEntidadeID;
    }

    public boolean isDE_Desconto() {
        return this.DE_Desconto;
    }

    public long getDE_TipoDescontoID() {
        return this.DE_TipoDescontoID;
    }

    public double getDE_ValorDesconto() {
        return this.DE_ValorDesconto;
    }

    public int getDE_DiasValidadeDesconto() {
        return this.DE_DiasValidadeDesconto;
    }

    public long getDE_TipoPagamentoID() {
        return this.DE_TipoPagamentoID;
    }

    public int getDE_QuantidadeUso() {
        return this.DE_QuantidadeUso;
    }

    public boolean isDE_IgnorarTarifaMinima() {
        return this.DE_IgnorarTarifaMinima;
    }

    public boolean isDE_Isencao() {
        return this.DE_Isencao;
    }

    public int getDE_QuantidadeIsencao() {
        return this.DE_QuantidadeIsencao;
    }

    public boolean isDE_Credito() {
        return this.DE_Credito;
    }

    public double getDE_Valor() {
        return this.DE_Valor;
    }

    public long getPARA_TipoEntidadeID() {
        return this.PARA_TipoEntidadeID;
    }

    public boolean isPARA_Desconto() {
        return this.PARA_Desconto;
    }

    public long getPARA_TipoDescontoID() {
        return this.PARA_TipoDescontoID;
    }

    public double getPARA_ValorDesconto() {
        return this.PARA_ValorDesconto;
    }

    public int getPARA_DiasValidadeDesconto() {
        return this.PARA_DiasValidadeDesconto;
    }

    public long getPARA_TipoPagamentoID() {
        return this.PARA_TipoPagamentoID;
    }

    public int getPARA_QuantidadeUso() {
        return this.PARA_QuantidadeUso;
    }

    public boolean isPARA_IgnorarTarifaMinima() {
        return this.PARA_IgnorarTarifaMinima;
    }

    public boolean isPARA_Isencao() {
        return this.PARA_Isencao;
    }

    public int getPARA_QuantidadeIsencao() {
        return this.PARA_QuantidadeIsencao;
    }

    public boolean isPARA_Credito() {
        return this.PARA_Credito;
    }

    public double getPARA_Valor() {
        return this.PARA_Valor;
    }

    public long getAdministradorID() {
        return this.AdministradorID;
    }

    public boolean isAtivo() {
        return this.Ativo;
    }

    public Date getDataHoraCriacao() {
        return this.DataHoraCriacao;
    }

    public String getDE_TipoPagamentoDesc() {
        return this.DE_TipoPagamentoDesc;
    }

    public String getPARA_TipoPagamentoDesc() {
        return this.PARA_TipoPagamentoDesc;
    }

    public String getCodigo() {
        return this.Codigo;
    }

    public void setCodigo(String codigoIndicacao) {
        this.Codigo = codigoIndicacao;
    }

    /**
     * Builds a new Gson with the date pattern on each call. Malformed JSON makes Gson throw, and
     * JSON keys missing from the input leave fields at their Java defaults.
     */
    public static CampanhaIndicacao decodeJson(String json) {
        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return gson.fromJson(json, CampanhaIndicacao.class);
    }

    /**
     * The anonymous TypeToken keeps the element type at runtime. Without it Gson would create
     * generic maps instead of CampanhaIndicacao objects.
     */
    public static List<CampanhaIndicacao> decodeJsonList(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
       return gson.fromJson(json, new TypeToken<ArrayList<CampanhaIndicacao>>(){}.getType());
    }

    /**
     * Adds a header each time the entity type differs from the previous campaign's, so the input
     * should already be grouped by PARA_TipoEntidadeID. For example, types [1,1,2] give
     * [header(client), c1, c2, header(provider), c3], and [1,2,1] gives three headers. An empty
     * list returns an empty list.
     */
    public static List<Object> addSectionsToList(Resources resources, List<CampanhaIndicacao> campanhas) {
        List<Object> ret = new ArrayList<>();
        long tipoEntidadeID = 0L;
        for (CampanhaIndicacao campanha : campanhas) {
            // Zero doubles as "no header yet". A campaign whose type is 0 therefore always gets
            // its own header: types [0,0] give [header(""), c1, header(""), c2].
            if (tipoEntidadeID == 0L || tipoEntidadeID != campanha.getPARA_TipoEntidadeID()) {
                // section
                tipoEntidadeID = campanha.getPARA_TipoEntidadeID();
                // Stays empty for types other than 1 and 2, so those headers have blank text.
                String txt = "";
                txt = (tipoEntidadeID == 1L) ? resources.getString(R.string.campanha_indicacao_section_entidade_cliente)
                        : (tipoEntidadeID == 2L) ? resources.getString(R.string.campanha_indicacao_section_entidade_prestador)
                        : "";
                ret.add(GenericObject.createSection(txt));
            }
            ret.add(campanha);
        }
        return ret;
    }

    /**
     * The blank-line separator is dropped by trim when one side is empty. For example, an empty
     * DE_ text yields only the PARA_ text, with no leading newlines.
     */
    public String getMsgRegras(Resources resources) {
        return (textoDE(resources) + "\n\n" + textoPARA(resources)).trim();
    }

    /**
     * Returns an empty string unless both DE_TipoEntidadeID and PARA_TipoEntidadeID are positive.
     * Each clause is added with a leading space, and the header naming the PARA_ entity is placed
     * in front at the end.
     */
    private String textoDE(Resources resources) {
        String ret = "";
        if (this.DE_TipoEntidadeID  > 0L && this.PARA_TipoEntidadeID  > 0L) {
            String tipoEntidadePara = (this.PARA_TipoEntidadeID == 1L) ? resources.getString(R.string.campanha_indicacao_entidade_cliente)
                    : (this.PARA_TipoEntidadeID == 2L) ? resources.getString(R.string.campanha_indicacao_entidade_prestador)
                    : "";
            if (this.DE_Desconto) {
                // Type 2 passes the raw double to the "valor" format along with the currency
                // symbol. Other types go through AppUtil.formatDecimal with arguments 0 and 2
                // before the percentage format.
                String valDesc = (this.DE_TipoDescontoID == 2L)
                        ? resources.getString(R.string.valor, resources.getString(R.string.moeda), DE_ValorDesconto)
                        : resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(this.DE_ValorDesconto, 0, 2));
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto, valDesc);
                if (this.DE_DiasValidadeDesconto > 0) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_validade
                            , resources.getQuantityString(R.plurals.dias, this.DE_DiasValidadeDesconto, this.DE_DiasValidadeDesconto));
                }

                if (this.DE_TipoPagamentoID > 0L) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_tipo_pagamento
                            , this.DE_TipoPagamentoDesc);
                }

                if (this.DE_QuantidadeUso > 0) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_quantidade_uso
                            , resources.getQuantityString(R.plurals.desconto_uso, this.DE_QuantidadeUso, this.DE_QuantidadeUso));
                }

                // Reports only the case where the discount does not bypass the minimum fee. When
                // the flag is true, nothing is said.
                if (!this.DE_IgnorarTarifaMinima) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_ignora_tarifa_minima_false);
                }
            }

            // Independent of DE_Desconto, so an exemption can appear without a discount. The count
            // goes to the plural as is, even when it is 0.
            if (this.DE_Isencao) {
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_isencao
                        , resources.getQuantityString(R.plurals.isencao_solicitacao, this.DE_QuantidadeIsencao, this.DE_QuantidadeIsencao));
            }

            // The credit clause is also independent of the discount and exemption flags.
            if (this.DE_Credito) {
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_credito
                        , resources.getString(R.string.valor, resources.getString(R.string.moeda), this.DE_Valor));
            }

            // The trim removes the leading space of the first clause so that it follows the header
            // text directly.
            ret = resources.getString(R.string.campanha_indicacao_regras_text_de, tipoEntidadePara) + ret.trim();
        }
        return ret.trim();
    }

    /**
     * Builds a similar DE_ description from fixed Portuguese strings and raw field values, without
     * Resources. The payment type appears as its numeric ID, and doubles print in Java's default
     * form. For example, percentage type 1 with value 10 gives " de 10.0 %".
     */
    private String textoDE_patric() {
        String tipoEntidadeDe = "";
        String ret = "";
        if (this.DE_TipoEntidadeID  > 0L) {

            if (this.DE_TipoEntidadeID == 1L) {
                tipoEntidadeDe = "cliente";
            }
            if (this.DE_TipoEntidadeID == 2L) {
                tipoEntidadeDe = "prestador";
            }

            // tipoEntidadeDe stays empty for any entity type other than 1 or 2.
            ret = "Ao indicar outro usuário o " + tipoEntidadeDe + " poderá ter ";

            if (this.DE_Desconto) {
                ret += " um desconto";
                if (this.DE_ValorDesconto > 0) {
                    ret += " de";

                    if (this.DE_TipoDescontoID == 2L) {
                        ret += " R$";
                    }

                    ret += " " + this.DE_ValorDesconto;

                    if (this.DE_TipoDescontoID == 1L) {
                        ret += " %";
                    }
                }

                if (this.DE_DiasValidadeDesconto > 0) {
                    ret += " validos por " + this.DE_DiasValidadeDesconto + " dias";
                }

                if (this.DE_TipoPagamentoID > 0L) {
                    ret += " e para tipo de pagamento " + this.DE_TipoPagamentoID;
                }

                if (this.DE_QuantidadeUso > 0) {
                    String complemento = (this.DE_QuantidadeUso > 1) ? " utilizações" : " utilização";
                    ret += ", limitado a " + this.DE_QuantidadeUso + complemento + " por usuário";
                }

                if (this.DE_IgnorarTarifaMinima) {
                    ret += " e este valor irá ignorar a tarifa mínima configurada.";
                } else {
                    ret += " e este valor não irá ignorar a tarifa mínima configurada.";
                }
            }

            if (this.DE_Isencao) {
                ret += " isenção no repasse para plataforma";
                if (this.DE_QuantidadeIsencao > 0) {
                    ret += " de " + this.DE_QuantidadeIsencao + " solicitações.";
                }
            }

            if (this.DE_Credito) {
                ret += " um crédito";
                if (this.DE_Valor > 0) {
                    ret += " no valor de R$ " + this.DE_Valor + " adicionado ao seu saldo no aplicatido.";
                }
            }

        }
        return ret;
    }

    /**
     * Same steps as textoDE, but it needs only PARA_TipoEntidadeID to be positive and uses the
     * "para" header resource.
     */
    private String textoPARA(Resources resources) {
        String ret = "";
        if (this.PARA_TipoEntidadeID  > 0L) {
            String tipoEntidadePara = (this.PARA_TipoEntidadeID == 1L) ? resources.getString(R.string.campanha_indicacao_entidade_cliente)
                    : (this.PARA_TipoEntidadeID == 2L) ? resources.getString(R.string.campanha_indicacao_entidade_prestador)
                    : "";
            if (this.PARA_Desconto) {
                String valDesc = (this.PARA_TipoDescontoID == 2L)
                        ? resources.getString(R.string.valor, resources.getString(R.string.moeda), PARA_ValorDesconto)
                        : resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(this.PARA_ValorDesconto, 0, 2));
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto, valDesc);
                if (this.PARA_DiasValidadeDesconto > 0) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_validade
                            , resources.getQuantityString(R.plurals.dias, this.PARA_DiasValidadeDesconto, this.PARA_DiasValidadeDesconto));
                }
                if (this.PARA_TipoPagamentoID > 0L) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_tipo_pagamento
                            , this.PARA_TipoPagamentoDesc);
                }
                if (this.PARA_QuantidadeUso > 0) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_quantidade_uso
                            , resources.getQuantityString(R.plurals.desconto_uso, this.PARA_QuantidadeUso, this.PARA_QuantidadeUso));
                }
                if (!this.PARA_IgnorarTarifaMinima) {
                    ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_desconto_ignora_tarifa_minima_false);
                }
            }
            if (this.PARA_Isencao) {
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_isencao
                        , resources.getQuantityString(R.plurals.isencao_solicitacao, this.PARA_QuantidadeIsencao, this.PARA_QuantidadeIsencao));
            }
            if (this.PARA_Credito) {
                ret += " " + resources.getString(R.string.campanha_indicacao_regras_text_credito
                        , resources.getString(R.string.valor, resources.getString(R.string.moeda), this.PARA_Valor));
            }
            ret = resources.getString(R.string.campanha_indicacao_regras_text_para, tipoEntidadePara) + ret.trim();
        }
        return ret.trim();
    }
}
