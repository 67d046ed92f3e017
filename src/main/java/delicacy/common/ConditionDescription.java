package delicacy.common;

/**
 * Describes one query condition and renders it as SQL with '?' placeholders for binding.
 */
public class ConditionDescription {

	/**
	 * @description 只有在ConditionType为IN时才会用到
	 * @return the parameterNumber
	 */
	public int getParameterNumber() {
		return __parameterNumber;
	}

	/**
	 * @param value
	 *            the parameterNumber to set
	 */
	public void setParameterNumber(int value) {
		__parameterNumber = value;
	}

	/**
	 * @return the conditionType
	 */
	public int getConditionType() {
		return __conditionType;
	}

	/**
	 * @param value
	 *            the conditionType to set
	 */
	public void setConditionType(int value) {
		__conditionType = value;
	}

	/**
	 * @return the conditionString
	 */
	public String getConditionString() {
		return __conditionString;
	}

	/**
	 * @param value
	 *            the conditionString to set
	 */
	public void setConditionString(String value) {
		__conditionString = value;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return __columnName;
	}

	/**
	 * @param value
	 *            the columnName to set
	 */
	public void setColumnName(String value) {
		__columnName = value;
	}

	/**
	 * @return the relation
	 */
	public String getRelation() {
		return __relation;
	}

	/**
	 * @param value
	 *            the relation to set
	 */
	public void setRelation(String value) {
		__relation = value;
	}

	/**
	 * @return the args
	 */
	public Object[] getArguments() {
		return __args;
	}

	/**
	 * @param value
	 *            the args to set
	 */
	public void setArguments(Object[] value) {
		__args = value;
	}

	/**
	 * @return the freeMode
	 */
	public boolean getFreeMode() {
		return __isFreeMode;
	}

	/**
	 * @param value
	 *            the freeMode to set
	 */
	public void setFreeMode(boolean value) {
		__isFreeMode = value;
	}

	public String generateConditionString() {
		return this.generateConditionString(__columnName);
	}

	/**
	 * Type 1 renders "col op ? AND ? ", type 2 renders "col op (?,?,...) " with parameterNumber
	 * placeholders, and any other type renders "col op ? ".
	 */
	public String generateConditionString(String columnName) {
		StringBuilder sb = new StringBuilder();
		switch (__conditionType) {
		case 1:
			sb.append(columnName);
			sb.append(" ");
			sb.append(__conditionString);
			sb.append(" ");
			sb.append("?");
			sb.append(" AND ");
			sb.append("? ");
			break;
		case 2:
			sb.append(columnName);
			sb.append(" ");
			sb.append(__conditionString);
			sb.append(" (");
			for (int i = 0; i < __parameterNumber; i++) {
				if (i > 0)
					sb.append(",");
				sb.append("?");
			}
			sb.append(") ");
			break;
		default:
			sb.append(columnName );
			sb.append(" ");
			sb.append(__conditionString );
			sb.append(" ? ");
			break;
		}
		return sb.toString();
	}

	private int __parameterNumber = 0;
	private int __conditionType = 0;
	private String __conditionString;
	private String __columnName;
	/**
	 * Joins this condition to the previous one; the spaces around AND are part of the value.
	 */
	private String __relation = " AND ";
	private Object[] __args;

	private boolean __isFreeMode = false;
}
