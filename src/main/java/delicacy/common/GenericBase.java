package delicacy.common;

import java.util.Map;

/**
 * Base of every bean: converts itself to a JSON object and fills itself from a parsed JSON map.
 */
public abstract class GenericBase {

	/**
	 * An object with no members set comes out as "{}".
	 */
	public String toJSON() {
		return "{" + toJSONString() + "}";
	}

	/**
	 * The members of the JSON object, without the braces.
	 */
	public abstract String toJSONString();

	public abstract void setDataFromMap(Map<String, Object> values);

	/**
	 * Reads parsed JSON and JDBC values: numbers as they are, anything else through its text.
	 */
	public static int __getInt(Object value) {
		// Parsed JSON gives Long or Double, which take this branch; a Double is cut down, so 2.7
		// gives 2.
		if (value instanceof Number)
			return ((Number) value).intValue();
		// Text such as "12" parses; null becomes "null" here, so it throws NumberFormatException,
		// as does any non-integer text.
		return Integer.parseInt(String.valueOf(value));
	}

	public static String __getString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * One "name":"value" member, led by a comma when members were written before it.
	 */
	protected String __wrapString(int count, String name, String value) {
		// Only count 0 leaves out the comma, so callers must raise count after each member they
		// write.
		return (count > 0 ? "," : "") + "\"" + name + "\":" + MapUtils.quote(value);
	}

	/**
	 * Escapes the control characters that JSON text may not hold, and only those, so that text
	 * which is already JSON stays as it is.
	 */
	public static String escapeString(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}
}
