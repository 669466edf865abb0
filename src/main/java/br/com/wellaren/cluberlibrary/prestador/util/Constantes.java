/*
 * Holds the app's fixed values as compile-time constants: code letters and numeric codes exchanged
 * as data (types, statuses, push kinds), names of intent actions and extras, request tags, date
 * patterns and numeric limits. General values sit on the top-level class, and four nested classes
 * group type codes, status codes, one HTTP code and request tags, read as Constantes.Tipos.X and
 * so on. There are no methods and no mutable state; every field is static final with a literal or
 * Locale value. The primitive and String fields are constant expressions, so javac copies them
 * into each class that reads them, and changing one means recompiling its users.
 */
package br.com.wellaren.cluberlibrary.prestador.util;

import java.util.Locale;

/**
 * Declared final so it cannot be subclassed; it has no instance members, so callers reach every
 * value through the class name.
 */
public final class Constantes {
    /**
     * Same letter as SOLICITACAO_ACOMPANHAR and Tipos.ENTREGA_ASSINATURA, so "A" means something
     * only in the field it is read from.
     */
    public static final String APP_OS = "A";
    /**
     * Equal to Tipos.ENTIDADE_PRESTADOR (2), so this app identifies itself with the provider
     * entity code from that group.
     */
    public static final int APP_ENTIDADE = 2;
    public static final String PIC_DIRECTORY = "Nova Transit";

    /**
     * Single-letter modes, "A" and "H"; an equals test tells them apart, but "A" alone does not
     * show which group it came from.
     */
    public static final String SOLICITACAO_ACOMPANHAR = "A";
    public static final String SOLICITACAO_HISTORICO = "H";

    /**
     * A non-static inner class used only as a namespace. Its static final fields are allowed there
     * because they are compile-time constants. The codes are plain ints and Strings, not enums, so
     * the compiler does not stop a code from one group being passed where another group is
     * expected.
     */
    public class Tipos {

        /**
         * Alarm source codes are the Strings "1" and "2", the same digits the stream codes below
         * use, so a comparison only makes sense inside one pair.
         */
        public final static String ALARME_SOLICITACAO_APP = "1";
        public final static String ALARME_SOLICITACAO_CELULAR = "2";
        /**
         * Stream choice, "1" for TOQUE and "2" for MIDIA, kept as a String digit and not an int.
         */
        public final static String ALARME_STREAM_TOQUE = "1";
        public final static String ALARME_STREAM_MIDIA = "2";
        /**
         * Map app choice as a String digit from "1" to "3", one code for the default, Google Maps
         * and Waze.
         */
        public final static String APP_MAPA_DEFAULT = "1";
        public final static String APP_MAPA_GOOGLE_MAPS = "2";
        public final static String APP_MAPA_WAZE = "3";

        /** Suspensão por dias ou por horas */
        public final static int SUSPENSAO_DIAS_OU_HORAS_DIAS = 1;
        public final static int SUSPENSAO_DIAS_OU_HORAS_HORAS = 2;

        /**
         * 0 is the NAO_PERMITE value, so an int field left at Java's default of 0 reads as not
         * permitted; 2 permits and also starts directly.
         */
        public final static int CONFIG_ASSUMIR_AGENDAMENTO_NAO_PERMITE = 0;
        public final static int CONFIG_ASSUMIR_AGENDAMENTO_PERMITE = 1;
        public final static int CONFIG_ASSUMIR_AGENDAMENTO_INICIAR_DIRETO = 2;

        /**
         * Party letters; the two AVALIACAO codes below join these same letters in both orders.
         */
        public static final String PRESTADOR = "P";
        public static final String CLIENTE = "C";

        /**
         * "CP" is also CONTA_BANCARIA_TIPO_OPERACAO_POUPANCA, so which meaning a "CP" has depends
         * on the field it came from.
         */
        public static final String AVALIACAO_CLIENTE_PRESTADOR = "CP";
        public static final String AVALIACAO_PRESTADOR_CLIENTE = "PC";

        /**
         * Gender codes 1 and 2 as int, not the letter style used for parties.
         */
        public static final int GENERO_MASCULINO = 1;
        public static final int GENERO_FEMININO = 2;

        /**
         * One int per party, 1 to 3; APP_ENTIDADE above reuses 2.
         */
        public static final int ENTIDADE_CLIENTE = 1;
        public static final int ENTIDADE_PRESTADOR = 2;
        public static final int ENTIDADE_PLATAFORMA = 3;

        /** Cartão de crédito */
        public final static String CARTAO_CREDITO = "C";
        /** Cartão de debito */
        public final static String CARTAO_DEBITO = "D";
        /** Forma de pagamento - Cartão de crédito */
        public final static long PAGAMENTO_CARTAO_CREDITO = 1;
        /** Forma de pagamento - Faturado */
        public final static long PAGAMENTO_FATURADO = 2;
        /** Forma de pagamento - Cartão de débito */
        public final static long PAGAMENTO_CARTAO_DEBITO = 3;
        /** Forma de pagamento - Cartão através de máquina */
        public final static long PAGAMENTO_CARTAO_MAQUINA = 4;
        /** Forma de pagamento - Dinheiro */
        public final static long PAGAMENTO_DINHEIRO = 5;
        /** Forma de pagamento - Carteira Cliente */
        public final static long PAGAMENTO_CARTEIRA_CLIENTE = 20;

        /**
         * Same value, 1, as PAGAMENTO_CARTAO_CREDITO but a separate name for the settlement
         * context. The PAGAMENTO_* ids are long and run 1 to 5 and then 20, so code that treats
         * them as a contiguous range would miss the carteira id.
         */
        public final static long PAGAMENTO_ACERTO_CARTAO_CREDITO = 1;

        /**
         * Request kinds 1 to 4 as int; they share values with the Status numbers, so a kind and a
         * status cannot be told apart by value alone.
         */
        public final static int SOLICITACAO_MOBILIDADE = 1;
        public final static int SOLICITACAO_DEVOLUCAO = 2;
        public final static int SOLICITACAO_VENDA = 3;
        public final static int SOLICITACAO_ENTREGA = 4;

        /**
         * Return reasons split by who asked: 1 for the client, 2 for the provider.
         */
        public static final int MOTIVO_CLIENTE_DEVOLUCAO = 1;
        public static final int MOTIVO_PRESTADOR_DEVOLUCAO = 2;

        /**
         * "E" and "D"; "D" is also CARTAO_DEBITO and PUSH_DEVOLUCAO, so each letter has meaning
         * only in its own field.
         */
        public static final String EMBARQUE = "E";
        public static final String DESEMBARQUE = "D";

        /**
         * "AF" joins the letters of the other two codes, so an exact equals tells all three apart,
         * while a contains("A") test would also match "AF".
         */
        public final static String ENTREGA_ASSINATURA = "A";
        public final static String ENTREGA_ASSINATURA_FOTO = "AF";
        public final static String ENTREGA_FOTO = "F";

        /**
         * Settlement timing as int: 1 pre-paid, 2 post-paid.
         */
        public final static int ACERTO_PRE_PAGO = 1;
        public final static int ACERTO_POS_PAGO = 2;

        /**
         * Discount kind: 1 treats the amount as a percentage and 2 as a fixed value.
         */
        public static final int DESCONTO_PORCENTAGEM = 1;
        public static final int DESCONTO_VALOR_FIXO = 2;

        /**
         * Route preference for directions: 1 fast, 2 short, 3 balanced.
         */
        public final static int MODO_DIRECTIONS_ROTA_RAPIDA = 1;
        public final static int MODO_DIRECTIONS_ROTA_CURTA = 2;
        public final static int MODO_DIRECTIONS_ROTA_BALANCEADA = 3;

        /**
         * Map API provider: 1 Google, 2 Mapbox, 3 HERE, 4 native.
         */
        public final static int MAPS_API_GOOGLE = 1;
        public final static int MAPS_API_MAPBOX = 2;
        public final static int MAPS_API_HERE = 3;
        public final static int MAPS_API_NATIVO = 4;

        /**
         * Reward basis. As a worked example, a reward of 5 on a total of 100.00 with a repasse of
         * 80.00 comes to 5.00 under VALOR_FIXO, 5.00 under PERCENTUAL_TOTAL and 4.00 under
         * PERCENTUAL_REPASSE.
         */
        public final static int PREMIACAO_VALOR_FIXO = 1;
        public final static int PREMIACAO_PERCENTUAL_TOTAL = 2;
        public final static int PREMIACAO_PERCENTUAL_REPASSE = 3;

        /**
         * Bank account operation as two letters, "CC" for checking and "CP" for savings.
         */
        public static final String CONTA_BANCARIA_TIPO_OPERACAO_CORRENTE = "CC";
        public static final String CONTA_BANCARIA_TIPO_OPERACAO_POUPANCA = "CP";
    }

    /**
     * Status ints per entity. VEICULO, PRESTADOR and DOCUMENTO use the same 1 to 5 sequence (in
     * approval, approved, rejected, suspended, excluded), so the value alone carries no entity.
     */
    public class Status {
        public final static int VEICULO_EM_APROVACAO = 1;
        public final static int VEICULO_APROVADO = 2;
        public final static int VEICULO_REJEITADO = 3;
        public final static int VEICULO_SUSPENSO = 4;
        public final static int VEICULO_EXCLUIDO = 5;

        public final static int PRESTADOR_EM_APROVACAO = 1;
        public final static int PRESTADOR_APROVADO = 2;
        public final static int PRESTADOR_REJEITADO = 3;
        public final static int PRESTADOR_SUSPENSO = 4;
        public final static int PRESTADOR_EXCLUIDO = 5;

        /**
         * Request statuses run 1 to 10 with no gaps: 4 is finished; 5, 6, 9 and 10 are
         * cancellations by driver, client, admin and system; 7 and 8 end on the attempt or
         * service-radius limits.
         */
        public final static int SOLICITACAO_CRIADA = 1;
        public final static int SOLICITACAO_AGUARDANDO_MOTORISTA = 2;
        public final static int SOLICITACAO_EM_VIAGEM = 3;
        public final static int SOLICITACAO_VIAGEM_FINALIZADA = 4;
        public final static int SOLICITACAO_CANCELADO_MOTORISTA = 5;
        public final static int SOLICITACAO_CANCELADO_CLIENTE = 6;
        public final static int SOLICITACAO_EXCEDEU_TENTATIVAS = 7;
        public final static int SOLICITACAO_EXCEDEU_RAIO_ATENDIMENTO = 8;
        public final static int SOLICITACAO_CANCELADO_ADMINISTRADOR = 9;
        public final static int SOLICITACAO_CANCELADO_SISTEMA = 10;

        /**
         * Delivery statuses reuse the request numbers for the stages they share (1 to 4, 6, 9,
         * 10), have no 5, 7 or 8, and add 11 to 14. For example, 6 is a client cancellation in
         * both groups.
         */
        public static final int ENTREGA_SOLICITACAO_CRIADA = 1;
        public static final int ENTREGA_SOLICITACAO_AGUARDANDO_COLETA = 2;
        public static final int ENTREGA_SOLICITACAO_EM_ANDAMENTO = 3;
        public static final int ENTREGA_SOLICITACAO_FINALIZADA = 4;
        public static final int ENTREGA_SOLICITACAO_CANCELADO_CLIENTE = 6;
        public static final int ENTREGA_SOLICITACAO_CANCELADO_ADMINISTRADOR = 9;
        public static final int ENTREGA_SOLICITACAO_CANCELADO_SISTEMA = 10;
        public static final int ENTREGA_SOLICITACAO_AGUARDANDO_CONFIRMACAO = 11;
        public static final int ENTREGA_SOLICITACAO_AGUARDANDO_PAGAMENTO = 12;
        public static final int ENTREGA_SOLICITACAO_COLETA_NAO_REALIZADA = 13;
        public static final int ENTREGA_SOLICITACAO_ENTREGA_NAO_REALIZADA = 14;

        /**
         * The only emergency status named is 1, created.
         */
        public final static int EMERGENCIA_CRIADA = 1;

        /**
         * Compensation state: 1 up to date, 2 under review, 3 in default.
         */
        public static final int COMPENSACAO_EM_DIA = 1;
        public static final int COMPENSACAO_EM_VERIFICACAO = 2;
        public static final int COMPENSACAO_INADIMPLENTE = 3;

        public final static int DOCUMENTO_EM_APROVACAO = 1;
        public final static int DOCUMENTO_APROVADO = 2;
        public final static int DOCUMENTO_REJEITADO = 3;
        public final static int DOCUMENTO_SUSPENSO = 4;
        public final static int DOCUMENTO_EXCLUIDO = 5;

        /**
         * Per-destination progress from 1, to collect, through 5, delivered; 6 marks a delivery
         * not made.
         */
        public static final int DESTINO_A_COLETAR = 1;
        public static final int DESTINO_COLETADO = 2;
        public static final int DESTINO_DESCARREGADO = 3;
        public static final int DESTINO_A_ENTREGAR = 4;
        public static final int DESTINO_ENTREGUE = 5;
        public static final int DESTINO_ENTREGA_NAO_REALIZADA = 6;
        /**
         * Partnership status uses 1, 5 and 6 only. Its cancellation codes are 5 for admin and 6
         * for user, while request cancellations use 9 for admin and 6 for client.
         */
        public static final int PARCERIA_EM_DIA = 1;
        public static final int PARCERIA_CANCELADO_ADMINISTRADOR = 5;
        public static final int PARCERIA_CANCELADO_USUARIO = 6;
    }

    /**
     * Holds one HTTP status, 404, the standard Not Found code.
     */
    public class HttpStatusCode {
        public final static int NotFound = 404;
    }

    /**
     * Request tag names. Each value spells its own field name, except PRESTADOR_SOLICITACAO_PARAR.
     * When used as Volley request tags, RequestQueue.cancelAll(tag) matches tags with equals, so
     * every queued request sharing one of these tags is cancelled together.
     */
    public class VolleyTag {
        public final static String LOGIN = "LOGIN";
        public final static String FCM_ATUALIZAR = "FCM_ATUALIZAR";
        public final static String FCM_ENVIAR_PUSH = "FCM_ENVIAR_PUSH";
        public final static String CONFIG_SISTEMA_CONSULTAR = "CONFIG_SISTEMA_CONSULTAR";

        public final static String DASHBOARD = "DASHBOARD";
        public final static String DASHBOARD_DETALHE = "DASHBOARD_DETALHE";
        public final static String DASHBOARD_RETIRAR_SALDO = "DASHBOARD_RETIRAR_SALDO";

        public final static String GENERO_LISTAR = "GENERO_LISTAR";
        public final static String TIPO_VEICULO_LISTAR = "TIPO_VEICULO_LISTAR";
        public final static String TIPO_DOCUMENTO_LISTAR = "TIPO_DOCUMENTO_LISTAR";
        public static final String SERVICO_LISTAR = "SERVICO_LISTAR";
        public static final String TIPO_PAGAMENTO_CONSULTAR = "TIPO_PAGAMENTO_CONSULTAR";
        public static final String BANDEIRA_CARTAO_LISTAR = "BANDEIRA_CARTAO_LISTAR";
        public static final String BANCO_LISTAR = "BANCO_LISTAR";
        public final static String FORMA_PAGAMENTO_LISTAR = "FORMA_PAGAMENTO_LISTAR";

        public final static String TIPO_PARCEIRO_LISTAR = "TIPO_PARCEIRO_LISTAR";
        public final static String PARCEIRO_CONSULTAR = "PARCEIRO_CONSULTAR";
        public final static String PARCEIRO_LISTAR = "PARCEIRO_LISTAR";

        public final static String PARCERIA_CONSULTAR = "PARCERIA_CONSULTAR";
        public final static String PARCERIA_CRIAR = "PARCERIA_CRIAR";
        public final static String PARCERIA_ALTERAR = "PARCERIA_ALTERAR";
        public static final String PARCERIA_CANCELAR = "PARCERIA_CANCELAR";
        public static final String PARCERIA_LISTAR = "PARCERIA_LISTAR";
        public static final String PARCERIA_MOVIMENTO = "PARCERIA_MOVIMENTO";

        public final static String CONTA_BANCARIA_ALTERAR = "CONTA_BANCARIA_ALTERAR";
        public final static String CONTA_BANCARIA_CONSULTAR = "CONTA_BANCARIA_CONSULTAR";

        public final static String RECARGA = "RECARGA";
        public final static String VALOR_RECARGA = "VALOR_RECARGA";

        public final static String SUSPENSAO_VERIFICAR = "SUSPENSAO_VERIFICAR";
        public final static String SUSPENSAO_REGRAS_CONSULTAR = "SUSPENSAO_REGRAS_CONSULTAR";

        public final static String CLIENTE_CONSULTAR = "CLIENTE_CONSULTAR";

        public final static String USUARIO_CONSULTAR = "USUARIO_CONSULTAR";
        public final static String USUARIO_VERIFICAR = "USUARIO_VERIFICAR";
        public static final String USUARIO_CADASTRAR = "USUARIO_CADASTRAR";
        public final static String USUARIO_ALTERAR = "USUARIO_ALTERAR";
        public final static String USUARIO_ALTERAR_FOTO = "USUARIO_ALTERAR_FOTO";
        public final static String USUARIO_TELEFONE_VALIDAR = "USUARIO_TELEFONE_VALIDAR";
        public final static String USUARIO_REENVIAR_SMS = "USUARIO_REENVIAR_SMS";

        public final static String VINCULAR_OAUTH = "VINCULAR_OAUTH";

        public final static String REDEFINIR_SENHA = "REDEFINIR_SENHA";
        public final static String ESQUECI_SENHA = "ESQUECI_SENHA";

        public final static String CEP_CONSULTAR = "CEP_CONSULTAR";

        public final static String VEICULO_CONSULTAR = "VEICULO_CONSULTAR";
        public final static String VEICULO_ALTERAR = "VEICULO_ALTERAR";
        public final static String VEICULO_ATIVAR = "VEICULO_ATIVAR";
        public final static String VEICULO_EXCLUIR = "VEICULO_EXCLUIR";
        public final static String VEICULO_LISTAR = "VEICULO_LISTAR";


        public final static String DOCUMENTO_UPLOAD = "DOCUMENTO_UPLOAD";
        public final static String DOCUMENTO_LISTAR = "DOCUMENTO_LISTAR";


        public final static String ANUNCIO_CONSULTAR = "ANUNCIO_CONSULTAR";
        public final static String ANUNCIO_SHOW = "ANUNCIO_SHOW";
        public final static String ANUNCIO_CLICK = "ANUNCIO_CLICK";

        public final static String PRESTADOR_ATIVAR_DESATIVAR_FEMININO = "PRESTADOR_ATIVAR_DESATIVAR_FEMININO";
        public final static String PRESTADOR_ATIVAR_DESATIVAR = "PRESTADOR_ATIVAR_DESATIVAR";
        public final static String PRESTADOR_SOLICITACAO_CONSULTAR = "PRESTADOR_SOLICITACAO_CONSULTAR";
        public final static String PRESTADOR_SOLICITACAO_ACEITAR = "PRESTADOR_SOLICITACAO_ACEITAR";
        public final static String PRESTADOR_SOLICITACAO_ASSUMIR = "PRESTADOR_SOLICITACAO_ASSUMIR";
        public final static String PRESTADOR_SOLICITACAO_INICIAR = "PRESTADOR_SOLICITACAO_INICIAR";
        /**
         * The value reads ABANDONAR while the field is named PARAR, so anything that matches or
         * logs by string sees ABANDONAR.
         */
        public final static String PRESTADOR_SOLICITACAO_PARAR = "PRESTADOR_SOLICITACAO_ABANDONAR";
        public final static String PRESTADOR_SOLICITACAO_REJEITAR = "PRESTADOR_SOLICITACAO_REJEITAR";
        public final static String PRESTADOR_SOLICITACAO_FINALIZAR = "PRESTADOR_SOLICITACAO_FINALIZAR";
        public final static String PRESTADOR_SOLICITACAO_RECEBEU = "PRESTADOR_SOLICITACAO_RECEBEU";
        public final static String PRESTADOR_SOLICITACAO_TIMEOUT = "PRESTADOR_SOLICITACAO_TIMEOUT";
        public final static String PRESTADOR_DESTINO_CHEGOU = "PRESTADOR_DESTINO_CHEGOU";
        public final static String PRESTADOR_SOLICITACAO_COLETADO = "PRESTADOR_SOLICITACAO_COLETADO";
        public final static String PRESTADOR_SOLICITACAO_NAO_COLETADO = "PRESTADOR_SOLICITACAO_NAO_COLETADO";
        public final static String PRESTADOR_SOLICITACAO_ENTREGUE = "PRESTADOR_SOLICITACAO_ENTREGUE";
        public final static String PRESTADOR_SOLICITACAO_NAO_ENTREGUE = "PRESTADOR_SOLICITACAO_NAO_ENTREGUE";
        public final static String PRESTADOR_NOTIFICAR_CLIENTE = "PRESTADOR_NOTIFICAR_CLIENTE";
        public static final String ACEITAR_TELA_EXIBIDA_ABERTURA = "ACEITAR_TELA_EXIBIDA_ABERTURA";

        public final static String SOLICITACAO_CRIAR = "SOLICITACAO_CRIAR";
        public final static String SOLICITACAO_CANCELAR = "SOLICITACAO_CANCELAR";
        public final static String SOLICITACAO_CONSULTAR_CLIENTE = "SOLICITACAO_CONSULTAR_CLIENTE";
        public final static String SOLICITACAO_CONSULTAR = "SOLICITACAO_CONSULTAR";
        public final static String SOLICITACAO_ACOMPANHAR = "SOLICITACAO_ACOMPANHAR";

        public final static String SOLICITACAO_STATUS = "SOLICITACAO_STATUS";


        public final static String CARTAO_CADASTRAR = "CARTAO_CADASTRAR";
        public final static String CARTAO_CREDITO_EXCLUIR = "CARTAO_CREDITO_EXCLUIR";
        public final static String ENDERECO_LISTAR = "ENDERECO_LISTAR";
        public final static String HISTORICO_LISTAR = "HISTORICO_LISTAR";
        public final static String SALDO_HISTORICO = "SALDO_HISTORICO";
        public final static String INDICACAO_HISTORICO = "INDICACAO_HISTORICO";
        public final static String PONTOS_HISTORICO = "PONTOS_HISTORICO";
        public final static String SALDO = "SALDO";

        public final static String DIRECTIONS_API = "DIRECTIONS_API";
        public final static String PLACES_API = "PLACES_API";
        public final static String PLACES_DEVBASE_INSERE = "PLACES_DEVBASE_INSERE";
        public final static String PLACES_DEVBASE_INCREMENTA = "PLACES_DEVBASE_INCREMENTA";
        public final static String GEOCODE_API = "GEOCODE_API";

        public final static String TARIFA_DINAMICA = "TARIFA_DINAMICA";

        public final static String FALE_CONOSCO = "FALE_CONOSCO";
        public static final String LER_QRCODE = "LER_QRCODE";

        public static final String NOTA_HISTORICO = "NOTA_HISTORICO";
        public static final String NOTA_ENVIAR = "NOTA_ENVIAR";

        public final static String SUSPENSAO_HISTORICO = "SUSPENSAO_HISTORICO";

        public final static String CIDADE_LISTAR = "CIDADE_LISTAR";
        public final static String ESTADO_LISTAR = "ESTADO_LISTAR";

        public final static String DESCARREGAR_LISTAR = "DESCARREGAR_LISTAR";
        public final static String DESCARREGAR_ACAO = "DESCARREGAR_ACAO";
        public final static String MOTIVO_LISTAR = "MOTIVO_LISTAR";

        public final static String SIMULACAO_INSERIR = "SIMULACAO_INSERIR";

        public final static String GEOLOCALIZACAO_INSERIR = "GEOLOCALIZACAO_INSERIR";
        public final static String OCORRENCIA_INSERIR = "OCORRENCIA_INSERIR";
        public final static String CAMPANHA_INDICACAO_LISTAR = "CAMPANHA_INDICACAO_LISTAR";
        public final static String CAMPANHA_INDICACAO_CODIGO_GERAR = "CAMPANHA_INDICACAO_CODIGO_GERAR";
        public final static String DEVOLUCAO_ACOMPANHAR_LISTAR = "DEVOLUCAO_ACOMPANHAR_LISTAR";
        public final static String USUARIOS_MENSAGEM_CHAT_CONSULTAR = "USUARIOS_MENSAGEM_CHAT_CONSULTAR";
        public final static String ENVIAR_MENSAGEM_CHAT = "ENVIAR_MENSAGEM_CHAT";
        public final static String CALCULAR_VALOR = "CALCULAR_VALOR";
        public static final String CONFIG_MAPS_API_CONSULTAR = "CONFIG_MAPS_API_CONSULTAR";
        public static final String BANNER_CONSULTAR = "BANNER_CONSULTAR";

        public static final String ALERTA_NOTIFICACAO_LISTAR = "ALERTA_NOTIFICACAO_LISTAR";
        public static final String ALERTA_NOTIFICACAO_LER = "ALERTA_NOTIFICACAO_LER";
        public static final String ALERTA_NOTIFICACAO_INDICADOR = "ALERTA_NOTIFICACAO_INDICADOR";
        public static final String CAMPANHA_PREMIACAO_LISTAR = "CAMPANHA_PREMIACAO_LISTAR";
        public static final String AVISAR_PASSAGEIRO = "AVISAR_PASSAGEIRO";
        public static final String EMERGENCIA_INSERIR = "EMERGENCIA_INSERIR";
        public static final String MENSAGEM_CHAT_RECEBEU = "MENSAGEM_CHAT_RECEBEU";

        public static final String FOLLOW_UP_OBJETOS_LISTAR = "FOLLOW_UP_OBJETOS_LISTAR";
        public static final String FOLLOW_UP_OBJETOS_INSERIR = "FOLLOW_UP_OBJETOS_INSERIR";
        public static final String AGENDAMENTOS_LISTAR = "AGENDAMENTOS_LISTAR";
    }

    /**
     * Extra key and action for the next request, both bare strings with no package prefix.
     */
    public static final String EXTRA_PROXIMA_SOLICITACAO = "EXTRA_PROXIMA_SOLICITACAO";
    public static final String ACTION_PROXIMA_SOLICITACAO = "ACTION_PROXIMA_SOLICITACAO";

    /**
     * This action is a bare string, while the _OK variant below carries this library's package
     * prefix, so they are separate actions and a receiver matching one does not see the other.
     */
    public static final String ACTION_PRESTADOR_STATUS = "ACTION_PRESTADOR_STATUS";
    public static final String ACTION_PRESTADOR_STATUS_OK = "br.com.wellaren.cluberlibrary.prestador.ACTION_PRESTADOR_STATUS_OK";
    public static final String ACTION_PRESTADOR_ATIVO = "br.com.wellaren.cluberlibrary.prestador.ACTION_PRESTADOR_ATIVO";
    /**
     * The prefix here is "br.com.wellaren.cluber", not this class's package, and the
     * ACTION_ALARME_* strings below share it. Since matching is exact, the prefix is part of the
     * action.
     */
    public static final String ACTION_ALARME_FCM = "br.com.wellaren.cluber.ACTION_ALARME_FCM";
    /**
     * Extra key with the same suffix as ACTION_PRESTADOR_STATUS_OK, but bare, with no package
     * prefix.
     */
    public static final String EXTRA_PRESTADOR_STATUS_OK = "EXTRA_PRESTADOR_STATUS_OK";


    /**
     * Bare action names for boarding, stopping the GPS service and a cancelled request update.
     */
    public static final String ACTION_INICIAR_EMBARQUE = "ACTION_INICIAR_EMBARQUE";
    public static final String ACTION_ENCERRAR_GPS_SERVICE = "ACTION_ENCERRAR_GPS_SERVICE";
    public static final String ACTION_ATUALIZAR_SOLICITACAO_CANCELADO = "ACTION_ATUALIZAR_SOLICITACAO_CANCELADO";

    public static final String ACTION_ALERTA_SOLICITACAO = "ACTION_ALERTA_SOLICITACAO";
    public static final String ACTION_ATUALIZAR_SOLICITACAO = "ACTION_ATUALIZAR_SOLICITACAO";

    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    public static final String ACTION_FOLLOW_UP = "ACTION_FOLLOW_UP";
    public static final String ACTION_ATUALIZAR_USUARIO = "ACTION_ATUALIZAR_USUARIO";
    public static final String ACTION_PRESTADOR_SUSPENSAO_OU_STATUS = "ACTION_PRESTADOR_SUSPENSAO_OU_STATUS";
    public static final String ACTION_PRESTADOR_SALDO_ULTRAPASSOU_LIMITE = "ACTION_PRESTADOR_SALDO_ULTRAPASSOU_LIMITE";
    public static final String ACTION_PRESTADOR_SALDO_POSITIVO = "ACTION_PRESTADOR_SALDO_POSITIVO";

    /**
     * Chat push codes where "MC" is a prefix of "MCN" and "MCV"; an equals test keeps them apart,
     * but startsWith("MC") would take all three.
     */
    public static final String PUSH_MENSAGEM_CHAT = "MC";
    public static final String PUSH_MENSAGEM_CHAT_NOVO = "MCN";
    public static final String PUSH_MENSAGEM_CHAT_VENDA = "MCV";
    public static final String PUSH_FCM_TESTE = "FCM";

    /**
     * Two-letter push code for alert notifications.
     */
    public static final String PUSH_ALERTA_NOTIFICACAO = "AL";

    /**
     * "SEO" begins with "SE", and both begin with PUSH_SOLICITACAO's "S", so only an exact match
     * tells the three apart.
     */
    public static final String PUSH_SOLICITACAO_ENTREGA_OBRIGATORIO = "SEO";
    public static final String PUSH_FOLLOW_UP = "FU";

    public static final int ANUNCIO_TEMPO_EXIBICAO = 30;

    /**
     * Distinct ids 0 to 3. When passed to NotificationManager.notify, a notification with an id
     * already shown replaces that one, so each kind keeps its own slot.
     */
    public static final int NOTIFICATION_ID = 0;
    public static final int NOTIFICATION_ID_CHAT = 1;
    public static final int NOTIFICATION_ID_FOLLOW_UP = 2;
    public static final int NOTIFICATION_ID_CHAT_VENDA = 3;

    /**
     * Locale.GERMAN uses a comma as decimal separator and a dot for grouping, so 1234.5 formatted
     * with pattern #,##0.00 and this locale's symbols gives 1.234,50.
     */
    public static final Locale DECIMAL_FORMAT_LOCAL = Locale.GERMAN;

    /**
     * Minimum password length, in characters.
     */
    public static final int SENHA_MIN_LENGTH = 3;
    /**
     * Fixed SMS text prefix; it ends with a space so what follows is separated from it.
     */
    public static final String SMS_MENSAGEM = "Nova Transit code: ";

    /**
     * Bare string used as the FCM registration-complete name.
     */
    public static final String FCM_REGISTRATION_COMPLETE = "FCM_REGISTRATION_COMPLETE";

    public static final String ACTION_ANUNCIO_GET = "ACTION_ANUNCIO_GET";

    /**
     * Chat action names are bare strings; EXTRA_CHAT_EXIBE_ADMIN is the key paired with
     * ACTION_CHAT_EXIBE_ADMIN.
     */
    public static final String ACTION_CHAT_MENSAGEM = "ACTION_CHAT_MENSAGEM";
    public static final String ACTION_CHAT_EXIBE_ADMIN = "ACTION_CHAT_EXIBE_ADMIN";
    public static final String EXTRA_CHAT_EXIBE_ADMIN = "EXTRA_CHAT_EXIBE_ADMIN";
    public static final String ACTION_CHAT_MENSAGEM_VENDA = "ACTION_CHAT_MENSAGEM_VENDA";
    public static final String ACTION_CHAT_CLOSE = "ACTION_CHAT_CLOSE";
    /**
     * Push code for a changed route, two letters.
     */
    public static final String PUSH_ALTEROU_TRAJETO = "AT";

    /**
     * Single-letter "S" is a prefix of "SE" and of "SEO" above, so a startsWith("S") test would
     * also accept the delivery pushes and the SZ, SP and SL balance pushes.
     */
    public static final String PUSH_SOLICITACAO = "S";
    public static final String PUSH_SOLICITACAO_ENTREGA = "SE";
    public static final String PUSH_CANCELADO = "CA";
    public static final String PUSH_ATUALIZAR_PERFIL = "AP";

    /**
     * "D" here has the same value as Tipos.DESEMBARQUE and Tipos.CARTAO_DEBITO, and "V" is a
     * single letter, so each is read only from the push-type field.
     */
    public static final String PUSH_LOGOUT = "UL";
    public static final String PUSH_DEVOLUCAO = "D";
    public static final String PUSH_VENDA = "V";
    /**
     * Balance pushes: "AS" for a change, "SZ", "SP" and "SL" for zero-above-limit, positive and
     * over-limit balances, matching the ACTION_PRESTADOR_SALDO_* names in part.
     */
    public static final String PUSH_ALTERACAO_SALDO = "AS";
    public static final String PUSH_SALDO_ZERO_ACIMA_LIMITE = "SZ";
    public static final String PUSH_SALDO_POSITIVO = "SP";
    public static final String PUSH_SALDO_ULTRAPASSOU_LIMITE = "SL";

    /**
     * Patterns in the SimpleDateFormat letter style: yyyy year, MM month, dd day, HH 24-hour
     * clock, mm minutes, ss seconds.
     */
    public static final String DATE_FORMAT_WEB = "yyyy-MM-dd";
    public static final String DATETIME_FORMAT_WEB = "yyyy-MM-dd HH:mm:ss";
    /**
     * hh with the a marker gives a 12-hour time with AM/PM; the _24 variant uses HH and has no
     * marker.
     */
    public static final String DATETIME_FORMAT_PRINT = "dd/MM/yyyy hh:mm a";
    public static final String DATETIME_FORMAT_PRINT_24 = "dd/MM/yyyy HH:mm";
    /**
     * Same day-month-year order as the print patterns but with no time part.
     */
    public static final String DATE_FORMAT_CARTAO_CREDITO = "dd/MM/yyyy";
    /**
     * The quoted 'T' is a literal letter between the date and time, as in ISO 8601 text; the
     * pattern has no zone or fraction fields.
     */
    public static final String DATETIME_FORMAT_WEB_GET = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Conversion factor: for example, ALARM_GPS_INTERVALO_SEGUNDOS of 15 times 1000 gives 15000
     * ms.
     */
    public static final int MILISEGUNDOS_POR_SEGUNDO = 1000;

    /**
     * Map zoom level 15; higher levels show a smaller area in more detail.
     */
    public static final int MAPA_ZOOM = 15;
    /**
     * A padding of 0 adds no margin around fitted bounds.
     */
    public static final int MAP_BOUNDS_PADDING = 0;

    /**
     * The width and height limits are equal, so the bound is a 640 by 640 square.
     */
    public static final int IMAGE_MAX_WIDTH = 640;
    public static final int IMAGE_MAX_HEIGHT = 640;

    /**
     * 60000 ms is 60 times MILISEGUNDOS_POR_SEGUNDO, one minute.
     */
    public static final int VOLLEY_DEFAULT_TIMEOUT_MS = 60000;
    /**
     * Show and close actions for the floating widget, plus the emergency acknowledgement, all bare
     * strings.
     */
    public static final String ACTION_FLOATING_WIDGET_CLOSE = "ACTION_FLOATING_WIDGET_CLOSE";
    public static final String ACTION_FLOATING_WIDGET_SHOW = "ACTION_FLOATING_WIDGET_SHOW";
    public static final String ACTION_EMERGENCIA_OK = "ACTION_EMERGENCIA_OK";

    /**
     * Two-letter push code for user verification.
     */
    public static final String PUSH_VERIFICAR_USUARIO = "VU";

    /**
     * An alarm's PendingIntent is matched by Intent.filterEquals, which compares the action, so
     * alarms using different actions from this set do not replace one another.
     */
    public static final String ACTION_ALARME_GPS = "br.com.wellaren.cluber.ACTION_ALARME_GPS";
    public static final String ACTION_ALARME_VERIFICAR_USUARIO = "br.com.wellaren.cluber.ACTION_ALARME_VERIFICAR_USUARIO";
    public static final String ACTION_ALARME_NOTIFICA_PRESTADOR = "br.com.wellaren.cluber.ACTION_ALARME_NOTIFICA_PRESTADOR";
    public static final String ACTION_ALARME_ALERTA_NOTIFICACAO = "br.com.wellaren.cluber.ACTION_ALARME_ALERTA_NOTIFICACAO";
    public static final String ACTION_ALARME_ANUNCIO = "br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO";

    /**
     * Two-letter push code for system config, beside a bare action of the same theme.
     */
    public static final String PUSH_CONFIG_SISTEMA = "CS";
    public static final String ACTION_CONFIG_SISTEMA = "ACTION_CONFIG_SISTEMA";

    public static final String ACTION_FCM_TESTE = "ACTION_FCM_TESTE";

    /**
     * Interval in seconds; multiplying by MILISEGUNDOS_POR_SEGUNDO gives 15000 ms.
     */
    public static final int ALARM_GPS_INTERVALO_SEGUNDOS = 15;

    /**
     * The _CONSULTAR name extends the other one, so they are separate actions under an exact
     * action match.
     */
    public static final String ACTION_ALERTA_NOTIFICACAO_INDICADOR = "ACTION_ALERTA_NOTIFICACAO_INDICADOR";
    public static final String ACTION_ALERTA_NOTIFICACAO_INDICADOR_CONSULTAR = "ACTION_ALERTA_NOTIFICACAO_INDICADOR_CONSULTAR";

    /**
     * Bare action string for opening the map.
     */
    public static final String ACTION_ABRIR_MAPA = "ACTION_ABRIR_MAPA";
}
