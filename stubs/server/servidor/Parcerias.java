package servidor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import servidor.Servidor.Falha;
import servidor.Servidor.Pedido;

import static servidor.Dados.agora;
import static servidor.Dados.bool;
import static servidor.Dados.num;
import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in server, partners (parceiros) and the user's partnerships with them: a partnership pays the partner's
 * purchases with one of the user's settlement cards, with the partner's discount (TipoDesconto 1
 * a percentage, else an amount). StatusParceriaID: 1 in good standing, 5 cancelled by the
 * administrator, 6 by the user. There is one partnership per driver and partner: making it again
 * after a cancellation reopens the same record.
 */
final class Parcerias {

	private static final String[] CAMPOS_MOVIMENTO = {"ValorTotal", "Litragem", "ValorLitro", "Desconto", "ValorDesconto", "ValorCobrado"};

	private final Dados d;
	private final Cadastro cadastro;

	Parcerias(Servidor s, Cadastro cadastro) {
		d = s.dados;
		this.cadastro = cadastro;
		s.rota("GET TipoParceiro", p -> obj("TipoParceiro", d.lista("tiposParceiro")));
		s.rota("GET Parceiro/ListaParceiro", this::parceiros);
		s.rota("GET Parceria/ListaParceria", p -> {
			List<JsonObject> lista = new ArrayList<>();
			for (JsonObject x : doUsuario(p, 0))
				lista.add(vista(x));
			return obj("Parceria", lista);
		});
		s.rota("GET Parceria/ConsultarParceria", p -> {
			List<JsonObject> achadas = doUsuario(p, p.longo("parceiroID"));
			return obj("Parceria", achadas.isEmpty() ? null : vista(achadas.get(0)));
		});
		s.rota("POST Parceria", this::criar);
		s.rota("PUT Parceria/{id}", p -> {
			JsonObject x = ativa(p.id);
			x.addProperty("CartaoCreditoID", num(cartao(p, num(x, "PrestadorID")), "CartaoCreditoID"));
			return obj("Parceria", vista(x));
		});
		s.rota("POST Parceria/CancelarParceria", p -> {
			JsonObject x = ativa(p.longo("parceriaID"));
			x.addProperty("StatusParceriaID", 6);
			x.addProperty("Ativo", false);
			return obj("Parceria", vista(x));
		});
		s.rota("POST ParceriaMovimento", this::movimento);
	}

	/** Active partners of the type (0 any) whose name holds the text, ignoring case. */
	private JsonObject parceiros(Pedido p) {
		long tipo = p.longo("tipoParceiroID");
		String nome = p.texto("nome") == null ? "" : p.texto("nome").trim().toLowerCase();
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject x : d.filtrar("parceiros", x -> bool(x, "Ativo") && (tipo == 0 || num(x, "TipoParceiroID") == tipo)
				&& txt(x, "ParceiroNome").toLowerCase().contains(nome)))
			lista.add(parceiro(x));
		lista.sort(Comparator.comparing(x -> txt(x, "ParceiroNome")));
		return obj("Parceiro", lista);
	}

	/** A partner as the app's Parceiro, without its password. */
	private JsonObject parceiro(JsonObject x) {
		JsonObject v = x.deepCopy();
		v.remove("Senha");
		v.add("TipoParceiroDesc", Dados.elemento(d.descricao("tiposParceiro", "TipoParceiro", num(x, "TipoParceiroID"))));
		return v;
	}

	/** The partnership as the app's Parceria: with its partner, status, type and card number. */
	private JsonObject vista(JsonObject x) {
		JsonObject v = x.deepCopy();
		JsonObject parceiro = d.achar("parceiros", "ParceiroID", num(x, "ParceiroID"));
		JsonObject cartao = d.achar("cartoesCredito", "CartaoCreditoID", num(x, "CartaoCreditoID"));
		v.add("objParceiroEndereco", parceiro != null ? parceiro(parceiro) : null);
		v.add("TipoParceiroDesc", Dados.elemento(d.descricao("tiposParceiro", "TipoParceiro", num(x, "TipoParceiroID"))));
		v.add("StatusParceriaDesc", Dados.elemento(d.descricao("statusParceria", "StatusParceria", num(x, "StatusParceriaID"))));
		v.add("NumeroCartao", Dados.elemento(cartao != null ? txt(cartao, "NumeroCartao") : null));
		return v;
	}

	/** The user's partnerships (tipoClientePrestadorID 1 a client, 2 a driver), with one partner or all (0). */
	private List<JsonObject> doUsuario(Pedido p, long parceiroId) {
		String dono = p.longo("tipoClientePrestadorID") == 1 ? "ClienteID" : "PrestadorID";
		return d.filtrar("parcerias", x -> num(x, dono) == p.longo("usuarioID")
				&& (parceiroId == 0 || num(x, "ParceiroID") == parceiroId));
	}

	private static boolean cancelada(JsonObject x) {
		return num(x, "StatusParceriaID") == 5 || num(x, "StatusParceriaID") == 6;
	}

	private JsonObject ativa(long id) {
		JsonObject x = d.exigir("parcerias", "ParceriaID", id, "Parceria não encontrada.");
		if (cancelada(x))
			throw new Falha(409, "Esta parceria está cancelada.");
		return x;
	}

	/** The card of CartaoCreditoID, which must be the driver's. */
	private JsonObject cartao(Pedido p, long prestadorId) {
		JsonObject c = d.achar("cartoesCredito", "CartaoCreditoID", p.longo("CartaoCreditoID"));
		if (c == null || num(c, "PrestadorID") != prestadorId)
			throw new Falha(404, "Cartão não encontrado.");
		return c;
	}

	private JsonObject criar(Pedido p) {
		long prestador = num(cadastro.prestador(p.longo("PrestadorID")), "PrestadorID");
		JsonObject parceiro = d.exigir("parceiros", "ParceiroID", p.longo("ParceiroID"), "Parceiro não encontrado.");
		if (!bool(parceiro, "Ativo"))
			throw new Falha(409, "Este parceiro não está disponível.");
		long cartao = num(cartao(p, prestador), "CartaoCreditoID");
		JsonObject x = null;
		for (JsonObject y : d.filtrar("parcerias", y -> num(y, "PrestadorID") == prestador && num(y, "ParceiroID") == num(parceiro, "ParceiroID")))
			x = y;
		if (x != null && !cancelada(x))
			throw new Falha(409, "Você já tem parceria com este parceiro.");
		if (x == null)
			x = d.inserir("parcerias", "ParceriaID", obj("TipoClientePrestadorID", 2, "ClienteID", 0, "PrestadorID", prestador,
					"ParceiroID", num(parceiro, "ParceiroID")));
		x.addProperty("CartaoCreditoID", cartao);
		x.addProperty("TipoParceiroID", num(parceiro, "TipoParceiroID"));
		x.addProperty("StatusParceriaID", 1);
		x.addProperty("Ativo", true);
		x.addProperty("DiaVencimento", num(d.ajuste("regras"), "Parceria_DiaVencimento"));
		return obj("Parceria", vista(x));
	}

	/** A purchase at the partner, as worked out by the app, on a partnership in good standing. */
	private JsonObject movimento(Pedido p) {
		JsonObject x = d.exigir("parcerias", "ParceriaID", p.longo("ParceriaID"), "Parceria não encontrada.");
		if (num(x, "StatusParceriaID") != 1)
			throw new Falha(409, "Esta parceria não está em dia.");
		if (p.decimal("ValorTotal") <= 0)
			throw new Falha(400, "Informe o valor da compra.");
		JsonObject m = obj("ParceriaID", num(x, "ParceriaID"), "TipoDesconto", p.longo("TipoDesconto"), "DataHora", agora());
		for (String c : CAMPOS_MOVIMENTO)
			m.addProperty(c, p.decimal(c));
		d.inserir("parceriasMovimento", "ParceriaMovimentoID", m);
		return new JsonObject();
	}
}
