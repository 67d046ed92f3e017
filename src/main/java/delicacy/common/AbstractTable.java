/*
 * Maps one table row onto parallel per-column arrays and builds, binds and runs SQL over JDBC from
 * them. A subclass sets the column count, calls initTables to allocate the arrays and bind the
 * thread's connection, then fills in names, key indices and table name, and converts between the
 * arrays and its bean type T through the abstract methods. Every operation builds SQL text from
 * the column flags and conditions, prepares it into the shared __statement field, binds parameters
 * in the same column order used for the text, executes, and closes the statement. __current_data
 * holds edited values and __backup_data the last loaded or saved ones: setCurrentData marks real
 * changes, update writes only those, and update and delete bind key values from the backup. Row
 * limits and paging vary by the database type taken from the connection.
 */
package delicacy.common;

import delicacy.connection.DelicacyConnection;
import delicacy.connection.ThreadConnection;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Works on one row at a time through __current_data, but can also read many rows into beans and
 * insert many beans as a batch. __statement is shared by every operation, so one instance must not
 * run two operations at once.
 */
public abstract class AbstractTable<T extends GenericBase> {

	private final static Logger __logger = Logger.getLogger(AbstractTable.class);


	/**
	 * With __columnCount still zero this returns early and leaves every array null, so the count
	 * must be set first. __column_names is replaced by an array of nulls here, so column names
	 * have to be filled in after this call.
	 */
	protected void initTables() throws java.sql.SQLException {
		if (__columnCount == 0) {
			return;
		}

		this.__current_data = new Object[this.__columnCount];
		this.__backup_data = new Object[this.__columnCount];
		this.__column_names = new String[this.__columnCount];
		this.__select_flags = new boolean[this.__columnCount];
		this.__insert_flags = new boolean[this.__columnCount];
		this.__modified_flags = new boolean[this.__columnCount];
		this.__backup_insert_flags = new boolean[this.__columnCount];
		this.__conditions = new ConditionDescription[this.__columnCount];

		this.setConnection(ThreadConnection.getConnection());
	}


	/**
	 * Selects the row whose key columns equal the key values in current data; all of them must be
	 * non-null. Each returned row goes through setQueryResult, which clears current data and the
	 * modified flags and resets the backup, so with several matches the last one wins. Returns
	 * true when at least one row matched.
	 */
	public boolean load() throws java.sql.SQLException {
		this.checkKeyValueForQuery();
		this.checkConnection();

		final String fieldList = this.generateFieldListForQuery();
		final String keyString = this.generateKeyConditionString();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(fieldList);
		sb.append(" FROM ");
		sb.append(this.__tableName);
		sb.append(" WHERE ");
		sb.append(keyString);

		__statement = __connection.prepareStatement(sb.toString());
		// Key values are bound from index 1 in __key_columns order, the same order
		// generateKeyConditionString uses for its placeholders.
		this.generateKeyValueForQuery(1);

		int count = 0;
		try (ResultSet ret = __statement.executeQuery() ){
            while (ret.next()) {
                this.setQueryResult(ret);
                count++;
            }
		}

		closeStatement();

		return (count != 0);
	}


	/**
	 * Reads rows matching the column conditions plus the additional text into new beans without
	 * touching current data. Paging applies when __currentPage is above 0. Page 1 also runs a
	 * count query that sets __totalLines and __totalPages, and later pages keep those totals. With
	 * page 0, __totalLines becomes the number of rows returned.
	 */
	public List<T> conditionalLoad(String additionalCondition) throws java.sql.SQLException {
		this.checkConnection();

		final String fieldList = this.generateFieldListForQuery();

		String stringSQL = this.generateBasicQueryString(additionalCondition);

		// The count query has to wrap the unpaged statement, so the text is kept before the
		// pagination wrapping replaces it.
		final String __originalSQL = stringSQL;
		if (this.__currentPage > 0) {
			stringSQL = PagenationUtils.QueryPagination(this.__databaseType, fieldList, stringSQL, this.getKeyNameList());
		}

		if (this.__currentPage == 1) {
			this.__getTotalPages(__originalSQL);
		}

		__logger.debug(stringSQL);

		__statement = __connection.prepareStatement(stringSQL);
		// count is the next free parameter index after the condition values, e.g. two
		// single-argument conditions give 3, and paging parameters are bound starting there.
		int count = this.generateConditionalLoadValues(1);

		if (this.__currentPage > 0) {
			PagenationUtils.setPaginationParameter(__statement, this.__databaseType, count, this.__currentPage, this.__pageLines);
		}

		List<T> res = new ArrayList<T>();
        try (ResultSet ret = __statement.executeQuery()) {
            while (ret.next()) {
                res.add(this.generateBaseFromResultSet(ret));
            }
        }
        closeStatement();

		if (this.__currentPage == 0) {
			this.__totalLines = res.size();
		}
		return res;
	}


	/**
	 * Returns the first row as a bean, or null when nothing matches; the dialect clause limits the
	 * result to one row.
	 */
	public T executeQueryOneRow(String additional) throws java.sql.SQLException {
		this.checkConnection();

		final String stringSQL = this.generateOneRecordQueryString(additional);

		__logger.debug(stringSQL);

		__statement = __connection.prepareStatement(stringSQL);

		this.generateConditionalLoadValues(1);

		List<T> res = new ArrayList<T>();
		try (ResultSet ret = __statement.executeQuery() ){
            while (ret.next()) {
                res.add( this.generateBaseFromResultSet(ret) );
            }
		}
		closeStatement();

		if (res.size() > 0) {
			return res.get(0);
		}

		return null;
	}


	/**
	 * Any database type other than PostgreSQL, MySQL and Oracle is treated as SQL Server.
	 */
	private String generateOneRecordQueryString(String additional) {
		switch (this.__databaseType) {
			case DelicacyConnection.DBTYPE_POSTGRESQL:
				return this.generateOneRecordPostgreSQL(additional);
			case DelicacyConnection.DBTYPE_MYSQL:
				return this.generateOneRecordMySQL(additional);
			case DelicacyConnection.DBTYPE_ORACLE:
				return this.generateOneRecordOracle(additional);
			default:
				return this.generateOneRecordSQLServer(additional);
		}
	}

	/**
	 * The limit comes after the whole condition, so an order by in the additional text is applied
	 * before the single row is taken.
	 */
	private String generateOneRecordPostgreSQL(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.generateBasicQueryString(additional));
		sb.append(" limit 1");
		return sb.toString();
	}


	/**
	 * MySQL limit form: offset 0, one row.
	 */
	private String generateOneRecordMySQL(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.generateBasicQueryString(additional));
		sb.append(" limit 0,1");
		return sb.toString();
	}

	/**
	 * The filtered and ordered query becomes a subquery and the rownum filter is applied in the
	 * outer query, so ordering from the additional text stays inside the subquery.
	 */
	private String generateOneRecordOracle(String additional) {
		StringBuilder sb = new StringBuilder();

		final String fieldList = this.generateFieldListForQuery();
		final String conditions = this.generateCondition(additional);

		sb.append("SELECT ");
		sb.append(fieldList);
		sb.append(" FROM ( SELECT rownum,");
		sb.append(fieldList);
		sb.append(" FROM ");
		sb.append(this.__tableName);
		sb.append(conditions);
		sb.append(" ) where rownum = 1 ");

		return sb.toString();
	}


	/**
	 * SQL Server takes the single row with top 1 placed before the field list.
	 */
	private String generateOneRecordSQLServer(String additional) {
		StringBuilder sb = new StringBuilder();

		final String fieldList = this.generateFieldListForQuery();
		final String conditions = this.generateCondition(additional);

		sb.append("SELECT top 1 ");
		sb.append(fieldList);
		sb.append(" FROM ");
		sb.append(this.__tableName);
		sb.append(conditions);

		return sb.toString();
	}


	/**
	 * Plain SELECT of the selected columns with the where text built by generateCondition;
	 * parameters are bound afterwards by generateConditionalLoadValues.
	 */
	private String generateBasicQueryString(String additional) {
        final String fieldList = this.generateFieldListForQuery();
		final String conditions = this.generateCondition(additional);

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(fieldList);
		sb.append(" FROM ");
		sb.append(this.__tableName);
		sb.append(conditions);

		return sb.toString();
	}


	/**
	 * Matches "order by" anywhere in the text, in any letter case.
	 */
	private static final Pattern orderPattern = Pattern.compile("order by", Pattern.CASE_INSENSITIVE);
	/**
	 * Returns "" or text that begins with a space. As a side effect it sets __hasCondition__ only
	 * when the column conditions yield text. Examples: the condition "a = ?" with additional "b >
	 * 0" gives " where a = ? and  b > 0". With additional "order by a" it gives " where a = ?
	 * order by a". With no conditions and "b > 0" it gives " where  b > 0".
	 */
	private String generateCondition(String additional) {
		__hasCondition__ = false;
		StringBuilder sb = new StringBuilder();
		String condition = this.generateQueryConditions().trim();

		if (condition != null && condition.length() > 0) {
			__hasCondition__ = true;
			sb.append(" where ");
			sb.append(condition);
		}

		if (additional != null) additional = additional.trim();
		if (additional != null && additional.length() > 0) {
			Matcher match = orderPattern.matcher(additional);
			// The additional text counts as ordering only when "order by" is its very start after
			// trimming. Otherwise it is joined to the filter with where or and.
			if (match.find() && match.start() == 0) {
				// nothing to do
			} else {

				if ((condition == null || condition.length() == 0)) {
					sb.append(" where ");
				} else {
					sb.append(" and ");
				}
			}
			sb.append(" ");
			sb.append(additional);
		}

		return sb.toString();
	}


	/**
	 * Counts rows filtered in the same way as a query and returns the last count read, or 0 if no
	 * row came back. Values are bound only when the column conditions produced a clause, as
	 * recorded in __hasCondition__ by the generateCondition call above.
	 */
	public int countRows(String additional) throws java.sql.SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("select count(1) from ");
		sb.append(this.__tableName);
		String condition = this.generateCondition(additional);
		sb.append(condition);

		final String stringSQL = sb.toString();

		__logger.debug(stringSQL);

		__statement = __connection.prepareStatement(stringSQL);
		if (__hasCondition__) {
			this.generateConditionalLoadValues(1);
		}

		int result = 0;
		try (ResultSet resultSet = __statement.executeQuery() ) {
			while (resultSet.next()) {
				result = resultSet.getInt(1);
			}
		}

		this.closeStatement();

		return result;
	}

	/**
	 * The first generateCondition call only decides whether condition values are bound.
	 * generateExistSQL builds the text again, and the result is true as soon as one row comes
	 * back.
	 */
	public boolean isExist(String additional) throws java.sql.SQLException {
		String condition = this.generateCondition(additional);
		String stringSQL = this.generateExistSQL(additional);

		__logger.debug(stringSQL);

		__statement = __connection.prepareStatement(stringSQL);
		if (condition != null && condition.length() > 0) {
			this.generateConditionalLoadValues(1);
		}

		int result = 0;
		try (ResultSet resultSet = __statement.executeQuery()) {
		    if (resultSet.next()) {
                result++;
            }
        }

		this.closeStatement();

		return (result > 0);
	}


	/**
	 * Any type other than PostgreSQL, MySQL or Oracle gets the SQL Server form.
	 */
	public String generateExistSQL(String additional) {
		switch (this.__databaseType) {
			case DelicacyConnection.DBTYPE_POSTGRESQL:
				return this.generateExistSQLPostgreSQL(additional);
			case DelicacyConnection.DBTYPE_MYSQL:
				return this.generateExistSQLMySQL(additional);
			case DelicacyConnection.DBTYPE_ORACLE:
				return this.generateExistSQLOracle(additional);
			default:
				return this.generateExistSQLSQLServer(additional);
		}
	}


	public String generateExistSQLPostgreSQL(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append("select 1 from ");
		sb.append(this.__tableName);

		String condition = this.generateCondition(additional);
		sb.append(condition);
		sb.append(" limit 1 ");

		return sb.toString();
	}


	public String generateExistSQLMySQL(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append("select 1 from ");
		sb.append(this.__tableName);

		String condition = this.generateCondition(additional);
		sb.append(condition);
		sb.append(" limit 0,1 ");

		return sb.toString();
	}

	/**
	 * The condition is split at its first "order by", and the rownum filter is joined to the
	 * filter part. Example: " where a = ?  order by a" gives "select rownum,c0 from T where a = ?
	 * and rownum = 1  order by a". With only ordering or nothing, " where rownum = 1 " is used.
	 * Only the first column is selected, because only existence matters.
	 */
	public String generateExistSQLOracle(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append("select rownum,");
		sb.append(this.__column_names[0]);
		sb.append(" from ");
		sb.append(this.__tableName);

		String condition = this.generateCondition(additional);
		// The row filter goes before any ordering clause.
		Matcher match = orderPattern.matcher(condition);
		int end = match.find() ? match.start() : condition.length();
		String filter = condition.substring(0, end);
		sb.append(filter);
		if (filter.trim().length() > 0) {
			sb.append(" and rownum = 1 ");
		} else {
			sb.append(" where rownum = 1 ");
		}
		sb.append(condition.substring(end));

		return sb.toString();
	}


	/**
	 * Selects only the first column of at most one row and adds the nolock table hint after the
	 * table name.
	 */
	public String generateExistSQLSQLServer(String additional) {
		StringBuilder sb = new StringBuilder();
		sb.append("select top 1 ");
		sb.append(this.__column_names[0]);
		sb.append(" from ");
		sb.append(this.__tableName);
		sb.append(" (nolock) ");


		String condition = this.generateCondition(additional);
		sb.append(condition);

		return sb.toString();
	}


	/**
	 * Runs the count query built from the unpaged SQL, binding condition values from 1, and stores
	 * the row total. Pages are rounded up: 45 rows at 20 per page give 2 full pages plus a
	 * remainder of 5, so 3 pages. __pageLines must not be zero, or the division throws
	 * ArithmeticException.
	 */
	public void __getTotalPages(String original) throws java.sql.SQLException {
		__statement = __connection.prepareStatement( PagenationUtils.generateTotalPagesSQL(original, this.__databaseType) );
		this.generateConditionalLoadValues(1);

		int result = 0;

		try (ResultSet resultSet = __statement.executeQuery()) {
            while (resultSet.next()) {
                result = resultSet.getInt(1);
            }
        }

		this.closeStatement();

		this.__totalLines = result;

		int pages = result / this.__pageLines;

		if (result % this.__pageLines != 0) {
			pages++;
		}

		this.__totalPages = pages;
	}


	/**
	 * Deletes rows matching the column conditions. With no conditions it returns 0 without running
	 * any SQL, so it never issues an unfiltered DELETE. Afterwards clearModifiedFlags copies
	 * current data into the backup.
	 */
	public int conditionalDelete() throws java.sql.SQLException {
		this.checkConnection();

        final String conditions = this.generateQueryConditions();
		if (conditions == null || conditions.trim().length() == 0) {
			return 0;
		}

        StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ");
		sb.append(this.__tableName);
		sb.append(" WHERE ");
		sb.append(conditions);

		final String sqlString = sb.toString();

		__logger.debug(sqlString);

		__statement = __connection.prepareStatement(sqlString);

		this.generateConditionalLoadValues(1);

		int ret = __statement.executeUpdate();
		this.closeStatement();

		this.clearModifiedFlags();

		__logger.debug(String.format("[%2$s] delete success. Return Value is : [%1$d]", ret, this.get__TableName()));

		return ret;
	}

	/**
	 * Needs every key value in __backup_data, which is set by a load, a save or
	 * clearModifiedFlags. It passes the key condition text to delete(String), which recognises it
	 * and binds the backed-up key values.
	 */
	public int delete() throws java.sql.SQLException {
		this.checkKeyValueForUpdate();
		this.checkConnection();

		final String keystring = this.generateKeyConditionString();
		return delete(keystring);
	}


	/**
	 * A null or blank condition deletes every row of the table. Key values are bound only when the
	 * condition text equals the key condition string exactly; other condition text gets no bound
	 * values. generateKeyConditionString throws when the table has no key columns, even when a
	 * custom condition is given.
	 */
	public int delete(String condition) throws java.sql.SQLException {
		this.checkConnection();

		final String keystring = this.generateKeyConditionString();

		StringBuilder sb = new StringBuilder();

		sb.append("DELETE FROM ");
		sb.append(this.__tableName);

		if (condition != null && condition.trim().length() > 0) {
			sb.append(" WHERE ");
			sb.append(condition);
		}

		final String sqlString = sb.toString();

		__logger.debug(sqlString);

		__statement = __connection.prepareStatement(sqlString);
		if (keystring.equals(condition)) {
			this.generateKeyValueForUpdate(1);
		}

		int ret = __statement.executeUpdate();
		this.closeStatement();

		this.clearModifiedFlags();

		__logger.debug(String.format("[%2$s] delete success. Return Value is : [%1$d]", ret, this.get__TableName()));

		return ret;
	}


	/**
	 * Returns 0 without any SQL when no column is modified. SET values are bound first and the old
	 * key values from __backup_data after them, so a changed key column still finds the stored
	 * row. Example: key id and modified name give "UPDATE T SET name = ? WHERE id = ?", with name
	 * at index 1 and the old id at 2.
	 */
	public int update() throws java.sql.SQLException {
		this.checkKeyValueForUpdate();

		if (!this.isThisObjectModified()) {
			__logger.debug("The object has no any changes.");
			return 0;
		}

		this.checkConnection();

		String fieldList = this.generateUpdateSetList();
		String keystring = this.generateKeyConditionString();

		StringBuilder sb = new StringBuilder();

		sb.append("UPDATE ");
		sb.append(this.__tableName);
		sb.append(" SET ");
		sb.append(fieldList);
		sb.append(" WHERE ");
		sb.append(keystring);

		String sqlString = sb.toString();

		__logger.debug(sqlString);

		__statement = __connection.prepareStatement(sqlString);

		int count = this.generateValueSetForUpdate(1);

		count = this.generateKeyValueForUpdate(count);

		int ret = __statement.executeUpdate();
		this.closeStatement();

		this.clearModifiedFlags();

		__logger.debug(String.format("[%2$s] update success. Return Value is : [%1$d]", ret, this.get__TableName()));

		return ret;
	}



	/**
	 * Uses the same SET list as update but takes its WHERE from the column conditions. It returns
	 * 0 without SQL when nothing is modified or there are no conditions. Condition values are
	 * bound right after the SET values.
	 */
	public int conditionalUpdate() throws java.sql.SQLException {
		if (!this.isThisObjectModified()) {
			__logger.debug("The object has no any changes.");
			return 0;
		}

		this.checkConnection();

		String fieldList = this.generateUpdateSetList();
		String keystring = this.generateQueryConditions();

		if (keystring == null || keystring.trim().length() == 0) {
			return 0;
		}

		StringBuilder sb = new StringBuilder();

		sb.append("UPDATE ");
		sb.append(this.__tableName);
		sb.append(" SET ");
		sb.append(fieldList);
		sb.append(" WHERE ");
		sb.append(keystring);

		String sqlString = sb.toString();

		__logger.debug(sqlString);

		__statement = __connection.prepareStatement(sqlString);

		int count = this.generateValueSetForUpdate(1);

		this.generateConditionalLoadValues(count);

		int ret = __statement.executeUpdate();
		this.closeStatement();

		this.clearModifiedFlags();

		__logger.debug(String.format("[%2$s] update success. Return Value is : [%1$d]", ret, this.get__TableName()));

		return ret;
	}



	public int save() throws java.sql.SQLException {
		return this.save(true);
	}


	/**
	 * Inserts the insert-flagged columns whose current value is non-null.
	 * generateValueListForInsert turns off the flags of null columns, so it must run before the
	 * field list is built for both lists to agree. Flags are saved first and restored after
	 * binding, so the configured insert set is not lost.
	 */
	public int save(boolean getKeys) throws java.sql.SQLException {
		this.checkConnection();

		this.backupInsertFlags();

		String valueList = this.generateValueListForInsert();
		String fieldList = this.generateFieldListForInsert();

		StringBuilder sb = new StringBuilder();

		sb.append("INSERT INTO ");
		sb.append(this.__tableName);
		sb.append(" ( ");
		sb.append(fieldList);
		sb.append(" ) ");
		sb.append(" VALUES ");
		sb.append(" ( ");
		sb.append(valueList);
		sb.append(" ) ");

		String sqlString = sb.toString();

		__logger.debug(sqlString);

		// With getKeys, the first key-result column is stored into column 0, the next into column
		// 1 and so on, without clearing the other values. Every select flag stays set afterwards,
		// so later queries select all columns.
		if (getKeys) {
			__statement = __connection.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
		} else {
			__statement = __connection.prepareStatement(sqlString);
		}
		this.generateValueSetForInsert(1);

		this.restoreInsertFlags();

		int ret = __statement.executeUpdate();

		if (getKeys) {
			this.resetSelectFlags();
			try (ResultSet results = __statement.getGeneratedKeys()) {
                while (results.next()) {
                    this.setQueryResult(results, false);
                }
            }
		}

		this.closeStatement();

		__logger.debug(String.format("[%2$s] inserted success. Return Value is : [%1$d]", ret, this.get__TableName()));

		this.clearModifiedFlags();

		return ret;
	}


	/**
	 * Keeps insert-flagged columns that are null in every bean out of the statement when the list
	 * has fewer than 100 beans, and asks for generated keys.
	 */
	public int save(List<T> beans) throws java.sql.SQLException {
		return this.save(beans, true, false);
	}


	/**
	 * Includes every insert-flagged column, whatever the values.
	 */
	public int save(List<T> beans, boolean getKeys) throws java.sql.SQLException {
		return this.save(beans, getKeys, true);
	}


	/**
	 * Batch insert. Each bean is copied into its own row buffer through setBaseToBuffer. An empty
	 * or null list returns 0 before any SQL. With getKeys, key row i is written into bean i in
	 * result order. The return value is the sum of the per-statement counts reported by the
	 * driver.
	 */
	public int save(List<T> beans, boolean getKeys, boolean isInsertAll) throws java.sql.SQLException {
		this.checkConnection();

		if (beans == null || beans.isEmpty()) {
			return 0;
		}

		this.backupInsertFlags();

		Object[][] dataArray = this.genrerateDataArrayFromBase(beans);

		String valueList;
		if (isInsertAll) {
			valueList = this.generateValueListForInsertAll();
		} else {
			if (beans.size() < 100) {
				valueList = this.generateValueListForInsert(dataArray);
			} else {
				valueList = this.generateValueListForInsertAll();
			}
		}

		String fieldList = this.generateFieldListForInsert();


		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(this.__tableName);
		sb.append(" ( ");
		sb.append(fieldList);
		sb.append(" ) ");
		sb.append(" VALUES ");
		sb.append(" ( ");
		sb.append(valueList);
		sb.append(" ) ");

		String sqlString = sb.toString();

		__logger.debug(sqlString);

		if (getKeys) {
			__statement = __connection.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
		} else {
			__statement = __connection.prepareStatement(sqlString);
		}


		// Current data is swapped to each row buffer only for binding, and the instance's own
		// values are put back afterwards.
		Object[] savedCurrentData = this.__current_data;

		for (int ii = 0; ii < beans.size(); ii++) {
			this.__current_data = dataArray[ii];

			this.generateValueSetForInsert(1);

			__statement.addBatch();
		}

		this.__current_data = savedCurrentData;


		int[] ret = __statement.executeBatch();

		if (getKeys) {
			this.resetSelectFlags();
			int count = 0;
			try (ResultSet results = __statement.getGeneratedKeys()) {
                while (results.next()) {
                    this.setQueryResultToBase(beans.get(count++), results);
                }
            }
		}

		this.restoreInsertFlags();
		this.closeStatement();

		int succeeded = 0;

		if (ret != null) {
			for (int i = 0; i < ret.length; i++) {
				succeeded += ret[i];
			}
		}

		__logger.debug(String.format("[%2$s] batch inserted success. Return Value is : [%1$d]", succeeded, this.get__TableName()));

		this.clearModifiedFlags();

		return succeeded;
	}


	/**
	 * Also copies current data into the backup, so the current values become the baseline for
	 * change detection and for key-based update and delete.
	 */
	public void clearModifiedFlags() {
		for (int i = 0; i < this.__columnCount; i++) {
			this.__modified_flags[i] = false;
		}
		this.backup();
	}


	public boolean isThisObjectModified() {
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__modified_flags[i]) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Sets the field to null, so calling this again before a new statement is prepared throws
	 * NullPointerException.
	 */
	protected void closeStatement() throws java.sql.SQLException {
		__statement.close();
		__statement = null;
	}


	/**
	 * Checks only the JDBC connection field, which setConnection fills in.
	 */
	protected void checkConnection() throws java.sql.SQLException {
		if (this.__connection == null) {
			throw new java.sql.SQLException ("There are no connection set up, do you forget to set connection.");
		}
	}


	/**
	 * Builds "a = ?, b = ?" from the modified columns in column order, which is the order
	 * generateValueSetForUpdate binds them in.
	 */
	public String generateUpdateSetList()  {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__modified_flags[i]) {
				if (count > 0) sb.append(", ");
				sb.append(this.__column_names[i]);
				sb.append(" = ?");
				count++;
			}
		}
		return sb.toString();
	}

	/**
	 * Comma-separated key column names in __key_columns order, used by the pagination wrapping.
	 */
	public String getKeyNameList() {
		StringBuilder sb = new StringBuilder();
		int count = 0;

		for (int i = 0; i < this.__key_columns.length; i++) {
			if (count > 0) sb.append(", ");
			sb.append(this.__column_names[this.__key_columns[i]]);
			count++;
		}

		return sb.toString();
	}


	/**
	 * Binds the current values of modified columns starting at count and returns the next index;
	 * count 1 with two modified columns returns 3.
	 */
	public int generateValueSetForUpdate(int count) throws java.sql.SQLException {
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__modified_flags[i]) {
				__logger.debug(String.format("%1$s Changed, [%2$s] -----> [%3$s]", this.__column_names[i], this.__backup_data[i], this.__current_data[i]));
				__statement.setObject(count++, this.__current_data[i]);
			}
		}
		return count;
	}


	public void resetSelectFlags() {
		for (int i = 0; i < this.__columnCount; i++) {
			this.__select_flags[i] = true;
		}
	}


	/**
	 * One buffer per bean, each __columnCount wide and filled by setBaseToBuffer, indexed like
	 * __current_data.
	 */
	public Object[][] genrerateDataArrayFromBase(List<T> beans) {
		Object[][] dataArray = new Object[beans.size()][this.__columnCount];

		for (int i = 0; i < beans.size(); i++) {
			this.setBaseToBuffer(beans.get(i), dataArray[i]);
		}

		return dataArray;
	}


	/**
	 * Binds the current values of insert-flagged columns in column order and returns the next free
	 * index.
	 */
	public int generateValueSetForInsert(int count) throws java.sql.SQLException {
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__insert_flags[i]) {
				__statement.setObject(count++, this.__current_data[i]);
			}
		}
		return count;
	}


	/**
	 * Binds every argument of every condition in column order, the same order
	 * generateQueryConditions writes the text in. Any java.util.Date argument, including
	 * java.sql.Date, is bound as a Timestamp. Returns the next free index.
	 */
	public int generateConditionalLoadValues(int count) throws java.sql.SQLException {
		for (int i = 0; i< this.__columnCount; i++) {
			if (this.__conditions[i] != null) {
				ConditionDescription condition = this.__conditions[i];
				for (int j = 0; j < condition.getParameterNumber(); j++) {
					__logger.debug(String.format("%1$s = [%2$s]", condition.getColumnName(), condition.getArguments()[j]));
					if (condition.getArguments()[j] instanceof Date) {
						__statement.setObject(count++, this.generateTimestampFromDate( (Date)condition.getArguments()[j]) );
					} else {
						__statement.setObject(count++, condition.getArguments()[j]);
					}
				}
			}
		}

		return count;
	}


	/**
	 * Each column holds at most one condition. A condition's relation goes before it when it is
	 * not the first, so the first relation is never used. Example: conditions on columns 0 and 2,
	 * with " OR " on column 2, give "<c0> OR <c2>".
	 */
	public String generateQueryConditions() {
		StringBuilder sb = new StringBuilder();
		int count = 0;

		for (int i = 0; i< this.__columnCount; i++) {
			if (this.__conditions[i] != null) {
				if (count > 0) sb.append(this.__conditions[i].getRelation());
				sb.append( this.__conditions[i].generateConditionString() );
				count++;
			}
		}

		return sb.toString();
	}


	public String generateFieldListForInsert() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__insert_flags[i]) {
				if (count > 0) sb.append(", ");
				sb.append(this.__column_names[i]);
				count++;
			}
		}
		return sb.toString();
	}


	/**
	 * One placeholder per insert-flagged column, whatever the values are.
	 */
	public String generateValueListForInsertAll() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__insert_flags[i]) {
				if (count > 0) sb.append(", ");
				sb.append("?");
				count++;
			}
		}
		return sb.toString();
	}


	/**
	 * Also turns off the insert flag of each null column. Example: flags on a, b and c with b null
	 * give "?, ?", and b is left unflagged.
	 */
	public String generateValueListForInsert() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__insert_flags[i]) {
				if (this.__current_data[i] == null) {
					this.__insert_flags[i] = false;
					continue;
				} else {
					if (count > 0) sb.append(", ");
					sb.append("?");
					count++;
				}
			}
		}

		return sb.toString();
	}


	/**
	 * A column is kept when any row holds a non-null value there. Rows that are null in a kept
	 * column bind null.
	 */
	public String generateValueListForInsert(Object[][] dataArray) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__insert_flags[i]) {
				boolean found = false;

				for (Object[] row : dataArray) {
					if (row[i] != null) {
						found = true;
						break;
					}
				}

				if (!found) {
					this.__insert_flags[i] = false;
					continue;
				} else {
					if (count > 0) sb.append(", ");
					sb.append("?");
					count++;
				}
			}
		}

		return sb.toString();
	}


	public String generateFieldListForQuery() {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__select_flags[i]) {
				if (count > 0) sb.append(", ");
				sb.append(this.__column_names[i]);
				count++;
			}
		}
		return sb.toString();
	}


	/**
	 * Builds "k1 = ? AND k2 = ?" in key order; throws when no key columns are defined.
	 */
	public String generateKeyConditionString() throws java.sql.SQLException {
		if (this.__key_columns == null || this.__key_columns.length == 0) {
			throw new java.sql.SQLException("There is not primary key defined in the table");
		}

		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < this.__key_columns.length; i++) {
			if (count > 0) sb.append(" AND ");
			sb.append(this.__column_names[this.__key_columns[i]]);
			sb.append(" = ?");
			count++;
		}

		return sb.toString();
	}


	/**
	 * Checks current data, so a new object can be loaded just by setting its key values.
	 */
	public void checkKeyValueForQuery() throws java.sql.SQLException {
		for (int i =0; i < this.__key_columns.length; i++) {
			if (this.__current_data[this.__key_columns[i]] == null) {
				throw new java.sql.SQLException(String.format("Primary key [%1$s] not set up ...", this.__column_names[this.__key_columns[i]]));
			}
		}
	}


	/**
	 * Checks __backup_data instead, so update and delete need a row that was loaded, saved, or
	 * baselined with clearModifiedFlags.
	 */
	public void checkKeyValueForUpdate() throws java.sql.SQLException {
		for (int i = 0; i < this.__key_columns.length; i++) {
			if (this.__backup_data[this.__key_columns[i]] == null) {
				throw new java.sql.SQLException(String.format("Primary key [%1$s] not set up ...", this.__column_names[this.__key_columns[i]]));
			}
		}
	}


	public int generateKeyValueForQuery(int index) throws java.sql.SQLException {
		for (int i = 0; i < this.__key_columns.length; i++) {
			__logger.debug(String.format("QUERY KEY %1$s === [%2$s]", this.__column_names[this.__key_columns[i]], this.__current_data[this.__key_columns[i]]));
			__statement.setObject(index++,  this.__current_data[this.__key_columns[i]]);
		}
		return index;
	}


	public void clearConditions() {
		for (int i = 0; i < this.__columnCount; i++) {
			this.__conditions[i] = null;
		}
	}


	/**
	 * Binds the backed-up key values, so the WHERE matches the row as stored even when a key
	 * column was edited.
	 */
	public int generateKeyValueForUpdate(int index) throws java.sql.SQLException {
		for (int i = 0; i < this.__key_columns.length; i++) {
			__logger.debug(String.format("UPDATE KEY %1$s === [%2$s]", this.__column_names[this.__key_columns[i]], this.__backup_data[this.__key_columns[i]]));
			__statement.setObject(index++,  this.__backup_data[this.__key_columns[i]]);
		}
		return index;
	}


	/**
	 * Saves the insert flags, which generateValueListForInsert may clear for one statement.
	 */
	private void backupInsertFlags() {
		System.arraycopy(this.__insert_flags, 0, this.__backup_insert_flags, 0, this.__columnCount);
	}


	private void restoreInsertFlags() {
		System.arraycopy(this.__backup_insert_flags, 0, this.__insert_flags, 0, this.__columnCount);
	}


	public void unsetSelectFlags() {
		for (int i = 0; i < this.__columnCount; i++) {
			this.__select_flags[i] = false;
		}
	}


	/**
	 * Because clearModifiedFlags also copies these nulls into the backup, update and delete fail
	 * their key check afterwards until the row is loaded or saved.
	 */
	public void clearCurrentData() {
		for (int i = 0; i < this.__columnCount; i++) {
			this.__current_data[i] = null;
		}
		this.clearModifiedFlags();
	}


	public void backup() {
		System.arraycopy(this.__current_data, 0, this.__backup_data, 0, this.__columnCount);
	}


	public void setQueryResult(ResultSet resultSet) throws java.sql.SQLException {
		this.setQueryResult(resultSet, true);
	}


	/**
	 * Selected columns take result columns by position in column order. Example: with columns 0
	 * and 3 selected, column 0 gets result column 1 and column 3 gets column 2. Selected columns
	 * past the result's column count are skipped. Arrays and LOBs are copied into plain values and
	 * freed. The closing clearModifiedFlags makes the read values the new baseline.
	 */
	public void setQueryResult(ResultSet resultSet, boolean clearData) throws java.sql.SQLException {
		if (clearData) this.clearCurrentData();

		ResultSetMetaData rsmd = resultSet.getMetaData();
		final int columnCount = rsmd.getColumnCount();

		int count = 1;
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__select_flags[i]) {
				int idx = count++;

				if (idx > columnCount) continue;

				final int columnType = rsmd.getColumnType(idx);
				switch (columnType) {
					case Types.BINARY:

						this.__current_data[i] = resultSet.getBytes(idx);

						break;

					case Types.ARRAY:

						Array array = resultSet.getArray(idx);
						if (array != null) {
							this.__current_data[i] = array.getArray();
							array.free();
						}

						break;

					case Types.BLOB:

						Blob blob = resultSet.getBlob(idx);
						if (blob != null) {
							this.__current_data[i] = blob.getBytes(1, (int)blob.length());
							blob.free();
						}

						break;

					case Types.CLOB:

						Clob clob = resultSet.getClob(idx);
						if (clob != null) {
							this.__current_data[i] = clob.getSubString(1, (int) clob.length());
							clob.free();
						}

						break;

					case Types.NCLOB:

						NClob nclob = resultSet.getNClob(idx);
						if (nclob != null) {
							this.__current_data[i] = nclob.getSubString(1, (int) nclob.length());
							nclob.free();
						}

						break;

					default:

						this.__current_data[i] = resultSet.getObject(idx);

						break;
				}
			}
		}

		this.clearModifiedFlags();
	}


	/**
	 * Null in gives null out, as in the other two conversions below.
	 */
	public Date generateDateFromTimestamp(Timestamp stamp) {
		if (stamp == null) {
			return null;
		}

		return new Date(stamp.getTime());
	}


	public Timestamp generateTimestampFromDate(Date date) {
		if (date == null) {
			return null;
		}

		return new Timestamp(date.getTime());
	}


	public java.sql.Date generateDateFromDate(Date date) {
		if (date == null) {
			return null;
		}

		return new java.sql.Date(date.getTime());
	}


	/**
	 * First column whose name matches regardless of case, or -1.
	 */
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < this.__columnCount; i++) {
			if (this.__column_names[i].equalsIgnoreCase(columnName)) {
				return i;
			}
		}

		return -1;
	}


	/**
	 * Names are matched as split, without trimming, so "a, b" leaves " b" unmatched. Unknown names
	 * are ignored, and if none match no column is selected.
	 */
	public void setSelectColumnNames(String columnNames) {
		this.unsetSelectFlags();

		String[] names = columnNames.split(",");
		for (String name : names) {
			int idx = getColumnIndex(name);
			if (idx != -1) this.__select_flags[idx] = true;
		}
	}


	/**
	 * An unknown column name adds nothing.
	 */
	public void addCondition(String columnName, String op, Object... args) {
		final int index = this.getColumnIndex(columnName);
		if (index == -1) return;

		this.addCondition(index, op, args);
	}


	public void addCondition(int index, String op, Object... args) {
		this.addCondition(index, op, " AND ", args);
	}


	/**
	 * Replaces any condition already on this column and stores a copy of args. A null relation
	 * becomes " AND ". The argument count sets how many values generateConditionalLoadValues
	 * binds.
	 */
	public void addCondition(int index, String op, String relative, Object... args) {
		ConditionDescription condition = new ConditionDescription();
		condition.setConditionString(op);
		condition.setRelation(relative == null ? " AND " : relative);
		condition.setColumnName(this.__column_names[index]);
		condition.setConditionType(CommonUtils.getConditionType(op));
		condition.setParameterNumber(args.length);
		condition.setArguments( new Object[condition.getParameterNumber()] );
		System.arraycopy(args, 0, condition.getArguments(), 0, condition.getParameterNumber());

		this.__conditions[index] = condition;
	}


	/**
	 * Stores val and sets the modified flag only when it differs from the backup. A value equal to
	 * the backup is not stored at all. Once a column is flagged, every write is stored and the
	 * flag stays set, even when the original value returns. Integral values compare by long
	 * against a numeric backup, or against a Boolean backup counted as 1 or 0. Floating values
	 * compare by double, and BigDecimal by compareTo, so 1.0 equals 1.00. Example: backup Integer
	 * 5 with Long 5 stays unchanged, while 6 is stored and flagged.
	 */
	public void setCurrentData(int index, Object val) {
		if (this.__modified_flags[index]) {
			this.__current_data[index] = val;
		} else {
			if (this.__backup_data[index] == null) {
				if (val == null) return;
				this.__current_data[index] = val;
				this.__modified_flags[index] = true;
			} else {
				if (val == null) {
					this.__current_data[index] = val;
					this.__modified_flags[index] = true;
				} else {
					if ( val instanceof Long || val instanceof Integer || val instanceof Short || val instanceof Byte) {
						if (this.__backup_data[index] instanceof Number) {
							if ( ((Number)this.__backup_data[index]).longValue() !=  ((Number)val).longValue() ) {
								this.__current_data[index] = val;
								this.__modified_flags[index] = true;
							}
						} else {
							long backupValue = 0;
							if ((Boolean)this.__backup_data[index]) backupValue = 1;

							if (backupValue != ((Number) val).longValue() )  {
								this.__current_data[index] = val;
								this.__modified_flags[index] = true;
							}
						}
					} else if (val instanceof Double || val instanceof Float ) {
						if ( ((Number)this.__backup_data[index]).doubleValue() != ((Number)val).doubleValue() ) {
							this.__current_data[index] = val;
							this.__modified_flags[index] = true;
						}
					} else if (val instanceof BigDecimal) {
						if ( ((BigDecimal)this.__backup_data[index]).compareTo( (BigDecimal)val ) != 0 ) {
							this.__current_data[index] = val;
							this.__modified_flags[index] = true;
						}
					} else if ( ! this.__backup_data[index].equals(val) ) {
						this.__current_data[index] = val;
						this.__modified_flags[index] = true;
					}
				}
			}
		}
	}


	public abstract T generateBase();

	public abstract void setDataFromBase(T bean);

	/**
	 * Used by batch save to copy a bean into a row buffer indexed like __current_data.
	 */
	public abstract void setBaseToBuffer(T bean, Object[] buffer);

	public abstract void setDataToBase(T bean);

	/**
	 * Used by batch save to write generated keys into the bean at the same position.
	 */
	public abstract void setQueryResultToBase(T bean, ResultSet resultSet) throws SQLException;

	/**
	 * Used by conditionalLoad and executeQueryOneRow to build one bean per result row.
	 */
	public abstract T generateBaseFromResultSet(ResultSet resultSet) throws SQLException;


	/**
	 * Relation strings for addCondition, placed between condition texts.
	 */
	public static final String CONDITION_AND = " AND ";
	public static final String CONDITION_OR = " OR ";


	private DelicacyConnection __privateConnection = null;

	/**
	 * Picks the SQL dialect; setConnection replaces it with the connection's own type.
	 */
	private int __databaseType = DelicacyConnection.DBTYPE_POSTGRESQL;
	protected int __columnCount = 0;
	/**
	 * Indices into the per-column arrays, in the order keys are written and bound.
	 */
	protected int[] __key_columns;
	protected String[] __column_names;
	protected Object[] __current_data;
	/**
	 * Values as last loaded, saved or baselined; change detection and key-based update and delete
	 * read from here.
	 */
	protected Object[] __backup_data;
	protected boolean[] __modified_flags;
	protected boolean[] __insert_flags;
	protected boolean[] __select_flags;
	protected boolean[] __backup_insert_flags;
	protected ConditionDescription[] __conditions;
	protected PreparedStatement __statement;
	protected Connection __connection;
	/**
	 * Set by generateCondition; countRows reads it to decide whether to bind values.
	 */
	protected boolean __hasCondition__;
	protected String __tableName;
	protected int __serial_column = -1;
	protected String __serial_name;


	protected int __totalPages = 0;
	/**
	 * 0 means no paging; 1 also refreshes the totals.
	 */
	protected int __currentPage = 0;
	protected int __pageLines = 20;
	protected int __totalLines = 0;


	public int getColumnCount() {
		return __columnCount;
	}


	public void setColumnCount(int value) {
		__columnCount = value;
	}


	public DelicacyConnection getConnection() {
		return __privateConnection;
	}


	/**
	 * Takes the JDBC connection and the database type from the wrapper; the wrapper is then
	 * returned by both getConnection and getPrivateConnection.
	 */
	public void setConnection(DelicacyConnection value) throws java.sql.SQLException {
		this.__connection = value.getConnection();
		this.setDatabaseType(value.getDatabaseType());
		__privateConnection = value;
	}


	public PreparedStatement getStatement() {
		return __statement;
	}


	public void setStatement(PreparedStatement value) {
		__statement = value;
	}


	public int getTotalPages() {
		return __totalPages;
	}


	public void setTotalPages(int value) {
		__totalPages = value;
	}


	public int getCurrentPage() {
		return __currentPage;
	}


	public void setCurrentPage(int value) {
		__currentPage = value;
	}


	public int getPageLines() {
		return __pageLines;
	}


	public void setPageLines(int value) {
		__pageLines = value;
	}


	public int getTotalLines() {
		return __totalLines;
	}


	public void setTotalLines(int value) {
		__totalLines = value;
	}


	public String get__TableName() {
		return __tableName;
	}


	public void set__TableName(String value) {
		__tableName = value;
	}


	public int getDatabaseType() {
		return __databaseType;
	}


	/**
	 * Changes only the dialect used for limits and paging, not the connection.
	 */
	public void setDatabaseType(int value) {
		__databaseType = value;
	}


	public DelicacyConnection getPrivateConnection() {
		return __privateConnection;
	}


	/**
	 * Replaces only the wrapper reference; the JDBC connection and database type stay as they
	 * were.
	 */
	public void setPrivateConnection(DelicacyConnection value) {
		__privateConnection = value;
	}
}
