package delicacy.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilsTest {

	private static void rewrites(String expected, String where, Object... args) {
		assertEquals("select * from t where " + expected, CommonUtils.replaceNullParameterSQL("select * from t where " + where, args));
	}

	@Test
	public void nullParametersDropTheirConditions() {
		rewrites("1=1 and b = ?", "a = ? and b = ?", null, 1);
		rewrites("a >= ? and 1=1", "a >= ? and b <> ?", 1, null);
		rewrites("1=1 and 1=1", "a like ? and b not like ?", null, null);
		rewrites("1=1", "d between ? and ?", null, null);
		rewrites("d < ?", "d between ? and ?", null, 5);
		rewrites("d >= ?", "d between ? and ?", 5, null);
		rewrites("(1=1 or 1<>1 or 1<>1) and e = ?", "(a = ? or b = ? or c = ?) and e = ?", null, null, null, 1);
		rewrites("(1<>1 or b = ?) and e = ?", "(a = ? or b = ?) and e = ?", null, 2, 1);
		rewrites("(a = ? or 1<>1) and e = ?", "(a = ? or b = ?) and e = ?", 1, null, 1);
		rewrites("d in (?, ?) and 1=1", "d in (?, ?) and e = ?", null, 2, null);
		rewrites("d in (?,?)", "d in (?,?)", 1, null);
	}
}
