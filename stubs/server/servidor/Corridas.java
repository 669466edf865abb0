package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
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
import static servidor.Dados.distanciaKm;
import static servidor.Dados.num;
import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in server, requests (solicitações) of every kind as the driver sees them, and the ride job: offers and
 * their answer, scheduled rides, the steps of a ride, cancellation, messages to the client, chat,
 * follow-ups and occurrences. Request kinds (TipoSolicitacao): 1 ride, 2 lost-item return,
 * 3 sale, 4 delivery. Statuses follow the app: 1 created, 2 waiting for the driver, 3 under way,
 * 4 finished, 5 cancelled by the driver, 6 by the client, 9 by the administrator, 10 by the system.
 */
final class Corridas {

	static final String[] CAMPOS_SOLICITACAO = {"SolicitacaoID", "StatusSolicitacaoID", "ServicoItemID", "DataHoraCriacao",
			"DistanciaEstimada", "DistanciaTotal", "TempoEstimado", "TempoTotal", "ClienteID", "PrestadorID", "DataHoraInicio",
			"DataHoraFim", "OrigemCEP", "OrigemLat", "OrigemLon", "OrigemEndereco", "OrigemObservacao", "OrigemPlaceID",
			"MapsApiID", "DevolucaoObjeto", "DataHoraAgendamento", "TrajetoAlterado", "PrestadorChegouOrigem", "NomeContato",
			"EmailContato", "CelularContato", "DataHoraColeta", "Pausado", "ValorColetaCobrar"};
	private static final String[] CAMPOS_VALORES = {"Valor", "ValorPrestador", "ValorRetiradaPassageiro", "ValorTempo",
			"ValorParadaAdicional", "ValorDistancia", "ValorDesconto", "SaldoPendente", "ValorTaxaPorcentagem", "ValorCombinado",
			"TaxaFixa", "FatorTabelaDinamica", "FatorPrecoBase", "FatorTarifaMinima", "DistanciaTaxaCancelamento", "PrecoBase",
			"PrecoParadaAdicional", "TarifaMinima", "TipoPagamentoID", "ExibeEndereco", "ExibeCliente", "ValorVisivel",
			"ValorPrestadorVisivel", "CustoKMTotal", "ValorFixoFaixaPrecoCidade", "ValorAdicionalFaixaPrecoCidade", "objAvaliacao"};
	static final String[] CAMPOS_DESTINO = {"DestinoID", "Sequencia", "DestinoEndereco", "CEP", "Lat", "Lon", "PlaceID",
			"MapsApiID", "Observacao", "StatusDestinoID", "Chegou", "Pausado", "CidadeDesc", "EstadoSigla", "DistanciaEstimada",
			"TempoEstimado"};
	private static final String[] CAMPOS_MENSAGEM = {"MensagemChatID", "SolicitacaoID", "PrestadorID", "ClienteID",
			"AdministradorID", "DestinoID", "Mensagem", "DataHoraEnviou", "DataHoraRecebeu", "DataHoraVisualizou",
			"TipoEntidadeID", "TipoSolicitacao"};

	/** Newest first. */
	private static final Comparator<JsonObject> RECENTES = Comparator.comparing((JsonObject x) -> txt(x, "DataHoraCriacao")).reversed();

	private final Servidor servidor;
	private final Dados d;
	private final Cadastro cadastro;

	Corridas(Servidor s, Cadastro cadastro) {
		servidor = s;
		d = s.dados;
		this.cadastro = cadastro;
		s.rota("GET Prestador/Solicitacoes", this::solicitacoes);
		s.rota("GET Prestador/SolicitacoesAcompanhar", this::acompanhar);
		s.rota("GET Prestador/SolicitacoesHistorico", p -> obj("SolicitacaoPrestador", vistas(d.filtrar("solicitacoes",
				x -> num(x, "PrestadorID") == p.longo("prestadorID") && num(x, "TipoSolicitacao") == 1 && historico(x)), RECENTES)));
		s.rota("GET Prestador/Agendamentos", p -> obj("SolicitacaoPrestador", vistas(d.filtrar("solicitacoes",
				x -> txt(x, "DataHoraAgendamento") != null && num(x, "StatusSolicitacaoID") == 1
						&& (num(x, "PrestadorID") == 0 || num(x, "PrestadorID") == p.longo("prestadorID"))),
				Comparator.comparing(x -> txt(x, "DataHoraAgendamento")))));

		s.rota("POST Prestador/ReceberSolicitacao", p -> obj("TempoRestante", tempoRestante(oferta(p))));
		s.rota("POST Prestador/ReceberSolicitacaoRetornoPush", p -> {
			JsonObject x = oferta(p);
			tempoRestante(x);
			return obj("SolicitacaoPush", vistaPush(x));
		});
		s.rota("POST Prestador/TelaExibidaAbertura", p -> obj("TelaExibida", d.inserir("telasExibidas", "TelaExibidaID",
				obj("SolicitacaoID", p.longo("solicitacaoID"), "PrestadorID", p.longo("PrestadorID"),
						"ModoCampainha", p.longo("ModoCampainha"), "AudioTipo", p.longo("AudioTipo"),
						"AudioVolume", p.longo("AudioVolume"), "Exception", p.texto("Exception"), "DataHora", agora()))));
		s.rota("POST Prestador/AceitarSolicitacao", this::aceitar);
		s.rota("POST Prestador/RejeitarSolicitacao", p -> recusar(p, "Rejeitou", "PontosRejeitar", "Solicitação recusada"));
		s.rota("POST Prestador/PrestadorFechouSolicitacao", p -> recusar(p, "Fechou", "PontosRejeitar", "Solicitação recusada"));
		s.rota("POST Prestador/TimeoutSolicitacao", p -> recusar(p, "Timeout", "PontosTimeout", "Tempo de aceite esgotado"));
		s.rota("POST Prestador/AssumirSolicitacao", p -> agendamento(p, true));
		s.rota("POST Prestador/DesistirSolicitacao", p -> agendamento(p, false));

		s.rota("POST Prestador/IniciarViagem", this::iniciar);
		s.rota("POST Prestador/Chegou", p -> {
			JsonObject destino = destino(p.longo("destinoID"));
			destino.addProperty("Chegou", true);
			destino.addProperty("DataHoraChegada", agora());
			return new JsonObject();
		});
		s.rota("POST Prestador/FinalizarViagem", this::finalizar);
		s.rota("POST Solicitacao/AvisarPassageiro", p -> {
			JsonObject x = solicitacao(p.longo("solicitacaoID"));
			x.addProperty("PrestadorChegouOrigem", true);
			return obj("Aviso", avisarCliente(x, 0, "O motorista chegou ao local de embarque."));
		});
		s.rota("POST Prestador/NotificarCliente", p -> obj("Aviso", avisarCliente(solicitacao(p.longo("SolicitacaoID")),
				p.longo("DestinoID"), "Previsão de chegada: " + p.exigir("Tempo", "a previsão"))));
		s.rota("POST Solicitacao/CancelarSolicitacao", this::cancelar);
		s.rota("POST Emergencia", p -> obj("Emergencia", d.inserir("emergencias", "EmergenciaID",
				obj("SolicitacaoID", solicitacao(p.longo("SolicitacaoID")).get("SolicitacaoID"),
						"StatusEmergenciaID", p.longo("StatusEmergenciaID"), "DataHora", agora()))));

		s.rota("GET MensagemChat/MensagemChatBySolicitacaoID", this::chat);
		s.rota("POST MensagemChat/EnviarMensagem", p -> obj("MensagemChat", vistaMensagem(enviar(p, p.longo("paraTipoEntidadeID")))));
		s.rota("POST MensagemChat/RecebeuMensagem", p -> {
			JsonObject m = d.exigir("mensagensChat", "MensagemChatID", p.longo("mensagemChatID"), "Mensagem não encontrada.");
			if (txt(m, "DataHoraRecebeu") == null)
				m.addProperty("DataHoraRecebeu", agora());
			return obj("MensagemChat", vistaMensagem(m));
		});
		s.rota("GET MensagemChat/MensagemChatBySolicitacaoID_Simples", p -> obj("MensagemChat",
				mensagens(solicitacao(p.longo("solicitacaoID")), 0, 0, 0)));
		s.rota("POST MensagemChat/CriarMensagemChat", p -> obj("MensagemChat", vistaMensagem(enviar(p, 1))));
		s.rota("GET FollowUpObjetos/FollowUpObjetosBySolicitacaoID", p -> obj("FollowUpObjetos",
				d.filtrar("followUps", f -> num(f, "SolicitacaoID") == p.longo("solicitacaoID"))));
		s.rota("POST FollowUpObjetos/CriarFollowUpObjetos", p -> obj("FollowUpObjetos", d.inserir("followUps", "FollowUpObjetosID",
				obj("SolicitacaoID", solicitacao(p.longo("SolicitacaoID")).get("SolicitacaoID"),
						"TipoClientePrestadorID", p.longo("TipoClientePrestadorID"),
						"Observacao", p.exigir("Observacao", "a mensagem"), "DataHora", agora()))));
		s.rota("GET Motivo/GetMotivos", p -> obj("Motivos", d.filtrar("motivos", m -> num(m, "TipoClientePrestadorID") == p.longo("tipo"))));
		s.rota("POST Ocorrencia/CriarOcorrencia", p -> obj("Ocorrencia", ocorrencia(p)));
	}

	JsonObject solicitacao(long id) {
		return d.exigir("solicitacoes", "SolicitacaoID", id, "Solicitação não encontrada.");
	}

	static boolean historico(JsonObject s) {
		return num(s, "StatusSolicitacaoID") >= 4;
	}

	/** The destination with that id, in whichever request holds it. */
	JsonObject destino(long destinoId) {
		for (JsonObject s : d.filtrar("solicitacoes", x -> true))
			for (JsonElement e : s.getAsJsonArray("lstDestino"))
				if (num(e.getAsJsonObject(), "DestinoID") == destinoId)
					return e.getAsJsonObject();
		throw new Falha(404, "Destino não encontrado.");
	}

	JsonObject solicitacaoDoDestino(long destinoId) {
		JsonObject destino = destino(destinoId);
		for (JsonObject s : d.filtrar("solicitacoes", x -> x.getAsJsonArray("lstDestino").contains(destino)))
			return s;
		throw new Falha(404, "Destino não encontrado.");
	}

	/** The payment method of a request or stop as the app's FormaPagamento, with the client's card it keeps (objCartaoCredito); or null. */
	JsonObject formaPagamento(JsonObject registro) {
		JsonObject t = d.achar("tiposPagamento", "TipoPagamentoID", num(registro, "TipoPagamentoID"));
		if (t == null)
			return null;
		JsonObject forma = copiar(t, "TipoPagamentoID", "TipoPagamentoDesc", "Ativo", "PossePagamento");
		forma.add("objCartaoCredito", registro.has("objCartaoCredito") ? registro.get("objCartaoCredito").deepCopy() : null);
		return forma;
	}

	JsonObject cliente(JsonObject s) {
		JsonObject c = d.achar("clientes", "ClienteID", num(s, "ClienteID"));
		return c != null ? c : new JsonObject();
	}

	private JsonArray destinos(JsonObject s) {
		JsonArray r = new JsonArray();
		for (JsonElement e : s.getAsJsonArray("lstDestino"))
			r.add(copiar(e.getAsJsonObject(), CAMPOS_DESTINO));
		return r;
	}

	/** A request as the app's SolicitacaoPrestador. */
	JsonObject vista(JsonObject s) {
		JsonObject v = copiar(s, CAMPOS_VALORES);
		v.add("objSolicitacao", copiar(s, CAMPOS_SOLICITACAO));
		v.add("lstDestino", destinos(s));
		JsonObject cliente = cliente(s);
		v.add("ClienteNome", Dados.elemento(txt(cliente, "ClienteNome")));
		v.add("ClienteFoto", Dados.elemento(txt(cliente, "Foto")));
		v.add("ClienteCelular", Dados.elemento(txt(cliente, "Celular")));
		v.addProperty("ClienteNota", dec(cliente, "NotaMedia"));
		v.addProperty("ClienteViagensRealizadas", d.filtrar("solicitacoes",
				x -> num(x, "ClienteID") == num(s, "ClienteID") && num(x, "StatusSolicitacaoID") == 4).size());
		v.add("StatusSolicitacaoDesc", Dados.elemento(d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID"))));
		v.add("ServicoNome", Dados.elemento(servicoNome(s)));
		JsonObject forma = formaPagamento(s);
		v.add("TipoPagamentoDesc", forma != null ? forma.get("TipoPagamentoDesc") : JsonNull.INSTANCE);
		v.addProperty("PossePagamento", forma != null ? num(forma, "PossePagamento") : 0);
		return v;
	}

	String servicoNome(JsonObject s) {
		JsonObject servico = d.achar("servicos", "ServicoItemID", num(s, "ServicoItemID"));
		return servico != null ? txt(servico, "ServicoNome") : null;
	}

	private List<JsonObject> vistas(List<JsonObject> lista, Comparator<JsonObject> ordem) {
		lista.sort(ordem);
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject x : lista)
			r.add(vista(x));
		return r;
	}

	/** An offered request as the app's SolicitacaoPush. */
	private JsonObject vistaPush(JsonObject s) {
		JsonObject v = copiar(s, "SolicitacaoID", "OrigemLat", "OrigemLon", "ExibeCliente", "ExibeEndereco", "OrigemEndereco",
				"OrigemObservacao", "ValorVisivel", "ValorPrestadorVisivel", "Valor", "ValorPrestador", "DevolucaoObjeto",
				"TipoSolicitacao", "CustoKMTotal", "Expresso", "ValorRetiradaPassageiro", "FatorTabelaDinamica");
		JsonObject prestador = d.achar("prestadores", "PrestadorID", num(s, "OfertaPrestadorID"));
		v.add("PrestadorLat", Dados.elemento(prestador != null ? txt(prestador, "Latitude") : null));
		v.add("PrestadorLon", Dados.elemento(prestador != null ? txt(prestador, "Longitude") : null));
		v.addProperty("TimeoutAceiteSolicitacao", num(d.ajuste("regras"), "TimeoutAceiteSolicitacao"));
		v.addProperty("TempoRestante", tempoRestante(s));
		JsonObject cliente = cliente(s);
		v.add("ClienteNome", Dados.elemento(txt(cliente, "ClienteNome")));
		v.add("ClienteFoto", Dados.elemento(txt(cliente, "Foto")));
		v.addProperty("ClienteNota", dec(cliente, "NotaMedia"));
		v.add("lstDestino", destinos(s));
		v.add("ServicoNome", Dados.elemento(servicoNome(s)));
		v.add("TipoPagamentoDesc", Dados.elemento(d.descricao("tiposPagamento", "TipoPagamento", num(s, "TipoPagamentoID"))));
		double peso = 0, cubado = 0;
		for (JsonElement e : s.getAsJsonArray("lstDestino")) {
			JsonObject carga = Entregas.carga(e.getAsJsonObject());
			peso += dec(carga, "PesoTotal");
			cubado += dec(carga, "PesoCubado");
		}
		v.addProperty("PesoTotal", arredondar(peso));
		v.addProperty("PesoCubado", arredondar(cubado));
		return v;
	}

	private JsonObject solicitacoes(Pedido p) {
		long prestador = p.longo("prestadorID"), id = p.longo("solicitacaoID");
		if (id > 0) {
			JsonObject s = d.achar("solicitacoes", "SolicitacaoID", id);
			if (s == null || num(s, "PrestadorID") != prestador)
				return obj("SolicitacaoPrestador", List.of());
			if (num(s, "TipoSolicitacao") == 4)
				return obj("SolicitacaoAndamentoEntrega", servidor.entregas.andamento(s));
			return obj("SolicitacaoPrestador", List.of(vista(s)));
		}
		long tipo = p.logico("devolucao") ? 2 : p.logico("venda") ? 3 : 1;
		String acompOuHist = String.valueOf(p.texto("acompOuHist"));
		return obj("SolicitacaoPrestador", vistas(d.filtrar("solicitacoes", x -> num(x, "PrestadorID") == prestador
				&& num(x, "TipoSolicitacao") == tipo
				&& (acompOuHist.equals("A") ? !historico(x) : !acompOuHist.equals("H") || historico(x))), RECENTES));
	}

	/** The driver's rides waiting or under way (returns and sales once started), else a delivery under way. */
	private JsonObject acompanhar(Pedido p) {
		long prestador = p.longo("prestadorID");
		List<JsonObject> corridas = d.filtrar("solicitacoes", x -> num(x, "PrestadorID") == prestador && (
				(num(x, "TipoSolicitacao") == 1 && (num(x, "StatusSolicitacaoID") == 2 || num(x, "StatusSolicitacaoID") == 3))
						|| ((num(x, "TipoSolicitacao") == 2 || num(x, "TipoSolicitacao") == 3) && num(x, "StatusSolicitacaoID") == 3)));
		if (corridas.isEmpty())
			for (JsonObject entrega : d.filtrar("solicitacoes", x -> num(x, "PrestadorID") == prestador
					&& num(x, "TipoSolicitacao") == 4 && servidor.entregas.emAndamento(x)))
				return obj("SolicitacaoAndamentoEntrega", servidor.entregas.andamento(entrega));
		return obj("SolicitacaoPrestador", vistas(corridas, RECENTES));
	}

	/** The request offered to this driver and still open, else 410. */
	private JsonObject oferta(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		if (num(s, "StatusSolicitacaoID") != 1 || num(s, "OfertaPrestadorID") != p.longo("prestadorID"))
			throw new Falha(410, "Esta solicitação não está mais disponível.");
		return s;
	}

	/** Seconds left to answer the offer; the clock starts when the driver first receives it. */
	private long tempoRestante(JsonObject s) {
		if (txt(s, "OfertaDataHora") == null)
			s.addProperty("OfertaDataHora", agora());
		long decorrido = Duration.between(data(s, "OfertaDataHora"), LocalDateTime.now()).getSeconds();
		return Math.max(0, num(d.ajuste("regras"), "TimeoutAceiteSolicitacao") - decorrido);
	}

	private void encerrarOferta(JsonObject s, JsonObject prestador, String motivo, Pedido p) {
		s.remove("OfertaPrestadorID");
		s.remove("OfertaDataHora");
		if (!s.has("Recusas"))
			s.add("Recusas", new JsonArray());
		s.getAsJsonArray("Recusas").add(obj("PrestadorID", num(prestador, "PrestadorID"), "Motivo", motivo,
				"TelaExibidaFechamento", p.texto("telaExibidaFechamento") != null ? p.logico("telaExibidaFechamento") : null,
				"DataHora", agora()));
		prestador.addProperty("OfertasRecebidas", num(prestador, "OfertasRecebidas") + 1);
	}

	private JsonObject aceitar(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		JsonObject prestador = cadastro.prestador(p.longo("prestadorID"));
		long id = num(prestador, "PrestadorID");
		if (p.logico("iniciarAgendamento")) {
			if (num(s, "StatusSolicitacaoID") != 1 || (num(s, "PrestadorID") != 0 && num(s, "PrestadorID") != id))
				throw new Falha(409, "Este agendamento não está mais disponível.");
		} else {
			s = oferta(p);
			if (tempoRestante(s) <= 0) {
				encerrarOferta(s, prestador, "Timeout", p);
				throw new Falha(410, "O tempo para aceitar esta solicitação esgotou.");
			}
			s.remove("OfertaPrestadorID");
			s.remove("OfertaDataHora");
			prestador.addProperty("OfertasRecebidas", num(prestador, "OfertasRecebidas") + 1);
			prestador.addProperty("OfertasAceitas", num(prestador, "OfertasAceitas") + 1);
			cadastro.pontuar(prestador, "PontosAceitar", num(s, "SolicitacaoID"), "Solicitação aceita");
		}
		s.addProperty("PrestadorID", id);
		s.addProperty("StatusSolicitacaoID", 2);
		s.addProperty("DataHoraAceite", agora());
		return new JsonObject();
	}

	/** Reject, close or time out an offer; points may be lost and a suspension started. */
	private JsonObject recusar(Pedido p, String motivo, String regra, String motivoPontos) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		JsonObject prestador = cadastro.prestador(p.longo("prestadorID"));
		JsonElement suspensao = JsonNull.INSTANCE;
		if (num(s, "StatusSolicitacaoID") == 1 && num(s, "OfertaPrestadorID") == num(prestador, "PrestadorID")) {
			encerrarOferta(s, prestador, motivo, p);
			suspensao = cadastro.pontuar(prestador, regra, num(s, "SolicitacaoID"), motivoPontos);
		}
		return obj("Suspensao", suspensao);
	}

	/** Take (assumir) or give up (desistir) a scheduled request. */
	private JsonObject agendamento(Pedido p, boolean assumir) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		if (txt(s, "DataHoraAgendamento") == null || num(s, "StatusSolicitacaoID") != 1
				|| num(s, "PrestadorID") != (assumir ? 0 : id))
			throw new Falha(409, assumir ? "Este agendamento já foi assumido." : "Este agendamento não está com você.");
		s.addProperty("PrestadorID", assumir ? id : 0);
		return new JsonObject();
	}

	private JsonObject iniciar(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		if (num(s, "StatusSolicitacaoID") != 2)
			throw new Falha(409, "Esta solicitação não pode ser iniciada (" + d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID")) + ").");
		s.addProperty("StatusSolicitacaoID", 3);
		s.addProperty("DataHoraInicio", agora());
		return new JsonObject();
	}

	/**
	 * Ends the trip: all stops reached, time and distance measured (GPS fixes sent for the request,
	 * else straight lines), and the driver's balance moved: credited with the driver's share when
	 * paid in the app, debited with the platform's share when the driver collected the fare. A fee
	 * exemption the driver holds leaves the whole fare to the driver.
	 */
	private JsonObject finalizar(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		if (num(s, "StatusSolicitacaoID") != 3)
			throw new Falha(409, "Esta solicitação não está em andamento.");
		LocalDateTime agora = LocalDateTime.now();
		for (JsonElement e : s.getAsJsonArray("lstDestino")) {
			JsonObject destino = e.getAsJsonObject();
			if (!bool(destino, "Chegou")) {
				destino.addProperty("Chegou", true);
				destino.addProperty("DataHoraChegada", agora.format(Dados.FORMATO));
			}
		}
		LocalDateTime inicio = data(s, "DataHoraInicio");
		s.addProperty("StatusSolicitacaoID", 4);
		s.addProperty("DataHoraFim", agora.format(Dados.FORMATO));
		s.addProperty("TempoTotal", inicio == null ? 0 : arredondar(Duration.between(inicio, agora).getSeconds() / 60.0));
		s.addProperty("DistanciaTotal", arredondar(distanciaPercorrida(s)));
		JsonObject prestador = cadastro.prestador(num(s, "PrestadorID"));
		if (num(prestador, "QuantidadeIsencoes") > 0)
			cadastro.isentar(prestador, s);
		JsonObject forma = formaPagamento(s);
		double valor = forma != null && num(forma, "PossePagamento") == 3 ? dec(s, "ValorPrestador") : dec(s, "ValorPrestador") - dec(s, "Valor");
		if (valor != 0)
			cadastro.movimentarSaldo(prestador, valor, (valor < 0 ? "Taxa da solicitação nº " : "Solicitação nº ") + num(s, "SolicitacaoID"));
		return obj("SolicitacaoPrestador", vista(s));
	}

	private double distanciaPercorrida(JsonObject s) {
		List<JsonObject> pontos = d.filtrar("geolocalizacoes", g -> num(g, "SolicitacaoID") == num(s, "SolicitacaoID"));
		pontos.sort(Comparator.comparingDouble(g -> dec(g, "Tempo")));
		double total = 0;
		if (pontos.size() >= 2) {
			for (int i = 1; i < pontos.size(); i++)
				total += distanciaKm(dec(pontos.get(i - 1), "Latitude"), dec(pontos.get(i - 1), "Longitude"),
						dec(pontos.get(i), "Latitude"), dec(pontos.get(i), "Longitude"));
			return total;
		}
		double lat = dec(s, "OrigemLat"), lon = dec(s, "OrigemLon");
		for (JsonElement e : s.getAsJsonArray("lstDestino")) {
			JsonObject destino = e.getAsJsonObject();
			total += distanciaKm(lat, lon, dec(destino, "Lat"), dec(destino, "Lon"));
			lat = dec(destino, "Lat");
			lon = dec(destino, "Lon");
		}
		return total;
	}

	/** Cancelled by the driver (tipo P) or client (C); the driver loses points unless the client was not found. */
	private JsonObject cancelar(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		long status = num(s, "StatusSolicitacaoID");
		if (historico(s) || (num(s, "TipoSolicitacao") == 1 && status == 3))
			throw new Falha(409, "Esta solicitação não pode mais ser cancelada.");
		boolean peloCliente = "C".equalsIgnoreCase(p.texto("tipo"));
		boolean naoEncontrado = p.logico("cliNaoEncontrado");
		s.addProperty("StatusSolicitacaoID", peloCliente ? 6 : 5);
		s.addProperty("DataHoraFim", agora());
		s.addProperty("ClienteNaoEncontrado", naoEncontrado);
		JsonElement suspensao = JsonNull.INSTANCE;
		if (!peloCliente && !naoEncontrado && num(s, "PrestadorID") > 0)
			suspensao = cadastro.pontuar(cadastro.prestador(num(s, "PrestadorID")), "PontosCancelar", num(s, "SolicitacaoID"), "Solicitação cancelada");
		return obj("Suspensao", suspensao);
	}

	/** A notice for the client (the client's push host is not here): kept in "avisosCliente". */
	private JsonObject avisarCliente(JsonObject s, long destinoId, String mensagem) {
		return d.inserir("avisosCliente", "AvisoID", obj("SolicitacaoID", num(s, "SolicitacaoID"),
				"ClienteID", num(s, "ClienteID"), "DestinoID", destinoId, "Mensagem", mensagem, "DataHora", agora()));
	}

	/** The conversation between two entity types (1 client, 2 driver, 3 administrator); 0 means any. */
	private List<JsonObject> mensagens(JsonObject s, long destinoId, long de, long para) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject m : d.filtrar("mensagensChat", m -> num(m, "SolicitacaoID") == num(s, "SolicitacaoID")
				&& (destinoId <= 0 || num(m, "DestinoID") == destinoId)))
			if (para == 0 || (num(m, "TipoEntidadeID") == de && num(m, "ParaTipoEntidadeID") == para)
					|| (num(m, "TipoEntidadeID") == para && num(m, "ParaTipoEntidadeID") == de))
				r.add(vistaMensagem(m));
		r.sort(Comparator.comparing(m -> txt(m, "DataHoraEnviou")));
		return r;
	}

	private static JsonObject vistaMensagem(JsonObject m) {
		return copiar(m, CAMPOS_MENSAGEM);
	}

	private JsonObject chat(Pedido p) {
		JsonObject s = solicitacao(p.longo("solicitacaoID"));
		JsonObject cliente = cliente(s);
		JsonObject admin = d.lista("administradores").get(0).getAsJsonObject();
		return obj("UsuariosMensagemChat", obj("StatusSolicitacaoID", num(s, "StatusSolicitacaoID"),
				"ClienteNome", txt(cliente, "ClienteNome"), "ClienteFoto", txt(cliente, "Foto"),
				"AdministradorNome", txt(admin, "AdministradorNome"), "AdministradorFoto", txt(admin, "AdministradorFoto"),
				"lstMensagemChat", mensagens(s, p.longo("destinoID"), p.longo("deTipoEntidadeID"), p.longo("paraTipoEntidadeID"))));
	}

	/** A driver's message to the client (1) or administrator (3); closed once the request has ended. */
	private JsonObject enviar(Pedido p, long para) {
		JsonObject s = solicitacao(p.longo("SolicitacaoID"));
		if (historico(s))
			throw new Falha(409, "O chat desta solicitação foi encerrado.");
		return d.inserir("mensagensChat", "MensagemChatID", obj("SolicitacaoID", num(s, "SolicitacaoID"),
				"PrestadorID", num(cadastro.prestador(p.longo("PrestadorID")), "PrestadorID"), "ClienteID", null,
				"AdministradorID", null, "DestinoID", p.longo("DestinoID"), "Mensagem", p.exigir("Mensagem", "a mensagem"),
				"DataHoraEnviou", agora(), "DataHoraRecebeu", null, "DataHoraVisualizou", null, "TipoEntidadeID", 2,
				"TipoSolicitacao", num(s, "TipoSolicitacao"), "ParaTipoEntidadeID", para));
	}

	/** Stores an occurrence (with its optional photo) for the request or one of its stops. */
	JsonObject ocorrencia(Pedido p) {
		JsonObject s = solicitacao(p.longo("SolicitacaoID"));
		JsonObject motivo = d.exigir("motivos", "MotivoID", p.longo("MotivoID"), "Motivo não encontrado.");
		String arquivo = p.texto("Arquivo");
		String foto = arquivo == null || arquivo.isEmpty() ? null
				: servidor.guardarArquivo(p, "ocorrencia-" + num(s, "SolicitacaoID") + "-" + (d.lista("ocorrencias").size() + 1) + ".jpg", arquivo);
		return d.inserir("ocorrencias", "OcorrenciaID", obj("SolicitacaoID", num(s, "SolicitacaoID"),
				"DestinoID", p.longo("DestinoID"), "MotivoID", num(motivo, "MotivoID"), "Observacao", p.texto("Observacao"),
				"Foto", foto, "DataHora", agora()));
	}
}
