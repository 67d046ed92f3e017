/*
 * Exercises the table layer through ItemTable against live databases. It covers saving, loading,
 * updating and deleting by key, batch saves that hand generated keys back, conditional and paged
 * queries, and the same steps on a MySQL connection. Oracle and SQL Server are checked only
 * through the SQL text and parameter binding they produce. Before every test, test_items is
 * recreated on the thread's default connection in PostgreSQL syntax, so no test depends on rows
 * left by another.
 */
package delicacy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import delicacy.connection.DelicacyConnection;
import delicacy.connection.ThreadConnection;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class AbstractTableTest {

	@Before
	public void createTable() throws SQLException {
		// The drop if exists step makes the setup independent of whatever an earlier test or run
		// left behind.
		try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
			st.execute("drop table if exists test_items");
			st.execute("create table test_items (id serial primary key, name varchar(40), qty int, note varchar(40))");
		}
	}

	/**
	 * Builds beans named n1 to nCount, each with qty equal to its position and the given note, and
	 * no id; items(3, "g") gives qty 1, 2 and 3.
	 */
	private static List<ItemTable.Item> items(int count, String note) {
		List<ItemTable.Item> items = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			ItemTable.Item item = new ItemTable.Item();
			item.name = "n" + i;
			item.qty = i;
			item.note = note;
			items.add(item);
		}
		return items;
	}

	/**
	 * Renders rows as their qty values joined by commas, so an expected row order can be asserted
	 * as one string such as "5,4".
	 */
	private static String qtys(List<ItemTable.Item> items) {
		return items.stream().map(i -> String.valueOf(i.qty)).collect(Collectors.joining(","));
	}

	@Test
	public void saveLoadUpdateAndDeleteByKey() throws SQLException {
		ItemTable table = new ItemTable(null);
		table.setName("a");
		table.setQty(1);
		// save returns the number of inserted rows and reads the generated serial id back into the
		// table, so getId is non-null right afterwards.
		assertEquals(1, table.save());
		Integer id = table.getId();
		assertNotNull(id);

		ItemTable loaded = new ItemTable(null);
		loaded.setId(id);
		assertTrue(loaded.load());
		ItemTable.Item item = new ItemTable.Item();
		loaded.setDataToBase(item);
		assertEquals("a", item.name);
		assertEquals(Integer.valueOf(1), item.qty);
		// note was never set, so it is expected to load back as null.
		assertNull(item.note);

		// Setting the values that were just loaded counts as no change, so update touches no row
		// and returns 0.
		loaded.setQty(1);
		loaded.setName("a");
		assertEquals(0, loaded.update());
		loaded.setQty(5);
		// Only columns whose value differs from the loaded one enter the set list; name, set to
		// its current value, is left out.
		assertEquals("qty = ?", loaded.generateUpdateSetList());
		assertEquals(1, loaded.update());
		ItemTable check = new ItemTable(null);
		// A condition is a column, an operator and a bound value; countRows(null) counts the
		// matching rows with no extra clause.
		check.addCondition("qty", "=", 5);
		assertEquals(1, check.countRows(null));

		// After a delete by key, loading the same id finds nothing and load returns false.
		assertEquals(1, loaded.delete());
		ItemTable gone = new ItemTable(null);
		gone.setId(id);
		assertFalse(gone.load());

		try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
			// Turning note into an array column checks that a row whose array column is null still
			// loads, with the String field set to null.
			st.execute("alter table test_items alter column note type varchar(40)[] using null");
			// The id is given explicitly here, so the serial sequence is not used.
			st.execute("insert into test_items (id, name) values (7, 'b')");
		}
		ItemTable array = new ItemTable(null);
		array.setId(7);
		assertTrue(array.load());
		array.setDataToBase(item);
		assertEquals("b", item.name);
		assertNull(item.note);
	}

	@Test
	public void batchSaveHandsKeysBack() throws SQLException {
		List<ItemTable.Item> items = items(3, null);
		// The batch save returns the inserted count and writes each generated id into its bean;
		// the serial values are consecutive, so the ids are one apart.
		assertEquals(3, new ItemTable(null).save(items));
		assertEquals(items.get(0).id + 1, (int) items.get(1).id);
		assertEquals(items.get(1).id + 1, (int) items.get(2).id);
	}

	@Test
	public void conditionalLoadUpdateAndDelete() throws SQLException {
		// This overload takes an extra false argument; the test relies only on the five rows being
		// inserted.
		new ItemTable(null).save(items(5, "grp"), false);

		ItemTable table = new ItemTable(null);
		table.addCondition("note", "=", "grp");
		table.setCurrentPage(1);
		table.setPageLines(2);
		// Page 1 with 2 lines over five matching rows gives qty 5 and 4 in descending order, with
		// 5 total lines and ceil(5/2) = 3 pages.
		assertEquals("5,4", qtys(table.conditionalLoad("order by qty desc")));
		assertEquals(5, table.getTotalLines());
		assertEquals(3, table.getTotalPages());
		table.setCurrentPage(3);
		// Page 3 holds the single leftover row, qty 1.
		assertEquals("1", qtys(table.conditionalLoad("order by qty desc")));
		table.setCurrentPage(0);
		// Page 0 turns paging off, so both rows come back; the extra text is combined with the
		// added note = grp condition, and the total lines become this query's count, 2.
		assertEquals("4,5", qtys(table.conditionalLoad("qty > 3 order by qty")));
		assertEquals(2, table.getTotalLines());

		// executeQueryOneRow returns the first row of the ordered result: qty 2, because qty 1
		// fails qty > 1.
		assertEquals(Integer.valueOf(2), table.executeQueryOneRow("qty > 1 order by qty").qty);
		assertEquals(5, table.countRows(null));
		// isExist takes the same kind of extra where text and reports whether any row matches.
		assertTrue(table.isExist("qty = 3"));
		assertFalse(table.isExist("qty = 9"));

		ItemTable update = new ItemTable(null);
		// conditionalUpdate writes the set columns to every row that meets the added conditions,
		// here qty 1 and 2, and returns 2.
		update.addCondition("qty", "<=", 2);
		update.setNote("low");
		assertEquals(2, update.conditionalUpdate());

		// With no condition added, conditionalDelete deletes nothing and returns 0 instead of
		// emptying the table.
		assertEquals(0, new ItemTable(null).conditionalDelete());
		ItemTable delete = new ItemTable(null);
		delete.addCondition("note", "=", "low");
		assertEquals(2, delete.conditionalDelete());
		// The text alone decides what goes: the qty 5 row still has note grp, so the note = low
		// condition cannot have applied; one row is deleted, and qty 3 and 4 remain.
		assertEquals(1, delete.delete("qty = 5"));
		assertEquals(2, new ItemTable(null).countRows(null));
	}

	@Test
	public void mysqlDialectRunsForReal() throws SQLException {
		// createNewConnection opens a separate connection of the named kind rather than the
		// thread's shared one, and this test closes it itself at the end.
		DelicacyConnection mysql = ThreadConnection.createNewConnection("mysql");
		assertEquals(DelicacyConnection.DBTYPE_MYSQL, mysql.getDatabaseType());
		try (Statement st = mysql.getConnection().createStatement()) {
			st.execute("drop table if exists test_items");
			// MySQL uses auto_increment where the PostgreSQL table uses serial.
			st.execute("create table test_items (id int auto_increment primary key, name varchar(40), qty int, note varchar(40))");
		}
		ItemTable table = new ItemTable(mysql);
		table.setName("first");
		table.setQty(0);
		table.save();
		// On a fresh MySQL table the first key is 1, and the batch continues from 2, so the fifth
		// bean gets 6.
		assertEquals(Integer.valueOf(1), table.getId());
		List<ItemTable.Item> items = items(5, "grp");
		assertEquals(5, table.save(items));
		assertEquals(Integer.valueOf(6), items.get(4).id);

		ItemTable query = new ItemTable(mysql);
		query.addCondition("note", "=", "grp");
		query.setCurrentPage(2);
		query.setPageLines(2);
		// Page 2 with 2 lines in ascending order skips qty 1 and 2; the "first" row has no note,
		// so the condition leaves it out.
		assertEquals("3,4", qtys(query.conditionalLoad("order by qty")));
		assertEquals(Integer.valueOf(5), query.executeQueryOneRow("order by qty desc").qty);
		// isExist(null) checks for any row that meets the added condition alone.
		assertTrue(query.isExist(null));
		mysql.getConnection().close();
	}

	@Test
	public void oracleAndSqlServerText() throws SQLException {
		// These assertions compare exact SQL text, spacing included, so any change in how
		// PagenationUtils builds its strings shows up here.
		assertEquals("SELECT a,b FROM ( SELECT rownum as ID__NO,a,b FROM ( select a,b from t )) WHERE ID__NO BETWEEN ? AND ? ",
				PagenationUtils.QueryPagination(DelicacyConnection.DBTYPE_ORACLE, "a,b", "select a,b from t", "a"));
		assertEquals("SELECT a,b FROM ( select  TOP(?) Result__Num = ROW_NUMBER() OVER (ORDER BY a),a,b from t ) A_A_A WHERE Result__Num > ? ",
				PagenationUtils.QueryPagination(DelicacyConnection.DBTYPE_SQLSERVER, "a,b", "select a,b from t", "a"));
		// The count query drops the trailing order by; the SQL Server form also names the derived
		// table A_A_A.
		assertEquals("SELECT COUNT(1) FROM (select a from t )",
				PagenationUtils.generateTotalPagesSQL("select a from t order by a", DelicacyConnection.DBTYPE_ORACLE));
		assertEquals("SELECT COUNT(1) FROM (select a from t ) A_A_A",
				PagenationUtils.generateTotalPagesSQL("select a from t order by a", DelicacyConnection.DBTYPE_SQLSERVER));

		Map<Object, Object> bound = new TreeMap<>();
		// The proxy records every call's first two arguments, the index and the value, into a
		// sorted map, so each type's binding can be compared as one string.
		PreparedStatement stmt = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> bound.put(args[0], args[1]));
		// The loop runs over type codes 0 to 3 in order; each expected map lists the parameter
		// indexes and values that type binds for the same arguments 2, 3 and 10.
		String[] expected = { "{2=10, 3=20}", "{2=20, 3=10}", "{2=21, 3=30}", "{1=30, 2=20}" };
		for (int dbtype = 0; dbtype < 4; dbtype++) {
			bound.clear();
			PagenationUtils.setPaginationParameter(stmt, dbtype, 2, 3, 10);
			assertEquals(expected[dbtype], bound.toString());
		}

		ItemTable table = new ItemTable(null);
		table.addCondition("qty", "=", 1);
		table.setDatabaseType(DelicacyConnection.DBTYPE_ORACLE);
		// generateExistSQL builds its probe from the added conditions; Oracle limits the result
		// with rownum = 1, and SQL Server uses top 1 with a nolock hint.
		assertEquals("select rownum,id from test_items where qty = ? and rownum = 1 ", table.generateExistSQL(null));
		table.setDatabaseType(DelicacyConnection.DBTYPE_SQLSERVER);
		assertEquals("select top 1 id from test_items (nolock)  where qty = ?", table.generateExistSQL(null));
	}
}
