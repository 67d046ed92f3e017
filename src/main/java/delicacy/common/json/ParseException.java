package delicacy.common.json;

/**
 * Thrown for text that is not well-formed JSON.
 */
public class ParseException extends Exception {
	/**
	 * The message is passed on unchanged to the base exception.
	 */
	public ParseException(String message) {
		super(message);
	}
}
