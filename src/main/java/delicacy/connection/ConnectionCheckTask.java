/*
 * A TimerTask that keeps the shared per-thread map ThreadConnection.connections in line with the
 * live worker threads. These are threads whose names start with "delicacy", "pool-" or "qtp" and
 * end in "-<digits>". On an empty map it creates a connection for each such thread. Otherwise it
 * drops entries whose thread name is gone, reconnects closed or failing connections, and adds
 * connections for new matching threads. Any SQLException ends the current pass early, and it is
 * only printed.
 */
package delicacy.connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ConnectionCheckTask extends TimerTask {
    private static final Logger __logger = Logger.getLogger(ConnectionCheckTask.class);
    public void run() {
        __logger.debug("start to check connections...");
        try {
            ConcurrentHashMap<Thread, DelicacyConnection> connections = ThreadConnection.connections;
            if (connections.isEmpty()) {
                List<Thread> threads = ThreadUtil.getNamedThreads("delicacy","pool-","qtp");
                for (Thread t : threads) {
                    __logger.debug(String.format("Thread name : [%1$s]",t.getName()));
                    DelicacyConnection dc = ThreadConnection.createDefaultConnection();
                    dc.setCheckoutTime(System.currentTimeMillis());
                    connections.put(t, dc);
                }            
            }
            else  {
                // Removals are collected during the loop and applied afterwards, so the entries
                // are not changed while they are being scanned.
                List<Thread> needToRemove = new ArrayList<>();
                for (Thread t : connections.keySet()) {
                    DelicacyConnection dc = connections.get(t);
                    if (dc == null) {
                        needToRemove.add(t);
                        continue;
                    }

                    // The check is by name, so a different live thread with the same name keeps
                    // this entry.
                    if (!ThreadUtil.isNamedThreadExist(t.getName())) {
                        __logger.debug(String.format("Thread [%1$s] is gone. close connection...",t.getName()));
                        dc.getConnection().close();
                        needToRemove.add(t);
                        continue;
                    }

                    if (dc.getConnection().isClosed()) {
                        __logger.debug(String.format("Thread [%1$s] connection closed, reconnected...",t.getName()));
                        DelicacyConnection d = ThreadConnection.createDefaultConnection();
                        // Only the inner Connection is swapped, so any code that holds this
                        // DelicacyConnection object sees the new connection.
                        dc.setConnection(d.getConnection());
                        dc.setDatabaseType(d.getDatabaseType());
                    }

                    // A connection in a transaction belongs to its thread's work, so it is not
                    // tested or replaced.
                    if (dc.getConnection().getAutoCommit() && !ThreadConnection.testConnection(dc)) {
                        __logger.debug(String.format("Thread [%1$s] connection test failed, reconnected...",t.getName()));
                        DelicacyConnection d = ThreadConnection.createDefaultConnection();
                        ThreadConnection.closeConnection(dc.getConnection());
                        dc.setConnection(d.getConnection());
                        dc.setDatabaseType(d.getDatabaseType());
                    }
                }

                for (Thread t : needToRemove) {
                    connections.remove(t);
                }

                List<Thread> threads = ThreadUtil.getNamedThreads("delicacy","pool-","qtp");
                for (Thread t : threads) {
                    // Threads that already have an entry keep it, so each pass adds connections
                    // only for threads that appeared since the last one.
                    if (connections.get(t) != null) {
                        continue;
                    }

                    __logger.debug(String.format("Thread name : [%1$s]",t.getName()));
                    DelicacyConnection dc = ThreadConnection.createDefaultConnection();
                    dc.setCheckoutTime(System.currentTimeMillis());
                    connections.put(t, dc);
                } 
            }   
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
}
