/*
 * Holds the two filters used to look up domain definitions, a select id and a load-on-startup
 * flag, and converts them to and from JSON, leaving out null members.
 */
package delicacy.system.bean;

import delicacy.common.GenericCondition;

import java.util.Map;

/**
 * Condition of QueryDomainValue: a null member drops its part of the query.
 */
public class ConditionDomainValue extends GenericCondition {
	public String getSelectId() {
		return __selectId;
	}

	public void setSelectId(String value) {
		__selectId = value;
	}

	public Boolean getLoadOnStartup() {
		return __loadOnStartup;
	}

	public void setLoadOnStartup(Boolean value) {
		__loadOnStartup = value;
	}

	@Override
	public String toJSONString() {
		int count = 0;
		StringBuilder sb = new StringBuilder();
		if (__selectId != null)
			sb.append(__wrapString(count++, "selectId", __selectId));
		// The flag is written as a JSON string, "true" or "false", not as a boolean literal;
		// setDataFromMap accepts either form because it parses the value's text.
		if (__loadOnStartup != null)
			sb.append(__wrapString(count++, "loadOnStartup", String.valueOf(__loadOnStartup)));
		return sb.toString();
	}

	@Override
	public void setDataFromMap(Map<String, Object> values) {
		setSelectId(__getString(values.get("selectId")));
		// Unlike selectId, a missing flag leaves the current value untouched instead of resetting
		// it; any text other than "true", in any case, gives false.
		Object val = values.get("loadOnStartup");
		if (val != null)
			setLoadOnStartup(Boolean.valueOf(String.valueOf(val)));
	}

	private String __selectId = null;
	private Boolean __loadOnStartup = null;
}
