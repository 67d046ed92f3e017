/*
 * Runs a subclass's SQL over a JDBC connection and wraps the rows in a BaseCollection with paging
 * figures. executeQuery checks the argument count, applies text replacements, and rewrites the SQL
 * for the given arguments through the static pool. When paging is on it wraps the SQL, and on page
 * 1 it first runs a count query to set the total lines and pages. Subclasses supply the SQL text,
 * field list, parameter binding and row-to-object conversion; setQueryResult loads each row into a
 * reused array before generateBase turns it into a T. setConnection must come first, since it sets
 * both the connection and the database type the paging helpers use.
 */
package delicacy.common;

import delicacy.connection.DelicacyConnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class AbstractQuery<T extends GenericBase, C extends GenericCondition> {

    private static final Logger __logger = Logger.getLogger(AbstractQuery.class);
    /**
     * Stays null until setConnection is called, and while null executeQuery returns null.
     */
    protected Connection __connection = null;

    //
    // データベース種別
    //
    private int __databaseType = DelicacyConnection.DBTYPE_POSTGRESQL;

    public int getDatabaseType() {
        return __databaseType;
    }

    public void setDatabaseType(int value) {
        __databaseType = value;
    }
    //
    protected PreparedStatement __statement;
    /**
     * ORDER BY text handed to the pagination helper, used only when the current page is above 0.
     */
    protected String __orderbyfields;

    //
    // 全行数取得用SQL(nullの場合は自動生成)
    //
    protected String __totalPageSQL = null;
    /**
     * When true, a call on page 1 also runs a count query to refresh the total lines and pages.
     */
    protected boolean __loadTotalPages = true;
    protected int __totalPages = 0;
    /**
     * 0 turns paging off and runs the plain SQL; any value above 0 wraps the SQL for that page.
     */
    protected int __currentPage = 0;
    /**
     * Divisor for the page count on page 1, so it must not be 0 when totals are loaded.
     */
    protected int __pageLines = 20; // 20行ごと分割
    protected int __totalLines = 0;
    /**
     * executeQuery throws unless the number of args it gets equals this exactly.
     */
    protected int __parameterNumber;

    //
    // メモリのgcを避けるため
    // 以下のメモリをgetdataの外に置いておく
    //
    protected Object[] __current_data;
    /**
     * Shared by every subclass and instance, keyed by the null-pattern of the arguments plus the
     * replaced SQL text, and entries are never removed.
     */
    protected static ConcurrentHashMap<String, String> SQLPOOLS = new ConcurrentHashMap<>();

    /**
     * The count query and the main query both bind args through setStatementParameters, starting
     * at index 1 each time.
     */
    public BaseCollection<T> executeQuery(KeyValuePair[] replacements, Object... args) throws SQLException {
        //
        // 引数足りないチェック
        //
        if (getParameterNumber() != args.length) {
            // This check runs before the connection check, so a wrong count throws even when there
            // is no connection.
            throw new SQLException("parameter number is not corrent");
        }
        //
        int count = 1;
        if (__connection == null) {
            return null;
        }

        String stringsql = this.getSQLText();

        //
        // 置換えをやる
        //
        if (replacements != null && replacements.length > 0) {
            for (KeyValuePair replacement : replacements) {
                // Each pair replaces every occurrence, in array order, so a later key can match
                // text that an earlier value put in.
                stringsql = stringsql.replace(replacement.getKey(), replacement.getValue());
            }
        }

        //
        // SQL+パラメータをキーにしてSQLを再利用する
        //
        String cacheKey = CommonUtils.generateParameterKey(args) + stringsql;
        // The key puts the args-based prefix before the SQL, so the same text with different
        // arguments can map to different pooled SQL.
        String originalSQL = SQLPOOLS.get(cacheKey);
        if (originalSQL == null) {
            originalSQL = CommonUtils.replaceNullParameterSQL(stringsql, args);
            SQLPOOLS.put(cacheKey, originalSQL);
        }
        stringsql = originalSQL;
        //
        // pagination
        //
        if (__currentPage > 0) {
            stringsql = PagenationUtils.QueryPagination(__databaseType, getFieldList(), stringsql, __orderbyfields);
        }

        //
        // 1ページ目かつ__loadTotalPages = trueのとき全行数を取得する
        //
        if (__currentPage == 1 && __loadTotalPages) {
            String paginationSQL;
            if (__totalPageSQL == null) {
                // The count is built from the unpaged SQL, so it covers every matching row rather
                // than one page.
                paginationSQL = PagenationUtils.generateTotalPagesSQL(originalSQL, __databaseType);
            } else {
                // A custom count SQL is still bound with the same args, so it must take the same
                // parameters in the same order.
                paginationSQL = __totalPageSQL;
            }
            int result = 0;
            __statement = __connection.prepareStatement(paginationSQL);
            __logger.debug(paginationSQL);
            count = setStatementParameters(count, args);

            //
            // 以下の文章で全行数を得る
            //
            ResultSet resultSet = __statement.executeQuery();
            // Only the last row's first column is kept, and an empty result leaves the total at 0.
            while (resultSet.next()) {
                result = resultSet.getInt(1);
            }
            resultSet.close();
            __statement.close();
            __totalLines = result;
            // Rounds up: 45 rows at 20 per page gives 45/20 = 2 with remainder 5, so 3 pages,
            // while 40 rows gives exactly 2.
            int pages = result / __pageLines;
            if (result % __pageLines != 0) {
                pages++;
            }
            __totalPages = pages;
        }

        __statement = __connection.prepareStatement(stringsql);
        // The count query moved count forward, so binding restarts at 1 for the main statement.
        count = 1;
        __logger.debug(stringsql);
        count = setStatementParameters(count, args);
        if (__currentPage > 0) {
            // The page number and page size are bound from count, the index just after the query's
            // own parameters.
            PagenationUtils.setPaginationParameter(__statement, __databaseType, count, __currentPage, __pageLines);
        }
        ResultSet resultSet = __statement.executeQuery();
        //
        ResultSetMetaData rsmd = resultSet.getMetaData();
        //
        // メモリのgcを避けるため
        // 以下のメモリをgetdataの外に置いておく
        // *** Danger ***
        // multi thread!
        //
        if (__current_data == null) {
            // Sized by the first query's column count and then reused by later calls on this
            // instance.
            __current_data = new Object[rsmd.getColumnCount()];
        }
        List<T> res = new ArrayList<>();
        while (resultSet.next()) {
            setQueryResult(resultSet, rsmd);
            // generateBase gets the same array for every row, so it has to copy the values out
            // rather than keep the array.
            res.add(generateBase(__current_data));
        }
        resultSet.close();
        __statement.close();
        // Totals come from the last page-1 count or from the setters, since other pages leave them
        // unchanged.
        return generateCollection(res);
    }

    /**
     * All three converters return null for null input and otherwise copy the millisecond time into
     * the target type.
     */
    public Date generateDateFromTimestamp(Timestamp stamp) {
        if (stamp == null) {
            return null;
        }
        return new Date(stamp.getTime());
    }
    public Timestamp generateTimestampFromDate(Date date) {
        if (date == null)  {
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
     * Copies this query's paging state into the collection, with the record number set to the list
     * size.
     */
    public BaseCollection<T> generateCollection(List<T> val) { // basecollection生成ルーチン
        BaseCollection<T> result = new BaseCollection<>();
        result.setCollections(val);
        result.setTotalPages(__totalPages);
        result.setCurrentPage(__currentPage);
        result.setPageLines(__pageLines);
        result.setTotalLines(__totalLines);
        result.setRecordNumber(val.size());
        return result;
    }

    public abstract String getSQLText();
    
    public abstract int setStatementParameters(int count, Object... args) throws SQLException;
    
    public abstract BaseCollection<T> executeQuery(KeyValuePair[] replacements, C condition) throws SQLException;
    
    /**
     * JDBC columns are 1-based while the array is 0-based, so column idx goes into slot idx - 1.
     */
    public void setQueryResult(ResultSet resultSet, ResultSetMetaData rsmd) throws SQLException
    {
        //
        // 配列を使い回すため、以前の値が残らないように
        // 事前にnullで初期化する
        //
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            // The LOB and array cases write only when the value is not SQL NULL, so clearing first
            // keeps a null column from showing the previous row's value.
            __current_data[i] = null;
        }
        //
        int count = 1;
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            int idx = count++;
            switch (rsmd.getColumnType(idx)) {
                case Types.BINARY:
                    __current_data[i] = resultSet.getBytes(idx);
                    break;
                case Types.BLOB: {
                    Blob blob = resultSet.getBlob(idx);
                    if (blob != null) {
                        // The whole blob is read from position 1 into a byte array and then freed.
                        __current_data[i] = blob.getBytes(1, (int) blob.length());
                        blob.free();
                    }
                    break;
                }
                case Types.ARRAY: {
                    Array array = resultSet.getArray(idx);
                    if (array != null) {
                        // Turned into a plain Java array before the JDBC Array is freed.
                        __current_data[i] = array.getArray();
                        array.free();
                    }
                    break;
                }
                case Types.CLOB: {
                    Clob clob = resultSet.getClob(idx);
                    if (clob != null) {
                        // The whole CLOB is read as one String, starting at the 1-based position
                        // 1.
                        __current_data[i] = clob.getSubString(1, (int) clob.length());
                        clob.free();
                    }
                    break;
                }
                case Types.NCLOB: {
                    NClob nclob = resultSet.getNClob(idx);
                    if (nclob != null) {
                        __current_data[i] = nclob.getSubString(1, (int) nclob.length());
                        nclob.free();
                    }
                    break;
                }
                default:
                    // All other column types use the driver's default Java object.
                    __current_data[i] = resultSet.getObject(idx);
            }
        }
    }

    public abstract T generateBase(Object[] data) throws SQLException;

    //
    // field lists
    //
    public abstract String getFieldList();

    public String getOrderByFields() {
        return __orderbyfields;
    }

    public void setOrderByFields(String value) {
        __orderbyfields = value;
    }

    public PreparedStatement getStatement() {
        return __statement;
    }

    public void setStatement(PreparedStatement value) {
        __statement = value;
    }

    public String getTotalPageSQL() {
        return __totalPageSQL;
    }

    public void setTotalPageSQL(String value) {
        __totalPageSQL = value;
    }

    /**
     * Boxed Boolean, so passing null to the setter throws NullPointerException when it is unboxed.
     */
    public Boolean getLoadTotalPages() {
        return __loadTotalPages;
    }

    public void setLoadTotalPages(Boolean value) {
        __loadTotalPages = value;
    }

    public Connection getConnection() {
        return __connection;
    }

    /**
     * Takes both the JDBC connection and the database type from the wrapper, so paging SQL fits
     * that database.
     */
    public void setConnection(DelicacyConnection value) {
        __connection = value.getConnection();
        //
        // データベース種別もわかるように
        //
        this.setDatabaseType(value.getDatabaseType());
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

    //
    // parameter numbers
    //
    public int getParameterNumber() {
        return __parameterNumber;
    }

    public void setParameterNumber(int value) {
        __parameterNumber = value;
    }
}
