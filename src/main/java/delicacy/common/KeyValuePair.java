/*
 * Holds a key, a value and a condition as strings, and converts them to and from the JSON and map
 * forms that GenericBase declares.
 */
package delicacy.common;

import java.util.Map;

public class KeyValuePair extends GenericBase {
	/**
	 * @return the key
	 */
	public String getKey() {
		return __key;
	}

	/**
	 * @param value
	 *            the key to set
	 */
	public void setKey(String value) {
		__key = value;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return __value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		__value = value;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return __condition;
	}

	/**
	 * @param value
	 *            the condition to set
	 */
	public void setCondition(String value) {
		__condition = value;
	}

	private String __key = null;
	private String __value = null;
	private String __condition = null;

	/**
	 * Only the non-null fields are written. count tells __wrapString how many fields were written
	 * before the current one.
	 */
	@Override
	public String toJSONString() {
		int count=0;
		StringBuilder sb=new StringBuilder();
		if(__key != null)
			sb.append(__wrapString(count++, "key", __key));
		if(__value != null)
			sb.append(__wrapString(count++, "value", __value));
		if(__condition != null)
			sb.append(__wrapString(count++, "condition", __condition));
		return sb.toString();
	}

	/**
	 * A missing or null entry leaves its field unchanged. Other values are stored through
	 * String.valueOf, so a number becomes its text.
	 */
	@Override
	public void setDataFromMap(Map<String, Object> values) {
		Object val = values.get("key");
		if(val != null)
			setKey(String.valueOf(val));
		val = values.get("value");
		if(val != null)
			setValue(String.valueOf(val));
		val = values.get("condition");
		if(val != null)
			setCondition(String.valueOf(val));
	}
}
