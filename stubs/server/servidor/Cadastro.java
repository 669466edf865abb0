package servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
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
 * Stand-in server, the driver's account: login, password reset and change, sign-up and its steps (photo, home
 * address, vehicles, documents, bank account), profile data, availability, FCM token, the lookup lists those screens
 * use, and the moves of the driver's balance and points, each kept in its history.
 */
final class Cadastro {

	/** Stored keys the app is never sent. */
	private static final String[] OCULTOS = {"Senha", "OfertasRecebidas", "OfertasAceitas", "Latitude", "Longitude"};
	private static final String[] CAMPOS_VEICULO = {"Marca", "Modelo", "Placa", "Renavam", "Cor", "AnoModelo"};
	private static final String[] CAMPOS_CONTA = {"NomeFavorecido", "CPFouCNPJ", "Agencia", "Conta", "Digito", "TipoOperacao"};

	private final Servidor servidor;
	private final Dados d;
	private int fotos;

	Cadastro(Servidor s) {
		servidor = s;
		d = s.dados;
		s.rota("POST Prestador/Login", this::login);
		s.rota("POST Prestador/EsqueciSenha", this::esqueciSenha);
		s.rota("POST Prestador/RedefinirSenha", this::redefinirSenha);
		s.rota("POST Prestador", this::cadastrar);
		s.rota("GET Prestador/{id}", p -> obj("Prestador", vista(prestador(p.id))));
		s.rota("GET Prestador/DadosPrinciais", p -> obj("Prestador", vista(prestador(p.longo("id")))));
		s.rota("PUT Prestador/{id}", this::alterar);
		s.rota("POST Prestador/GravarAlterarFoto", this::foto);
		s.rota("PUT Prestador/PutPrestadorEndereco", this::endereco);
		s.rota("PUT Prestador/AtivarDesativar", this::ativarDesativar);
		s.rota("POST Prestador/AtualizarFcm", this::atualizarFcm);
		s.rota("POST Prestador/EnviarPush", this::enviarPush);

		s.rota("GET GeneroUsuario", p -> obj("GeneroUsuario", d.lista("generos")));
		s.rota("GET Estado", p -> obj("Estado", d.lista("estados")));
		s.rota("GET Cidade/CidadePorEstado", p -> obj("Cidade",
				d.filtrar("cidades", c -> num(c, "EstadoID") == p.longo("estadoID"))));
		s.rota("GET Banco", p -> obj("Banco", d.lista("bancos")));
		s.rota("GET TipoVeiculo", p -> obj("TipoVeiculo", d.lista("tiposVeiculo")));

		s.rota("GET Prestador/Veiculos", p -> obj("Veiculo", veiculos(prestador(p.longo("prestadorID")))));
		s.rota("POST Veiculo", p -> gravarVeiculo(p, null));
		s.rota("PUT Veiculo/{id}", p -> gravarVeiculo(p, d.exigir("veiculos", "VeiculoID", p.id, "Veículo não encontrado.")));
		s.rota("DELETE Veiculo/{id}", this::excluirVeiculo);
		s.rota("POST Veiculo/Ativar", this::ativarVeiculo);
		s.rota("GET Prestador/Documentos", p -> obj("DocumentoPrestadorVeiculo", documentos(prestador(p.longo("prestadorID")))));
		s.rota("POST Prestador/GravarDocumento", this::gravarDocumento);

		s.rota("GET Prestador/ContaBancariaPrestador", p -> obj("ContaBancaria",
				d.achar("contasBancarias", "PrestadorID", prestador(p.longo("prestadorID")).get("PrestadorID").getAsLong())));
		s.rota("POST ContaBancaria", p -> gravarConta(p, null));
		s.rota("PUT ContaBancaria/{id}", p -> gravarConta(p,
				d.exigir("contasBancarias", "ContaBancariaID", p.id, "Conta bancária não encontrada.")));
	}

	/** The driver's record; an ended suspension is lifted on the way. */
	JsonObject prestador(long id) {
		JsonObject p = d.exigir("prestadores", "PrestadorID", id, "Prestador não encontrado.");
		LocalDateTime fim = data(p, "SuspensaoDataHoraFim");
		if (num(p, "StatusPrestadorID") == 4 && fim != null && fim.isBefore(LocalDateTime.now())) {
			p.addProperty("StatusPrestadorID", 2);
			p.add("SuspensaoDataHoraFim", JsonNull.INSTANCE);
		}
		return p;
	}

	/** The driver as sent to the app: without the hidden keys, with the balance-limit and prize-campaign flags. */
	JsonObject vista(JsonObject p) {
		JsonObject v = p.deepCopy();
		for (String c : OCULTOS)
			v.remove(c);
		JsonObject regras = d.ajuste("regras");
		v.addProperty("AbaixoLimiteNegativo", num(p, "TipoAcertoID") == 1
				&& Dados.dec(p, "Saldo") < -Dados.dec(regras, "PrePago_LimiteNegativo"));
		LocalDateTime agora = LocalDateTime.now();
		v.addProperty("CampanhaPremiacao", !d.filtrar("campanhasPremiacao", c -> Painel.vigente(c, agora)).isEmpty());
		return v;
	}

	/**
	 * Moves the driver's points by the configPontos rule (PontosAceitar, PontosRejeitar, ...), up to
	 * PontosMaximo, when suspensions are in use. Under the general points rule of configSuspensao, a
	 * loss reaching the threshold suspends the driver and starts a suspension record, which is
	 * returned (else null).
	 */
	JsonElement pontuar(JsonObject p, String regra, long solicitacaoId, String motivo) {
		if (!bool(d.ajuste("configSistema"), "UtilizaSuspensao"))
			return JsonNull.INSTANCE;
		JsonObject regras = d.ajuste("configPontos");
		long antes = num(p, "Pontos"), variacao = num(regras, regra);
		movimentarPontos(p, Math.min(antes + variacao, num(regras, "PontosMaximo")) - antes, solicitacaoId, motivo);
		JsonObject cfg = d.ajuste("configSuspensao");
		if (variacao >= 0 || !bool(cfg, "PtsGeralSuspende") || num(p, "Pontos") > num(cfg, "PtsGeralQtde"))
			return JsonNull.INSTANCE;
		LocalDateTime inicio = LocalDateTime.now();
		long duracao = num(cfg, "PtsGeralValorDiasOuHoras");
		LocalDateTime fim = num(cfg, "PtsGeralDiasOuHoras") == 1 ? inicio.plusDays(duracao) : inicio.plusHours(duracao);
		boolean temporaria = bool(cfg, "PtsGeralSuspensaoTemporaria");
		p.addProperty("StatusPrestadorID", 4);
		p.addProperty("Ativo", false);
		movimentarPontos(p, num(cfg, "PtsGeralVoltarPontos") - num(p, "Pontos"), solicitacaoId, "Pontuação reiniciada na suspensão");
		p.add("SuspensaoDataHoraFim", temporaria ? Dados.elemento(fim.format(Dados.FORMATO)) : JsonNull.INSTANCE);
		JsonObject suspensao = d.inserir("suspensoes", "SuspensaoHistID", obj("PrestadorID", num(p, "PrestadorID"),
				"DataHoraInicio", inicio.format(Dados.FORMATO), "DataHoraFim", temporaria ? fim.format(Dados.FORMATO) : null,
				"MotivoSuspensao", "Pontuação mínima atingida"));
		return copiar(suspensao, "SuspensaoHistID", "DataHoraInicio", "DataHoraFim", "MotivoSuspensao");
	}

	/** Adds pontos (negative: takes off) to the driver's points and records the move; no change records nothing. */
	private void movimentarPontos(JsonObject p, long pontos, long solicitacaoId, String motivo) {
		if (pontos == 0)
			return;
		p.addProperty("Pontos", num(p, "Pontos") + pontos);
		d.inserir("pontosHistorico", "PontosPrestadorHistoricoID", obj("PrestadorID", num(p, "PrestadorID"),
				"SolicitacaoID", solicitacaoId, "Pontos", pontos, "SaldoPontos", num(p, "Pontos"), "MotivoPontos", motivo,
				"DataHoraCriacao", agora()));
	}

	/** Adds valor (negative: takes off) to the driver's balance and records the move, which is returned. */
	JsonObject movimentarSaldo(JsonObject p, double valor, String motivo) {
		p.addProperty("Saldo", arredondar(dec(p, "Saldo") + valor));
		return d.inserir("saldoHistorico", "SaldoPrestadorHistoricoID", obj("PrestadorID", num(p, "PrestadorID"),
				"Valor", arredondar(valor), "Saldo", dec(p, "Saldo"), "MotivoSaldo", motivo, "DataHoraCriacao", agora()));
	}

	/** Spends one of the driver's fee exemptions (from referrals) on the request: the driver keeps the whole fare. */
	void isentar(JsonObject p, JsonObject s) {
		p.addProperty("QuantidadeIsencoes", num(p, "QuantidadeIsencoes") - 1);
		s.addProperty("ValorPrestador", dec(s, "Valor"));
		d.inserir("indicacoesHistorico", "IndicacaoHistoricoID", obj("DeTipoEntidadeID", 2, "DeUsuarioID", num(p, "PrestadorID"),
				"SolicitacaoID", num(s, "SolicitacaoID"), "Descricao", "Isenção da taxa na solicitação nº " + num(s, "SolicitacaoID"),
				"QuantidadeIsencoes", 1, "DataHoraCriacao", agora(), "Utilizacao", true, "HistoricoPARA", false));
	}

	private JsonObject login(Pedido p) {
		String login = p.texto("login"), face = p.texto("facebookID"), google = p.texto("googleID");
		JsonObject achado = null;
		for (JsonObject c : d.filtrar("prestadores", x -> true)) {
			boolean social = (face != null && !face.isEmpty() && face.equals(txt(c, "FacebookID")))
					|| (google != null && !google.isEmpty() && google.equals(txt(c, "GoogleID")));
			boolean senha = login != null && mesmoLogin(c, login.trim()) && txt(c, "Senha") != null
					&& txt(c, "Senha").equals(p.texto("senha"));
			if (social || senha)
				achado = c;
		}
		if (achado == null)
			throw new Falha(401, "Login ou senha inválidos.");
		if (num(achado, "StatusPrestadorID") == 5)
			throw new Falha(403, "Cadastro excluído.");
		copiarTexto(p, achado, "fcmId", "fcmID", "plataforma", "Plataforma",
				"versaoDispositivo", "VersaoDispositivo", "modeloDispositivo", "ModeloDispositivo");
		long id = num(achado, "PrestadorID");
		String foto = txt(achado, "Foto");
		return obj("LoginPrestador", obj("Prestador", vista(prestador(id)),
				"TemFoto", foto != null && !foto.isEmpty(),
				"TemEndereco", achado.get("Endereco") != null && !achado.get("Endereco").isJsonNull(),
				"TemVeiculo", !veiculos(achado).isEmpty(),
				"TemConta", d.achar("contasBancarias", "PrestadorID", id) != null,
				"TemDocumento", d.achar("documentos", "PrestadorID", id) != null));
	}

	/** Records a password reset request for the driver of that e-mail, CPF or phone. */
	private JsonObject esqueciSenha(Pedido p) {
		String login = p.exigir("login", "o e-mail ou CPF");
		for (JsonObject c : d.filtrar("prestadores", c -> num(c, "StatusPrestadorID") != 5 && mesmoLogin(c, login))) {
			d.inserir("pedidosSenha", "PedidoSenhaID", obj("PrestadorID", num(c, "PrestadorID"), "Email", txt(c, "Email"),
					"DataHora", agora()));
			return new JsonObject();
		}
		throw new Falha(404, "Nenhum cadastro encontrado com este login.");
	}

	private JsonObject redefinirSenha(Pedido p) {
		JsonObject c = prestador(p.longo("PrestadorID"));
		if (txt(c, "Senha") == null || !txt(c, "Senha").equals(p.texto("SenhaAtual")))
			throw new Falha(400, "A senha atual não confere.");
		String nova = p.texto("NovaSenha");
		if (nova == null || nova.length() < 3)
			throw new Falha(400, "A senha deve ter ao menos 3 caracteres.");
		c.addProperty("Senha", nova);
		return new JsonObject();
	}

	private static boolean mesmoLogin(JsonObject c, String login) {
		String digitos = login.replaceAll("\\D", "");
		return login.equalsIgnoreCase(txt(c, "Email"))
				|| (!digitos.isEmpty() && (digitos.equals(txt(c, "CPFouCNPJ")) || digitos.equals(txt(c, "Celular"))));
	}

	private JsonObject cadastrar(Pedido p) {
		boolean social = p.texto("FacebookID") != null || p.texto("GoogleID") != null;
		String email = p.exigir("Email", "o e-mail").toLowerCase();
		String documento = p.exigir("CPFouCNPJ", "o CPF ou CNPJ").replaceAll("\\D", "");
		String senha = p.texto("Senha");
		p.exigir("PrestadorNome", "o nome");
		p.exigir("Celular", "o celular");
		if (!social && (senha == null || senha.length() < 3))
			throw new Falha(400, "A senha deve ter ao menos 3 caracteres.");
		for (JsonObject c : d.filtrar("prestadores", x -> true)) {
			if (email.equalsIgnoreCase(txt(c, "Email")))
				throw new Falha(409, "Já existe um cadastro com este e-mail.");
			if (documento.equals(txt(c, "CPFouCNPJ")))
				throw new Falha(409, "Já existe um cadastro com este CPF ou CNPJ.");
		}
		JsonObject indicacao = null;
		String codigo = p.texto("CodigoIndicacao");
		if (codigo != null && !codigo.trim().isEmpty()) {
			for (JsonObject i : d.filtrar("indicacoes", i -> codigo.trim().equalsIgnoreCase(txt(i, "Codigo"))))
				indicacao = i;
			if (indicacao == null)
				throw new Falha(400, "Código de indicação inválido.");
		}
		JsonObject regras = d.ajuste("regras");
		JsonObject novo = obj("PrestadorNome", p.texto("PrestadorNome").trim(), "Email", email, "Senha", senha,
				"Celular", p.texto("Celular").trim(), "CPFouCNPJ", documento,
				"GeneroUsuarioID", p.longo("GeneroUsuarioID") > 0 ? p.longo("GeneroUsuarioID") : null,
				"fcmID", p.texto("fcmID"), "Plataforma", p.texto("Plataforma"),
				"PossuiMaquinaCartao", p.logico("PossuiMaquinaCartao"),
				"FacebookID", p.texto("FacebookID"), "GoogleID", p.texto("GoogleID"),
				"IndicacaoDE_ID", indicacao != null ? num(indicacao, "IndicacaoDE_ID") : null,
				"Foto", null, "Endereco", null, "StatusPrestadorID", 1, "StatusCompensacaoID", 1,
				"SuspensaoDataHoraFim", null, "NotaMedia", 5.0, "Saldo", 0.0, "Pontos", num(d.ajuste("configPontos"), "PontosIniciais"),
				"QuantidadeIsencoes", 0, "Ativo", false, "FiltroFeminino", false,
				"TipoAcertoID", num(regras, "TipoAcertoPadrao"), "CriarCorrida", false, "ModoGuincho", false,
				"SelectJobSolicitacao", false, "DataHoraCriacao", agora());
		d.inserir("prestadores", "PrestadorID", novo);
		if (indicacao != null)
			indicar(indicacao, novo);
		return obj("Prestador", vista(novo));
	}

	/**
	 * Sign-up with a referral code: each side of the code's campaign gets its fee exemptions and
	 * credit (DE the code's owner, when a driver; PARA the new driver), each with a referral history entry.
	 */
	private void indicar(JsonObject indicacao, JsonObject novo) {
		JsonObject campanha = d.achar("campanhasIndicacao", "CampanhaIndicacaoID", num(indicacao, "CampanhaIndicacaoID"));
		if (campanha == null)
			return;
		JsonObject de = num(indicacao, "TipoEntidadeID") == 2 ? d.achar("prestadores", "PrestadorID", num(indicacao, "UsuarioID")) : null;
		beneficiar(campanha, "DE_", de, indicacao, novo, "Indicação de " + txt(novo, "PrestadorNome"));
		beneficiar(campanha, "PARA_", novo, indicacao, novo, "Cadastro com o código " + txt(indicacao, "Codigo"));
	}

	private void beneficiar(JsonObject campanha, String lado, JsonObject prestador, JsonObject indicacao, JsonObject novo, String descricao) {
		long isencoes = bool(campanha, lado + "Isencao") ? num(campanha, lado + "QuantidadeIsencao") : 0, saldoId = 0;
		if (prestador != null) {
			prestador.addProperty("QuantidadeIsencoes", num(prestador, "QuantidadeIsencoes") + isencoes);
			if (bool(campanha, lado + "Credito") && dec(campanha, lado + "Valor") != 0)
				saldoId = num(movimentarSaldo(prestador, dec(campanha, lado + "Valor"), descricao), "SaldoPrestadorHistoricoID");
		}
		d.inserir("indicacoesHistorico", "IndicacaoHistoricoID", obj("DeTipoEntidadeID", num(indicacao, "TipoEntidadeID"),
				"DeUsuarioID", num(indicacao, "UsuarioID"), "ParaTipoEntidadeID", 2, "ParaUsuarioID", num(novo, "PrestadorID"),
				"IndicacaoDE_ID", num(indicacao, "IndicacaoDE_ID"), "CampanhaIndicacaoID", num(campanha, "CampanhaIndicacaoID"),
				"Descricao", descricao, "SaldoPrestadorHistoricoID", saldoId, "QuantidadeIsencoes", isencoes,
				"DataHoraCriacao", agora(), "Utilizacao", false, "HistoricoPARA", lado.equals("PARA_")));
	}

	private JsonObject alterar(Pedido p) {
		JsonObject c = prestador(p.id);
		String email = p.texto("Email");
		if (email != null && !d.filtrar("prestadores", x -> x != c && email.trim().equalsIgnoreCase(txt(x, "Email"))).isEmpty())
			throw new Falha(409, "Já existe um cadastro com este e-mail.");
		copiarTexto(p, c, "PrestadorNome", "PrestadorNome", "Email", "Email", "Celular", "Celular",
				"fcmID", "fcmID", "Plataforma", "Plataforma", "Versao", "Versao",
				"VersaoDispositivo", "VersaoDispositivo", "ModeloDispositivo", "ModeloDispositivo");
		for (String b : new String[]{"FiltroFeminino", "PossuiMaquinaCartao"})
			if (p.texto(b) != null)
				c.addProperty(b, p.logico(b));
		if (p.longo("GeneroUsuarioID") > 0)
			c.addProperty("GeneroUsuarioID", p.longo("GeneroUsuarioID"));
		return obj("Prestador", vista(c));
	}

	/** Copies each present parameter (even name) into the record's key (odd name). */
	private static void copiarTexto(Pedido p, JsonObject destino, String... pares) {
		for (int i = 0; i < pares.length; i += 2) {
			String v = p.texto(pares[i]);
			if (v != null)
				destino.addProperty(pares[i + 1], v.trim());
		}
	}

	private JsonObject foto(Pedido p) {
		JsonObject c = prestador(p.longo("prestadorID"));
		String nome = "prestador-" + num(c, "PrestadorID") + "-" + (++fotos) + ".jpg";
		String url = servidor.guardarArquivo(p, nome, p.exigir("Arquivo", "a foto"));
		c.addProperty("Foto", url);
		return obj("Foto", url);
	}

	private JsonObject endereco(Pedido p) {
		JsonObject c = prestador(p.longo("id"));
		JsonElement e = p.json("Endereco");
		if (e == null || !e.isJsonObject())
			throw new Falha(400, "Informe o endereço.");
		Pedido end = new Pedido(0, java.util.Collections.emptyMap(), e.getAsJsonObject(), p.base);
		JsonObject cidade = d.exigir("cidades", "CidadeID", end.longo("CidadeID"), "Cidade não encontrada.");
		if (num(cidade, "EstadoID") != end.longo("EstadoID"))
			throw new Falha(400, "A cidade não pertence ao estado informado.");
		JsonElement atual = c.get("Endereco");
		long enderecoId = atual != null && atual.isJsonObject() ? num(atual.getAsJsonObject(), "EnderecoID") : 0;
		if (enderecoId == 0)
			for (JsonObject x : d.filtrar("prestadores", x -> x.get("Endereco") != null && x.get("Endereco").isJsonObject()))
				enderecoId = Math.max(enderecoId, num(x.getAsJsonObject("Endereco"), "EnderecoID") + 1);
		c.add("Endereco", obj("EnderecoID", Math.max(enderecoId, 1),
				"Logradouro", end.exigir("Logradouro", "o logradouro"), "Numero", end.exigir("Numero", "o número"),
				"Complemento", end.texto("Complemento"), "Bairro", end.exigir("Bairro", "o bairro"),
				"CEP", end.exigir("CEP", "o CEP").replaceAll("\\D", ""), "CidadeID", end.longo("CidadeID"),
				"EstadoID", end.longo("EstadoID"), "PrestadorID", num(c, "PrestadorID")));
		return obj("Prestador", vista(c));
	}

	private JsonObject ativarDesativar(Pedido p) {
		JsonObject c = prestador(p.longo("prestadorID"));
		boolean ativo = p.logico("ativo");
		if (ativo) {
			if (num(c, "StatusPrestadorID") == 4)
				throw new Falha(403, "Você está suspenso e não pode ficar disponível.");
			if (num(c, "StatusPrestadorID") != 2)
				throw new Falha(403, "Seu cadastro ainda não foi aprovado.");
			if (bool(vista(c), "AbaixoLimiteNegativo"))
				throw new Falha(403, "Seu saldo está abaixo do limite permitido. Adicione saldo para ficar disponível.");
		}
		c.addProperty("Ativo", ativo);
		return new JsonObject();
	}

	private JsonObject atualizarFcm(Pedido p) {
		JsonObject c = prestador(p.longo("prestadorID"));
		c.addProperty("fcmID", p.exigir("fcmId", "o token"));
		c.addProperty("Plataforma", p.texto("plataforma"));
		return obj("AtualizarFcm", true);
	}

	/**
	 * The push host is absent here: a test push goes to the "pushes" collection with the data
	 * message the app reads (key "message"), to be handed on by whoever plays the push host.
	 */
	private JsonObject enviarPush(Pedido p) {
		JsonObject c = prestador(p.longo("prestadorID"));
		String token = txt(c, "fcmID");
		if (token == null || token.isEmpty())
			return obj("success", 0, "failure", 1, "results", List.of(obj("error", "MissingRegistration")));
		JsonObject push = d.inserir("pushes", "PushID", obj("Para", token, "DataHora", agora(),
				"message", obj("Identificador", "FCM", "UsuarioID", num(c, "PrestadorID")).toString()));
		// The reply has the shape of an FCM legacy send response (success, failure, results), but
		// nothing is sent to FCM. The message_id is made up from the stored PushID, and the
		// MissingRegistration error above is likewise produced here rather than returned by FCM.
		return obj("success", 1, "failure", 0, "results", List.of(obj("message_id", "push-" + num(push, "PushID"))));
	}

	private List<JsonObject> veiculos(JsonObject c) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject v : d.filtrar("veiculos", v -> num(v, "PrestadorID") == num(c, "PrestadorID")))
			lista.add(vistaVeiculo(v));
		return lista;
	}

	private JsonObject vistaVeiculo(JsonObject v) {
		JsonObject r = v.deepCopy();
		JsonObject status = d.achar("statusVeiculo", "StatusVeiculoID", num(v, "StatusVeiculoID"));
		r.addProperty("StatusVeiculoDesc", status != null ? txt(status, "StatusVeiculoDesc") : null);
		return r;
	}

	private JsonObject gravarVeiculo(Pedido p, JsonObject existente) {
		JsonObject c = prestador(existente != null ? num(existente, "PrestadorID") : p.longo("PrestadorID"));
		String placa = p.exigir("Placa", "a placa").toUpperCase().replaceAll("[^A-Z0-9]", "");
		d.exigir("tiposVeiculo", "TipoVeiculoID", p.longo("TipoVeiculoID"), "Tipo de veículo não encontrado.");
		if (!d.filtrar("veiculos", x -> x != existente && placa.equals(txt(x, "Placa"))).isEmpty())
			throw new Falha(409, "Já existe um veículo com esta placa.");
		JsonObject v = existente != null ? existente : obj("PrestadorID", num(c, "PrestadorID"), "Ativo", false);
		for (String campo : CAMPOS_VEICULO)
			v.addProperty(campo, p.exigir(campo, campo.equals("AnoModelo") ? "o ano" : "o campo " + campo).trim());
		v.addProperty("Placa", placa);
		v.addProperty("TipoVeiculoID", p.longo("TipoVeiculoID"));
		v.addProperty("StatusVeiculoID", 1);
		if (!v.has("VeiculoID"))
			d.inserir("veiculos", "VeiculoID", v);
		return obj("Veiculo", vistaVeiculo(v));
	}

	private JsonObject excluirVeiculo(Pedido p) {
		JsonObject v = d.exigir("veiculos", "VeiculoID", p.id, "Veículo não encontrado.");
		if (bool(v, "Ativo"))
			throw new Falha(400, "O veículo ativo não pode ser excluído.");
		d.remover("veiculos", "VeiculoID", p.id);
		return new JsonObject();
	}

	private JsonObject ativarVeiculo(Pedido p) {
		JsonObject v = d.exigir("veiculos", "VeiculoID", p.longo("veiculoID"), "Veículo não encontrado.");
		if (num(v, "StatusVeiculoID") != 2)
			throw new Falha(400, "O veículo ainda não foi aprovado.");
		for (JsonObject outro : d.filtrar("veiculos", x -> num(x, "PrestadorID") == num(v, "PrestadorID")))
			outro.addProperty("Ativo", outro == v);
		return new JsonObject();
	}

	/** One row per document type the driver must send: the driver's own first (VeiculoID 0), then each vehicle's. */
	private List<JsonObject> documentos(JsonObject c) {
		List<JsonObject> veiculos = d.filtrar("veiculos", v -> num(v, "PrestadorID") == num(c, "PrestadorID"));
		veiculos.add(0, null);
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject v : veiculos)
			for (JsonObject tipo : d.filtrar("tiposDocumento", t -> bool(t, "Veiculo") == (v != null)))
				lista.add(vistaDocumento(c, tipo, v == null ? 0 : num(v, "VeiculoID")));
		return lista;
	}

	private JsonObject documento(JsonObject c, long tipo, long veiculoId) {
		for (JsonObject x : d.filtrar("documentos", x -> num(x, "PrestadorID") == num(c, "PrestadorID")
				&& num(x, "TipoDocumentoID") == tipo && num(x, "VeiculoID") == veiculoId))
			return x;
		return null;
	}

	/** The stored document of that type and vehicle as the app's DocumentoPrestadorVeiculo; id and status 0 when none was sent. */
	private JsonObject vistaDocumento(JsonObject c, JsonObject tipo, long veiculoId) {
		JsonObject doc = documento(c, num(tipo, "TipoDocumentoID"), veiculoId);
		JsonObject r = copiar(doc != null ? doc : new JsonObject(), "Documento", "DataValidade");
		r.addProperty("DocumentoPrestadorID", doc != null ? num(doc, "DocumentoPrestadorID") : 0);
		r.addProperty("StatusDocumentoID", doc != null ? num(doc, "StatusDocumentoID") : 0);
		r.add("StatusDocumentoDesc", Dados.elemento(d.descricao("statusDocumento", "StatusDocumento", num(r, "StatusDocumentoID"))));
		r.addProperty("PrestadorID", num(c, "PrestadorID"));
		r.addProperty("TipoDocumentoID", num(tipo, "TipoDocumentoID"));
		r.addProperty("TipoDocumentoDesc", txt(tipo, "TipoDocumentoDesc"));
		r.addProperty("VeiculoID", veiculoId);
		JsonObject v = d.achar("veiculos", "VeiculoID", veiculoId);
		r.add("VeiculoDescricao", Dados.elemento(v == null ? null : txt(v, "Marca") + " " + txt(v, "Modelo") + " - " + txt(v, "Placa")));
		return r;
	}

	/** Stores a document's picture in place of the one of the same type and vehicle, to be reviewed (status 1). */
	private JsonObject gravarDocumento(Pedido p) {
		JsonElement e = p.json("DocumentoPrestadorVeiculo");
		if (e == null || !e.isJsonObject())
			throw new Falha(400, "Informe o documento.");
		Pedido doc = new Pedido(0, Collections.emptyMap(), e.getAsJsonObject(), p.base);
		JsonObject c = prestador(doc.longo("PrestadorID"));
		JsonObject tipo = d.exigir("tiposDocumento", "TipoDocumentoID", doc.longo("TipoDocumentoID"), "Tipo de documento não encontrado.");
		long id = num(c, "PrestadorID"), veiculoId = doc.longo("VeiculoID");
		JsonObject v = d.achar("veiculos", "VeiculoID", veiculoId);
		if (bool(tipo, "Veiculo") != (veiculoId != 0) || (veiculoId != 0 && (v == null || num(v, "PrestadorID") != id)))
			throw new Falha(400, "Veículo inválido para este documento.");
		String url = servidor.guardarArquivo(p, "documento-" + id + "-" + num(tipo, "TipoDocumentoID") + "-" + veiculoId
				+ "-" + (++fotos) + ".jpg", doc.exigir("Documento", "a foto do documento"));
		JsonObject x = documento(c, num(tipo, "TipoDocumentoID"), veiculoId);
		if (x == null)
			x = d.inserir("documentos", "DocumentoPrestadorID", obj("PrestadorID", id, "TipoDocumentoID", num(tipo, "TipoDocumentoID"),
					"TipoDocumentoDesc", txt(tipo, "TipoDocumentoDesc"), "VeiculoID", veiculoId));
		x.addProperty("Documento", url);
		x.add("DataValidade", JsonNull.INSTANCE);
		x.addProperty("StatusDocumentoID", 1);
		return obj("DocumentoPrestadorVeiculo", vistaDocumento(c, tipo, veiculoId));
	}

	private JsonObject gravarConta(Pedido p, JsonObject conta) {
		JsonObject c = prestador(conta != null ? num(conta, "PrestadorID") : p.longo("PrestadorID"));
		if (conta == null && d.achar("contasBancarias", "PrestadorID", num(c, "PrestadorID")) != null)
			throw new Falha(409, "Já existe uma conta bancária cadastrada.");
		d.exigir("bancos", "BancoID", p.longo("BancoID"), "Banco não encontrado.");
		String tipo = p.exigir("TipoOperacao", "o tipo de conta").toUpperCase();
		if (!tipo.equals("CC") && !tipo.equals("CP"))
			throw new Falha(400, "Tipo de conta inválido.");
		if (conta == null)
			conta = obj("PrestadorID", num(c, "PrestadorID"));
		for (String campo : CAMPOS_CONTA)
			conta.addProperty(campo, p.exigir(campo, "o campo " + campo).trim());
		conta.addProperty("CPFouCNPJ", txt(conta, "CPFouCNPJ").replaceAll("\\D", ""));
		conta.addProperty("TipoOperacao", tipo);
		conta.addProperty("BancoID", p.longo("BancoID"));
		if (!conta.has("ContaBancariaID"))
			d.inserir("contasBancarias", "ContaBancariaID", conta);
		return obj("ContaBancaria", conta);
	}
}
