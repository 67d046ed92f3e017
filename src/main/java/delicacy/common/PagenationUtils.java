/*
 * Builds paging SQL for PostgreSQL, MySQL, Oracle and SQL Server from a plain SELECT, and binds
 * the matching page parameters. generateTotalPagesSQL wraps the query in a COUNT(1) for the total
 * row count. QueryPagination rewrites the same query into a one-page form with placeholders, and
 * setPaginationParameter must then be called with the same dbtype to fill them. Every dispatcher
 * sends any dbtype it does not recognise to the SQL Server form.
 */
package delicacy.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import delicacy.connection.DelicacyConnection;

public class PagenationUtils {
    private static final Logger __logger = Logger.getLogger(PagenationUtils.class);
    
    /**
     * The ORDER BY is cut off before counting, since sorting does not change the count. For
     * example, "SELECT a FROM t ORDER BY a" becomes "SELECT COUNT(1) FROM (SELECT a FROM t ) AS
     * AAA " on PostgreSQL.
     */
    public static String generateTotalPagesSQL(String original, int dbtype) {
        Pattern pattern = Pattern.compile("order by", Pattern.CASE_INSENSITIVE);
        Matcher match = pattern.matcher(original);
        if (match.find()) {
            // Cuts at the first case-insensitive "order by" anywhere in the text, including inside
            // a subquery, and also drops the one character before it, normally a space.
            original = original.substring(0, match.start() - 1);
        }
        switch (dbtype) {
            case DelicacyConnection.DBTYPE_POSTGRESQL:
            case DelicacyConnection.DBTYPE_MYSQL:
                return generateTotalPagesSQLPostgreSQL(original);
            case DelicacyConnection.DBTYPE_ORACLE:
                return generateTotalPagesSQLOracle(original);
            default:
                return generateTotalPagesSQLSQLServer(original);
        }
    }

    /**
     * The derived table is given an alias because PostgreSQL and MySQL both require one.
     */
    public static String generateTotalPagesSQLPostgreSQL(String original) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(1) FROM (");
        sb.append(original);
        sb.append(" ) AS AAA ");
        __logger.debug(sb.toString());
        return sb.toString();
    }

    /**
     * The subquery is given no alias here.
     */
    public static String generateTotalPagesSQLOracle(String original) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(1) FROM (");
        sb.append(original);
        sb.append(" )");
        return sb.toString();
    }

    public static String generateTotalPagesSQLSQLServer(String original) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(1) FROM (");
        sb.append(original);
        sb.append(" ) A_A_A");
        return sb.toString();
    }
        
    /**
     * fieldList is read only by the Oracle and SQL Server forms, and orderByList only by SQL
     * Server, because that form needs an explicit ORDER BY for ROW_NUMBER().
     */
    public static String QueryPagination(int dbtype, String fieldList,String original,String orderByList) throws SQLException
    {
        switch (dbtype) {
            case DelicacyConnection.DBTYPE_POSTGRESQL:
                return QueryPaginationPostgreSQL(fieldList, original);
            case DelicacyConnection.DBTYPE_MYSQL:
                return QueryPaginationMySQL(fieldList, original);                
            case DelicacyConnection.DBTYPE_ORACLE:
                return QueryPaginationOracle(fieldList,original);
            default:
                return QueryPaginationSQLServer(fieldList,original,orderByList);
        }
    }

    public static String QueryPaginationPostgreSQL(String fieldList,String original) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(original);
        // The first placeholder is the page size and the second is the number of rows to skip.
        sb.append(" LIMIT ? OFFSET ?");
        return sb.toString();
    }
    
    public static String QueryPaginationMySQL(String fieldList,String original) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(original);
        // MySQL's "LIMIT offset, count" reverses the order, so the skip count is bound first.
        sb.append(" LIMIT ? , ?");
        return sb.toString();
    }
    
    /**
     * The inner select numbers the rows with rownum after the original query has ordered them. The
     * outer select keeps one page by that number and returns only fieldList, which drops the
     * ID__NO column.
     */
    public static String QueryPaginationOracle(String fieldList,String original) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(fieldList);
        sb.append(" FROM ( ");
        sb.append("SELECT rownum as ID__NO,");
        sb.append(fieldList);
        sb.append(" FROM ( ");        
        sb.append(original);
        sb.append(" )");
        // BETWEEN is inclusive at both ends, so the two bounds are the first and last row numbers
        // of the page.
        sb.append(") WHERE ID__NO BETWEEN ? AND ? ");
        return sb.toString();
    }
        
    /**
     * Adds TOP(?) and a ROW_NUMBER() column to the first SELECT, then wraps the result and keeps
     * rows whose number is above the skip count.
     */
    public static String QueryPaginationSQLServer(String fieldList,String original,String orderByList) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        int index = -1;
        Pattern pattern = Pattern.compile("select", Pattern.CASE_INSENSITIVE);
        Matcher match = pattern.matcher(original);
        if (match.find()) {
            index = match.start();
        }
        
        // If the query has no "select", it comes back unchanged and has no paging placeholders.
        if (index == -1) {
            return original;
        }
        
        // "select" has six characters, so the cut at index + 7 also keeps the character after it.
        // "SELECT a FROM t" becomes "SELECT " + " TOP(?) Result__Num = ROW_NUMBER() OVER (ORDER BY
        // x)," + "a FROM t".
        String beforeString = original.substring(0, index + 7);
        String afterString = original.substring(index + 7);
        
        sb.append(beforeString);
        sb.append(" TOP(?)");
        sb.append(" Result__Num = ROW_NUMBER() OVER (ORDER BY ");
        sb.append(orderByList);
        sb.append("),");
        sb.append(afterString);
        original = sb.toString();
        sb.setLength(0);
        sb.append("SELECT ");
        sb.append(fieldList);
        sb.append(" FROM ( ");
        sb.append(original);
        // TOP(?) caps the inner query at the last row of the page, and this filter skips the
        // earlier pages.
        sb.append(" ) A_A_A WHERE Result__Num > ? ");
        return sb.toString();
    }
    
    /**
     * count is the JDBC index of the first paging placeholder, which comes after the query's own
     * parameters, and currentPage is 1-based. For example, page 3 with 10 lines gives PostgreSQL
     * LIMIT 10 OFFSET 20, MySQL LIMIT 20, 10, Oracle BETWEEN 21 AND 30, and SQL Server TOP 30 with
     * Result__Num > 20.
     */
    public static void setPaginationParameter(PreparedStatement stmt,int dbtype,int count,int currentPage,int pageLines) throws SQLException
    {
        switch (dbtype) {
            case DelicacyConnection.DBTYPE_POSTGRESQL:
                setPaginationParameterPostgreSQL(stmt,count,currentPage,pageLines);
                break;
            case DelicacyConnection.DBTYPE_MYSQL:
                setPaginationParameterMySQL(stmt,count,currentPage,pageLines);
                break;
            case DelicacyConnection.DBTYPE_ORACLE:
                setPaginationParameterOracle(stmt,count,currentPage,pageLines);
                break;
            default:
                setPaginationParameterSQLServer(stmt,count,currentPage,pageLines);
                break;
        }            
    }
    
    public static void setPaginationParameterPostgreSQL(PreparedStatement stmt,int count,int currentPage,int pageLines) throws SQLException
    {
        // count++ only advances the local copy, so the caller's index does not change.
        stmt.setInt(count++, pageLines);
        stmt.setInt(count++, pageLines * (currentPage - 1));
    }
    
    public static void setPaginationParameterMySQL(PreparedStatement stmt,int count,int currentPage,int pageLines) throws SQLException
    {
        stmt.setInt(count++, pageLines * (currentPage-1));  
        stmt.setInt(count++, pageLines);
    }
    
    public static void setPaginationParameterOracle(PreparedStatement stmt,int count,int currentPage,int pageLines) throws SQLException
    {
        // rownum starts at 1
        int startIndex = (currentPage-1)*pageLines + 1;
        int endIndex = currentPage*pageLines;
        stmt.setInt(count++, startIndex);
        stmt.setInt(count++, endIndex);
    }
    
    public static void setPaginationParameterSQLServer(PreparedStatement stmt,int count,int currentPage,int pageLines) throws SQLException
    {
        // TOP(?) sits right after the first SELECT, so it is bound at index 1. The Result__Num
        // filter is the last placeholder and is bound at count.
        stmt.setInt(1, pageLines * currentPage);
        stmt.setInt(count, pageLines * (currentPage - 1));
    }
}
