package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import servidor.Servidor.Falha;
import servidor.Servidor.Pedido;

import static servidor.Dados.agora;
import static servidor.Dados.arredondar;
import static servidor.Dados.copiar;
import static servidor.Dados.dec;
import static servidor.Dados.distanciaKm;
import static servidor.Dados.num;
import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in server, deliveries (TipoSolicitacao 4): a pickup at the origin, then one drop-off per stop. The request
 * is 2 until the pickup trip starts and 3 while under way; each stop (StatusDestinoID) goes
 * 1 to pick up, 2 picked up, 3 unloaded at the depot, 4 being delivered, 5 delivered,
 * 6 not delivered. The request ends when every stop is delivered or not (4, or 14 with any
 * failure); a failed pickup ends it as 13.
 */
final class Entregas {

	private static final String[] CAMPOS_COMPLETO = {"DataHoraChegada", "NomeContato", "EmailContato", "CelularContato",
			"ValorTotal", "ValorEntregaCobrar", "ValorProdutosCobrar"};

	private final Servidor servidor;
	private final Dados d;
	private final Corridas corridas;

	Entregas(Servidor s, Corridas corridas) {
		servidor = s;
		d = s.dados;
		this.corridas = corridas;
		s.rota("GET Solicitacao/Coletas", p -> obj("SolicitacaoCountMercadoria", contagens(p,
				x -> num(x, "StatusSolicitacaoID") == 2 || coletando(x), destino -> true, true)));
		s.rota("GET Solicitacao/HistoricoColetas", p -> obj("SolicitacaoCountMercadoria", contagens(p,
				x -> txt(x, "DataHoraColeta") != null || Corridas.historico(x), destino -> true, false)));
		s.rota("GET Solicitacao/ListaDescarregar", p -> obj("SolicitacaoCountMercadoria", contagens(p,
				x -> algumDestino(x, 2), destino -> num(destino, "StatusDestinoID") == 2, false)));
		s.rota("GET Destino/Entregas", p -> obj("DestinoMercadoria", paradas(p, 0, destino -> {
			long status = num(destino, "StatusDestinoID");
			return status == 2 || status == 4;
		}, true)));
		s.rota("GET Destino/HistoricoEntregas", p -> obj("DestinoMercadoria", paradas(p, 0, destino -> {
			long status = num(destino, "StatusDestinoID");
			return status == 3 || status == 5 || status == 6;
		}, false)));
		s.rota("GET Destino/ListaDescarregar", p -> obj("DestinoMercadoria", paradas(p, p.longo("solicitacaoID"),
				destino -> num(destino, "StatusDestinoID") == 2, false)));
		s.rota("POST Solicitacao/Descarregar", this::descarregar);
		s.rota("GET Prestador/ColetaDetalhe", p -> obj("SolicitacaoPrestadorEntrega", detalhe(entrega(p.longo("solicitacaoID")))));
		s.rota("POST Prestador/IniciarEntrega", this::iniciarEntrega);
		s.rota("POST Prestador/AbandonarColeta", p -> {
			JsonObject x = coleta(p.longo("solicitacaoID"));
			x.addProperty("StatusSolicitacaoID", 1);
			x.addProperty("PrestadorID", 0);
			x.add("DataHoraInicio", null);
			return new JsonObject();
		});
		s.rota("POST Solicitacao/Coletar", p -> {
			JsonObject x = coleta(p.longo("solicitacaoID"));
			for (JsonElement e : x.getAsJsonArray("lstDestino"))
				e.getAsJsonObject().addProperty("StatusDestinoID", 2);
			x.addProperty("DataHoraColeta", agora());
			return new JsonObject();
		});
		s.rota("POST Solicitacao/ColetaNaoEfetuada", p -> {
			JsonObject x = coleta(p.longo("SolicitacaoID"));
			JsonObject ocorrencia = corridas.ocorrencia(p);
			x.addProperty("StatusSolicitacaoID", 13);
			x.addProperty("DataHoraFim", agora());
			return obj("Ocorrencia", ocorrencia);
		});
		s.rota("POST Destino/Entregar", this::entregar);
		s.rota("POST Prestador/AbandonarEntrega", p -> {
			emEntrega(p.longo("destinoID")).addProperty("StatusDestinoID", 2);
			return new JsonObject();
		});
		s.rota("POST Destino/EntregaNaoEfetuada", p -> {
			JsonObject destino = emEntrega(p.longo("DestinoID"));
			JsonObject ocorrencia = corridas.ocorrencia(p);
			destino.addProperty("StatusDestinoID", 6);
			destino.addProperty("DataHoraChegada", agora());
			concluir(corridas.solicitacaoDoDestino(p.longo("DestinoID")));
			return obj("Ocorrencia", ocorrencia);
		});
	}

	/** Item count and weights of a stop's goods; the cubic weight takes 6000 cm³ per kg. */
	static JsonObject carga(JsonObject destino) {
		long quantidade = 0;
		double peso = 0, cubado = 0;
		JsonArray itens = destino.has("lstMercadoria") ? destino.getAsJsonArray("lstMercadoria") : new JsonArray();
		for (JsonElement e : itens) {
			JsonObject m = e.getAsJsonObject();
			long q = num(m, "Quantidade");
			quantidade += q;
			peso += dec(m, "Peso") * q;
			cubado += dec(m, "Altura") * dec(m, "Largura") * dec(m, "Comprimento") / 6000 * q;
		}
		return obj("QuantidadeTotal", quantidade, "PesoTotal", arredondar(peso), "PesoCubado", arredondar(cubado),
				"PesoTaxado", arredondar(Math.max(peso, cubado)));
	}

	private static boolean algumDestino(JsonObject s, long status) {
		for (JsonElement e : s.getAsJsonArray("lstDestino"))
			if (num(e.getAsJsonObject(), "StatusDestinoID") == status)
				return true;
		return false;
	}

	/** On the pickup trip: under way with goods still to pick up. */
	private static boolean coletando(JsonObject s) {
		return num(s, "StatusSolicitacaoID") == 3 && algumDestino(s, 1);
	}

	boolean emAndamento(JsonObject s) {
		return coletando(s) || (num(s, "StatusSolicitacaoID") == 3 && algumDestino(s, 4));
	}

	private JsonObject entrega(long id) {
		JsonObject s = corridas.solicitacao(id);
		if (num(s, "TipoSolicitacao") != 4)
			throw new Falha(404, "Entrega não encontrada.");
		return s;
	}

	private JsonObject coleta(long id) {
		JsonObject s = entrega(id);
		if (!coletando(s))
			throw new Falha(409, "Esta coleta não está em andamento.");
		return s;
	}

	private JsonObject emEntrega(long destinoId) {
		JsonObject destino = corridas.destino(destinoId);
		if (num(destino, "StatusDestinoID") != 4)
			throw new Falha(409, "Esta entrega não está em andamento.");
		return destino;
	}

	/** A stop and its goods as the app's DestinoMercadoria (objDestino is a full stop record). */
	private JsonObject destinoMercadoria(JsonObject s, JsonObject destino) {
		JsonObject completo = copiar(destino, Corridas.CAMPOS_DESTINO);
		JsonObject extra = copiar(destino, CAMPOS_COMPLETO);
		for (String c : extra.keySet())
			completo.add(c, extra.get(c));
		JsonObject carga = carga(destino);
		for (String c : carga.keySet())
			completo.add(c, carga.get(c));
		completo.addProperty("SolicitacaoID", num(s, "SolicitacaoID"));
		completo.addProperty("StatusSolicitacaoID", num(s, "StatusSolicitacaoID"));
		completo.add("StatusDestinoDesc", Dados.elemento(d.descricao("statusDestino", "StatusDestino", num(destino, "StatusDestinoID"))));
		completo.add("DataHoraCriacao", s.get("DataHoraCriacao"));
		completo.add("ServicoNome", Dados.elemento(corridas.servicoNome(s)));
		return obj("objDestino", completo, "objFormaPagamento", corridas.formaPagamento(destino),
				"lstMercadoria", destino.has("lstMercadoria") ? destino.get("lstMercadoria") : new JsonArray());
	}

	/**
	 * The delivery as the app's SolicitacaoAndamentoEntrega: the stop being delivered, with its charges as the ones to
	 * collect, else the pickup with every stop.
	 */
	JsonObject andamento(JsonObject s) {
		JsonObject v = copiar(s, "SolicitacaoID", "ClienteID", "DataHoraCriacao", "NomeContato", "EmailContato", "CelularContato",
				"ServicoItemID", "ValorColetaCobrar", "ValorEntregaCobrar", "ValorProdutosCobrar", "OrigemCEP", "OrigemLat",
				"OrigemLon", "OrigemEndereco", "StatusSolicitacaoID", "OrigemObservacao", "TrajetoAlterado", "Pausado");
		v.add("StatusSolicitacaoDesc", Dados.elemento(d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID"))));
		v.add("ServicoNome", Dados.elemento(corridas.servicoNome(s)));
		v.add("objFormaPagamento", Dados.elemento(corridas.formaPagamento(s)));
		JsonArray destinos = new JsonArray();
		long atual = 0;
		for (JsonElement e : s.getAsJsonArray("lstDestino"))
			if (num(e.getAsJsonObject(), "StatusDestinoID") == 4 && atual == 0) {
				atual = num(e.getAsJsonObject(), "DestinoID");
				v.add("ValorEntregaCobrar", e.getAsJsonObject().get("ValorEntregaCobrar"));
				v.add("ValorProdutosCobrar", e.getAsJsonObject().get("ValorProdutosCobrar"));
				destinos = new JsonArray();
				destinos.add(destinoMercadoria(s, e.getAsJsonObject()));
			} else if (atual == 0) {
				destinos.add(destinoMercadoria(s, e.getAsJsonObject()));
			}
		v.addProperty("DestinoID", atual);
		v.add("lstDestino", destinos);
		return v;
	}

	/** The delivery with all its stops as the app's SolicitacaoPrestadorEntrega. */
	private JsonObject detalhe(JsonObject s) {
		JsonArray destinos = new JsonArray();
		for (JsonElement e : s.getAsJsonArray("lstDestino"))
			destinos.add(destinoMercadoria(s, e.getAsJsonObject()));
		JsonObject forma = corridas.formaPagamento(s);
		return obj("objSolicitacao", copiar(s, Corridas.CAMPOS_SOLICITACAO),
				"StatusSolicitacaoDesc", d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID")),
				"ServicoNome", corridas.servicoNome(s), "lstDestino", destinos, "Valor", dec(s, "Valor"),
				"TipoPagamentoID", num(s, "TipoPagamentoID"), "TipoPagamentoDesc", forma != null ? txt(forma, "TipoPagamentoDesc") : null,
				"SaldoPendente", dec(s, "SaldoPendente"), "objFormaPagamento", forma);
	}

	private List<JsonObject> doPrestador(Pedido p, Predicate<JsonObject> condicao) {
		return d.filtrar("solicitacoes", x -> num(x, "TipoSolicitacao") == 4 && num(x, "PrestadorID") == p.longo("prestadorID") && condicao.test(x));
	}

	/**
	 * The driver's deliveries as the app's SolicitacaoCountMercadoria, counting the goods of the
	 * stops that pass; with a position, ordered by sequence (creation) or by distance to the origin.
	 * Without a position the distance is 0.
	 */
	private List<JsonObject> contagens(Pedido p, Predicate<JsonObject> condicao, Predicate<JsonObject> paradas, boolean ordenar) {
		List<JsonObject> r = new ArrayList<>();
		boolean posicao = p.texto("latitude") != null && p.texto("longitude") != null;
		for (JsonObject s : doPrestador(p, condicao)) {
			long itens = 0;
			for (JsonElement e : s.getAsJsonArray("lstDestino"))
				if (paradas.test(e.getAsJsonObject()))
					itens += num(carga(e.getAsJsonObject()), "QuantidadeTotal");
			JsonObject v = copiar(s, Corridas.CAMPOS_SOLICITACAO);
			v.addProperty("Distancia", posicao ? arredondar(distanciaKm(p.decimal("latitude"), p.decimal("longitude"), dec(s, "OrigemLat"), dec(s, "OrigemLon"))) : 0);
			v.addProperty("CountMercadoria", itens);
			v.add("StatusSolicitacaoDesc", Dados.elemento(d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID"))));
			v.add("ServicoNome", Dados.elemento(corridas.servicoNome(s)));
			r.add(v);
		}
		r.sort(ordenar && !p.logico("sequencia") ? Comparator.comparingDouble(v -> dec(v, "Distancia"))
				: Comparator.comparingLong(v -> (ordenar ? 1 : -1) * num(v, "SolicitacaoID")));
		return r;
	}

	/** Stops of the driver's deliveries (or of one delivery) as DestinoMercadoria, ordered by sequence or distance. */
	private List<JsonObject> paradas(Pedido p, long solicitacaoId, Predicate<JsonObject> condicao, boolean ordenar) {
		List<JsonObject[]> pares = new ArrayList<>();
		for (JsonObject s : doPrestador(p, x -> solicitacaoId == 0 || num(x, "SolicitacaoID") == solicitacaoId))
			for (JsonElement e : s.getAsJsonArray("lstDestino"))
				if (condicao.test(e.getAsJsonObject()))
					pares.add(new JsonObject[]{s, e.getAsJsonObject()});
		double lat = p.decimal("latitude"), lng = p.decimal("longitude");
		if (ordenar && !p.logico("sequencia"))
			pares.sort(Comparator.comparingDouble(par -> distanciaKm(lat, lng, dec(par[1], "Lat"), dec(par[1], "Lon"))));
		else
			pares.sort(Comparator.comparingLong((JsonObject[] par) -> num(par[0], "SolicitacaoID")).thenComparingLong(par -> num(par[1], "Sequencia")));
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject[] par : pares)
			r.add(destinoMercadoria(par[0], par[1]));
		return r;
	}

	/** Unloads at the depot the picked-up goods of whole deliveries (Solicitacoes) or of single stops (Destinos). */
	private JsonObject descarregar(Pedido p) {
		long prestador = p.longo("PrestadorID");
		List<JsonObject> destinos = new ArrayList<>();
		JsonElement solicitacoes = p.json("Solicitacoes"), ids = p.json("Destinos");
		if (solicitacoes != null)
			for (JsonElement id : solicitacoes.getAsJsonArray())
				for (JsonElement e : entrega(id.getAsLong()).getAsJsonArray("lstDestino"))
					if (num(e.getAsJsonObject(), "StatusDestinoID") == 2)
						destinos.add(e.getAsJsonObject());
		if (ids != null)
			for (JsonElement id : ids.getAsJsonArray())
				destinos.add(corridas.destino(id.getAsLong()));
		for (JsonObject destino : destinos) {
			JsonObject s = corridas.solicitacaoDoDestino(num(destino, "DestinoID"));
			if (num(s, "PrestadorID") != prestador || num(destino, "StatusDestinoID") != 2)
				throw new Falha(409, "Há itens que não estão coletados com você.");
		}
		for (JsonObject destino : destinos) {
			destino.addProperty("StatusDestinoID", 3);
			destino.addProperty("DataHoraDescarga", agora());
		}
		return obj("Quantidade", destinos.size());
	}

	/** Starts the drop-off of a picked-up stop; one at a time per driver. */
	private JsonObject iniciarEntrega(Pedido p) {
		JsonObject s = corridas.solicitacaoDoDestino(p.longo("destinoID"));
		JsonObject destino = corridas.destino(p.longo("destinoID"));
		if (num(destino, "StatusDestinoID") != 2)
			throw new Falha(409, "Esta entrega não pode ser iniciada.");
		for (JsonObject outra : d.filtrar("solicitacoes", x -> num(x, "PrestadorID") == num(s, "PrestadorID") && num(x, "TipoSolicitacao") == 4))
			if (algumDestino(outra, 4))
				throw new Falha(409, "Conclua a entrega em andamento antes de iniciar outra.");
		destino.addProperty("StatusDestinoID", 4);
		s.addProperty("StatusSolicitacaoID", 3);
		return new JsonObject();
	}

	private JsonObject entregar(Pedido p) {
		JsonObject destino = emEntrega(p.longo("DestinoID"));
		JsonObject s = corridas.solicitacaoDoDestino(p.longo("DestinoID"));
		String arquivo = p.texto("Arquivo");
		if (arquivo != null && !arquivo.isEmpty())
			destino.addProperty("Comprovante", servidor.guardarArquivo(p, "entrega-" + p.longo("DestinoID") + ".jpg", arquivo));
		destino.addProperty("StatusDestinoID", 5);
		destino.addProperty("DataHoraChegada", agora());
		destino.add("LatitudeEntrega", Dados.elemento(p.texto("Latitude")));
		destino.add("LongitudeEntrega", Dados.elemento(p.texto("Longitude")));
		concluir(s);
		return new JsonObject();
	}

	/** Ends the delivery once no stop is left open. */
	private static void concluir(JsonObject s) {
		boolean falhou = false;
		for (JsonElement e : s.getAsJsonArray("lstDestino")) {
			long status = num(e.getAsJsonObject(), "StatusDestinoID");
			if (status != 5 && status != 6)
				return;
			falhou |= status == 6;
		}
		s.addProperty("StatusSolicitacaoID", falhou ? 14 : 4);
		s.addProperty("DataHoraFim", agora());
	}
}
