/*
 * Wraps one JDBC Connection with the database type detected for it and the time it was last
 * checked out. ThreadConnection replaces the inner connection in place when it reconnects. The
 * type defaults to PostgreSQL until it is set.
 */
package delicacy.connection;

import java.sql.Connection;

public class DelicacyConnection {
    /**
     * These codes are the dbtype values that the paging helpers switch on.
     */
    public static final int DBTYPE_POSTGRESQL = 0;
    public static final int DBTYPE_MYSQL = 1;
    public static final int DBTYPE_ORACLE = 2;
    public static final int DBTYPE_SQLSERVER = 3;

    private Connection __connection;

    public Connection getConnection() {
        return __connection;
    }

    public void setConnection(Connection connection) {
        this.__connection = connection;
    }

    private long __checkoutTime;

    public long getCheckoutTime() {
        return __checkoutTime;
    }

    public void setCheckoutTime(long time) {
        this.__checkoutTime = time;
    }

    private int __databaseType = DBTYPE_POSTGRESQL;

    public int getDatabaseType() {
        return __databaseType;
    }

    public void setDatabaseType(int value) {
        this.__databaseType = value;
    }
}
