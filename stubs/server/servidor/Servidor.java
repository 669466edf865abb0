package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static servidor.Dados.obj;
import static servidor.Dados.txt;

/**
 * Stand-in for the app's own backend, which can't be had here. It answers the paths the app calls
 * under /api/ (the setting server_url_webservices), on loopback, with state held in memory and
 * seeded from stubs/server/dados.json at each start. Every /api/ request must carry the Basic
 * credentials listed in the data file. Requests for the two plain-http postal-code (CEP) services
 * arrive here when the JVM's http proxy points at this server; they are answered from the data
 * file's CEP table. Uploaded pictures are served back under /arquivos/, and the pages and
 * pictures the app opens outside the API by Paginas.
 */
public final class Servidor {

	private static final String API = "/api/";
	private static final String ARQUIVOS = "/arquivos/";

	private final HttpServer http;
	final Dados dados;
	final Entregas entregas;
	private final Paginas paginas;
	private final Map<String, Function<Pedido, JsonObject>> rotas = new HashMap<>();
	private final Map<String, byte[]> arquivos = new HashMap<>();

	private Servidor(int porta) throws IOException {
		dados = new Dados(Paths.get("stubs/server/dados.json"));
		Cadastro cadastro = new Cadastro(this);
		new Painel(this, cadastro);
		new Mapa(this, cadastro);
		entregas = new Entregas(this, new Corridas(this, cadastro));
		new Parcerias(this, cadastro);
		new Extrato(this, cadastro);
		paginas = new Paginas(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		http.createContext("/", this::atender);
	}

	/** Starts a server on 127.0.0.1:porta with the state of dados.json. */
	public static Servidor iniciar(int porta) {
		try {
			Servidor servidor = new Servidor(porta);
			servidor.http.start();
			return servidor;
		} catch (IOException e) {
			throw new IllegalStateException("Servidor não iniciou na porta " + porta, e);
		}
	}

	public void parar() {
		http.stop(0);
	}

	/** The stored collection of that name (live: synchronize on this server while changing it). */
	public synchronized JsonArray colecao(String nome) {
		return dados.lista(nome);
	}

	/** User and password of the first Basic credential in dados.json. */
	public String[] credencial() {
		JsonObject c = dados.lista("credenciais").get(0).getAsJsonObject();
		return new String[]{txt(c, "Usuario"), txt(c, "Senha")};
	}

	/** The AES key of CryptoSecurity (ClUber.Defaults.CRYPTO_KEY), from dados.json's "cripto". */
	public String chaveCripto() {
		return txt(dados.ajuste("cripto"), "Chave");
	}

	/** The AES IV of CryptoSecurity (ClUber.Defaults.CRYPTO_IV), from dados.json's "cripto". */
	public byte[] ivCripto() {
		JsonArray numeros = dados.ajuste("cripto").getAsJsonArray("IV");
		byte[] iv = new byte[numeros.size()];
		for (int i = 0; i < iv.length; i++)
			iv[i] = numeros.get(i).getAsByte();
		return iv;
	}

	/** Registers a handler under "METHOD Path", where Path follows /api/ and may end in {id}. */
	void rota(String chave, Function<Pedido, JsonObject> tratador) {
		rotas.put(chave, tratador);
	}

	/** Keeps an uploaded picture and returns the URL it is served at. */
	String guardarArquivo(Pedido p, String nome, String base64) {
		byte[] conteudo;
		try {
			conteudo = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			conteudo = new byte[0];
		}
		if (conteudo.length == 0)
			throw new Falha(400, "Arquivo inválido.");
		arquivos.put(nome, conteudo);
		return p.base + ARQUIVOS + nome;
	}

	private void atender(HttpExchange troca) throws IOException {
		int status = 200;
		JsonObject resposta;
		try {
			URI uri = troca.getRequestURI();
			String caminho = uri.getPath();
			if (uri.getHost() != null) {
				resposta = cep(uri);
			} else if (caminho.startsWith(ARQUIVOS) && troca.getRequestMethod().equals("GET")) {
				enviarArquivo(troca, caminho.substring(ARQUIVOS.length()));
				return;
			} else if (Paginas.atende(caminho) && troca.getRequestMethod().equals("GET")) {
				Paginas.Conteudo c;
				synchronized (this) {
					c = paginas.servir(uri, base(troca));
				}
				troca.getResponseHeaders().set("Content-Type", c.tipo);
				troca.sendResponseHeaders(c.status, c.corpo.length);
				troca.getResponseBody().write(c.corpo);
				troca.close();
				return;
			} else if (caminho.startsWith(API)) {
				autenticar(troca.getRequestHeaders().getFirst("Authorization"));
				resposta = api(troca, uri, caminho.substring(API.length()));
			} else {
				throw new Falha(404, "Recurso não encontrado.");
			}
		} catch (Falha f) {
			status = f.status;
			resposta = obj("error", obj("code", f.status, "message", f.getMessage()));
			if (f.status == 401)
				troca.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			resposta = obj("error", obj("code", 500, "message", "Erro interno do servidor."));
		}
		byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		troca.sendResponseHeaders(status, corpo.length);
		troca.getResponseBody().write(corpo);
		troca.close();
	}

	private void autenticar(String cabecalho) {
		if (cabecalho != null && cabecalho.startsWith("Basic ")) {
			String par;
			try {
				par = new String(Base64.getDecoder().decode(cabecalho.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				par = "";
			}
			for (JsonElement e : dados.lista("credenciais")) {
				JsonObject c = e.getAsJsonObject();
				if (par.equals(txt(c, "Usuario") + ":" + txt(c, "Senha")))
					return;
			}
		}
		throw new Falha(401, "Acesso não autorizado.");
	}

	private JsonObject api(HttpExchange troca, URI uri, String caminho) throws IOException {
		String metodo = troca.getRequestMethod();
		if (caminho.endsWith("/"))
			caminho = caminho.substring(0, caminho.length() - 1);
		Function<Pedido, JsonObject> tratador = rotas.get(metodo + " " + caminho);
		long id = 0;
		int barra = caminho.lastIndexOf('/');
		if (tratador == null && barra > 0 && caminho.substring(barra + 1).matches("\\d+")) {
			id = Long.parseLong(caminho.substring(barra + 1));
			tratador = rotas.get(metodo + " " + caminho.substring(0, barra) + "/{id}");
		}
		if (tratador == null)
			throw new Falha(404, "Recurso não encontrado.");

		JsonObject corpo = new JsonObject();
		try (InputStream in = troca.getRequestBody()) {
			String texto = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			if (!texto.isEmpty() && !metodo.equals("GET") && !metodo.equals("DELETE")) {
				JsonElement lido = JsonParser.parseString(texto);
				if (!lido.isJsonObject())
					throw new Falha(400, "O corpo deve ser um objeto JSON.");
				corpo = lido.getAsJsonObject();
			}
		} catch (com.google.gson.JsonParseException e) {
			throw new Falha(400, "JSON inválido.");
		}
		Pedido pedido = new Pedido(id, consulta(uri.getRawQuery()), corpo, base(troca));
		synchronized (this) {
			return tratador.apply(pedido);
		}
	}

	/** This server as the request reached it, http://host:port. */
	private String base(HttpExchange troca) {
		String host = troca.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
	}

	static Map<String, String> consulta(String bruta) {
		Map<String, String> mapa = new HashMap<>();
		if (bruta != null)
			for (String par : bruta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0)
					mapa.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
							URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		return mapa;
	}

	private void enviarArquivo(HttpExchange troca, String nome) throws IOException {
		byte[] conteudo;
		synchronized (this) {
			conteudo = arquivos.get(nome);
		}
		if (conteudo == null) {
			troca.sendResponseHeaders(404, -1);
		} else {
			troca.getResponseHeaders().set("Content-Type", "image/jpeg");
			troca.sendResponseHeaders(200, conteudo.length);
			troca.getResponseBody().write(conteudo);
		}
		troca.close();
	}

	/**
	 * The outside CEP services, reached through the proxy setting: Postmon answers
	 * /v1/cep/{cep}, República Virtual answers /web_cep.php?cep=..&formato=json. Unknown CEP: 404.
	 */
	private JsonObject cep(URI uri) {
		String host = uri.getHost();
		String cep;
		if (host.equals("api.postmon.com.br") && uri.getPath().startsWith("/v1/cep/"))
			cep = uri.getPath().substring("/v1/cep/".length());
		else if (host.equals("cep.republicavirtual.com.br") && uri.getPath().equals("/web_cep.php"))
			cep = consulta(uri.getRawQuery()).getOrDefault("cep", "");
		else
			throw new Falha(404, "Recurso não encontrado.");
		cep = cep.replaceAll("\\D", "");
		JsonObject linha;
		synchronized (this) {
			linha = null;
			for (JsonElement e : dados.lista("ceps"))
				if (cep.equals(txt(e.getAsJsonObject(), "cep")))
					linha = e.getAsJsonObject();
		}
		if (linha == null)
			throw new Falha(404, "CEP não encontrado.");
		String tipo = txt(linha, "tipo_logradouro"), logradouro = txt(linha, "logradouro");
		if (host.startsWith("api.postmon"))
			return obj("logradouro", (tipo + " " + logradouro).trim(), "bairro", txt(linha, "bairro"),
					"cidade", txt(linha, "cidade"), "estado", txt(linha, "uf"), "cep", cep);
		return obj("resultado", "1", "resultado_txt", "sucesso - cep completo", "uf", txt(linha, "uf"),
				"cidade", txt(linha, "cidade"), "bairro", txt(linha, "bairro"),
				"tipo_logradouro", tipo, "logradouro", logradouro);
	}

	/** A failure answered as {"error":{"code":status,"message":..}} with that HTTP status. */
	static final class Falha extends RuntimeException {
		final int status;

		Falha(int status, String mensagem) {
			super(mensagem);
			this.status = status;
		}
	}

	/** One API request: the {id} path segment, query parameters and JSON body. */
	static final class Pedido {
		final long id;
		final Map<String, String> consulta;
		final JsonObject corpo;
		final String base;

		Pedido(long id, Map<String, String> consulta, JsonObject corpo, String base) {
			this.id = id;
			this.consulta = consulta;
			this.corpo = corpo;
			this.base = base;
		}

		/** A parameter from the query, else from the body; null when absent. */
		String texto(String nome) {
			if (consulta.containsKey(nome))
				return consulta.get(nome);
			JsonElement e = corpo.get(nome);
			if (e == null || e.isJsonNull())
				return null;
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		String exigir(String nome, String rotulo) {
			String v = texto(nome);
			if (v == null || v.trim().isEmpty())
				throw new Falha(400, "Informe " + rotulo + ".");
			return v.trim();
		}

		long longo(String nome) {
			String v = texto(nome);
			if (v == null || v.isEmpty() || v.equals("null"))
				return 0;
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				throw new Falha(400, "Valor inválido para " + nome + ".");
			}
		}

		double decimal(String nome) {
			String v = texto(nome);
			if (v == null || v.isEmpty() || v.equals("null"))
				return 0;
			try {
				return Double.parseDouble(v.trim());
			} catch (NumberFormatException e) {
				throw new Falha(400, "Valor inválido para " + nome + ".");
			}
		}

		boolean logico(String nome) {
			return "true".equalsIgnoreCase(texto(nome));
		}

		/** A JSON array or object sent nested, or as JSON text; null when absent. */
		JsonElement json(String nome) {
			JsonElement e = corpo.get(nome);
			if (e != null && e.isJsonPrimitive()) {
				try {
					e = JsonParser.parseString(e.getAsString());
				} catch (com.google.gson.JsonParseException x) {
					throw new Falha(400, "Valor inválido para " + nome + ".");
				}
			}
			return e == null || e.isJsonNull() ? null : e;
		}
	}
}
