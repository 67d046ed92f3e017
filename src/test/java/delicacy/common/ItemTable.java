/*
 * Maps the test_items table onto AbstractTable for the tests. The constructor fills in the column
 * names, the key and serial column, and the insert flags, and the setters write into the table's
 * current-data slots. Item carries one row to and from those slots, and only its name goes to JSON
 * and back.
 */
package delicacy.common;

import delicacy.connection.DelicacyConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A table class as generated code would write it, over test_items (id serial, name, qty, note).
 */
public class ItemTable extends AbstractTable<ItemTable.Item> {

	public static class Item extends GenericBase {
		public Integer id;
		public String name;
		public Integer qty;
		public String note;

		@Override
		public String toJSONString() {
			return __wrapString(0, "name", name);
		}

		@Override
		public void setDataFromMap(Map<String, Object> values) {
			name = __getString(values.get("name"));
		}
	}

	public ItemTable(DelicacyConnection connection) throws SQLException {
		// __columnCount is assigned first; the arrays indexed 0 to 3 below are used only after
		// initTables has run.
		__columnCount = 4;
		initTables();
		// A null connection keeps whatever connection initTables set up; the tests pass null for
		// the default database and a MySQL connection explicitly.
		if (connection != null)
			setConnection(connection);
		__tableName = "test_items";
		__column_names[0] = "id";
		__column_names[1] = "name";
		__column_names[2] = "qty";
		__column_names[3] = "note";
		// id, at index 0, is both the key used by load, update and delete and the serial column
		// whose generated value save reads back.
		__key_columns = new int[] { 0 };
		__serial_column = 0;
		resetSelectFlags();
		// Inserts list name, qty and note but not id, so the database generates the id.
		__insert_flags[1] = __insert_flags[2] = __insert_flags[3] = true;
	}

	public Integer getId() {
		// The driver may hand the id back as any Number type, so it is narrowed through intValue;
		// null stays null.
		return __current_data[0] == null ? null : ((Number) __current_data[0]).intValue();
	}

	public void setId(Integer value) {
		setCurrentData(0, value);
	}

	public void setName(String value) {
		setCurrentData(1, value);
	}

	public void setQty(Integer value) {
		setCurrentData(2, value);
	}

	public void setNote(String value) {
		setCurrentData(3, value);
	}

	@Override
	public Item generateBase() {
		return new Item();
	}

	@Override
	public void setDataFromBase(Item bean) {
		setId(bean.id);
		setName(bean.name);
		setQty(bean.qty);
		setNote(bean.note);
	}

	@Override
	public void setBaseToBuffer(Item bean, Object[] buffer) {
		buffer[0] = bean.id;
		buffer[1] = bean.name;
		buffer[2] = bean.qty;
		buffer[3] = bean.note;
	}

	@Override
	public void setDataToBase(Item bean) {
		bean.id = getId();
		bean.name = (String) __current_data[1];
		// These casts expect Integer and String in slots 2 and 3; null passes through them.
		bean.qty = (Integer) __current_data[2];
		bean.note = (String) __current_data[3];
	}

	@Override
	public void setQueryResultToBase(Item bean, ResultSet resultSet) throws SQLException {
		// Only id is copied from the result set; getInt gives 0 for SQL NULL.
		bean.id = resultSet.getInt(1);
	}

	@Override
	public Item generateBaseFromResultSet(ResultSet resultSet) throws SQLException {
		// Each row is read into the table's current data first and then copied out, so every
		// column reaches the bean through setDataToBase, and the table keeps the last row read.
		setQueryResult(resultSet);
		Item bean = generateBase();
		setDataToBase(bean);
		return bean;
	}
}
