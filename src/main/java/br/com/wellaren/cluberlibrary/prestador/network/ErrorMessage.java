/*
 * Carries an error code and message, and converts between that pair and the JSON form
 * {"error":{"code":...,"message":...}} that VolleyController uses to report failures.
 */
package br.com.wellaren.cluberlibrary.prestador.network;

import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage {

	private int code;
	private String message;

	/**
	 * Default error: code 0 with an empty message, also returned whenever parsing fails.
	 */
	public ErrorMessage(){
		this(0, "");
	}

	public ErrorMessage(String message){
		this(0, message);
	}
	
	public ErrorMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ErrorMessage{" +
				"code=" + code +
				", message='" + message + '\'' +
				'}';
	}

	/**
	 * A null input, a missing "error" object or a missing code or message all throw inside the try
	 * block and end in the default ErrorMessage(0, ""). Errors are never propagated to the caller.
	 */
	public static ErrorMessage parseJSON(JSONObject jsonObject) {
		try {
			JSONObject jsonError = jsonObject.getJSONObject("error");
			if (jsonError != null)
				return new ErrorMessage(jsonError.getInt("code"), jsonError.getString("message"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new ErrorMessage();
	}

	/**
	 * Builds the same shape that parseJSON reads, so getJSON(404, "") parses back to code 404 with
	 * an empty message. The result is null only if put fails.
	 */
	public static JSONObject getJSON(int statusCode, String message) {
		try {
			JSONObject jsonError = new JSONObject();

			JSONObject error = new JSONObject();
			error.put("code", statusCode);
			error.put("message", message);
			jsonError.put("error", error);

			LogUtil.e("ErrorMessage", jsonError.toString());
			return jsonError;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
