/*
 * Gives each thread its own DelicacyConnection, stored in the shared connections map keyed by
 * Thread. Connection settings come from /connection.properties on the classpath.
 * "connection.default" names a connection, and "connection.<name>" with its .url, .uid and .pwd
 * entries gives the driver class and login. getConnection reuses or repairs the thread's entry,
 * and beginTransaction, commit and rollback act on that same connection. ConnectionCheckTask also
 * reads and changes the map from its timer thread.
 */
package delicacy.connection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ThreadConnection {
    private static final Logger __logger = Logger.getLogger(ThreadConnection.class);
    private static final Properties properties = new Properties();
    public static ConcurrentHashMap<Thread, DelicacyConnection> connections = new ConcurrentHashMap<>();
    private static final String propertyName = "/connection.properties";
    private static final String prefixName = "connection.";

    static {
        // If the file is missing, only an error is logged and properties stays empty, so later
        // connection lookups find no settings.
        try (InputStream in = ThreadConnection.class.getResourceAsStream(propertyName)) {
            if (in == null) {
                throw new IOException(propertyName);
            }
            properties.load(in);
        } catch (IOException ioe) {
            __logger.error("connection.properties not found");
        }
    }
        
    /**
     * Runs a trivial query and reports false on any SQLException. Oracle requires a FROM clause,
     * so it uses dual.
     */
    public static boolean testConnection(DelicacyConnection dc) {
        try {
            try (Statement stmt = dc.getConnection().createStatement()) {
                if (dc.getDatabaseType() != DelicacyConnection.DBTYPE_ORACLE) {
                    stmt.executeQuery("select 1");
                }
                else {
                   stmt.executeQuery("select 1 from dual");
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    public static DelicacyConnection getConnection() throws SQLException {
        return  getConnection(false);
    }
    
    /**
     * Creates the thread's entry on first use. A null or closed connection is replaced without a
     * test, while an open one is tested only when needTest is true. The checkout time is updated
     * on every call.
     */
    public static DelicacyConnection getConnection(boolean needTest) throws SQLException {        
        Thread thread = Thread.currentThread(); 
        DelicacyConnection dc = connections.get(thread);
        if (dc == null) {
            dc = createDefaultConnection();
            connections.put(thread, dc);
        }
        if (dc.getConnection() == null || dc.getConnection().isClosed()) {
            __logger.debug(String.format("Thread [%1$s] connection closed, reconnected...",thread.getName()));
            DelicacyConnection d = createDefaultConnection();
            dc.setConnection(d.getConnection());
            dc.setDatabaseType(d.getDatabaseType());
        }
        else if (needTest && !testConnection(dc)) {
            __logger.debug(String.format("Thread [%1$s] connection test failed, reconnected...",thread.getName()));
            DelicacyConnection d = createDefaultConnection();
            closeConnection(dc.getConnection());
            dc.setConnection(d.getConnection());
            dc.setDatabaseType(d.getDatabaseType());
        }
        dc.setCheckoutTime(System.currentTimeMillis());
        return dc;
    }
    
    public static void beginTransaction() throws SQLException {
        getConnection().getConnection().setAutoCommit(false);
    }
    
    public static void commit() throws SQLException {
        Connection conn = getConnection(false).getConnection();
        // With auto-commit on, no transaction is open, so there is nothing to commit.
        if (conn.getAutoCommit()) {
            return;
        }
        conn.commit();
        // Turning auto-commit back on returns the connection to its default state after the
        // transaction.
        conn.setAutoCommit(true);    
    }
    
    public static void rollback() {
        try  {
            Connection conn = getConnection(false).getConnection();
            if (conn.getAutoCommit()) {
                return;
            }
            // The rollback has to come before setAutoCommit(true), because in JDBC turning
            // auto-commit on during a transaction commits it.
            conn.rollback();
            conn.setAutoCommit(true);
        }
        catch (SQLException ex) {
            __logger.debug(ex);
        }
    }

    /**
     * A new connection is made only when the thread has no entry. Otherwise the existing
     * connection is returned whatever connectionName says, and the same holds for
     * getSQLConnection.
     */
    public static Connection getConnection(String connectionName) throws SQLException {
        Thread thread = Thread.currentThread();        
        DelicacyConnection dc = connections.get(thread);
        if (dc == null) {
            dc = createNewConnection(connectionName);
            dc.setCheckoutTime(System.currentTimeMillis());
            connections.put(thread, dc);
        }
        return dc.getConnection();        
    }
    
    public static Connection getSQLConnection(String server,String databaseName,String uid,String pwd) throws SQLException {
        Thread thread = Thread.currentThread();        
        DelicacyConnection dc = connections.get(thread);
        if (dc == null) {
            dc = new DelicacyConnection();
            dc.setConnection(getSQLServerConnection(server,databaseName,uid,pwd));
            dc.setDatabaseType(DelicacyConnection.DBTYPE_SQLSERVER);
            dc.setCheckoutTime(System.currentTimeMillis());
            connections.put(thread, dc);
        }
        return dc.getConnection();        
    }
    
    public static DelicacyConnection createNewConnection(String connectionName) throws SQLException {
        String driverName = properties.getProperty(prefixName + connectionName);
        String url = properties.getProperty(prefixName + connectionName + ".url");
        String uid = properties.getProperty(prefixName + connectionName + ".uid");
        String pwd = properties.getProperty(prefixName + connectionName + ".pwd");        
        // The password is written to the log as asterisks.
        __logger.debug(String.format("\ndriver = [%1$s] \nurl = [%2$s]\nuid = [%3$s]\npwd = [%4$s]\n",driverName,url,uid,"******"));        
        
        DelicacyConnection dc = new DelicacyConnection();
        try {
            Class.forName(driverName);
        } catch(ClassNotFoundException ex) {
            String errmsg = String.format("%1$s class not found", driverName);
            __logger.error(errmsg);
            throw new SQLException(errmsg);
        }        
        Connection connection = DriverManager.getConnection(url, uid, pwd);
        dc.setConnection(connection);
        String dbName = connection.getMetaData().getDatabaseProductName();        
        __logger.debug(String.format("Database Name = [%1$s]", dbName));
        // Chooses the type from the driver's product name. Any name other than PostgreSQL, MySQL
        // or Oracle is treated as SQL Server.
        switch (dbName) {
            case "PostgreSQL":
                dc.setDatabaseType(DelicacyConnection.DBTYPE_POSTGRESQL);
                break;
            case "MySQL":
                dc.setDatabaseType(DelicacyConnection.DBTYPE_MYSQL);
                break;
            case "Oracle":
                dc.setDatabaseType(DelicacyConnection.DBTYPE_ORACLE);
                break;
            default:
                dc.setDatabaseType(DelicacyConnection.DBTYPE_SQLSERVER);
                break;
        }
                
        return dc;
    }

    /**
     * The connection is returned directly and not stored in the map, so the caller must close it.
     */
    public static Connection getConnection(String driver,String url,String uid,String pwd) throws SQLException {
        try {
            Class.forName(driver);
        } catch(ClassNotFoundException ex) {
            String errmsg = String.format("%1$s class not found", driver);
            __logger.error(errmsg);
            throw new SQLException(errmsg);
        }                
        return DriverManager.getConnection(url, uid, pwd);
    }
    
    public static Connection getSQLServerConnection(String server,String databaseName,String uid,String pwd) throws SQLException {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch(ClassNotFoundException ex) {
            String errmsg = "net.sourceforge.jtds.jdbc.Driver class not found";
            __logger.error(errmsg);
            throw new SQLException(errmsg);
        }  
        
        String url = String.format("jdbc:jtds:sqlserver://%1$s/%2$s",server,databaseName);
        return DriverManager.getConnection(url, uid, pwd);
    }    

    public static DelicacyConnection createDefaultConnection() throws SQLException {
        String connectionName = properties.getProperty(prefixName + "default");
        return createNewConnection(connectionName);
    }
    
    /**
     * Iterating over a ConcurrentHashMap key set while removing from it is allowed. A failure to
     * close one connection ends the loop and leaves the later entries in the map.
     */
    public static void closeAllConnections() {
        try  {
            int count = 0;
            for (Thread thread : connections.keySet()) {
                DelicacyConnection dc = connections.get(thread);
                if (dc == null) {
                    continue;
                }

                dc.getConnection().close();
                connections.remove(thread);
                count++;
            }
            __logger.debug(String.format("There are [%1$d] connections closed.",count));
        }
        catch (SQLException ex) {
            __logger.error(ex.getMessage());
        }
    }
    
    /**
     * Returns a connection outside the per-thread map, or null on any SQLException. The caller
     * owns it.
     */
    public static Connection getNewConnection() {
        DelicacyConnection dc;
        try {
            dc = createDefaultConnection();
            if (dc == null) {
                dc = createDefaultConnection();
            }

            if (dc.getConnection() == null || dc.getConnection().isClosed()) {
                __logger.debug("connection closed, reconnected...");
                DelicacyConnection d = createDefaultConnection();
                dc.setConnection(d.getConnection());
                dc.setDatabaseType(d.getDatabaseType());
            }
            else if (!testConnection(dc)) {
                __logger.debug("connection test failed, reconnected...");
                DelicacyConnection d = createDefaultConnection();
                closeConnection(dc.getConnection());
                dc.setConnection(d.getConnection());
                dc.setDatabaseType(d.getDatabaseType());
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return null;
        }
        return dc.getConnection();
    }
    
    public static void closeConnection(Connection conn) {
        try {
            conn.close();
        } catch (SQLException sqe) {
            __logger.error("Connection close SQLException\u3002" + sqe);
        }
    }
    
    /**
     * A rollback is attempted only when a transaction is open, meaning auto-commit is off.
     */
    public static void rollbackConnection(Connection conn) {
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException sqe) {
            __logger.error("Connection rollback SQLException\u3002" + sqe);
        }
    }
}
