/*
 * Carries one domain definition: the table, key column, value column, optional condition column
 * and optional extra where text behind a select's options. It converts to and from JSON.
 * toJSONString writes only the members that are set, and setDataFromMap reads every member back as
 * text.
 */
package delicacy.system.bean;

import delicacy.common.GenericBase;

import java.util.Map;

/**
 * One column_domains row: which table and columns hold the options of a select.
 */
public class BaseDomainValue extends GenericBase {
	public String getSelectId() {
		return __selectId;
	}

	public void setSelectId(String value) {
		__selectId = value;
	}

	public String getTableName() {
		return __tableName;
	}

	public void setTableName(String value) {
		__tableName = value;
	}

	public String getKeyColumn() {
		return __keyColumn;
	}

	public void setKeyColumn(String value) {
		__keyColumn = value;
	}

	public String getValueColumn() {
		return __valueColumn;
	}

	public void setValueColumn(String value) {
		__valueColumn = value;
	}

	public String getConditionColumn() {
		return __conditionColumn;
	}

	public void setConditionColumn(String value) {
		__conditionColumn = value;
	}

	public String getAdditionalCondition() {
		return __additionalCondition;
	}

	public void setAdditionalCondition(String value) {
		__additionalCondition = value;
	}

	@Override
	public String toJSONString() {
		// count tracks how many members are already written, so __wrapString puts a comma before
		// every member but the first; with only tableName "t" and keyColumn "k" set, the result is
		// "tableName":"t","keyColumn":"k".
		int count = 0;
		StringBuilder sb = new StringBuilder();
		if (__selectId != null)
			sb.append(__wrapString(count++, "selectId", __selectId));
		if (__tableName != null)
			sb.append(__wrapString(count++, "tableName", __tableName));
		if (__keyColumn != null)
			sb.append(__wrapString(count++, "keyColumn", __keyColumn));
		if (__valueColumn != null)
			sb.append(__wrapString(count++, "valueColumn", __valueColumn));
		if (__conditionColumn != null)
			sb.append(__wrapString(count++, "conditionColumn", __conditionColumn));
		if (__additionalCondition != null)
			sb.append(__wrapString(count++, "additionalCondition", __additionalCondition));
		return sb.toString();
	}

	@Override
	public void setDataFromMap(Map<String, Object> values) {
		// Each member that is absent from the map, or mapped to null, becomes null and overwrites
		// any earlier value; non-string values keep their text, so a parsed 5L becomes "5".
		setSelectId(__getString(values.get("selectId")));
		setTableName(__getString(values.get("tableName")));
		setKeyColumn(__getString(values.get("keyColumn")));
		setValueColumn(__getString(values.get("valueColumn")));
		setConditionColumn(__getString(values.get("conditionColumn")));
		setAdditionalCondition(__getString(values.get("additionalCondition")));
	}

	/**
	 * Every member starts null, which toJSONString treats as absent.
	 */
	private String __selectId = null;
	private String __tableName = null;
	private String __keyColumn = null;
	private String __valueColumn = null;
	private String __conditionColumn = null;
	private String __additionalCondition = null;
}
