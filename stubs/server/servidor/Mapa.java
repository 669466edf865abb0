package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import servidor.Servidor.Falha;
import servidor.Servidor.Pedido;

import static servidor.Dados.agora;
import static servidor.Dados.arredondar;
import static servidor.Dados.bool;
import static servidor.Dados.copiar;
import static servidor.Dados.dec;
import static servidor.Dados.distanciaKm;
import static servidor.Dados.num;
import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in server, position and map work: GPS fixes (and the offer they may bring back), routes, the dynamic-fare
 * heat map, and a ride the driver opens in the street (maçaneta): services for the active vehicle,
 * client look-up, simulation, fare and the request itself.
 */
final class Mapa {

	private static final String[] CAMPOS_SERVICO = {"ServicoItemID", "ServicoNome", "Icone", "ValorCombinado", "TaxaFixa"};

	private final Dados d;
	private final Cadastro cadastro;

	Mapa(Servidor s, Cadastro cadastro) {
		d = s.dados;
		this.cadastro = cadastro;
		s.rota("POST GeoLocalizacao/InserirGeolocalizacoes", this::geolocalizacoes);
		s.rota("POST ConfigMapsApi/Directions", this::rota);
		s.rota("GET TabelaDinamica/HeatMap", p -> {
			List<JsonObject> zonas = new ArrayList<>();
			for (JsonObject z : d.filtrar("tabelaDinamica", z -> bool(z, "Ativo") && distanciaKm(p.decimal("lat"), p.decimal("lng"),
					dec(z, "Latitude"), dec(z, "Longitude")) <= dec(d.ajuste("regras"), "RaioHeatMapKm")))
				zonas.add(copiar(z, "Latitude", "Longitude", "Raio", "Cor", "FatorTabelaDinamica"));
			return obj("ModelHeatMap", obj("TempoVerificacao", num(d.ajuste("regras"), "TempoVerificacaoHeatMap"),
					"lstRetornoHeatMap", zonas));
		});
		s.rota("GET ServicoItem/ListaServicoItemPrestador", this::servicos);
		s.rota("GET Cliente/PreCliente", p -> {
			String celular = p.exigir("celular", "o celular").replaceAll("\\D", "");
			List<JsonObject> clientes = new ArrayList<>();
			for (JsonObject c : d.filtrar("clientes", c -> celular.equals(txt(c, "Celular"))))
				clientes.add(copiar(c, "ClienteID", "ClienteNome", "Celular", "Email", "Foto", "NotaMedia", "GeneroUsuarioID"));
			if (clientes.isEmpty())
				throw new Falha(404, "Nenhum cliente com este celular.");
			return obj("lstCliente", clientes);
		});
		s.rota("POST Simulacao/Inserir", p -> obj("SimulacaoID", num(d.inserir("simulacoes", "SimulacaoID",
				obj("PrestadorID", p.longo("PrestadorID"), "EnderecoOrigem", p.texto("EnderecoOrigem"),
						"EnderecoDestino", p.texto("EnderecoDestino"), "objInformacoesDirections", p.json("objInformacoesDirections"),
						"RotaSimulacao", p.texto("RotaSimulacao"), "Ambiente", p.texto("Ambiente"),
						"MapsApiID", p.longo("MapsApiID"), "DataHora", agora())), "SimulacaoID")));
		s.rota("POST ServicoItem/CalcularValoresPrestador", this::calcular);
		s.rota("POST Solicitacao/CriarSolicitacao", this::criar);
	}

	/** Stores the fixes and the driver's last position; with job selection on, returns a request offered and not yet received. */
	private JsonObject geolocalizacoes(Pedido p) {
		JsonElement lista = p.json("lstGeoLocalizacao");
		if (lista == null || !lista.isJsonArray())
			throw new Falha(400, "Informe as posições.");
		JsonObject prestador = null;
		for (JsonElement e : lista.getAsJsonArray()) {
			JsonObject g = e.getAsJsonObject();
			prestador = cadastro.prestador(num(g, "PrestadorID"));
			d.inserir("geolocalizacoes", "GeoLocalizacaoID", copiar(g, "PrestadorID", "Latitude", "Longitude", "Precisao",
					"Velocidade", "Tempo", "SolicitacaoID", "DestinoID", "Index"));
			prestador.add("Latitude", g.get("Latitude"));
			prestador.add("Longitude", g.get("Longitude"));
		}
		long oferta = 0;
		if (prestador != null && p.logico("SelectJobSolicitacao")) {
			long id = num(prestador, "PrestadorID");
			for (JsonObject s : d.filtrar("solicitacoes", s -> num(s, "StatusSolicitacaoID") == 1
					&& num(s, "OfertaPrestadorID") == id && txt(s, "OfertaDataHora") == null))
				oferta = num(s, "SolicitacaoID");
		}
		return obj("SolicitacaoID", oferta);
	}

	/**
	 * A route in the shape of the Google Directions answer (MapsApiID 1): straight legs between
	 * the points, timed at the average speed of the rules. No stop gives ZERO_RESULTS.
	 */
	private JsonObject rota(Pedido p) {
		double lat = p.decimal("LatOrig"), lng = p.decimal("LngOrig");
		double velocidade = dec(d.ajuste("regras"), "VelocidadeMediaKmH");
		JsonElement destinos = p.json("LatLngDestino");
		JsonArray pernas = new JsonArray();
		StringBuilder linha = new StringBuilder();
		long[] anterior = new long[2];
		codificar(lat, lng, anterior, linha);
		if (destinos != null)
			for (JsonElement e : destinos.getAsJsonArray()) {
				JsonObject ponto = e.getAsJsonObject();
				double km = distanciaKm(lat, lng, dec(ponto, "lat"), dec(ponto, "lng"));
				// Each leg carries only distance.value in metres and duration.value in seconds. In
				// the Google Directions answer, legs also carry text forms of both, start and end
				// addresses and locations, and steps.
				pernas.add(obj("distance", obj("value", Math.round(km * 1000)),
						"duration", obj("value", Math.round(km / velocidade * 3600))));
				lat = dec(ponto, "lat");
				lng = dec(ponto, "lng");
				codificar(lat, lng, anterior, linha);
			}
		JsonObject resposta = pernas.size() == 0 ? obj("status", "ZERO_RESULTS", "routes", new JsonArray())
				: obj("status", "OK", "routes", List.of(obj("legs", pernas, "overview_polyline", obj("points", linha.toString()))));
		return obj("Directions", obj("MapsApiID", 1, "Objeto", resposta));
	}

	/** Appends one point to an encoded polyline (the Google format, 5 decimals, deltas from the previous point). */
	private static void codificar(double lat, double lng, long[] anterior, StringBuilder saida) {
		long[] atual = {Math.round(lat * 1e5), Math.round(lng * 1e5)};
		for (int i = 0; i < 2; i++) {
			long v = atual[i] - anterior[i];
			v = v < 0 ? ~(v << 1) : v << 1;
			while (v >= 0x20) {
				saida.append((char) ((0x20 | (v & 0x1f)) + 63));
				v >>= 5;
			}
			saida.append((char) (v + 63));
			anterior[i] = atual[i];
		}
	}

	/** The highest factor among the active zones covering the point, else 1. */
	private double fatorDinamico(double lat, double lng) {
		double fator = 1;
		for (JsonObject z : d.filtrar("tabelaDinamica", z -> bool(z, "Ativo")))
			if (distanciaKm(lat, lng, dec(z, "Latitude"), dec(z, "Longitude")) * 1000 <= dec(z, "Raio"))
				fator = Math.max(fator, dec(z, "FatorTabelaDinamica"));
		return fator;
	}

	/** The services open to the type of the driver's active vehicle. */
	private JsonObject servicos(Pedido p) {
		long id = num(cadastro.prestador(p.longo("prestadorID")), "PrestadorID");
		List<JsonObject> ativos = d.filtrar("veiculos", v -> num(v, "PrestadorID") == id && bool(v, "Ativo"));
		if (ativos.isEmpty())
			throw new Falha(400, "Ative um veículo para criar uma corrida.");
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject s : d.filtrar("servicos", s -> bool(s, "Ativo") && num(s, "TipoVeiculoID") == num(ativos.get(0), "TipoVeiculoID")))
			lista.add(copiar(s, CAMPOS_SERVICO));
		return obj("ServicoItem", lista);
	}

	/** Fare of the service for the distance (km), time (min) and stops, times the dynamic factor at the origin. */
	private JsonObject calcular(Pedido p) {
		JsonObject servico = d.exigir("servicos", "ServicoItemID", p.longo("servicoItemID"), "Serviço não encontrado.");
		double fator = fatorDinamico(p.decimal("latitude"), p.decimal("longitude"));
		double distancia = arredondar(dec(servico, "PrecoKm") * p.decimal("distancia"));
		double tempo = arredondar(dec(servico, "PrecoMinuto") * p.decimal("tempo"));
		double paradas = arredondar(dec(servico, "PrecoParadaAdicional") * Math.max(0, p.longo("quantidadeDestinos") - 1));
		double subtotal = Math.max(dec(servico, "TarifaMinima"),
				dec(servico, "PrecoBase") + distancia + tempo + paradas + dec(servico, "TaxaFixa"));
		JsonObject calculo = copiar(servico, CAMPOS_SERVICO);
		calculo.add("Valor", Dados.elemento(arredondar(subtotal * fator)));
		calculo.addProperty("ValorDistancia", distancia);
		calculo.addProperty("ValorTempo", tempo);
		calculo.addProperty("ValorParadaAdicional", paradas);
		calculo.addProperty("ValorRetiradaPassageiro", 0);
		calculo.addProperty("ValorTaxaPorcentagem", 0);
		calculo.addProperty("ValorFixoFaixaPrecoCidade", 0);
		calculo.addProperty("ValorAdicionalFaixaPrecoCidade", 0);
		calculo.addProperty("FatorTabelaDinamica", fator);
		return obj("CalculoServicoItem", calculo);
	}

	/**
	 * The street ride: already with this driver, at the origin and waiting to start. A passenger
	 * not yet registered is kept as a pre-client by phone and name.
	 */
	private JsonObject criar(Pedido p) {
		JsonObject prestador = cadastro.prestador(p.longo("PrestadorID"));
		long clienteId = p.longo("ClienteID");
		if (clienteId > 0) {
			d.exigir("clientes", "ClienteID", clienteId, "Cliente não encontrado.");
		} else if (p.logico("PreCliente")) {
			String celular = p.exigir("PreClienteCelular", "o celular do passageiro").replaceAll("\\D", "");
			List<JsonObject> existentes = d.filtrar("clientes", c -> celular.equals(txt(c, "Celular")));
			clienteId = num(existentes.isEmpty() ? d.inserir("clientes", "ClienteID", obj("ClienteNome",
					p.exigir("PreClienteNome", "o nome do passageiro"), "Celular", celular, "PreCliente", true,
					"NotaMedia", 5.0)) : existentes.get(0), "ClienteID");
		}
		JsonElement calculo = p.json("objCalculoServicoItem");
		JsonObject c = calculo != null && calculo.isJsonObject() ? calculo.getAsJsonObject() : new JsonObject();
		double valor = p.decimal("Valor");
		if (valor < 0)
			throw new Falha(400, "Valor inválido.");
		JsonObject s = copiar(c, "ValorDistancia", "ValorTempo", "ValorParadaAdicional", "ValorRetiradaPassageiro",
				"ValorTaxaPorcentagem", "TaxaFixa", "FatorTabelaDinamica", "ValorFixoFaixaPrecoCidade", "ValorAdicionalFaixaPrecoCidade");
		LongSupplier maiorDestino = () -> {
			long maior = 0;
			for (JsonObject x : d.filtrar("solicitacoes", x -> true))
				for (JsonElement e : x.getAsJsonArray("lstDestino"))
					maior = Math.max(maior, num(e.getAsJsonObject(), "DestinoID"));
			return maior;
		};
		JsonArray destinos = new JsonArray();
		JsonElement recebidos = p.json("lstDestino");
		if (recebidos != null)
			for (JsonElement e : recebidos.getAsJsonArray()) {
				JsonObject destino = e.getAsJsonObject().deepCopy();
				destino.addProperty("DestinoID", d.novoId("solicitacoes", "DestinoID", maiorDestino));
				destino.addProperty("StatusDestinoID", 1);
				destino.addProperty("Chegou", false);
				destino.addProperty("Pausado", false);
				destinos.add(destino);
			}
		String agora = agora();
		Object[] campos = {"TipoSolicitacao", 1, "StatusSolicitacaoID", 2, "PrestadorID", num(prestador, "PrestadorID"),
				"ClienteID", clienteId, "ServicoItemID", num(c, "ServicoItemID"), "SimulacaoID", p.longo("SimulacaoID"),
				"DataHoraCriacao", agora, "DataHoraAceite", agora, "OrigemEndereco", p.exigir("OrigemEndereco", "a origem"),
				"OrigemLat", p.texto("OrigemLat"), "OrigemLon", p.texto("OrigemLon"), "OrigemCEP", p.texto("OrigemCEP"),
				"OrigemPlaceID", p.texto("OrigemPlaceID"), "MapsApiID", p.longo("MapsApiID"),
				"CidadeDesc", p.texto("CidadeDesc"), "EstadoSigla", p.texto("EstadoSigla"),
				"DistanciaEstimada", p.decimal("DistanciaEstimada"), "TempoEstimado", p.decimal("TempoEstimado"),
				"TipoPagamentoID", p.longo("TipoPagamentoID"), "Valor", valor,
				"ValorPrestador", arredondar(valor * (1 - dec(d.ajuste("regras"), "PorcentagemPlataforma") / 100)),
				"ValorCombinado", p.logico("ValorCombinado"), "CorridaPrestador", true, "PrestadorChegouOrigem", true,
				"ExibeEndereco", true, "ExibeCliente", true, "ValorVisivel", true, "ValorPrestadorVisivel", true,
				"TrajetoAlterado", 0, "Pausado", false, "lstDestino", destinos};
		for (int i = 0; i < campos.length; i += 2)
			s.add((String) campos[i], Dados.elemento(campos[i + 1]));
		return obj("SolicitacaoID", num(d.inserir("solicitacoes", "SolicitacaoID", s), "SolicitacaoID"));
	}
}
