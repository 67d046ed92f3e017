package delicacy.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class MapUtils {
	/**
	 * Values may be maps, lists, strings, numbers, booleans or null.
	 */
	public static String toJSON(Map map) {
		return __gson.toJson(map);
	}

	/**
	 * A JSON string literal, quotes included.
	 */
	static String quote(String value) {
		return __gson.toJson(value);
	}

	/**
	 * serializeNulls keeps null map values as null members; disableHtmlEscaping leaves characters
	 * such as <, > and & as they are.
	 */
	private static final Gson __gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
}
