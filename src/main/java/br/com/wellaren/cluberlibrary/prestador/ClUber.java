/*
 * Mutable static defaults that hold for the whole process, grouped under AppBuild for build
 * identity and under Defaults for feature switches, alarms, maps, geocoding, notifications, links
 * and credentials. No field is final, so any value can be reassigned at runtime. Code that reads a
 * field gets the literal shown here until something assigns it.
 */
package br.com.wellaren.cluberlibrary.prestador;

//Default Values
public class ClUber {

    /**
     * Starts as a non-debug release identity, with version code 0 and an empty version name.
     */
    public static class AppBuild {
        public static boolean DEBUG = false;
        public static String APPLICATION_ID = "br.com.wellaren.cluberlibrary.prestador";
        public static String BUILD_TYPE = "release";
        public static int VERSION_CODE = 0;
        public static String VERSION_NAME = "";
    }

    //<editor-fold desc="Defaults">
    //region Regiao defaults
    public static class Defaults {

        //Alarmes
        public static String ALARME_STREAM = "1";
        public static String ALARME_SOLICITACAO = "1";

        public static String APP_MAPA = "1";

        public static int CONFIG_ASSUMIR_AGENDAMENTO = 0;

        /**
         * 0 is never a valid Android resource id, so this starts with no splash GIF resource set.
         */
        public static int SPLASH_GIF_RES = 0;
        public static int SPLASH_GIF_LOOP_COUNT = 0;
        public static int SPLASH_MINIMUM_DISPLAY_LENGTH = 0;

        public static String SERVER_USERNAME = "";
        public static String SERVER_PASSWORD = "";

        public static byte[] CRYPTO_IV = new byte[]{};
        public static String CRYPTO_KEY = "";

        /**
         * Default coordinates in decimal degrees; both values are negative, which puts the point
         * in the southern and western hemispheres.
         */
        public static double LATITUDE = -23.5489;
        public static double LONGITUDE = -46.6388;

        public static boolean LOGIN_BTN_CADASTRO_CARD = false;

        public static boolean DOCUMENTO_PRESTADOR_OBRIGATORIO = false;

        public static boolean EXIBE_ANUNCIO = false;

        public static boolean EXIBE_CHAT = false;

        public static boolean ACEITAR_SWIPE_BUTTON = true;

        public static boolean TELA_ENCONTRAR_PASSAGEIRO = true;

        public static int MAPA_WEB_MAPS_API = 1;

        //Geocode
        public static boolean GEOCODE_GOOGLE_CONTINGENCIA = false;

        public static boolean GEOCODE_MAPA_NATIVO = true;
        public static int STATIC_MAPS_MAPS_API = 1;

        public static boolean ENDERECO_OBRIGATORIO = false;

        public static boolean NAVIGATION_BAR_COR_ON_OFF = false;

        public static boolean PERMITE_INFORMAR_DESTINO_DEPOIS = false;

        public static boolean EXIBIR_BOTAO_ROTA = true;
        public static boolean ABRIR_ROTA_AUTOMATICO = true;
        public static int MODO_DIRECTIONS_ROTA = 2;

        public static boolean PLACES_DEVBASE = false;
        /**
         * These are floats, so fractional values can be set as well as whole numbers.
         */
        public static float TS_PLACES = 1.0f;
        public static float GOOGLE_SESSION_TOKEN_REFRESH_MINUTES = 1.0f;

        public static boolean DIRECTIONS_GOOGLE_CONTINGENCIA = false;

        /**
         * By default the address history list holds five entries.
         */
        public static int ENDERECO_HISTORICO_QTDE_LISTA = 5;

        public static boolean APP_MAPA_SELECIONAR = true;

        //Notificacoes
        public static String NOTIFICATION_CHANNEL_ID = "_channel_id";
        public static String NOTIFICATION_CHANNEL_NAME = "General";
        public static String NOTIFICATION_CHANNEL_DESC = "";

        public static long GENERO_ID_FIXO = 0;

        public static int TS_GPS = 7;
        public static int TEMPO_PRESTADOR_TABELA_DINAMICA = 1;

        //Links
        public static String PARCERIA_LINK;

        public static boolean UTILIZA_CONFIGURACAO_PARCERIAS = false;

        public static boolean UTILIZA_SERVICO_VENDA = false;

        public static boolean CONTA_BANCARIA_OBRIGATORIA = false;

        public static boolean ICONE_FLUTUANTE = true;

        public static boolean SOM_PRESTADOR_ON_OFF = true;
    }
    //endregion
}
//</editor-fold>
