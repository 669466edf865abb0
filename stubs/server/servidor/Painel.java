/*
 * Registers the driver-app settings and main-screen routes on Servidor. Each route handler reads
 * the Pedido's fields and filters, reads or changes the JSON records held in Dados, using Cadastro
 * to look up drivers and move their balance. Start and end dates are checked with vigente, and
 * city or state with local.
 */
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import servidor.Servidor.Falha;
import servidor.Servidor.Pedido;

import static servidor.Dados.agora;
import static servidor.Dados.arredondar;
import static servidor.Dados.bool;
import static servidor.Dados.copiar;
import static servidor.Dados.data;
import static servidor.Dados.dec;
import static servidor.Dados.num;
import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in server, settings and everything around the driver's main screen: system and maps settings, app version, alerts,
 * banner, ads, earnings dashboard and withdrawal, settlement cards, referral and prize campaigns
 * and the contact form.
 */
final class Painel {

	private static final String[] TELAS_ANUNCIO = {"Principal", "Avaliacao", "FinalizarViagem", "FormaPagamento", "Solicitando"};
	private static final String[] CAMPOS_CARTAO = {"CartaoCreditoID", "NumeroCartao", "NomeNoCartao", "ValidadeMes", "ValidadeAno", "TipoCartao", "Padrao"};

	private final Dados d;
	private final Cadastro cadastro;

	Painel(Servidor s, Cadastro cadastro) {
		d = s.dados;
		this.cadastro = cadastro;
		s.rota("GET ConfigSistema/ConfigApp", p -> {
			JsonObject config = d.ajuste("configSistema").deepCopy();
			config.addProperty("DataHoraServidor", agora());
			return obj("ConfigSistema", config);
		});
		s.rota("GET ConfigMapsApi/ConfigApp", p -> obj("ConfigMapsApi", d.ajuste("configMapsApi")));
		s.rota("GET AppVersion", this::versao);
		s.rota("GET AlertaNotificacao/QuantidadeNaoLidos", p -> obj("QuantidadeNaoLidos", alertas(p).stream().filter(a -> !bool(a, "Lido")).count()));
		s.rota("GET AlertaNotificacao/ListaAlertaNotificacao", this::listarAlertas);
		s.rota("POST AlertaNotificacao/LerAlertaNotificacao", this::lerAlerta);
		s.rota("GET BannerNotificacao", this::banner);
		s.rota("GET Anuncio", this::anuncios);
		s.rota("POST Anuncio/IncrementarVisualizacao", p -> contarAnuncio(p, "Visualizacoes"));
		s.rota("POST Anuncio/IncrementarClique", p -> contarAnuncio(p, "Cliques"));
		s.rota("GET Prestador/Dashboard", this::dashboard);
		s.rota("POST Prestador/DashboardRetirarSaldo", this::retirarSaldo);
		s.rota("GET TipoPagamentoAcerto/{id}", p -> obj("TipoPagamentoAcerto", d.achar("tiposPagamentoAcerto", "TipoPagamentoAcertoID", p.id)));
		s.rota("GET TipoPagamentoAcerto/FormasPagamento", this::formasPagamentoAcerto);
		s.rota("POST CartaoCredito", this::cadastrarCartao);
		s.rota("DELETE CartaoCredito/{id}", p -> {
			if (!d.remover("cartoesCredito", "CartaoCreditoID", p.id))
				throw new Falha(404, "Cartão não encontrado.");
			return new JsonObject();
		});
		s.rota("GET CampanhaIndicacao", this::campanhasIndicacao);
		s.rota("POST CampanhaIndicacao/GerarIndicacao", this::gerarIndicacao);
		s.rota("GET CampanhaPremiacao/CampanhasPremiacao", this::campanhasPremiacao);
		s.rota("POST Atendimento/CriarAtendimento", this::atendimento);
	}

	/** The latest build published for the platform and entity, whether updating to it is required, and its store page. */
	private JsonObject versao(Pedido p) {
		for (JsonObject v : d.filtrar("versoesApp", v -> String.valueOf(p.texto("plataforma")).equals(txt(v, "Plataforma"))
				&& num(v, "TipoEntidadeID") == p.longo("tipoEntidadeID")))
			return obj("AppVersion", obj("build", num(v, "build"), "required", bool(v, "required"), "storeAppUrl", p.base + txt(v, "storeAppUrl")));
		return obj("AppVersion", null);
	}

	/** Started (DataHoraInicio) and not ended (DataHoraFim); a missing date leaves that side open. */
	static boolean vigente(JsonObject o, LocalDateTime agora) {
		LocalDateTime inicio = data(o, "DataHoraInicio"), fim = data(o, "DataHoraFim");
		return (inicio == null || !inicio.isAfter(agora)) && (fim == null || fim.isAfter(agora));
	}

	/** The user's alerts already started and not expired; tipoClientePrestadorID 1 is a client, 2 a driver. */
	private List<JsonObject> alertas(Pedido p) {
		String dono = p.longo("tipoClientePrestadorID") == 1 ? "ClienteID" : "PrestadorID";
		LocalDateTime agora = LocalDateTime.now();
		return d.filtrar("alertas", a -> num(a, dono) == p.longo("usuarioID") && vigente(a, agora)
				&& (data(a, "DataHoraExpiracao") == null || data(a, "DataHoraExpiracao").isAfter(agora)));
	}

	/** Newest first. */
	private JsonObject listarAlertas(Pedido p) {
		List<JsonObject> lista = alertas(p);
		lista.sort(Comparator.comparing((JsonObject a) -> txt(a, "DataHoraInicio")).reversed());
		return obj("AlertaNotificacao", lista);
	}

	private JsonObject lerAlerta(Pedido p) {
		for (JsonObject a : alertas(p))
			if (num(a, "AlertaNotificacaoID") == p.longo("alertaNotificacaoID")) {
				a.addProperty("Lido", true);
				return new JsonObject();
			}
		throw new Falha(404, "Alerta não encontrado.");
	}

	/** The first active banner for the entity, limited to a city/state when the banner names one. */
	private JsonObject banner(Pedido p) {
		LocalDateTime agora = LocalDateTime.now();
		for (JsonObject b : d.filtrar("banners", b -> bool(b, "Ativo") && num(b, "TipoEntidadeID") == p.longo("tipoEntidadeID")))
			if (vigente(b, agora) && local(b, p))
				return obj("BannerNotificacao", copiar(b, "BannerNotificacaoID", "BannerNotificacaoDesc"));
		return obj("BannerNotificacao", null);
	}

	private static boolean local(JsonObject o, Pedido p) {
		String cidade = txt(o, "Cidade"), estado = txt(o, "Estado");
		return (cidade == null || cidade.equalsIgnoreCase(p.texto("cidade")))
				&& (estado == null || estado.equalsIgnoreCase(p.texto("estado")));
	}

	/** Active ads for the place, grouped by screen, each screen split into footer and full-screen lists. */
	private JsonObject anuncios(Pedido p) {
		JsonObject modelo = new JsonObject();
		LocalDateTime agora = LocalDateTime.now();
		for (int i = 0; i < TELAS_ANUNCIO.length; i++) {
			String tela = TELAS_ANUNCIO[i];
			JsonArray rodape = new JsonArray(), cheia = new JsonArray();
			for (JsonObject a : d.filtrar("anuncios", a -> bool(a, "Ativo") && tela.equals(txt(a, "Tela"))
					&& num(a, "TipoEntidadeID") == p.longo("tipoEntidadeID")))
				if (vigente(a, agora) && local(a, p))
					("Rodape".equals(txt(a, "Posicao")) ? rodape : cheia)
							.add(copiar(a, "AnuncioID", "Imagem", "Texto", "Hyperlink", "TempoExibicao"));
			modelo.add("Anuncios" + tela, obj("TelaID", i + 1, "ListaRodape", rodape, "ListaTela", cheia));
		}
		return obj("ModelAnuncios", modelo);
	}

	private JsonObject contarAnuncio(Pedido p, String contador) {
		JsonObject a = d.exigir("anuncios", "AnuncioID", p.longo("anuncioID"), "Anúncio não encontrado.");
		a.addProperty(contador, num(a, contador) + 1);
		return obj("AnuncioID", num(a, "AnuncioID"), contador, num(a, contador));
	}

	/**
	 * Balance, points, suspensions and acceptance rate from the driver's record and history; the
	 * day/week/month values add up the driver's share of rides finished in each period. Post-paid
	 * settlements fall due every PosPago_PeriodicidadeDias from PosPago_PrimeiroVencimento on.
	 */
	private JsonObject dashboard(Pedido p) {
		JsonObject c = cadastro.prestador(p.longo("prestadorID"));
		long id = num(c, "PrestadorID");
		LocalDate hoje = LocalDate.now();
		double dia = 0, semana = 0, mes = 0;
		for (JsonObject s : d.filtrar("solicitacoes", s -> num(s, "PrestadorID") == id && num(s, "StatusSolicitacaoID") == 4)) {
			LocalDateTime fim = data(s, "DataHoraFim");
			if (fim == null)
				continue;
			LocalDate f = fim.toLocalDate();
			double valor = dec(s, "ValorPrestador");
			if (f.equals(hoje))
				dia += valor;
			if (!f.isBefore(hoje.with(DayOfWeek.MONDAY)) && !f.isAfter(hoje))
				semana += valor;
			if (f.getYear() == hoje.getYear() && f.getMonth() == hoje.getMonth())
				mes += valor;
		}
		long recebidas = num(c, "OfertasRecebidas");
		JsonObject regras = d.ajuste("regras");
		long tipoAcerto = num(c, "TipoAcertoID");
		JsonObject acerto = d.achar("tiposAcerto", "TipoAcertoID", tipoAcerto);
		double saldo = dec(c, "Saldo");
		long periodo = num(regras, "PosPago_PeriodicidadeDias");
		LocalDate vencimento = data(regras, "PosPago_PrimeiroVencimento").toLocalDate();
		while (periodo > 0 && vencimento.isBefore(hoje))
			vencimento = vencimento.plusDays(periodo);
		return obj("Dashboard", obj("Saldo", saldo, "Pontos", num(c, "Pontos"),
				"Suspensoes", d.filtrar("suspensoes", x -> num(x, "PrestadorID") == id).size(),
				"QuantidadeIsencoes", num(c, "QuantidadeIsencoes"),
				"PorcentagemJobAceitou", recebidas == 0 ? 100 : Math.round(100.0 * num(c, "OfertasAceitas") / recebidas),
				"ValorDia", arredondar(dia), "ValorSemana", arredondar(semana), "ValorMes", arredondar(mes),
				"TipoAcertoID", tipoAcerto, "TipoAcertoDesc", acerto != null ? txt(acerto, "TipoAcertoDesc") : null,
				"RecargaAtiva", bool(regras, "RecargaAtiva"),
				"PrePago_LimiteNegativo", dec(regras, "PrePago_LimiteNegativo"),
				"PosPago_Valor", tipoAcerto == 2 ? arredondar(Math.max(0, -saldo)) : 0,
				"PosPago_PeriodicidadeDias", periodo,
				"PosPago_DataVencimento", tipoAcerto == 2 ? vencimento.atStartOfDay().format(Dados.FORMATO) : null));
	}

	private JsonObject retirarSaldo(Pedido p) {
		JsonObject c = cadastro.prestador(p.longo("prestadorID"));
		double valor = p.decimal("saldo");
		if (valor <= 0 || valor > dec(c, "Saldo"))
			throw new Falha(400, "Valor de retirada indisponível.");
		cadastro.movimentarSaldo(c, -valor, "Retirada de saldo");
		return obj("Retirada", d.inserir("retiradas", "RetiradaID",
				obj("PrestadorID", num(c, "PrestadorID"), "Valor", valor, "DataHora", agora())));
	}

	/** The settlement cards the user holds, each as a card-type payment method. */
	private JsonObject formasPagamentoAcerto(Pedido p) {
		String dono = p.longo("tipoClientePrestador") == 1 ? "ClienteID" : "PrestadorID";
		JsonObject tipo = d.achar("tiposPagamentoAcerto", "TipoPagamentoAcertoID", 1);
		List<JsonObject> formas = new ArrayList<>();
		for (JsonObject cartao : d.filtrar("cartoesCredito", x -> num(x, dono) == p.longo("usuarioID"))) {
			JsonObject forma = copiar(tipo, "TipoPagamentoAcertoID", "TipoPagamentoAcertoDesc", "Ativo");
			forma.add("objCartaoCredito", copiar(cartao, CAMPOS_CARTAO));
			forma.addProperty("BandeiraCartaoImg", txt(cartao, "BandeiraCartaoImg"));
			formas.add(forma);
		}
		return obj("FormaPagamento", formas);
	}

	/** Keeps only the last four digits of the number and never the security code. */
	private JsonObject cadastrarCartao(Pedido p) {
		JsonObject c = cadastro.prestador(p.longo("PrestadorID"));
		String numero = p.exigir("NumeroCartao", "o número do cartão").replaceAll("\\D", "");
		if (numero.length() < 13 || numero.length() > 19)
			throw new Falha(400, "Número de cartão inválido.");
		int mes = (int) p.longo("ValidadeMes"), ano = (int) p.longo("ValidadeAno");
		if (ano < 100)
			ano += 2000;
		if (mes < 1 || mes > 12 || LocalDate.of(ano, mes, 1).plusMonths(1).isBefore(LocalDate.now().plusDays(1)))
			throw new Falha(400, "Validade do cartão inválida.");
		p.exigir("CvvCartao", "o código de segurança");
		boolean padrao = p.logico("Padrao");
		if (padrao)
			for (JsonObject outro : d.filtrar("cartoesCredito", x -> num(x, "PrestadorID") == num(c, "PrestadorID")))
				outro.addProperty("Padrao", false);
		JsonObject cartao = d.inserir("cartoesCredito", "CartaoCreditoID", obj("PrestadorID", num(c, "PrestadorID"),
				"NumeroCartao", "**** **** **** " + numero.substring(numero.length() - 4),
				"NomeNoCartao", p.exigir("NomeNoCartao", "o nome impresso no cartão").toUpperCase(),
				"ValidadeMes", String.format("%02d", mes), "ValidadeAno", String.valueOf(ano),
				"TipoCartao", p.texto("TipoCartao") != null ? p.texto("TipoCartao") : "C", "Padrao", padrao,
				"BandeiraCartaoImg", null));
		return obj("CartaoCredito", copiar(cartao, CAMPOS_CARTAO));
	}

	/** Active campaigns of the entity, each with the user's own referral code (Codigo), null until made. */
	private JsonObject campanhasIndicacao(Pedido p) {
		long usuario = p.longo("usuarioID"), tipo = p.longo("tipoEntidadeID");
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject c : d.filtrar("campanhasIndicacao", c -> bool(c, "Ativo") && num(c, "DE_TipoEntidadeID") == tipo)) {
			JsonObject v = c.deepCopy();
			v.add("Codigo", Dados.elemento(null));
			for (JsonObject i : d.filtrar("indicacoes", i -> num(i, "CampanhaIndicacaoID") == num(c, "CampanhaIndicacaoID")
					&& num(i, "UsuarioID") == usuario && num(i, "TipoEntidadeID") == tipo))
				v.add("Codigo", i.get("Codigo"));
			lista.add(v);
		}
		return obj("CampanhaIndicacao", lista);
	}

	/** The user's referral code for the campaign, made once from the first name and ids. */
	private JsonObject gerarIndicacao(Pedido p) {
		JsonObject campanha = d.exigir("campanhasIndicacao", "CampanhaIndicacaoID", p.longo("campanhaIndicacaoID"), "Campanha não encontrada.");
		long usuario = p.longo("usuarioID"), tipo = p.longo("tipoEntidadeID");
		for (JsonObject i : d.filtrar("indicacoes", i -> num(i, "CampanhaIndicacaoID") == num(campanha, "CampanhaIndicacaoID")
				&& num(i, "UsuarioID") == usuario && num(i, "TipoEntidadeID") == tipo))
			return obj("IndicacaoDE", i);
		JsonObject usuarioReg = tipo == 2 ? cadastro.prestador(usuario) : d.exigir("clientes", "ClienteID", usuario, "Cliente não encontrado.");
		String nome = txt(usuarioReg, tipo == 2 ? "PrestadorNome" : "ClienteNome").trim().split("\\s+")[0];
		nome = Normalizer.normalize(nome, Normalizer.Form.NFD).replaceAll("[^A-Za-z]", "").toUpperCase();
		return obj("IndicacaoDE", d.inserir("indicacoes", "IndicacaoDE_ID", obj("CampanhaIndicacaoID", num(campanha, "CampanhaIndicacaoID"),
				"Codigo", nome + usuario + num(campanha, "CampanhaIndicacaoID"), "UsuarioID", usuario,
				"TipoEntidadeID", tipo, "DataHora", agora())));
	}

	/** Campaigns running now, with the driver's accepted and finished rides within each period. */
	private JsonObject campanhasPremiacao(Pedido p) {
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		LocalDateTime agora = LocalDateTime.now();
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject c : d.filtrar("campanhasPremiacao", c -> vigente(c, agora))) {
			LocalDateTime inicio = data(c, "DataHoraInicio"), fim = data(c, "DataHoraFim");
			int aceitas = 0, finalizadas = 0;
			for (JsonObject s : d.filtrar("solicitacoes", s -> num(s, "PrestadorID") == id)) {
				if (dentro(data(s, "DataHoraAceite"), inicio, fim))
					aceitas++;
				if (num(s, "StatusSolicitacaoID") == 4 && dentro(data(s, "DataHoraFim"), inicio, fim))
					finalizadas++;
			}
			JsonObject v = c.deepCopy();
			v.addProperty("QtdeAceitasProgresso", aceitas);
			v.addProperty("QtdeFinalizadasProgresso", finalizadas);
			lista.add(v);
		}
		return obj("CampanhaPremiacao", lista);
	}

	private static boolean dentro(LocalDateTime t, LocalDateTime inicio, LocalDateTime fim) {
		return t != null && !t.isBefore(inicio) && t.isBefore(fim);
	}

	private JsonObject atendimento(Pedido p) {
		String email = p.texto("Email"), telefone = p.texto("Telefone");
		if ((email == null || email.trim().isEmpty()) && (telefone == null || telefone.trim().isEmpty()))
			throw new Falha(400, "Informe um e-mail ou telefone para contato.");
		return obj("Atendimento", d.inserir("atendimentos", "AtendimentoID", obj("UsuarioID", p.longo("UsuarioID"),
				"TipoClientePrestadorID", p.longo("TipoClientePrestadorID"), "Email", email, "Telefone", telefone,
				"Assunto", p.exigir("Assunto", "o assunto"), "Mensagem", p.exigir("Mensagem", "a mensagem"),
				"DataHora", agora())));
	}
}
