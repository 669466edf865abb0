/*
 * Holds the system-wide feature flags and settings that decodeJson reads from JSON, and saveConfig
 * writes them to the app's SharedPreferences along with the build version code. Most values are
 * stored as decoded. Three feature keys are stored as the AND of a Libera flag and its Utiliza
 * partner. On request, saveConfig also stores how many seconds the device clock is ahead of the
 * server time in DataHoraServidor; getSegundosDiferencaServidor works this out at save time.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ConfigSistema {

    /**
     * Stored raw under TS_GPS. Unlike the map provider IDs, a zero here is not replaced by a
     * default.
     */
    private int TS_GPS;
    private boolean ServicoFeminino;
    private boolean TelaEncontrarPassageiro;
    private boolean AbrirRotaAutomatico;
    private boolean ExibirBotaoRota;
    private boolean ExibeChat;
    private boolean ContaBancariaObrigatoria;
    private boolean EnderecoObrigatorio;
    private boolean DocumentoPrestadorObrigatorio;
    private boolean ExibeAnuncio;
    private boolean PermiteInformarDestinoDepois;
    private boolean UtilizaConfiguracaoParcerias;
    private boolean UtilizaServicoVenda;
    /**
     * Stored as an int under CONFIG_ASSUMIR_AGENDAMENTO with no fallback, so a key missing from
     * the JSON is saved as 0.
     */
    private int ConfigAssumirAgendamento;
    private boolean SelectJobSolicitacao;
    private boolean UtilizaLoginFacebook;
    private boolean UtilizaLoginGoogle;
    /**
     * A null phone number makes putString remove TELEFONE_CONTATO instead of storing null.
     * EntregaAssinaturaFoto behaves the same way.
     */
    private String TelefoneContato;
    private boolean ExibeChatAdmin;
    /**
     * Parsed by Gson with the pattern yyyy-MM-dd'T'HH:mm:ss. It stays null when the JSON lacks the
     * key, and saveConfig then skips the server offset.
     */
    private Date DataHoraServidor;
    /**
     * These three Libera flags are read only together with their Utiliza partners below, through
     * the isLiberaUtiliza methods. None of the six flags has a getter of its own.
     */
    private boolean LiberaTabelaDinamica;
    private boolean LiberaMobilidade;
    private boolean LiberaEntrega;
    private boolean UtilizaItensPerdidos;
    private String EntregaAssinaturaFoto;
    private boolean ExibeChatEntrega;
    private boolean ExibeChatAdminEntrega;
    private boolean UtilizaSuspensao;
    private boolean UtilizaBlackList;
    private boolean UtilizaIndicacao;
    private boolean ExibeRetirarSaldoPrestador;

    /**
     * Partners of the three Libera fields above. Example: LiberaEntrega true with UtilizaEntrega
     * false makes isLiberaUtilizaEntrega return false.
     */
    private boolean UtilizaTabelaDinamica;
    private boolean UtilizaMobilidade;
    private boolean UtilizaEntrega;

    public int getTS_GPS() {
        return TS_GPS;
    }

    public boolean isServicoFeminino() {
        return ServicoFeminino;
    }

    public boolean isTelaEncontrarPassageiro() {
        return TelaEncontrarPassageiro;
    }

    public boolean isAbrirRotaAutomatico() {
        return AbrirRotaAutomatico;
    }

    public boolean isExibirBotaoRota() {
        return ExibirBotaoRota;
    }

    public boolean isExibeChat() {
        return ExibeChat;
    }

    public boolean isContaBancariaObrigatoria() {
        return ContaBancariaObrigatoria;
    }

    public boolean isEnderecoObrigatorio() {
        return EnderecoObrigatorio;
    }

    public boolean isDocumentoPrestadorObrigatorio() {
        return DocumentoPrestadorObrigatorio;
    }

    public boolean isExibeAnuncio() {
        return ExibeAnuncio;
    }

    public boolean isPermiteInformarDestinoDepois() {
        return PermiteInformarDestinoDepois;
    }

    public boolean isUtilizaConfiguracaoParcerias() {
        return UtilizaConfiguracaoParcerias;
    }

    public boolean isUtilizaServicoVenda() {
        return UtilizaServicoVenda;
    }

    public int getConfigAssumirAgendamento() {
        return ConfigAssumirAgendamento;
    }

    public boolean isSelectJobSolicitacao() {
        return SelectJobSolicitacao;
    }

    public boolean isUtilizaLoginFacebook() {
        return UtilizaLoginFacebook;
    }

    public boolean isUtilizaLoginGoogle() {
        return UtilizaLoginGoogle;
    }

    public String getTelefoneContato() {
        return TelefoneContato;
    }

    public boolean isExibeChatAdmin() {
        return ExibeChatAdmin;
    }

    public boolean isUtilizaItensPerdidos() {
        return UtilizaItensPerdidos;
    }

    public String getEntregaAssinaturaFoto() {
        return EntregaAssinaturaFoto;
    }

    public boolean isExibeChatEntrega() {
        return ExibeChatEntrega;
    }

    public boolean isExibeChatAdminEntrega() {
        return ExibeChatAdminEntrega;
    }

    public boolean isExibeRetirarSaldoPrestador() {
        return ExibeRetirarSaldoPrestador;
    }

    public boolean isUtilizaSuspensao() {
        return UtilizaSuspensao;
    }

    public boolean isUtilizaBlackList() {
        return UtilizaBlackList;
    }

    public boolean isUtilizaIndicacao() {
        return UtilizaIndicacao;
    }

    /**
     * Also stores the running build's version code with the settings. When incluiDiferencaServidor
     * is false, or the server time did not arrive, an earlier SEGUNDOS_DIFERENCA_SERVIDOR value is
     * left as it was, not removed.
     * commit() blocks until written.
     */
    public void saveConfig(Context context, boolean incluiDiferencaServidor) {
        SharedPreferences.Editor prefsEditor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();
        prefsEditor.putInt("APP_BUILD_VERSION_CODE", ClUber.AppBuild.VERSION_CODE);
        prefsEditor.putInt("TS_GPS", getTS_GPS());
        prefsEditor.putBoolean("SERVICO_FEMININO", isServicoFeminino());
        prefsEditor.putBoolean("TELA_ENCONTRAR_PASSAGEIRO", isTelaEncontrarPassageiro());
        prefsEditor.putBoolean("ABRIR_ROTA_AUTOMATICO", isAbrirRotaAutomatico());
        prefsEditor.putBoolean("EXIBIR_BOTAO_ROTA", isExibirBotaoRota());
        prefsEditor.putBoolean("EXIBE_CHAT", isExibeChat());
        prefsEditor.putBoolean("CONTA_BANCARIA_OBRIGATORIA", isContaBancariaObrigatoria());
        prefsEditor.putBoolean("ENDERECO_OBRIGATORIO", isEnderecoObrigatorio());
        prefsEditor.putBoolean("DOCUMENTO_PRESTADOR_OBRIGATORIO", isDocumentoPrestadorObrigatorio());
        prefsEditor.putBoolean("EXIBE_ANUNCIO", isExibeAnuncio());
        prefsEditor.putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", isPermiteInformarDestinoDepois());
        prefsEditor.putBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", isUtilizaConfiguracaoParcerias());
        prefsEditor.putBoolean("UTILIZA_SERVICO_VENDA", isUtilizaServicoVenda());
        prefsEditor.putInt("CONFIG_ASSUMIR_AGENDAMENTO", getConfigAssumirAgendamento());
        prefsEditor.putBoolean("SELECT_JOB_SOLICITACAO", isSelectJobSolicitacao());
        prefsEditor.putBoolean("UTILIZA_LOGIN_FACEBOOK", isUtilizaLoginFacebook());
        prefsEditor.putBoolean("UTILIZA_LOGIN_GOOGLE", isUtilizaLoginGoogle());
        prefsEditor.putString("TELEFONE_CONTATO", getTelefoneContato());
        prefsEditor.putBoolean("EXIBE_CHAT_ADMIN", isExibeChatAdmin());
        // These three keys hold the combined flags, not the raw Libera or Utiliza values. A stored
        // false does not tell which of the two flags was off.
        prefsEditor.putBoolean("LIBERA_UTILIZA_TABELA_DINAMICA", isLiberaUtilizaTabelaDinamica());
        prefsEditor.putBoolean("LIBERA_UTILIZA_MOBILIDADE", isLiberaUtilizaMobilidade());
        prefsEditor.putBoolean("LIBERA_UTILIZA_ENTREGA", isLiberaUtilizaEntrega());
        prefsEditor.putBoolean("UTILIZA_ITENS_PERDIDOS", isUtilizaItensPerdidos());
        prefsEditor.putString("ENTREGA_ASSINATURA_FOTO", getEntregaAssinaturaFoto());
        prefsEditor.putBoolean("EXIBE_CHAT_ENTREGA", isExibeChatEntrega());
        prefsEditor.putBoolean("EXIBE_CHAT_ADMIN_ENTREGA", isExibeChatAdminEntrega());
        prefsEditor.putBoolean("EXIBE_RETIRAR_SALDO_PRESTADOR", isExibeRetirarSaldoPrestador());
        prefsEditor.putBoolean("UTILIZA_SUSPENSAO", isUtilizaSuspensao());
        prefsEditor.putBoolean("UTILIZA_BLACKLIST", isUtilizaBlackList());
        prefsEditor.putBoolean("UTILIZA_INDICACAO", isUtilizaIndicacao());
        // The null check keeps getSegundosDiferencaServidor from running without a server time.
        // Otherwise its catch would turn the failure into a stored 0 that looks like a real
        // offset.
        if (incluiDiferencaServidor && DataHoraServidor != null) {
            prefsEditor.putLong("SEGUNDOS_DIFERENCA_SERVIDOR", getSegundosDiferencaServidor());
        }
        prefsEditor.commit();
    }

    /**
     * Returns device time minus server time in whole seconds, so the result is positive when the
     * device clock is ahead. Example: device 10:00:05.800 and server 10:00:00 give 5800 ms, which
     * is 5 s. TimeUnit truncates toward zero, so -1500 ms becomes -1. On any exception it prints
     * the stack trace and returns 0.
     */
    private long getSegundosDiferencaServidor() {
        long retorno = 0;
        try {
            // The offset is measured when saveConfig runs, not when the JSON arrived, so any delay
            // since decoding is counted as clock difference.
            long diffInMillisec = new Date().getTime() - DataHoraServidor.getTime();
            retorno = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return retorno;
    }

    public boolean isLiberaUtilizaTabelaDinamica() {
        // True only when both flags are true. A key missing from the JSON leaves its flag false,
        // which turns the feature off.
        return LiberaTabelaDinamica && UtilizaTabelaDinamica;
    }

    /**
     * Example: LiberaMobilidade true with UtilizaMobilidade true returns true; if either is false,
     * it returns false.
     */
    public boolean isLiberaUtilizaMobilidade() {
        return LiberaMobilidade && UtilizaMobilidade;
    }

    public boolean isLiberaUtilizaEntrega() {
        return LiberaEntrega && UtilizaEntrega;
    }

    /**
     * Gson fills fields by their declared names, such as "TS_GPS" or "DataHoraServidor". The date
     * format is used for DataHoraServidor, and a date string that cannot be parsed makes fromJson
     * throw JsonSyntaxException.
     */
    public static ConfigSistema decodeJson(String jsonConfigSistema) {
        Gson g = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        return g.fromJson(jsonConfigSistema, ConfigSistema.class);
    }
}
