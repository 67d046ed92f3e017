/*
 * Checks BaseCollection's JSON envelope. Rows, paging numbers and a user-data map must survive
 * toJSON followed by setDataFromJSON, and an error message must produce a failing status. It also
 * checks that JSONParser rejects malformed text with ParseException.
 */
package delicacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import delicacy.common.json.JSONParser;
import delicacy.common.json.ParseException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BaseCollectionTest {

	/**
	 * Builds a KeyValuePair from its three strings; the condition may be null.
	 */
	private static KeyValuePair pair(String key, String value, String condition) {
		KeyValuePair p = new KeyValuePair();
		p.setKey(key);
		p.setValue(value);
		p.setCondition(condition);
		return p;
	}

	@Test
	public void jsonRoundTripKeepsRowsPagingAndUserData() throws Exception {
		BaseCollection<KeyValuePair> out = new BaseCollection<>();
		// The values hold a quote, a tab and a backslash, which JSON must escape, so the round
		// trip checks that they are escaped on output and restored on input.
		out.setCollections(Arrays.asList(pair("1", "say \"hi\"\tnow", "c"), pair("2", "back\\slash", null)));
		out.setCurrentPage(2);
		out.setPageLines(10);
		out.setTotalPages(3);
		out.setTotalLines(25);
		out.setRecordNumber(2);
		Map<String, Object> user = new HashMap<>();
		user.put("name", "x");
		// The list mixes a Long, a boolean and null; a Long is used because the parser returns
		// integral numbers as Long, so the parsed map can equal the original.
		user.put("list", Arrays.asList(1L, true, null));
		out.setUserData(user);

		BaseCollection<KeyValuePair> in = new BaseCollection<>();
		// KeyValuePair::new supplies a fresh bean for each parsed row.
		in.setDataFromJSON(KeyValuePair::new, out.toJSON(null));

		List<KeyValuePair> rows = in.getCollections();
		assertEquals(2, rows.size());
		assertEquals("say \"hi\"\tnow", rows.get(0).getValue());
		assertEquals("c", rows.get(0).getCondition());
		assertEquals("back\\slash", rows.get(1).getValue());
		assertNull(rows.get(1).getCondition());
		assertEquals(2, in.getCurrentPage());
		assertEquals(10, in.getPageLines());
		assertEquals(3, in.getTotalPages());
		assertEquals(25, in.getTotalLines());
		assertEquals(2, in.getRecordNumber());
		// A null message to toJSON is read back as status 0 with message "success".
		assertEquals(0, in.getStatus());
		assertEquals("success", in.getMessage());
		assertEquals(user, in.getUserData());
		// generateDataJSON is expected to produce only the rows, as a JSON array of two elements.
		assertEquals(2, ((List<?>) new JSONParser(new StringReader(out.generateDataJSON())).parse()).size());
	}

	@Test
	public void errorEnvelopeCarriesStatusAndEscapedMessage() throws Exception {
		BaseCollection<KeyValuePair> in = new BaseCollection<>();
		// escapeString escapes the newline and leaves the quotes; the message read back keeps the
		// newline, has no quotes, and comes with status -1.
		in.setDataFromJSON(null, new BaseCollection<KeyValuePair>().toJSON(GenericBase.escapeString("bad \"x\"\nline")));
		assertEquals(-1, in.getStatus());
		assertEquals("bad x\nline", in.getMessage());
	}

	@Test
	public void malformedJsonThrowsParseException() {
		// Three broken texts: input that stops after a colon, a missing colon, and a trailing
		// comma followed by extra characters; the strict parser must reject each one.
		for (String text : new String[] { "{\"a\":", "{\"a\" 1}", "[1,]x" }) {
			try {
				new JSONParser(new StringReader(text)).parse();
				fail(text);
			} catch (ParseException expected) {
			}
		}
	}
}
