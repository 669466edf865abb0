package br.com.wellaren.cluberlibrary.prestador.classe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The logged-in provider, built by Gson from JSON; the field names are the JSON keys. The session
 * lives in the app preferences: login and atualizarDadosSharedPreferences write the keys the rest
 * of the app reads, and logout removes them.
 */
public class Prestador implements Serializable {

    public static String EXTRA_KEY = Prestador.class.getName();

    /**
     * Keys of the session and of the active request, removed on logout. Like every other use,
     * "ATIVO_PROXIMA_SOLICITACAO_ID " ends in a space.
     */
    private static final String[] CHAVES_SESSAO = {
            "USUARIO_ID", "APROVADO", "PRESTADOR_SUSPENSAO_PUNICAO", "PRESTADOR_SUSPENSAO_DATAHORAFIM",
            "NOME", "EMAIL", "TELEFONE", "GENERO", "FOTO", "NOTA_MEDIA", "SALDO", "PRESTADOR_PONTOS",
            "PRESTADOR_CAMPANHA_PREMIACAO", "PRESTADOR_MODO_GUINCHO", "KEY_PRESTADOR_CRIAR_CORRIDA",
            "KEY_PRESTADOR_SELECT_JOB_SOLICITACAO", "PRESTADOR_ATIVO", "FILTRO_FEMININO",
            "ALERTA_NOTIFICACAO_INDICADOR",
            "ATIVO_SOLICITACAO_ID", "ATIVO_PROXIMA_SOLICITACAO_ID ", "KEY_ATIVO_DESTINO_ID",
            "ATIVO_DEVOLUCAO", "ATIVO_VENDA", "ATIVO_TRAJETO_ALTERADO", "GEOLOCALIZACAO_INDEX",
            "LISTA_GEOLOCALIZACAO"
    };

    private long PrestadorID;
    private String PrestadorNome;
    private String Email;
    private String Celular;
    private String CPFouCNPJ;
    private String Foto;
    private String fcmID;
    private Long GeneroUsuarioID;
    private long StatusPrestadorID; // [2=Aprovado|4=Suspenso]
    private long StatusCompensacaoID; // [3=Inadimplente]
    private Date SuspensaoDataHoraFim;
    private double NotaMedia;
    private double Saldo;
    private int Pontos;
    private boolean AbaixoLimiteNegativo;
    private boolean CampanhaPremiacao;
    private boolean ModoGuincho;
    private boolean CriarCorrida;
    private boolean SelectJobSolicitacao;
    private boolean Ativo;
    private boolean FiltroFeminino;
    private Endereco Endereco;

    public long getPrestadorID() {
        return PrestadorID;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getEmail() {
        return Email;
    }

    public String getCelular() {
        return Celular;
    }

    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }

    public String getFoto() {
        return Foto;
    }

    /**
     * May be null when no gender was set.
     */
    public Long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public long getStatusPrestadorID() {
        return StatusPrestadorID;
    }

    public long getStatusCompensacaoID() {
        return StatusCompensacaoID;
    }

    /**
     * Null when the provider has no suspension end.
     */
    public Date getSuspensaoDataHoraFim() {
        return SuspensaoDataHoraFim;
    }

    public boolean isAbaixoLimiteNegativo() {
        return AbaixoLimiteNegativo;
    }

    public Endereco getEndereco() {
        return Endereco;
    }

    public void setEndereco(Endereco endereco) {
        Endereco = endereco;
    }

    /**
     * Only status 2 counts as approved.
     */
    public boolean isAprovado() {
        return StatusPrestadorID == 2;
    }

    /**
     * Suspended (status 4) and the suspension has not ended yet on the server's clock.
     */
    public boolean isSuspensaoPunicao(Context context) {
        return StatusPrestadorID == 4 && isSuspensaoVigente(context, SuspensaoDataHoraFim);
    }

    /**
     * The suspension returned after a reject, timeout or cancel; null means none was applied. An
     * applied suspension still running is stored at once (flag and end time), so the screens
     * that receive ACTION_PRESTADOR_SUSPENSAO_OU_STATUS read it from the preferences.
     */
    public static boolean isSuspensaoPunicao(Context context, SuspensaoHist suspensaoHist) {
        if (suspensaoHist == null || !isSuspensaoVigente(context, suspensaoHist.getDataHoraFim()))
            return false;

        Date fim = suspensaoHist.getDataHoraFim();
        SharedPreferencesUtil.getAppSharedPreferences(context).edit()
                .putBoolean("PRESTADOR_SUSPENSAO_PUNICAO", true)
                .putLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", fim != null ? fim.getTime() : 0)
                .commit();
        return true;
    }

    /**
     * A suspension with no end runs until lifted. Otherwise its end is compared with the server's
     * clock: SEGUNDOS_DIFERENCA_SERVIDOR is device minus server, in seconds.
     */
    private static boolean isSuspensaoVigente(Context context, Date dataHoraFim) {
        if (dataHoraFim == null)
            return true;

        long segundosDiferenca = SharedPreferencesUtil.getAppSharedPreferences(context).getLong("SEGUNDOS_DIFERENCA_SERVIDOR", 0);
        long agoraServidor = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(segundosDiferenca);
        return dataHoraFim.getTime() > agoraServidor;
    }

    /**
     * The session belongs to the device whose FCM token the server holds. A provider with no
     * token on the server is valid anywhere.
     */
    public boolean isSessaoValida(Context context) {
        String fcmIdApp = SharedPreferencesUtil.getAppSharedPreferences(context).getString("FCM_ID", "");
        return TextUtils.isEmpty(fcmID) || fcmID.equals(fcmIdApp);
    }

    /**
     * Stores the server's copy of the provider. APROVADO, PRESTADOR_SUSPENSAO_PUNICAO and
     * PRESTADOR_SUSPENSAO_DATAHORAFIM hold what VerificarUsuarioService compares; the double
     * values are narrowed to float, SharedPreferences having no double type.
     */
    public void atualizarDadosSharedPreferences(Context context, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("APROVADO", isAprovado());
        editor.putBoolean("PRESTADOR_SUSPENSAO_PUNICAO", isSuspensaoPunicao(context));
        editor.putLong("PRESTADOR_SUSPENSAO_DATAHORAFIM", SuspensaoDataHoraFim != null ? SuspensaoDataHoraFim.getTime() : 0);
        editor.putString("NOME", PrestadorNome);
        editor.putString("EMAIL", Email);
        editor.putString("TELEFONE", Celular);
        editor.putLong("GENERO", GeneroUsuarioID != null ? GeneroUsuarioID : 0);
        editor.putString("FOTO", Foto);
        editor.putFloat("NOTA_MEDIA", (float) NotaMedia);
        editor.putFloat("SALDO", (float) Saldo);
        editor.putInt("PRESTADOR_PONTOS", Pontos);
        editor.putBoolean("PRESTADOR_CAMPANHA_PREMIACAO", CampanhaPremiacao);
        editor.putBoolean("PRESTADOR_MODO_GUINCHO", ModoGuincho);
        editor.putBoolean("KEY_PRESTADOR_CRIAR_CORRIDA", CriarCorrida);
        editor.putBoolean("KEY_PRESTADOR_SELECT_JOB_SOLICITACAO", SelectJobSolicitacao);
        editor.putBoolean("PRESTADOR_ATIVO", Ativo);
        editor.putBoolean("FILTRO_FEMININO", FiltroFeminino);
        editor.commit();
    }

    /**
     * Opens the session of this provider and goes to the main screen, clearing the screens
     * behind it.
     */
    public void login(Activity activity) {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        sharedPreferences.edit().putLong("USUARIO_ID", PrestadorID).commit();
        atualizarDadosSharedPreferences(activity.getApplicationContext(), sharedPreferences);

        Intent intent = new Intent(activity, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Ends the session and goes to the login screen, clearing the screens behind it. A message,
     * when given, tells the user why.
     */
    public static void logout(Activity activity, String mensagem) {
        logout(activity.getApplicationContext());

        if (!TextUtils.isEmpty(mensagem))
            Toast.makeText(activity.getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Removes the session and active-request keys, then stops the GPS service: with no user it
     * is not restarted.
     */
    public static void logout(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();
        for (String chave : CHAVES_SESSAO)
            editor.remove(chave);
        editor.commit();

        GpsServiceBind.stopGpsService(context);
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Gson returns null for null or empty input.
     */
    public static Prestador decodeJson(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, Prestador.class);
    }
}
