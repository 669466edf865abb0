package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Stand-in server, its state: the data file's top-level arrays are named collections of records
 * whose keys are the app's JSON field names; its top-level objects are settings. Records are
 * changed in place. Dates are text in the app's format, yyyy-MM-dd'T'HH:mm:ss, local time.
 */
final class Dados {

	static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final JsonObject raiz;
	private final Map<String, Long> ultimosIds = new HashMap<>();

	Dados(Path arquivo) throws IOException {
		raiz = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	JsonArray lista(String nome) {
		if (!raiz.has(nome))
			raiz.add(nome, new JsonArray());
		return raiz.getAsJsonArray(nome);
	}

	JsonObject ajuste(String nome) {
		return raiz.getAsJsonObject(nome);
	}

	List<JsonObject> filtrar(String nome, Predicate<JsonObject> condicao) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : lista(nome))
			if (condicao.test(e.getAsJsonObject()))
				r.add(e.getAsJsonObject());
		return r;
	}

	JsonObject achar(String nome, String campo, long id) {
		for (JsonElement e : lista(nome))
			if (num(e.getAsJsonObject(), campo) == id)
				return e.getAsJsonObject();
		return null;
	}

	/** The record with that id, else a 404 failure with the message. */
	JsonObject exigir(String nome, String campo, long id, String mensagem) {
		JsonObject r = achar(nome, campo, id);
		if (r == null)
			throw new Servidor.Falha(404, mensagem);
		return r;
	}

	/** The campo + "Desc" text of the record whose campo + "ID" is id, else null. */
	String descricao(String nome, String campo, long id) {
		JsonObject r = achar(nome, campo + "ID", id);
		return r != null ? txt(r, campo + "Desc") : null;
	}

	/** Stores the record under a new id of that field (ids are never reused) and returns it. */
	JsonObject inserir(String nome, String campo, JsonObject registro) {
		registro.addProperty(campo, novoId(nome, campo, () -> {
			long maior = 0;
			for (JsonElement e : lista(nome))
				maior = Math.max(maior, num(e.getAsJsonObject(), campo));
			return maior;
		}));
		lista(nome).add(registro);
		return registro;
	}

	/** The next id of the key; the first call starts after the highest one the seed data holds. */
	long novoId(String nome, String campo, LongSupplier maiorInicial) {
		long id = ultimosIds.computeIfAbsent(nome + "." + campo, k -> maiorInicial.getAsLong()) + 1;
		ultimosIds.put(nome + "." + campo, id);
		return id;
	}

	boolean remover(String nome, String campo, long id) {
		JsonObject r = achar(nome, campo, id);
		return r != null && lista(nome).remove(r);
	}

	static String agora() {
		return LocalDateTime.now().format(FORMATO);
	}

	static LocalDateTime data(JsonObject o, String campo) {
		String t = txt(o, campo);
		return t == null || t.isEmpty() ? null : LocalDateTime.parse(t, FORMATO);
	}

	static long num(JsonObject o, String campo) {
		JsonElement e = o.get(campo);
		return e == null || e.isJsonNull() ? 0 : e.getAsLong();
	}

	static double dec(JsonObject o, String campo) {
		JsonElement e = o.get(campo);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	static boolean bool(JsonObject o, String campo) {
		JsonElement e = o.get(campo);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	static String txt(JsonObject o, String campo) {
		JsonElement e = o.get(campo);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** A new object with the named fields of the source (null where absent). */
	static JsonObject copiar(JsonObject origem, String... campos) {
		JsonObject r = new JsonObject();
		for (String c : campos) {
			JsonElement e = origem.get(c);
			r.add(c, e == null ? JsonNull.INSTANCE : e.deepCopy());
		}
		return r;
	}

	/** An object from key/value pairs; values are JSON elements, strings, numbers, booleans or null. */
	static JsonObject obj(Object... chaveValor) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < chaveValor.length; i += 2)
			r.add((String) chaveValor[i], elemento(chaveValor[i + 1]));
		return r;
	}

	static JsonElement elemento(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof List) {
			JsonArray a = new JsonArray();
			for (Object item : (List<?>) v)
				a.add(elemento(item));
			return a;
		}
		return new JsonPrimitive(v.toString());
	}

	/** Great-circle distance in km. */
	static double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double arredondar(double valor) {
		return Math.round(valor * 100) / 100.0;
	}
}
