/*
 * Serves WebSocket requests that arrive as query-string messages, either as text or as compressed
 * binary that is first decompressed into text. Each message names an action, which is looked up in
 * a registry of class names, instantiated by reflection and run against the message content.
 * Afterwards the thread's database connection is committed on success or rolled back on failure,
 * and either the result or an error JSON goes back on the same session. The registry is static and
 * shared by every endpoint instance, so it is built only once: it is reused if already set, taken
 * from DelicacyServlet if that has one, or else loaded from delicacy.properties.
 */
package delicacy.servlet;

import com.jcraft.jzlib.GZIPException;

import delicacy.common.BaseCollection;
import delicacy.common.CommonUtils;
import delicacy.common.GenericBase;
import delicacy.common.GenericQuery;
import delicacy.connection.ThreadConnection;
import delicacy.date.util.TimeSpanCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.log4j.Logger;

/**
 * Annotated endpoints get one instance per connection by default, so __session belongs to one
 * client while processors is shared by all of them.
 */
@ServerEndpoint("/websocket/server")
public class WebSocketServer {

    /**
     * *
     * Logger class
     */
    private final static Logger __logger = Logger.getLogger(WebSocketServer.class);

    /**
     * Set in start and used by both message handlers to send replies, so it must be assigned
     * before any message is handled.
     */
    private Session __session;

    /**
     * Maps action and table names to class names, in the queries, processors, daos,
     * uploadprocessors and downloadprocessors maps.
     */
    private static AbstractProcessores processors;

//<editor-fold defaultstate="collapsed" desc=" Fields ">
    /**
     * *
     * PublicKey
     */
    public static final String PUBLIC_KEY = "<PUBLIC_KEY>";

    /**
     * *
     * PrivateKey
     */
    public static final String PRIVATE_KEY = "<PRIVATE_KEY>";
//</editor-fold>

    public WebSocketServer() {

        // A registry already built by an earlier instance is reused as it stands.
        if (processors != null) {
            return;
        }
        // Falls back to the registry DelicacyServlet already built, if there is one.
        processors = DelicacyServlet.processors;
        if (processors != null) {
            return;
        }
        // Only the three reflection exceptions are retried. The constructor blocks, sleeping 10
        // seconds between attempts, until a class loads; any other exception leaves the loop and
        // escapes.
        boolean success = false;
        while (!success) {
            try {
                __logger.debug("Delicacy Servlet startup ...");
                Properties prop = loadSystemProperties();

                // Without delicacy.properties the fixed class delicacy.servlet.Processors is used,
                // and initProcessors is skipped.
                if (prop == null) {
                    processors = (AbstractProcessores) Class.forName("delicacy.servlet.Processors").newInstance();
                } else {

                    String name = prop.getProperty("delicacy.processor");
                    // A properties file without a delicacy.processor key gives the plain
                    // AbstractProcessores.
                    if (name == null) {
                        processors = new AbstractProcessores();
                    } else {
                        __logger.debug(String.format("delicacy.processor ----> %1$s", name));
                        processors = (AbstractProcessores) Class.forName(name).newInstance();
                    }
                    initProcessors(prop, processors);
                }
                // The two built-in entries are put after the properties were applied, so they
                // replace any property entries under the same keys.
                processors.initTables();
                processors.processors.put("AddDomainValue", "delicacy.system.executor.AddDomainValue");
                processors.queries.put("DomainValue", "delicacy.system.executor.DomainValueHandler");

                // The cache is initialised only after every map is filled.
                processors.initCache();

                __logger.debug("processores successed loaded ...");
                success = true;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                __logger.debug("processores load failed, will try again in 10s ...");
                ex.printStackTrace();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex1) {
                    __logger.debug(ex1.getMessage());
                }
            }
        }
    }

    /**
     * Keeps the session for replies and logs the installed and negotiated extensions for
     * diagnosis.
     */
    @OnOpen
    public void start(Session session, EndpointConfig ec) {
        __session = session;
        Set<Extension> extensions = session.getContainer().getInstalledExtensions();
        for (Extension ex : extensions) {
            __logger.debug(String.format("extension Name --> %1$s", ex.getName()));
        }
        List<Extension> clientExtensions = session.getNegotiatedExtensions();
        for (Extension ex : clientExtensions) {
            __logger.debug(String.format("Client extension Name --> %1$s", ex.getName()));

        }
        __logger.debug(String.format("connected from %1$s", session.getId()));
    }

    @OnClose
    public void end() {
        // WebSocket connection closes
        __logger.debug("connection closed by client.");
    }

    @OnMessage
    public void incomingBinary(ByteBuffer buffer) {
        try {
            // Binary messages carry the compressed text; decompress and handle it as a text message
            byte[] bytes = new byte[buffer.remaining()];
            // Copies the remaining bytes and advances the buffer's position.
            buffer.get(bytes);
            String content = Base64Utils.decompressFromBytes(bytes);
            __logger.debug(String.format("binary message received. original length is %1$d, decompressed: %2$d", bytes.length, content.length()));
            incoming(content);
        } catch (GZIPException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
            BaseCollection<GenericBase> bcg = new BaseCollection<>();
            try {
                __session.getBasicRemote().sendText(bcg.toJSON(GenericBase.escapeString(ex.getMessage())));
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }

    }

    @OnMessage
    public void incoming(String message) {

        String result = null;
        String content = null;
        String className = null;
        String actionType = "";
        // Measures the whole request, and is logged on the error path as well.
        TimeSpanCalculator totalTime = new TimeSpanCalculator();
        totalTime.recordTime();

        try {
            if (processors == null) {
                throw new SQLException("Processores not inited.");
            }
            TimeSpanCalculator stepTime = new TimeSpanCalculator();
            stepTime.recordTime();
            Map<String, String> parameters = CommonUtils.getQueryMap(message);
            String action = parameters.get("action");
            if (action == null || action.equals("")) {
                throw new ServletException("Do you missing something like action.");
            }

            //  find the first and second chars of action.
            actionType = action.substring(0, 2);
            // For action "NQ.Users", actionType is "NQ" and actionName is "Users"; the third
            // character acts as a separator and is dropped.
            String actionName = action.substring(3);

            // DW actions leave content null. Every other type reads the content parameter and
            // URL-decodes it as UTF-8.
            switch (actionType) {
                case "DW":

                    break;

                default:
                    content = parameters.get("content");
                    content = URLDecoder.decode(content, "UTF-8");

                    stepTime.recordTime();
                    __logger.debug(String.format("Read from agent time : %1$d", stepTime.getLastTime()));
                    __logger.debug(content);
                    break;
            }
            // An NQ prefix resolves actionName through getQueryClass. Any other action is looked
            // up by its full string, first in queries and then in processors, and actionType is
            // rewritten to match.
            switch (actionType) {
                case "NQ":
                    className = processors.getQueryClass(actionName);
                    // A new instance is created for every message through its no-argument
                    // constructor.
                    GenericQuery gq = (GenericQuery) Class.forName(className).newInstance();
                    if (gq == null) {
                        throw new ServletException(String.format("Sorry, Could not found Query Class [%1$s].", className));
                    }
                    __logger.info("execute Query ----> " + className);
                    result = gq.find(content);
                    break;
                default:

                    String actionClass = null;
                    // Queries are checked before processors, so a name found in both runs as a
                    // query. For example, "AddDomainValue" misses queries, is found in processors,
                    // and becomes "EP".
                    if ((actionClass = processors.queries.get(action)) != null) {
                        actionType = "NQ";
                    } else if ((actionClass = processors.processors.get(action)) != null) {
                        actionType = "EP";
                    }
                    // An action found in neither map raises an exception, which the catch below
                    // turns into an error reply.
                    if (actionClass == null) {
                        throw new SQLException(String.format("action %1$s not defined.", action));
                    } else {
                        switch (actionType) {
                            case "NQ":
                                gq = (GenericQuery) Class.forName(actionClass).newInstance();
                                if (gq == null) {
                                    throw new ServletException(String.format("Sorry, Could not found Query Class [%1$s].", actionClass));
                                }
                                __logger.info("execute Query ----> " + actionClass);
                                result = gq.find(content);
                                break;
                        }
                    }
                    break;
            }

            stepTime.recordTime();
            __logger.debug(String.format("process time : %1$d", stepTime.getLastTime()));
            // A connection with auto-commit off counts as an open transaction. If checking that
            // throws, inTransaction stays false and nothing is committed.
            boolean inTransaction = false;
            try {
                inTransaction = !ThreadConnection.getConnection(false).getConnection().getAutoCommit();
            } catch (SQLException ex1) {
                __logger.error(ex1.getMessage());
            }
            // A failed commit goes to the catch below, which sends the error instead of the result.
            if (inTransaction) {
                ThreadConnection.commit();
            }
            stepTime.recordTime();
            __logger.debug(String.format("process transaction time : %1$d", stepTime.getLastTime()));
            // actionType here may be the rewritten value from the lookup. DW results are never
            // sent.
            if (result != null && !actionType.equals("DW")) {
                __session.getBasicRemote().sendText(result);
            }
            stepTime.recordTime();
            __logger.debug(String.format("send back time : %1$d", stepTime.getLastTime()));
        } catch (Exception ex) {
            try {
                try {
                    if (!ThreadConnection.getConnection(false).getConnection().getAutoCommit()) {
                        ThreadConnection.rollback();
                    }
                } catch (SQLException ex1) {
                    __logger.error(ex1.getMessage());
                }
                ex.printStackTrace();
                final BaseCollection<GenericBase> bcg = new BaseCollection<>();
                __session.getBasicRemote().sendText(bcg.toJSON(GenericBase.escapeString(ex.getMessage())));
            } catch (IOException ex1) {
                // If even the error reply cannot be sent, the failure is only logged.
                __logger.error(ex1);
            }

        }

        // Reached on both paths, because the catch does not rethrow.
        totalTime.recordTime();
        __logger.info(String.format("Total time used : [%1$d]", totalTime.getLastTime()));
    }

    /**
     * Only prints the error; closing the session is left to the container.
     */
    @OnError
    public void onError(Throwable t) throws Throwable {
        t.printStackTrace();
    }

    /**
     * Splits each key at its first dot: the prefix picks the map, the rest becomes the key, and
     * the value is the class name. For example, "query.Users=a.b.UsersQuery" puts "Users" into
     * queries, and "table.Order.Line" becomes the daos key "Order.Line". Keys with no dot or an
     * unknown prefix are ignored.
     */
    private void initProcessors(Properties prop, AbstractProcessores ap) {
        for (Object key : prop.keySet()) {
            String name = (String) key;
            String val = prop.getProperty(name);
            int idx = name.indexOf('.');
            if (idx == -1) {
                continue;
            }
            String prefix = name.substring(0, idx);
            String className = name.substring(idx + 1);
            switch (prefix) {
                case "query":
                    ap.queries.put(className, val);
                    break;
                case "table":
                    ap.daos.put(className, val);
                    break;
                case "process":
                    ap.processors.put(className, val);
                    break;
                case "upload":
                    ap.uploadprocessors.put(className, val);
                    break;
                case "download":
                    ap.downloadprocessors.put(className, val);
                    break;

            }
        }
    }

    /**
     * Reads delicacy.properties through DelicacyServlet's class loader and returns null when the
     * resource is missing or cannot be loaded. The stream is closed by try-with-resources.
     */
    private Properties loadSystemProperties() {
        Properties prop = new Properties();
        try (InputStream resource = DelicacyServlet.class.getClassLoader().getResourceAsStream("delicacy.properties")) {
            if (resource == null) {
                return null;
            }
            prop.load(resource);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return prop;
    }
}
