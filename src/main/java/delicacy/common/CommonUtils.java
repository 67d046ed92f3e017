/*
 * Static helpers for a servlet-based data layer: reading request bodies, query strings and client
 * addresses, and rewriting SQL whose placeholder parameters are null. replaceNullParameterSQL asks
 * findTokenReplacement to match the '?' placeholders, in order, with the parameter array.
 * findPreviousToken and findNextToken cut lower-cased words at the separators that canSkip
 * accepts. Null comparisons and LIKE clauses become 1=1 or 1<>1, and BETWEEN clauses may be
 * narrowed to one bound. The edits are applied from the end of the string backwards.
 */
package delicacy.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class CommonUtils {
	public static final int BUFF_LENGTH = 4 * 1024;

	/**
	 * Returns the first of catalina.base, jetty.base, catalina.home and jetty.home that is set as
	 * a system property, or null when none is set.
	 */
	public static String getSystemBasePath() {
		String path = System.getProperty("catalina.base");
		if (path == null)
			path = System.getProperty("jetty.base");
		if (path == null)
			path = System.getProperty("catalina.home");
		if (path == null)
			path = System.getProperty("jetty.home");
		return path;
	}

	/**
	 * A pair counts only if it splits on '=' into exactly two parts. So "a=1&b&c=" yields only
	 * {a=1}, since split drops the empty part after "c=". Values are stored without
	 * percent-decoding, and a repeated name keeps its last value.
	 */
	public static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.trim().length() == 0)
			return map;

		String[] params = query.split("&");
		if (params == null)
			return map;

		for (String param : params) {
			String[] keyvalue = param.split("=");
			if (keyvalue == null || keyvalue.length != 2)
				continue;
			String name = keyvalue[0];
			String value = keyvalue[1];
			map.put(name, value);
		}
		return map;
	}

	/**
	 * Reads the whole body through the request's reader, 4096 chars at a time, and closes the
	 * reader even on failure.
	 */
	public static String getRequestContent(HttpServletRequest req) throws ServletException, IOException {
		char[] buff = new char[BUFF_LENGTH];
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = req.getReader()) {
			int len = 0;
			while ((len = br.read(buff)) > 0) {
				sb.append(buff, 0, len);
			}
		}
		return sb.toString();
	}

	/**
	 * Gives the type codes that ConditionDescription.generateConditionString switches on, ignoring
	 * case: 1 for BETWEEN, 2 for IN, 0 for anything else. value must not be null.
	 */
	public static int getConditionType(String value) {
		if (value.equalsIgnoreCase("BETWEEN")) {
			return 1;
		} else if (value.equalsIgnoreCase("IN")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Tokenizer separators: whitespace, parentheses and commas end a word and are never part of
	 * one.
	 */
	public static boolean canSkip(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '(' || ch == ')' || ch == ',';
	}

	public static boolean isRelationOperator(char ch) {
		return ch == '>' || ch == '=' || ch == '<' || ch == '!';
	}

	/**
	 * Gives one digit per parameter, 0 for null and 1 otherwise, so (5, null, "x") gives "101".
	 */
	public static String generateParameterKey(Object... parameters) {
		StringBuilder sb = new StringBuilder();
		for (Object parameter : parameters) {
			sb.append(parameter == null ? 0 : 1);
		}
		return sb.toString();
	}

	/**
	 * Returns the first 1<>1 entry tagged with this parameter index, or null.
	 */
	public static TokenPosition findORTokens(List<TokenPosition> list, int index) {
		for (TokenPosition pp : list) {
			if (pp.getReplacedToken().equals("1<>1") && pp.getParameterIndex() == index)
				return pp;
		}
		return null;
	}

	/**
	 * 将所有会导致查询结果为空的解决掉
	 */
	public static String replaceNullParameterSQL(String sql, Object[] parameters) {
		List<TokenPosition> res = findTokenReplacement(sql, parameters);
		for (TokenPosition pp : res) {
			// This finds the head of an OR chain, which is not after "or" but followed by "or". It
			// walks consecutive parameter indexes until a term isn't followed by "or". If every
			// term was falsified, the head turns true, so the chain does not empty the result. "a
			// = ? or b = ?" gives "1=1 or 1<>1" with (null, null), and "1<>1 or b = ?" with (null,
			// 5).
			if (pp.getReplacedToken().equals("1<>1") && !pp.getPreviousToken().equals("or") && pp.getNextToken() != null && pp.getNextToken().equals("or")) {
				boolean found = false;
				TokenPosition pp1 = pp;
				do {
					pp1 = findORTokens(res, pp1.getParameterIndex() + 1);
					if (pp1 == null)
						break;
				} while (pp1.getNextToken() != null && pp1.getNextToken().equals("or"));
				if (pp1 != null)
					found = true;

				if (found)
					pp.setReplacedToken("1=1");
			}
		}
		List<TokenPosition> tokens = new ArrayList<TokenPosition>();
		// Insertion sort by start position, last first, so that replacing one token leaves the
		// positions of the tokens still to replace unchanged.
		for (TokenPosition tp : res) {
			boolean found = false;
			int idx = 0;
			for (TokenPosition t : tokens) {
				if (tp.getStartIndex() > t.getStartIndex()) {
					tokens.add(idx, tp);
					found = true;
					break;
				}
				idx++;
			}
			if (!found)
				tokens.add(tp);
		}
		for (TokenPosition tp : tokens) {
			sql = sql.substring(0, tp.getStartIndex()) + tp.getReplacedToken() + sql.substring(tp.getEndIndex() + 1);
		}
		return sql;
	}

	/**
	 * 将所有参数为null的表达式替换掉
	 */
	public static List<TokenPosition> findTokenReplacement(String sql, Object[] parameters) {
		// Parameter i is matched with the i-th '?', found after the end of the last handled token.
		// Non-null parameters only move the search past their placeholder.
		List<TokenPosition> tokens = new ArrayList<TokenPosition>();

		TokenPosition token = new TokenPosition();
		char searchBy = '?';
		int index = 0;
		int replaceType = -1;
		TokenPosition tp = null;
		TokenPosition tp1 = null;
		TokenPosition lowToken = null;
		TokenPosition highToken = null;
		for (int ii = 0; ii < parameters.length; ii++) {
			if (parameters[ii] != null) {
				index = sql.indexOf(searchBy, token.getEndIndex() + 1);
				if (index < 0)
					break;

				tp1 = findNextToken(sql, index);
				token = tp1;
				continue;
			}

			// 向前和向后分别找到所有的标记符
			index = sql.indexOf(searchBy, token.getEndIndex() + 1);
			if (index < 0)
				break;

			tp1 = findNextToken(sql, index);
			index--;
			// Stops at '(' and ',' so that the IN-list check below can see them.
			while (canSkip(sql.charAt(index)) && sql.charAt(index) != '(' && sql.charAt(index) != ',') {
				index--;
			}

			// 如果前面是关系运算符号，则替换整个比较表达式
			if (isRelationOperator(sql.charAt(index))) {
				// 找到第一个表达式
				while (isRelationOperator(sql.charAt(index))) {
					index--;
				}
				// tp is the word left of the operator, so the entry spans column to '?'.
				tp = findPreviousToken(sql, index);

				// 构造一个新的表达式
				token = new TokenPosition();
				token.setStartIndex(tp.getStartIndex());
				token.setEndIndex(tp1.getEndIndex());
				token.setToken(sql.substring(token.getStartIndex(), token.getEndIndex() + 1));

				// 需要向前或同时向后查看一个标记符
				tp1 = findNextToken(sql, tp1.getEndIndex() + 1);
				tp = findPreviousToken(sql, tp.getStartIndex() - 1);
				// A neighbour of "or" gets false and any other clause gets true, so the clause
				// drops out of either kind of chain. "where a = ? and b > ?" with (null, 5) gives
				// "where 1=1 and b > ?".
				if (tp.getToken().equals("or") || (tp1 != null && tp1.getToken().equals("or")))
					token.setReplacedToken("1<>1");
				else
					token.setReplacedToken("1=1");
				token.setPreviousToken(tp.getToken());
				token.setNextToken(tp1 == null ? null : tp1.getToken());
				token.setParameterIndex(ii);
				tokens.add(token);
				continue;
			}

			// A '(' or ',' before the placeholder marks an IN or argument list, which is left as
			// is.
			if (sql.charAt(index) == ',' || sql.charAt(index) == '(') {
				token = tp1;
				continue;
			}

			tp = findPreviousToken(sql, index);
			// For LIKE the span starts one word further back, or two with NOT, as in "name not
			// like ?".
			if (tp.getToken().equals("like")) {
				tp = findPreviousToken(sql, tp.getStartIndex() - 1);
				if (tp.getToken().equals("not"))
					tp = findPreviousToken(sql, tp.getStartIndex() - 1);
				token = new TokenPosition();
				token.setStartIndex(tp.getStartIndex());
				token.setEndIndex(tp1.getEndIndex());
				token.setToken(sql.substring(token.getStartIndex(), token.getEndIndex() + 1));

				tp1 = findNextToken(sql, tp1.getEndIndex() + 1);
				tp = findPreviousToken(sql, tp.getStartIndex() - 1);
				if (tp.getToken().equals("or") || (tp1 != null && tp1.getToken().equals("or")))
					token.setReplacedToken("1<>1");
				else
					token.setReplacedToken("1=1");
				token.setPreviousToken(tp.getToken());
				token.setNextToken(tp1 == null ? null : tp1.getToken());
				token.setParameterIndex(ii);
				tokens.add(token);
			} else {
				tp1 = tp;
				lowToken = null;
				highToken = null;
				replaceType = -1;
				// 后面是参数，所以可能是use 了between
				switch (tp.getToken()) {
				// This '?' is the low bound. The next three tokens are it, "and" and the high '?'.
				// If the high parameter is also null, the clause is removed. Otherwise it becomes
				// "col < ?". ii++ consumes the high parameter, which must follow in the array.
				case "between":
					// 寻找BETWEEN之前的token
					tp = findPreviousToken(sql, tp.getStartIndex() - 1);

					// 寻找下面的三个token
					for (int i = 0; i < 3; i++) {
						tp1 = findNextToken(sql, tp1.getEndIndex() + 1);
						if (i == 0)
							lowToken = tp1;
						if (i == 2)
							highToken = tp1;
					}

					// 看看输入的数据是否存在null的问题
					if (parameters[ii + 1] == null)
						replaceType = 0;
					else
						replaceType = 1;
					ii++;
					break;
				// A '?' after AND is the high bound of a BETWEEN whose low bound was not null,
				// since a null low bound is handled above. Three words back is the column, so "d
				// between ? and ?" with (x, null) gives "d >= ?".
				case "and":
					//寻找AND之后的表达式
					tp1 = findNextToken(sql, tp.getEndIndex() + 1);
					highToken=tp1;
					//寻找AND之前的表达式
					for(int i = 0; i < 3; i++) {
						tp = findPreviousToken(sql, tp.getStartIndex() - 1);
						if(i==0)
							lowToken=tp;
					}
					replaceType= 2;
					break;
				default:
					// Any other word before the placeholder (a limit, an offset) leaves it
					// unchanged, as in an IN list.
					token = findNextToken(sql, tp.getEndIndex() + 1);
					continue;
				}

				// 构造一个新的表达式
				token = new TokenPosition();
				token.setStartIndex(tp.getStartIndex());
				token.setEndIndex(tp1.getEndIndex());
				token.setToken(sql.substring(token.getStartIndex(), token.getEndIndex() + 1));

				switch (replaceType) {
				case 0:
					// 需要向前或同时向后查看一个标记符
					tp1 = findNextToken(sql, tp1.getEndIndex() + 1);
					tp = findPreviousToken(sql, tp.getStartIndex() - 1);
					if (tp.getToken().equals("or") || (tp1 != null && tp1.getToken().equals("or")))
						token.setReplacedToken("1<>1");
					else
						token.setReplacedToken("1=1");
					token.setPreviousToken(tp.getToken());
					token.setNextToken(tp1 == null ? null : tp1.getToken());
					token.setParameterIndex(ii - 1);
					break;
				case 1:
					token.setReplacedToken(String.format("%1$s < %2$s", tp.getToken(), highToken.getToken()));
					break;
				case 2:
					token.setReplacedToken(String.format("%1$s >= %2$s", tp.getToken(), lowToken.getToken()));
					break;
				}
				tokens.add(token);
			}
		}
		return tokens;
	}

	/**
	 * Skips separators leftwards, then collects the word ending there, lower-cased, with inclusive
	 * offsets: "ab cd" from 4 gives "cd" at 3 to 4. Returns null if nothing precedes it.
	 */
	public static TokenPosition findPreviousToken(String source, int index) {
		if (index < 0)
			return null;

		while (index >= 0 && canSkip(source.charAt(index)))
			index--;
		if (index < 0)
			return null;

		TokenPosition tp = new TokenPosition();
		tp.setEndIndex(index);
		StringBuilder sb = new StringBuilder();
		while (index >= 0 && !canSkip(source.charAt(index))) {
			sb.insert(0, Character.toLowerCase(source.charAt(index)));
			index--;
		}
		tp.setStartIndex(index < 0 ? 0 : index + 1);
		tp.setToken(sb.toString());
		return tp;
	}

	/**
	 * Mirror scan rightwards: "ab cd" from 2 gives "cd" at 3 to 4.
	 */
	public static TokenPosition findNextToken(String source, int index) {
		if (index >= source.length())
			return null;

		while (index < source.length() && canSkip(source.charAt(index)))
			index++;
		if (index >= source.length())
			return null;

		TokenPosition tp = new TokenPosition();
		tp.setStartIndex(index);
		StringBuilder sb = new StringBuilder();
		while (index < source.length() && !canSkip(source.charAt(index))) {
			sb.append(Character.toLowerCase(source.charAt(index)));
			index++;
		}
		tp.setEndIndex(index >= source.length() ? source.length() - 1 : index - 1);
		tp.setToken(sb.toString());
		return tp;
	}

	/**
	 * Takes the first of these headers that is present, non-empty and not "unknown", then falls
	 * back to the connection's remote address.
	 */
	public static String getRemoteAddress(HttpServletRequest request) {
		String ip = request.getHeader("x-forwarded-for");
		if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
			ip = request.getHeader("Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
			ip = request.getRemoteAddr();
		}
		return ip;
	}
}
