package br.com.wellaren.cluberlibrary.prestador.util;

import org.json.JSONObject;

/**
 * Optional ids for request bodies, so a missing id is sent as JSON null instead of being left
 * out.
 */
public class JsonUtil {

    /**
     * For a params map: null stays null, which the JSON body built from the map sends as null.
     */
    public static String getStringFromNullable(Long value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * For JSONObject.put, which drops a key whose value is null: null becomes JSONObject.NULL.
     */
    public static Object getObjectFromNullable(Long value) {
        return value == null ? JSONObject.NULL : value;
    }
}
