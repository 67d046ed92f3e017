/*
 * Tests ThreadConnection's per-thread registry of connections. Each thread gets its own
 * connection, and a closed one is reopened on the next call. Transactions commit or roll back on
 * the thread's connection. ConnectionCheckTask keeps, adds or drops entries according to which
 * named worker threads are alive. closeAll runs after every test so that no connection carries
 * over into the next one.
 */
package delicacy.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class ThreadConnectionTest {

    @After
    public void closeAll() {
        // Empties the shared registry after each test, so the next getConnection opens a new
        // connection.
        ThreadConnection.closeAllConnections();
    }

    /**
     * Runs a single-value query, such as a count, on the thread's connection and returns the first
     * column of the first row.
     */
    private static int count(String sql) throws SQLException {
        try (Statement st = ThreadConnection.getConnection().getConnection().createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void oneConnectionPerThread() throws Exception {
        DelicacyConnection mine = ThreadConnection.getConnection();
        // Repeated calls on one thread, with or without the flag, return the same wrapper, and
        // asking for the postgresql kind returns its JDBC connection.
        assertSame(mine, ThreadConnection.getConnection(true));
        assertSame(mine.getConnection(), ThreadConnection.getConnection("postgresql"));
        DelicacyConnection[] other = new DelicacyConnection[1];
        Thread thread = new Thread(() -> {
            try {
                other[0] = ThreadConnection.getConnection();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        });
        thread.start();
        thread.join();
        // The other thread received a different JDBC connection.
        assertNotSame(mine.getConnection(), other[0].getConnection());

        // Once the JDBC connection behind the wrapper is closed, the next getConnection returns
        // the same wrapper holding an open connection.
        mine.getConnection().close();
        assertSame(mine, ThreadConnection.getConnection());
        assertFalse(mine.getConnection().isClosed());

        // getNewConnection returns a fresh connection outside the registry, and the caller must
        // close it.
        Connection fresh = ThreadConnection.getNewConnection();
        assertNotSame(mine.getConnection(), fresh);
        fresh.close();

        ThreadConnection.closeAllConnections();
        // closeAllConnections closes every registered connection and clears the map.
        assertTrue(ThreadConnection.connections.isEmpty());
        assertTrue(mine.getConnection().isClosed());
    }

    @Test
    public void unknownDriversThrowAndJtdsLoads() {
        try {
            // An unknown kind fails with an SQLException whose message names the driver class that
            // could not be loaded.
            ThreadConnection.createNewConnection("bogus");
            fail();
        } catch (SQLException ex) {
            assertEquals("no.such.Driver class not found", ex.getMessage());
        }
        try {
            // Connecting to a closed port must fail for a network reason, not a missing class,
            // which shows the SQL Server driver class was found.
            ThreadConnection.getSQLServerConnection("127.0.0.1:1", "db", "user", "password");
            fail();
        } catch (SQLException ex) {
            assertFalse(ex.getMessage(), ex.getMessage().contains("class not found"));
        }
    }

    private static void execute(String sql) throws SQLException {
        try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
            st.execute(sql);
        }
    }

    @Test
    public void rollbackDropsAndCommitKeepsTheRow() throws SQLException {
        execute("drop table if exists test_tx");
        execute("create table test_tx (id int)");
        // Inside a transaction the insert of 1 is discarded by rollback, so the count stays 0.
        ThreadConnection.beginTransaction();
        execute("insert into test_tx values (1)");
        ThreadConnection.rollback();
        assertEquals(0, count("select count(1) from test_tx"));
        ThreadConnection.beginTransaction();
        execute("insert into test_tx values (2)");
        ThreadConnection.commit();
        // After commit, autocommit is back on.
        assertTrue(ThreadConnection.getConnection().getConnection().getAutoCommit());
        // Closing everything and counting on a new connection shows that the committed row reached
        // the database, not only this session.
        ThreadConnection.closeAllConnections();
        assertEquals(1, count("select count(1) from test_tx"));
    }

    /**
     * Starts a daemon thread with the given name that waits on the latch, so it stays alive until
     * the test counts down; as a daemon it cannot keep the JVM running if a test fails.
     */
    private static Thread worker(String name, CountDownLatch done) {
        Thread thread = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void connectionCheckTaskFollowsWorkerThreads() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Per the assertions below, threads named like pool-N-thread-M and delicacy-N are the ones
        // ConnectionCheckTask handles.
        Thread live = worker("pool-91-thread-1", done);
        ThreadConnection.closeAllConnections();
        // A check run must open a connection for every live worker thread that has none.
        new ConnectionCheckTask().run();
        DelicacyConnection liveConnection = ThreadConnection.connections.get(live);
        assertNotNull(liveConnection);

        Connection working = liveConnection.getConnection();
        // With autocommit off, a failing statement leaves an open transaction on this connection;
        // the next check must keep the very same connection object.
        working.setAutoCommit(false);
        try (Statement st = working.createStatement()) {
            st.execute("select no_such_column");
            fail();
        } catch (SQLException expected) {
        }
        new ConnectionCheckTask().run();
        assertSame(working, liveConnection.getConnection());

        // Sets up the last run: the live worker's connection is closed, an entry points at a
        // thread that has already ended, and a new worker starts with no entry.
        liveConnection.getConnection().close();
        Thread dead = new Thread(() -> { }, "pool-93-thread-1");
        dead.start();
        dead.join();
        DelicacyConnection deadConnection = ThreadConnection.createDefaultConnection();
        ThreadConnection.connections.put(dead, deadConnection);
        Thread started = worker("delicacy-92", done);

        // After this run, the live worker keeps its wrapper with an open connection, the dead
        // thread's entry is removed and its connection closed, and the new worker has a
        // connection.
        new ConnectionCheckTask().run();
        assertSame(liveConnection, ThreadConnection.connections.get(live));
        assertFalse(liveConnection.getConnection().isClosed());
        assertFalse(ThreadConnection.connections.containsKey(dead));
        assertTrue(deadConnection.getConnection().isClosed());
        assertNotNull(ThreadConnection.connections.get(started));
        // Releases both waiting workers so they can end.
        done.countDown();
    }
}
