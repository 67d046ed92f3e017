package delicacy.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

import java.io.Reader;

/**
 * Parses one JSON text: objects come back as Map&lt;String, Object&gt;, arrays as List&lt;Object&gt;,
 * numbers as Long or Double.
 */
public class JSONParser {
	public JSONParser(Reader reader) {
		__reader = reader;
	}

	public Object parse() throws ParseException {
		try {
			return __gson.fromJson(__reader, Object.class);
		} catch (JsonParseException ex) {
			// The parser's own message is carried over, so the caller still sees where the text
			// went wrong.
			throw new ParseException(ex.getMessage());
		}
	}

	private final Reader __reader;

	/**
	 * Strict parsing rejects lenient input such as trailing text; LONG_OR_DOUBLE makes 1 a Long
	 * and 1.5 a Double.
	 */
	private static final Gson __gson = new GsonBuilder().setStrictness(Strictness.STRICT)
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
}
