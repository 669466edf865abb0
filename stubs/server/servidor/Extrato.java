package servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * Stand-in server, the driver's statements and money: weekly earnings, balance, points, suspension and referral
 * histories, ratings, the payment methods of a service, balance recharges and post-paid settlements.
 * Balance and points moves are recorded by Cadastro where they happen.
 */
final class Extrato {

	private static final String[] CAMPOS_AVALIACAO = {"AvaliacaoID", "SolicitacaoID", "ClienteID", "Nota", "Comentario"};
	private static final String[] CAMPOS_CARTAO = {"CartaoCreditoID", "NumeroCartao", "NomeNoCartao", "ValidadeMes", "ValidadeAno", "TipoCartao", "Padrao"};

	/** Newest first. */
	private static final Comparator<JsonObject> RECENTES = Comparator.comparing((JsonObject x) -> txt(x, "DataHoraCriacao")).reversed();

	private final Dados d;
	private final Cadastro cadastro;

	Extrato(Servidor s, Cadastro cadastro) {
		d = s.dados;
		this.cadastro = cadastro;
		s.rota("GET Prestador/DashboardDetalhe", this::semanas);
		s.rota("GET Prestador/SaldoHistorico", p -> obj("SaldoHistorico", historico(p, "saldoHistorico",
				"SaldoPrestadorHistoricoID", "Valor", "Saldo", "MotivoSaldo", "DataHoraCriacao")));
		s.rota("GET Prestador/PontosHistorico", p -> obj("PontosHistorico", historico(p, "pontosHistorico",
				"PontosPrestadorHistoricoID", "SolicitacaoID", "Pontos", "SaldoPontos", "MotivoPontos", "DataHoraCriacao")));
		s.rota("GET Prestador/SuspensaoRegras", this::regras);
		s.rota("GET Prestador/SuspensaoHistorico", p -> {
			long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
			List<JsonObject> lista = new ArrayList<>();
			for (JsonObject x : d.filtrar("suspensoes", x -> num(x, "PrestadorID") == id))
				lista.add(copiar(x, "SuspensaoHistID", "DataHoraInicio", "DataHoraFim", "MotivoSuspensao"));
			lista.sort(Comparator.comparing((JsonObject x) -> txt(x, "DataHoraInicio")).reversed());
			return obj("SuspensaoHist", lista);
		});
		s.rota("GET CampanhaIndicacao/IndicacaoHistorico", this::indicacoes);
		s.rota("GET Avaliacao/ListaAvaliacao", p -> {
			List<JsonObject> lista = d.filtrar("avaliacoes", a -> num(a, "PrestadorID") == p.longo("prestadorID")
					&& String.valueOf(p.texto("tipoAvaliacao")).equals(txt(a, "TipoAvaliacao")));
			lista.sort(RECENTES);
			List<JsonObject> r = new ArrayList<>();
			for (JsonObject a : lista)
				r.add(copiar(a, CAMPOS_AVALIACAO));
			return obj("Avaliacao", r);
		});
		s.rota("POST Avaliacao/CriarAvaliacao", this::avaliar);
		s.rota("GET TipoPagamento/FormasPagamento", this::formasPagamento);
		s.rota("GET ValorRecarga/ListaValorRecarga", p -> {
			cadastro.prestador(p.longo("prestadorID"));
			List<JsonObject> lista = new ArrayList<>();
			for (JsonObject v : d.filtrar("valoresRecarga", v -> bool(v, "Ativo") && acertoAtivo(v)))
				lista.add(copiar(v, "ValorRecargaID", "ValorCredito", "TipoDesconto", "Desconto", "Mensagem", "TipoPagamentoAcertoID"));
			return obj("ValorRecarga", lista);
		});
		s.rota("POST Recarga/CriarRecarga", this::recarregar);
		s.rota("POST Prestador/PagarAcerto", this::pagarAcerto);
	}

	/** The driver's records of a history collection, newest first, with the named fields. */
	private List<JsonObject> historico(Pedido p, String colecao, String... campos) {
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		List<JsonObject> lista = d.filtrar(colecao, x -> num(x, "PrestadorID") == id);
		lista.sort(RECENTES.thenComparing(Comparator.comparingLong((JsonObject x) -> num(x, campos[0])).reversed()));
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject x : lista)
			r.add(copiar(x, campos));
		return r;
	}

	/**
	 * The driver's share of the rides finished, by week (Monday to Sunday) and day: the current
	 * week first, then each earlier week with a finished ride.
	 */
	private JsonObject semanas(Pedido p) {
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		Map<LocalDate, List<JsonObject>> semanas = new TreeMap<>(Comparator.reverseOrder());
		semanas.put(LocalDate.now().with(DayOfWeek.MONDAY), new ArrayList<>());
		for (JsonObject s : d.filtrar("solicitacoes", s -> num(s, "PrestadorID") == id && num(s, "StatusSolicitacaoID") == 4
				&& data(s, "DataHoraFim") != null))
			semanas.computeIfAbsent(data(s, "DataHoraFim").toLocalDate().with(DayOfWeek.MONDAY), k -> new ArrayList<>()).add(s);
		List<JsonObject> lista = new ArrayList<>();
		for (Map.Entry<LocalDate, List<JsonObject>> semana : semanas.entrySet()) {
			List<JsonObject> dias = new ArrayList<>();
			double total = 0;
			for (int i = 0; i < 7; i++) {
				LocalDate dia = semana.getKey().plusDays(i);
				double valor = 0;
				int quantidade = 0;
				for (JsonObject s : semana.getValue())
					if (data(s, "DataHoraFim").toLocalDate().equals(dia)) {
						valor += dec(s, "ValorPrestador");
						quantidade++;
					}
				total += valor;
				dias.add(obj("Data", dia.atStartOfDay().format(Dados.FORMATO), "Valor", arredondar(valor), "QuantidadeSolicitacoes", quantidade));
			}
			lista.add(obj("DataInicio", semana.getKey().atStartOfDay().format(Dados.FORMATO),
					"DataFim", semana.getKey().plusDays(6).atTime(23, 59, 59).format(Dados.FORMATO),
					"ValorTotal", arredondar(total), "QuantidadeSolicitacoes", semana.getValue().size(), "lstDia", dias));
		}
		return obj("DashboardDetalhe", obj("lstSemana", lista));
	}

	/**
	 * The points and suspension settings, and the driver's standing against them: points lost in
	 * the period's window (PtsPeriodoQtdeDias) and in a row, suspensions in the window
	 * (SuspPeriodoQtdeDias) and in all.
	 */
	private JsonObject regras(Pedido p) {
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		JsonObject cfg = d.ajuste("configSuspensao");
		LocalDateTime agora = LocalDateTime.now();
		LocalDateTime inicioPontos = agora.minusDays(num(cfg, "PtsPeriodoQtdeDias"));
		LocalDateTime inicioSuspensoes = agora.minusDays(num(cfg, "SuspPeriodoQtdeDias"));
		long perdidos = 0, seguidos = 0;
		List<JsonObject> pontos = d.filtrar("pontosHistorico", x -> num(x, "PrestadorID") == id);
		pontos.sort(Comparator.comparingLong(x -> num(x, "PontosPrestadorHistoricoID")));
		for (JsonObject x : pontos) {
			if (num(x, "Pontos") < 0 && data(x, "DataHoraCriacao").isAfter(inicioPontos))
				perdidos -= num(x, "Pontos");
			seguidos = num(x, "Pontos") < 0 ? seguidos + 1 : 0;
		}
		List<JsonObject> suspensoes = d.filtrar("suspensoes", x -> num(x, "PrestadorID") == id);
		long noPeriodo = suspensoes.stream().filter(x -> data(x, "DataHoraInicio").isAfter(inicioSuspensoes)).count();
		return obj("SuspensaoRegras", obj("objConfigPontos", d.ajuste("configPontos"), "objConfigSuspensao", cfg,
				"objSuspensaoProgresso", obj("PontosPeriodo", perdidos, "PontosSeguidos", seguidos,
						"SuspensoesPeriodo", noPeriodo, "SuspensoesSeguidas", suspensoes.size())));
	}

	/** The user's referral history: the DE side's entries and the PARA side's (HistoricoPARA), newest first. */
	private JsonObject indicacoes(Pedido p) {
		long tipo = p.longo("tipoEntidadeID"), usuario = p.longo("usuarioID");
		List<JsonObject> lista = d.filtrar("indicacoesHistorico", x -> bool(x, "HistoricoPARA")
				? num(x, "ParaTipoEntidadeID") == tipo && num(x, "ParaUsuarioID") == usuario
				: num(x, "DeTipoEntidadeID") == tipo && num(x, "DeUsuarioID") == usuario);
		lista.sort(RECENTES.thenComparing(Comparator.comparingLong((JsonObject x) -> num(x, "IndicacaoHistoricoID")).reversed()));
		return obj("IndicacaoHistorico", lista);
	}

	/** A rating of the request's client by its driver (PC) or of the driver by the client (CP); one per request and direction. */
	private JsonObject avaliar(Pedido p) {
		JsonObject s = d.exigir("solicitacoes", "SolicitacaoID", p.longo("SolicitacaoID"), "Solicitação não encontrada.");
		String tipo = p.exigir("TipoAvaliacao", "o tipo de avaliação").toUpperCase();
		if (!tipo.equals("PC") && !tipo.equals("CP"))
			throw new Falha(400, "Tipo de avaliação inválido.");
		if (num(s, "PrestadorID") != p.longo("PrestadorID") || num(s, "ClienteID") != p.longo("ClienteID"))
			throw new Falha(400, "A avaliação não corresponde a esta solicitação.");
		long nota = p.longo("Nota");
		if (nota < 1 || nota > 5)
			throw new Falha(400, "A nota deve ser de 1 a 5.");
		if (!d.filtrar("avaliacoes", a -> num(a, "SolicitacaoID") == num(s, "SolicitacaoID") && tipo.equals(txt(a, "TipoAvaliacao"))).isEmpty())
			throw new Falha(409, "Esta solicitação já foi avaliada.");
		String comentario = p.texto("Comentario");
		JsonObject a = d.inserir("avaliacoes", "AvaliacaoID", obj("SolicitacaoID", num(s, "SolicitacaoID"),
				"ClienteID", num(s, "ClienteID"), "PrestadorID", num(s, "PrestadorID"), "TipoAvaliacao", tipo, "Nota", nota,
				"Comentario", comentario == null || comentario.trim().isEmpty() ? null : comentario.trim(), "DataHoraCriacao", agora()));
		if (tipo.equals("PC"))
			s.add("objAvaliacao", copiar(a, CAMPOS_AVALIACAO));
		return obj("Avaliacao", copiar(a, CAMPOS_AVALIACAO));
	}

	/**
	 * The active payment types the service accepts (its TiposPagamentoID); a card type comes once per
	 * card of the user of its kind: type 1 credit cards (TipoCartao C), type 3 debit cards (D).
	 */
	private JsonObject formasPagamento(Pedido p) {
		JsonObject servico = d.exigir("servicos", "ServicoItemID", p.longo("servicoItemID"), "Serviço não encontrado.");
		String dono = p.longo("tipoClientePrestador") == 1 ? "ClienteID" : "PrestadorID";
		List<JsonObject> formas = new ArrayList<>();
		for (JsonElement e : servico.getAsJsonArray("TiposPagamentoID")) {
			JsonObject tipo = d.achar("tiposPagamento", "TipoPagamentoID", e.getAsLong());
			if (tipo == null || !bool(tipo, "Ativo"))
				continue;
			long id = num(tipo, "TipoPagamentoID");
			if (id != 1 && id != 3) {
				formas.add(copiar(tipo, "TipoPagamentoID", "TipoPagamentoDesc", "Ativo", "PossePagamento"));
				continue;
			}
			for (JsonObject cartao : d.filtrar("cartoesCredito", c -> num(c, dono) == p.longo("usuarioID")
					&& (id == 1 ? "C" : "D").equalsIgnoreCase(txt(c, "TipoCartao")))) {
				JsonObject forma = copiar(tipo, "TipoPagamentoID", "TipoPagamentoDesc", "Ativo", "PossePagamento");
				forma.add("objCartaoCredito", copiar(cartao, CAMPOS_CARTAO));
				forma.add("BandeiraCartaoImg", Dados.elemento(txt(cartao, "BandeiraCartaoImg")));
				formas.add(forma);
			}
		}
		return obj("FormaPagamento", formas);
	}

	private boolean acertoAtivo(JsonObject v) {
		JsonObject tipo = d.achar("tiposPagamentoAcerto", "TipoPagamentoAcertoID", num(v, "TipoPagamentoAcertoID"));
		return tipo != null && bool(tipo, "Ativo");
	}

	/** The driver's card of CartaoCreditoID, else 404. */
	private JsonObject cartao(Pedido p, JsonObject prestador) {
		JsonObject c = d.achar("cartoesCredito", "CartaoCreditoID", p.longo("CartaoCreditoID"));
		if (c == null || num(c, "PrestadorID") != num(prestador, "PrestadorID"))
			throw new Falha(404, "Cartão não encontrado.");
		return c;
	}

	/** A pre-paid driver buys a package: its credit goes to the balance, its price (ValorPagar) to the card when paid by card. */
	private JsonObject recarregar(Pedido p) {
		JsonObject c = cadastro.prestador(p.longo("PrestadorID"));
		if (!bool(d.ajuste("regras"), "RecargaAtiva") || num(c, "TipoAcertoID") != 1)
			throw new Falha(409, "A recarga não está disponível para você.");
		JsonObject v = d.exigir("valoresRecarga", "ValorRecargaID", p.longo("ValorRecargaID"), "Valor de recarga não encontrado.");
		if (!bool(v, "Ativo") || !acertoAtivo(v))
			throw new Falha(409, "Este valor de recarga não está disponível.");
		long cartao = num(v, "TipoPagamentoAcertoID") == 1 ? num(cartao(p, c), "CartaoCreditoID") : 0;
		double credito = dec(v, "ValorCredito");
		double pagar = Math.max(0, credito - (num(v, "TipoDesconto") == 2 ? dec(v, "Desconto") : credito * dec(v, "Desconto") / 100));
		JsonObject saldo = cadastro.movimentarSaldo(c, credito, "Recarga de saldo");
		return obj("Recarga", d.inserir("recargas", "RecargaID", obj("PrestadorID", num(c, "PrestadorID"),
				"ValorRecargaID", num(v, "ValorRecargaID"), "ValorCredito", credito, "ValorPago", arredondar(pagar),
				"CartaoCreditoID", cartao, "SaldoPrestadorHistoricoID", num(saldo, "SaldoPrestadorHistoricoID"), "DataHora", agora())));
	}

	/** A post-paid driver pays, by card, the amount due (the negative balance) as the dashboard shows it. */
	private JsonObject pagarAcerto(Pedido p) {
		JsonObject c = cadastro.prestador(p.longo("PrestadorID"));
		double devido = arredondar(Math.max(0, -dec(c, "Saldo")));
		if (num(c, "TipoAcertoID") != 2 || devido == 0)
			throw new Falha(409, "Não há acerto a pagar.");
		if (arredondar(p.decimal("Valor")) != devido)
			throw new Falha(409, "O valor a pagar mudou. Atualize a tela e tente de novo.");
		long cartao = num(cartao(p, c), "CartaoCreditoID");
		JsonObject saldo = cadastro.movimentarSaldo(c, devido, "Acerto pós-pago");
		return obj("Acerto", d.inserir("acertos", "AcertoID", obj("PrestadorID", num(c, "PrestadorID"), "Valor", devido,
				"CartaoCreditoID", cartao, "SaldoPrestadorHistoricoID", num(saldo, "SaldoPrestadorHistoricoID"), "DataHora", agora())));
	}
}
