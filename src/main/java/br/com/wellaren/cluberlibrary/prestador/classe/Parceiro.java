/*
 * Holds a partner's profile, contact, description and location text, and its discount terms, and
 * derives display and money values from them. TipoDesconto selects how Desconto is read: 1 means a
 * percentage of a value, anything else a fixed amount, and both getDescontoText and
 * getValorDesconto follow that rule. getCampoURLAlterada fills a URL template with the user ID,
 * email and name stored in the app's SharedPreferences.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.io.Serializable;

public class Parceiro implements Serializable {
    public static final String EXTRA_KEY = Parceiro.class.getName();

    public static final String EXTRA_PARCEIRO_ID = "EXTRA_PARCEIRO_ID";

    private long ParceiroID;
    private String ParceiroNome;
    private long TipoParceiroID;
    private String CPFouCNPJ;
    private String Celular;
    private String Email;
    private String Senha;
    private String Foto;
    private String Descricao;
    private String DescricaoPromocao;
    private String DescricaoFuncionamento;
    private String FotoCapa;
    private String CampoURL;
    private boolean Ativo;
    private String TipoParceiroDesc;
    private double ValorCobrado;
    private String DescricaoRegra;
    private long TipoDesconto;
    private double Desconto;
    private String TipoDescontoDesc;
    private String EnderecoCompleto;
    private String Latitude;
    private String Longitude;

    public long getParceiroID() {
        return ParceiroID;
    }
    public String getParceiroNome() {
        return ParceiroNome;
    }
    public long getTipoParceiroID() {
        return TipoParceiroID;
    }
    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }
    public String getCelular() {
        return Celular;
    }
    public String getEmail() {
        return Email;
    }
    public String getSenha() {
        return Senha;
    }
    public String getFoto() {
        return Foto;
    }
    public String getDescricao() {
        return Descricao;
    }
    public String getDescricaoPromocao(){return DescricaoPromocao;}
    public String getDescricaoFuncionamento(){return DescricaoFuncionamento;}
    public String getFotoCapa() {
        return FotoCapa;
    }
    public boolean isAtivo() {
        return Ativo;
    }
    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }
    public double getValorCobrado() {
        return ValorCobrado;
    }
    public String getDescricaoRegra() { return DescricaoRegra; }
    public String getCampoURL() { return CampoURL; }
    public long getTipoDesconto() { return TipoDesconto; }
    public String getTipoDescontoDesc() { return TipoDescontoDesc; }
    public double getDesconto() { return Desconto; }
    public String getEnderecoCompleto() { return EnderecoCompleto; }
    public String getLatitude() { return Latitude; }
    public String getLongitude() { return Longitude; }

    /**
     * With TipoDesconto 1 the amount is formatted by AppUtil.formatDecimal and suffixed with %;
     * otherwise it goes through the valor string with the moeda string as currency. Either result
     * is then wrapped in the parceria_desconto string.
     */
    public String getDescontoText(Resources res) {
        String desconto;
        if (TipoDesconto == 1) {
            desconto = AppUtil.formatDecimal(Desconto, 0, 2) + "%";
        } else {
            desconto = res.getString(R.string.valor, res.getString(R.string.moeda), Desconto);
        }

        return res.getString(R.string.parceria_desconto, desconto);
    }

    /**
     * Example: with TipoDesconto 1 and Desconto 10, a value of 50 gives 5; with any other type the
     * fixed Desconto is returned whatever the value, even when it exceeds it.
     */
    public double getValorDesconto(double valor) {
        if (TipoDesconto == 1) {
            return valor * Desconto / 100;
        }

        return Desconto;
    }

    /**
     * TextUtils.isEmpty covers both null and empty, returning an empty string without reading
     * preferences.
     */
    public String getCampoURLAlterada(Context context) {
        if(TextUtils.isEmpty(CampoURL)) {
            return "";
        }

        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context);

        // Missing keys fall back to 0 and empty strings, so placeholders are still replaced, with
        // 0 or with nothing.
        long usuarioId = preferences.getLong("USUARIO_ID", 0);
        String email = preferences.getString("EMAIL", "");
        String nome = preferences.getString("NOME", "");

        // String.replace swaps every occurrence of each placeholder as plain text; for example
        // id={usuarioId} with USUARIO_ID 42 becomes id=42. Values are inserted as stored, without
        // encoding.
        return CampoURL
                .replace("{usuarioId}", String.valueOf(usuarioId))
                .replace("{email}", email)
                .replace("{nome}", nome);
    }
}
