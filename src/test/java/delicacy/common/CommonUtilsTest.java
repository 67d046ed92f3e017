/*
 * Checks three helpers: replaceNullParameterSQL, which rewrites conditions whose bound value is
 * null; getQueryMap, which parses a query string; and TimeSpanCalculator, which measures time
 * between marks.
 */
package delicacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import delicacy.date.util.TimeSpanCalculator;

import org.junit.Test;

public class CommonUtilsTest {

	/**
	 * Puts the same select in front of both texts, so each case shows only the where clause before
	 * and after the rewrite.
	 */
	private static void rewrites(String expected, String where, Object... args) {
		assertEquals("select * from t where " + expected, CommonUtils.replaceNullParameterSQL("select * from t where " + where, args));
	}

	@Test
	public void nullParametersDropTheirConditions() {
		// A null argument turns its comparison into 1=1 under and, but into 1<>1 inside an or
		// group, so the rest of the group still decides; a between with one null bound keeps the
		// other, so (null, 5) gives d < ?.
		rewrites("1=1 and b = ?", "a = ? and b = ?", null, 1);
		rewrites("a >= ? and 1=1", "a >= ? and b <> ?", 1, null);
		rewrites("1=1 and 1=1", "a like ? and b not like ?", null, null);
		rewrites("1=1", "d between ? and ?", null, null);
		rewrites("d < ?", "d between ? and ?", null, 5);
		rewrites("d >= ?", "d between ? and ?", 5, null);
		rewrites("(1=1 or 1<>1 or 1<>1) and e = ?", "(a = ? or b = ? or c = ?) and e = ?", null, null, null, 1);
		rewrites("(1<>1 or b = ?) and e = ?", "(a = ? or b = ?) and e = ?", null, 2, 1);
		rewrites("(a = ? or 1<>1) and e = ?", "(a = ? or b = ?) and e = ?", 1, null, 1);
		// in lists are kept whatever their arguments, but they still use up their placeholders, so
		// the third argument, null, turns e = ? into 1=1.
		rewrites("d in (?, ?) and 1=1", "d in (?, ?) and e = ?", null, 2, null);
		rewrites("d in (?,?)", "d in (?,?)", 1, null);
		// Columns are matched whole, so the null for a = ? does not touch ba = ?.
		rewrites("ba = ? and 1=1", "ba = ? and a = ?", 1, null);
		rewrites("1=1 and b = ?", "a != ? and b = ?", null, 1);
		// The limit and offset placeholders also take arguments, but they stay in place even when
		// those are null.
		rewrites("1=1 limit ? offset ?", "a = ? limit ? offset ?", null, null, null);
	}

	@Test
	public void queryMapKeepsOnlyNameValuePairs() {
		// Only pairs with exactly one = are kept: b has none and x=y=z has two. For a repeated
		// name the last value wins, so c is 3.
		assertEquals("{a=1, c=3}", new java.util.TreeMap<>(CommonUtils.getQueryMap("a=1&b&x=y=z&c=2&c=3")).toString());
		assertEquals(0, CommonUtils.getQueryMap(" ").size());
	}

	@Test
	public void timeSpanMeasuresFromTheLatestMark() throws InterruptedException {
		TimeSpanCalculator tsc = new TimeSpanCalculator();
		tsc.recordTime();
		// The first mark reports 0, and each later getLastTime gives the milliseconds since the
		// previous mark, so an immediate second mark reports less than 20.
		assertEquals(0, tsc.getLastTime());
		Thread.sleep(20);
		tsc.recordTime();
		long first = tsc.getLastTime();
		tsc.recordTime();
		long second = tsc.getLastTime();
		assertTrue(first >= 20 && second < 20);
	}
}
