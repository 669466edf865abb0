/*
 * Serves the credential-free paths under PREFIXOS: servir returns a drawn pin PNG, a static-map
 * PNG, a shared-trip HTML page built from the request and its GPS fixes, or a page from the data
 * file's "paginas", and otherwise throws a 404 Falha.
 */
package servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import servidor.Servidor.Falha;

import static servidor.Dados.dec;
import static servidor.Dados.num;
import static servidor.Dados.txt;

/**
 * Stand-in server, what the app opens outside the API (a WebView, a browser, Glide), without credentials: the
 * help, terms and store pages of the data file's "paginas"; the pin pictures /imagens/PinOrigem.png
 * and PinDestino.png; static maps under /mapa-estatico/ (google, mapbox/..., here, here-app), drawn
 * as a PNG grid with the markers of the query as StaticMapUrl writes it; and the shared-trip page
 * /mapa/google or /mapa/mapbox ?s= the request id encrypted as CryptoSecurity does, showing the
 * request's last known position.
 */
final class Paginas {

	/** A page or picture: HTTP status, content type and bytes. */
	static final class Conteudo {
		final int status;
		final String tipo;
		final byte[] corpo;

		Conteudo(int status, String tipo, byte[] corpo) {
			this.status = status;
			this.tipo = tipo;
			this.corpo = corpo;
		}
	}

	static final String[] PREFIXOS = {"/ajuda/", "/loja/", "/imagens/", "/mapa-estatico/", "/mapa/"};

	private static final Color ORIGEM = new Color(0x2E7D32), DESTINO = new Color(0xC62828), MARCADOR = new Color(0x1565C0);
	private static final Pattern PONTO = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
	private static final Pattern SOBREPOSICAO = Pattern.compile("(url-[^(]*|pin-[^(]*)\\((-?[\\d.]+),(-?[\\d.]+)\\)");
	private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

	private final Servidor servidor;
	private final Dados d;

	Paginas(Servidor servidor) {
		this.servidor = servidor;
		d = servidor.dados;
	}

	static boolean atende(String caminho) {
		for (String prefixo : PREFIXOS)
			if (caminho.startsWith(prefixo))
				return true;
		return false;
	}

	/** The content at the URI; base is this server's http://host:port. */
	Conteudo servir(URI uri, String base) {
		String caminho = uri.getPath();
		if (caminho.equals("/imagens/PinOrigem.png") || caminho.equals("/imagens/PinDestino.png")) {
			BufferedImage img = new BufferedImage(48, 64, BufferedImage.TYPE_INT_ARGB);
			pino(desenho(img), 24, 62, cor(caminho, null));
			return png(img);
		}
		if (caminho.startsWith("/mapa-estatico/"))
			return mapaEstatico(uri);
		if (caminho.equals("/mapa/google") || caminho.equals("/mapa/mapbox"))
			return viagem(Servidor.consulta(uri.getRawQuery()).get("s"), base);
		for (JsonElement e : d.lista("paginas")) {
			JsonObject pagina = e.getAsJsonObject();
			if (caminho.equals(txt(pagina, "Caminho")))
				return html(200, txt(pagina, "Titulo"), List.of(txt(pagina, "Texto")), null);
		}
		throw new Falha(404, "Recurso não encontrado.");
	}

	private static Conteudo html(int status, String titulo, List<String> paragrafos, String imagem) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>")
				.append(escapar(titulo)).append("</title></head>\n<body><h1>").append(escapar(titulo)).append("</h1>\n");
		for (String p : paragrafos)
			h.append("<p>").append(escapar(p)).append("</p>\n");
		if (imagem != null)
			h.append("<img alt=\"Mapa\" src=\"").append(escapar(imagem)).append("\">\n");
		h.append("</body></html>\n");
		return new Conteudo(status, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escapar(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The request of the encrypted id and where its driver was last seen: the newest GPS fix sent
	 * for it, else the driver's last position, else the pickup point.
	 */
	private Conteudo viagem(String cifrado, String base) {
		long id;
		try {
			id = Long.parseLong(decifrar(cifrado));
		} catch (RuntimeException e) {
			return html(404, "Viagem não encontrada", List.of("Este link de viagem compartilhada é inválido."), null);
		}
		JsonObject s = d.achar("solicitacoes", "SolicitacaoID", id);
		if (s == null)
			return html(404, "Viagem não encontrada", List.of("Este link de viagem compartilhada é inválido."), null);
		List<JsonObject> fixos = d.filtrar("geolocalizacoes", g -> num(g, "SolicitacaoID") == id);
		fixos.sort(Comparator.comparingDouble(g -> dec(g, "Tempo")));
		JsonObject prestador = d.achar("prestadores", "PrestadorID", num(s, "PrestadorID"));
		String lat, lon, quando = null;
		if (!fixos.isEmpty()) {
			JsonObject g = fixos.get(fixos.size() - 1);
			lat = txt(g, "Latitude");
			lon = txt(g, "Longitude");
			quando = Instant.ofEpochMilli((long) dec(g, "Tempo")).atZone(ZoneId.systemDefault()).format(HORA);
		} else if (prestador != null && txt(prestador, "Latitude") != null) {
			lat = txt(prestador, "Latitude");
			lon = txt(prestador, "Longitude");
		} else {
			lat = txt(s, "OrigemLat");
			lon = txt(s, "OrigemLon");
		}
		List<String> texto = new ArrayList<>();
		texto.add("Motorista: " + (prestador != null ? txt(prestador, "PrestadorNome") : "a definir") + ".");
		texto.add("Situação: " + d.descricao("statusSolicitacao", "StatusSolicitacao", num(s, "StatusSolicitacaoID")) + ".");
		texto.add("Última posição conhecida: " + lat + ", " + lon + (quando != null ? " em " + quando : "") + ".");
		StringBuilder mapa = new StringBuilder(base + "/mapa-estatico/google?markers=" + lat + "," + lon);
		for (JsonElement e : s.getAsJsonArray("lstDestino")) {
			JsonObject destino = e.getAsJsonObject();
			texto.add("Destino " + num(destino, "Sequencia") + ": " + txt(destino, "DestinoEndereco") + ".");
			mapa.append("&markers=icon:").append(base).append("/imagens/PinDestino.png%7C")
					.append(txt(destino, "Lat")).append(",").append(txt(destino, "Lon"));
		}
		return html(200, "Viagem compartilhada", texto, mapa.append("&size=600x400").toString());
	}

	/** AES/CBC/PKCS5 with the data file's "cripto" key and IV, Base64 text in; throws on any failure. */
	private String decifrar(String cifrado) {
		try {
			Cipher cifra = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cifra.init(Cipher.DECRYPT_MODE, new SecretKeySpec(servidor.chaveCripto().getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(servidor.ivCripto()));
			return new String(cifra.doFinal(Base64.getMimeDecoder().decode(cifrado.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The markers of a static-map URL in each provider's form: Google markers=[icon:url|]lat,lon
	 * and size=WxH; Mapbox url-<icon>(lon,lat) or pin-s(lon,lat) overlays then /auto/WxH; HERE
	 * poi=lat,lon,lat,lon.. with w and h. A marker whose icon names a pin is drawn as that pin.
	 */
	private Conteudo mapaEstatico(URI uri) {
		String raw = uri.getRawPath().substring("/mapa-estatico/".length());
		String provedor = raw.contains("/") ? raw.substring(0, raw.indexOf('/')) : raw;
		List<double[]> pontos = new ArrayList<>();
		List<Color> cores = new ArrayList<>();
		int largura = 0, altura = 0;
		// Google Static Maps draws real map imagery, honours center, zoom and maptype, and fetches
		// a custom marker icon from its URL. This stub reads only size and markers and ignores
		// every other parameter. It never fetches an icon: a marker naming PinOrigem.png is drawn
		// green, one naming PinDestino.png red, and any other blue.
		if (provedor.equals("google")) {
			for (String par : String.valueOf(uri.getRawQuery()).split("&")) {
				String valor = URLDecoder.decode(par.substring(par.indexOf('=') + 1), StandardCharsets.UTF_8);
				if (par.startsWith("size=") && valor.matches("\\d+x\\d+")) {
					largura = Integer.parseInt(valor.split("x")[0]);
					altura = Integer.parseInt(valor.split("x")[1]);
				} else if (par.startsWith("markers=")) {
					Color cor = cor(valor, MARCADOR);
					for (String parte : valor.split("\\|")) {
						Matcher m = PONTO.matcher(parte);
						if (m.matches())
							marcar(pontos, cores, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), cor);
					}
				}
			}
		} else if (provedor.equals("mapbox")) {
			// The Mapbox Static Images API draws the named style's basemap and accepts an @2x
			// suffix on the size. Here the style segments are ignored, and a size such as
			// 600x400@2x fails the WxH check with a 400. The points are always fitted to the
			// picture, whatever centre or zoom the path gives.
			String[] partes = raw.split("/");
			if (partes.length < 4 || !partes[partes.length - 1].matches("\\d+x\\d+"))
				throw new Falha(400, "Mapa inválido.");
			largura = Integer.parseInt(partes[partes.length - 1].split("x")[0]);
			altura = Integer.parseInt(partes[partes.length - 1].split("x")[1]);
			Matcher m = SOBREPOSICAO.matcher(partes[1]);
			while (m.find())
				marcar(pontos, cores, Double.parseDouble(m.group(3)), Double.parseDouble(m.group(2)),
						cor(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), MARCADOR));
		} else if (provedor.equals("here") || provedor.equals("here-app")) {
			java.util.Map<String, String> q = Servidor.consulta(uri.getRawQuery());
			String[] v = q.getOrDefault("poi", "").split(",");
			for (int i = 0; i + 1 < v.length; i += 2)
				marcar(pontos, cores, Double.parseDouble(v[i]), Double.parseDouble(v[i + 1]), Color.BLACK);
			largura = Integer.parseInt(q.getOrDefault("w", "0"));
			altura = Integer.parseInt(q.getOrDefault("h", "0"));
		} else {
			throw new Falha(404, "Recurso não encontrado.");
		}
		if (largura < 1 || altura < 1 || largura > 2048 || altura > 2048)
			throw new Falha(400, "Tamanho de mapa inválido.");
		return png(mapa(largura, altura, pontos, cores));
	}

	private static Color cor(String marcador, Color padrao) {
		return marcador.contains("PinOrigem.png") ? ORIGEM : marcador.contains("PinDestino.png") ? DESTINO : padrao;
	}

	private static void marcar(List<double[]> pontos, List<Color> cores, double lat, double lon, Color cor) {
		pontos.add(new double[]{lat, lon});
		cores.add(cor);
	}

	/** A plain grid with the points fitted in (at least 0.01 degree across), each drawn as a pin standing on it. */
	private static BufferedImage mapa(int largura, int altura, List<double[]> pontos, List<Color> cores) {
		// Google and Mapbox place markers on a Web Mercator map. This stub instead spaces latitude
		// and longitude linearly, with one scale for both, over a plain grid with no map beneath
		// it.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (double[] p : pontos) {
			minLat = Math.min(minLat, p[0]);
			maxLat = Math.max(maxLat, p[0]);
			minLon = Math.min(minLon, p[1]);
			maxLon = Math.max(maxLon, p[1]);
		}
		double cLat = pontos.isEmpty() ? 0 : (minLat + maxLat) / 2, cLon = pontos.isEmpty() ? 0 : (minLon + maxLon) / 2;
		int util = Math.max(altura - 60, 1);
		double escala = Math.max(Math.max((maxLat - minLat) / util, (maxLon - minLon) / largura) * 1.25, 0.01 / Math.min(largura, util));
		BufferedImage img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = desenho(img);
		g.setColor(new Color(0xEEF1E8));
		g.fillRect(0, 0, largura, altura);
		g.setColor(new Color(0xD0D5C8));
		for (int x = 0; x < largura; x += 32)
			g.drawLine(x, 0, x, altura);
		for (int y = 0; y < altura; y += 32)
			g.drawLine(0, y, largura, y);
		for (int i = 0; i < pontos.size(); i++) {
			double x = largura / 2.0 + (pontos.get(i)[1] - cLon) / escala;
			double y = 60 + util / 2.0 - (pontos.get(i)[0] - cLat) / escala;
			pino(g, x, y, cores.get(i));
		}
		return img;
	}

	private static Graphics2D desenho(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/** A map pin whose point is at (x, y): a round head over a tapered foot, with a white dot. */
	private static void pino(Graphics2D g, double x, double y, Color cor) {
		Path2D pe = new Path2D.Double();
		pe.moveTo(x, y);
		pe.lineTo(x - 14, y - 36);
		pe.lineTo(x + 14, y - 36);
		pe.closePath();
		g.setColor(cor);
		g.fill(pe);
		g.fill(new Ellipse2D.Double(x - 20, y - 60, 40, 40));
		g.setColor(Color.WHITE);
		g.fill(new Ellipse2D.Double(x - 7, y - 47, 14, 14));
	}

	private static Conteudo png(BufferedImage img) {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", saida);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Conteudo(200, "image/png", saida.toByteArray());
	}
}
