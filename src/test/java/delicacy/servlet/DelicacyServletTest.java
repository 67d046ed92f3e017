/*
 * Starts one Jetty server that hosts DelicacyServlet and the WebSocketServer endpoint, after
 * rebuilding the test tables and a column_domains row through ThreadConnection. Each test then
 * reaches the servlet by a different route: DelicacyClient, HttpClient helpers, raw Apache HTTP
 * requests or a WebSocket session. Replies are JSON envelopes, which parse, pairs and error read
 * back into KeyValuePair collections. The static server and base are shared by every test, and so
 * are the database rows, so a row added in one test can show up in another. The nested classes are
 * the handlers that the requests name.
 */
package delicacy.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import delicacy.common.BaseCollection;
import delicacy.common.GenericDao;
import delicacy.common.GenericDownloadProcessor;
import delicacy.common.GenericProcessor;
import delicacy.common.GenericQuery;
import delicacy.common.GenericUploadProcessor;
import delicacy.common.KeyValuePair;
import delicacy.connection.ThreadConnection;
import delicacy.httpclient.DelicacyClient;
import delicacy.httpclient.HttpClient;
import delicacy.system.bean.ConditionDomainValue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet and the WebSocket endpoint hosted in Jetty under the context path of HttpClient's
 * fixed URL, with the handlers that src/test/resources/delicacy.properties registers.
 */
public class DelicacyServletTest {

    /**
     * Content that selects the domain row inserted in start(), used as the JSON body of several
     * DomainValue queries.
     */
    private static final String COLOR = "{\"selectId\":\"test_color\"}";
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Drops and recreates the tables on each run, so rows left from an earlier run can't
        // change the counts or keys the tests expect.
        try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
            st.execute("drop table if exists test_colors");
            st.execute("create table test_colors (code int primary key, name varchar(40), grp varchar(10))");
            st.execute("insert into test_colors values (1, 'red', 'warm'), (2, 'blue', 'cold'), (9, 'hidden', 'none')");
            st.execute("delete from column_domains where select_id = 'test_color'");
            // Maps test_color to test_colors with code as key, name as value and grp as condition,
            // filtered by code < 9, so the row with code 9 never appears and the answers read
            // 1=red/warm,2=blue/cold.
            st.execute("insert into column_domains values ('test_color', 'test_colors', 'code', 'name', 'grp', 'code < 9', false)");
            st.execute("drop table if exists test_deferred");
            // The unique constraint is checked only at commit, so CommitFail's duplicate insert
            // succeeds and the failure surfaces when the transaction commits.
            st.execute("create table test_deferred (id int unique deferrable initially deferred)");
        }
        server = new Server();
        // The free connector has no port set, so Jetty picks an ephemeral one that base records.
        // The fixed one listens on 8080 for HttpClient calls that use its built-in address.
        ServerConnector free = new ServerConnector(server);
        free.setHost("127.0.0.1");
        ServerConnector fixed = new ServerConnector(server);
        fixed.setHost("127.0.0.1");
        fixed.setPort(8080);
        server.addConnector(free);
        server.addConnector(fixed);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/TianSheng");
        // Init order 1 loads the servlet at startup, so its init fills DelicacyServlet.processors
        // before any request arrives, which initLoadsProcessorsAndRegistersBuiltIns depends on.
        context.addServlet(DelicacyServlet.class, "/DelicacyServlet").setInitOrder(1);
        // Registering the endpoint in the same context puts its WebSocket path under /TianSheng as
        // well.
        WebSocketServerContainerInitializer.configure(context, (ctx, container) -> container.addEndpoint(WebSocketServer.class));
        server.setHandler(context);
        server.start();
        base = "127.0.0.1:" + free.getLocalPort() + "/TianSheng/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Reads the reply into an envelope that carries status, message and the KeyValuePair items.
     */
    private static BaseCollection<KeyValuePair> parse(String json) throws Exception {
        BaseCollection<KeyValuePair> result = new BaseCollection<>();
        result.setDataFromJSON(KeyValuePair::new, json);
        return result;
    }

    /**
     * Fails with the raw JSON as the message unless status is 0, then renders each pair as
     * key=value/condition and sorts the strings, so row order from the server doesn't matter.
     */
    private static String pairs(String json) throws Exception {
        BaseCollection<KeyValuePair> result = parse(json);
        assertEquals(json, 0, result.getStatus());
        return result.getCollections().stream().map(p -> p.getKey() + "=" + p.getValue() + "/" + p.getCondition())
                .sorted().collect(Collectors.joining(","));
    }

    /**
     * Status -1 marks an error reply; its message is what the tests compare.
     */
    private static String error(String json) throws Exception {
        BaseCollection<KeyValuePair> result = parse(json);
        assertEquals(json, -1, result.getStatus());
        return result.getMessage();
    }

    private static String servlet(String query) {
        return "http://" + base + "DelicacyServlet?" + query;
    }

    /**
     * The caller owns the returned response and must close it, as the try-with-resources blocks
     * do.
     */
    private static CloseableHttpResponse send(CloseableHttpClient client, String query, String type, String body) throws Exception {
        HttpPost post = new HttpPost(servlet(query));
        post.setEntity(new StringEntity(body, ContentType.parse(type)));
        return client.execute(post);
    }

    @Test
    public void initLoadsProcessorsAndRegistersBuiltIns() {
        // Reads the static registry directly, with no request, relying on the servlet having been
        // initialised at server start.
        assertTrue(DelicacyServlet.processors instanceof Processors);
        assertEquals("delicacy.system.executor.DomainValueHandler", DelicacyServlet.processors.queries.get("DomainValue"));
        assertEquals("delicacy.system.executor.AddDomainValue", DelicacyServlet.processors.processors.get("AddDomainValue"));
        assertEquals(Table.class.getName(), DelicacyServlet.processors.daos.get("Table"));
    }

    @Test
    public void domainValueQueryAddAndBareAction() throws Exception {
        DelicacyClient client = new DelicacyClient("127.0.0.1", Integer.parseInt(base.split("[:/]")[1]), "TianSheng", null, null, null);
        ConditionDomainValue condition = new ConditionDomainValue();
        condition.setSelectId("test_color");
        assertEquals("1=red/warm,2=blue/cold", pairs(client.executeQuery("DomainValue", condition)));

        // The added pair is stored, so every later query in this test also returns 3=green/warm.
        String added = client.executeProcessor("AddDomainValue", "{\"selectId\":\"test_color\",\"key\":\"3\",\"value\":\"green\",\"condition\":\"warm\"}");
        assertEquals("3=green/warm", pairs(added));

        // The same query goes by four routes: a GET with action and URL-encoded content,
        // callOperation with an NQ_ action, and the client with a string condition.
        assertEquals("1=red/warm,2=blue/cold,3=green/warm",
                pairs(HttpClient.getURLContent(servlet("action=DomainValue&content=" + URLEncoder.encode(COLOR, "UTF-8")))));
        assertEquals("1=red/warm,2=blue/cold,3=green/warm", pairs(HttpClient.callOperation("NQ_DomainValue", "", COLOR)));
        assertEquals("1=red/warm,2=blue/cold,3=green/warm", pairs(client.executeQuery("DomainValue", COLOR)));
        assertEquals(COLOR, HttpClient.getRequestContent(new java.io.ByteArrayInputStream(COLOR.getBytes("UTF-8")), "UTF-8"));

        // Each call closes its client, so no connection stays open on the server.
        for (int i = 0; i < 50 && openConnections() > 0; i++) {
            // Polls at most 50 times 100 ms, giving the server up to five seconds to release
            // closed connections before the count is checked.
            Thread.sleep(100);
        }
        assertEquals(0, openConnections());
    }

    private static int openConnections() {
        // Counts open endpoints across both connectors, since calls may go to either port.
        return java.util.Arrays.stream(server.getConnectors()).mapToInt(c -> c.getConnectedEndPoints().size()).sum();
    }

    @Test
    public void uploadPassesFieldsAsJsonAndFiles() throws Exception {
        // A multipart body with boundary XyZ holding one plain field and one file part.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhello\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile bytes\r\n--XyZ--\r\n";
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = send(client, "action=UP_Upload", "multipart/form-data; boundary=XyZ", body)) {
            // The plain field arrives as JSON in data and the file part as a FileItem, which
            // Upload echoes after the bar.
            assertEquals("{\"title\":\"hello\"}|a.txt=file bytes", EntityUtils.toString(response.getEntity()));
        }
    }

    @Test
    public void downloadStreamsTheFileAsAttachment() throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(servlet("action=DW_Download&content=x")))) {
            // The attachment name starts with sell and ends in table.csv, with csv taken from
            // getDownloadFileExtension and anything in between.
            assertTrue(response.getFirstHeader("Content-Disposition").getValue().matches("attachment; filename=\"sell.*table\\.csv\""));
            // The body is the file that Download wrote with content x.
            assertEquals("a,b\nx,2\n", EntityUtils.toString(response.getEntity()));
        }
    }

    @Test
    public void tableActionsReachTheDao() throws Exception {
        // subaction picks the GenericDao method and content is passed as its argument.
        assertEquals("findUsingKey:7", HttpClient.getURLContent(servlet("action=ST_Table&subaction=findUsingKey&content=7")));
        // The condition is encoded twice and reaches find decoded, so one layer is removed when
        // the container parses parameters and one further on. currentPage and pageSize arrive as
        // start and limit.
        assertEquals("find:q:2:5:name like 'a%'", HttpClient.getURLContent(servlet("action=ST_Table&subaction=find&content=q"
                + "&currentPage=2&pageSize=5&addtionalCondition=" + URLEncoder.encode(URLEncoder.encode("name like 'a%'", "UTF-8"), "UTF-8"))));
        // Without paging parameters find gets 0, 0 and a null sort.
        assertEquals("find:q:0:0:null", HttpClient.getURLContent(servlet("action=ST_Table&subaction=find&content=q")));
        for (String subaction : new String[] { "save", "update", "delete", "saveOrUpdate" }) {
            assertEquals(subaction + ":x", HttpClient.getURLContent(servlet("action=ST_Table&subaction=" + subaction + "&content=x")));
        }
        // Parameters sent as the POST body are read the same way as those in the URL.
        assertEquals("find:q:1:5:null", HttpClient.callOperation("action=ST_Table&subaction=find&currentPage=1&pageSize=5&content=q",
                "http://" + base + "DelicacyServlet"));
    }

    @Test
    public void errorsGiveTheEnvelopeAndRollBack() throws Exception {
        // An empty body carries no action, so the envelope reports that first.
        assertEquals("There are no action parameter.", error(HttpClient.callOperation("", "http://" + base + "DelicacyServlet")));
        assertEquals("Could not found the Query : Nope", error(HttpClient.getURLContent(servlet("action=NQ_Nope"))));
        assertEquals("action Unknown not defined.", error(HttpClient.getURLContent(servlet("action=Unknown"))));
        // ST_ actions need a subaction to choose the DAO method.
        assertEquals("Do you missing something like subaction.", error(HttpClient.getURLContent(servlet("action=ST_Table"))));
        assertEquals("Could not found the domain : none",
                error(HttpClient.callOperation("{\"selectId\":\"none\",\"key\":\"1\",\"value\":\"x\"}", servlet("action=EP_AddDomainValue"))));
        // A failing download gives an HTML page rather than a JSON envelope; the regex keeps only
        // the heading, which holds the exception message.
        assertEquals("<h1>broken download</h1>", HttpClient.getURLContent(servlet("action=DW_Broken")).replaceAll(".*(<h1>.*</h1>).*", "$1"));

        // Fail inserts code 99 inside a transaction and then throws; the block at the end shows
        // that insert was rolled back.
        assertEquals("boom", error(HttpClient.callOperation("{}", servlet("action=EP_Fail"))));
        // The commit fails on the deferred constraint, and the error message names that
        // constraint.
        assertTrue(error(HttpClient.callOperation("{}", servlet("action=EP_CommitFail"))).contains("test_deferred_id_key"));
        try (Statement st = ThreadConnection.getConnection().getConnection().createStatement();
             ResultSet rs = st.executeQuery("select count(1) from test_colors where code = 99")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void webSocketAnswersTextAndCompressedQueries() throws Exception {
        // Replies arrive on the container's thread; poll waits up to ten seconds and returns null
        // on timeout, which then fails the parse.
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        replies.add(message);
                    }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://" + base + "websocket/server"));
        String message = "action=NQ_DomainValue&content=" + URLEncoder.encode(COLOR, "UTF-8");
        session.getBasicRemote().sendText(message);
        // startsWith, because 3=green/warm is present only if the DomainValue test ran first, and
        // JUnit fixes no test order.
        assertTrue(pairs(replies.poll(10, TimeUnit.SECONDS)).startsWith("1=red/warm,2=blue/cold"));

        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(message.getBytes("UTF-8"));
        }
        // A binary frame carries the same request gzip-compressed.
        session.getBasicRemote().sendBinary(ByteBuffer.wrap(bytes.toByteArray()));
        assertTrue(pairs(replies.poll(10, TimeUnit.SECONDS)).startsWith("1=red/warm,2=blue/cold"));

        session.getBasicRemote().sendText("action=NQ_Nope&content=x");
        assertEquals("Could not found the Query : Nope", error(replies.poll(10, TimeUnit.SECONDS)));
        // CommitFail also serves as a query, so the commit failure is checked on the NQ_ path too.
        session.getBasicRemote().sendText("action=NQ_CommitFail&content=x");
        assertTrue(error(replies.poll(10, TimeUnit.SECONDS)).contains("test_deferred_id_key"));
        session.close();

        // Only the bytes between position and limit are the message, in a direct buffer too.
        List<String> sent = new java.util.ArrayList<>();
        // The proxy implements both Session and RemoteEndpoint.Basic: sendText records the text,
        // and any other method returns the proxy, so getBasicRemote() yields the same object.
        Session remote = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class, RemoteEndpoint.Basic.class },
                (proxy, method, args) -> method.getName().equals("sendText") ? sent.add((String) args[0]) : proxy);
        WebSocketServer endpoint = new WebSocketServer();
        // Setting the private session field directly lets incomingBinary be called without opening
        // a connection.
        Field field = WebSocketServer.class.getDeclaredField("__session");
        field.setAccessible(true);
        field.set(endpoint, remote);
        // With n compressed bytes the array has length n+2 and the data starts at offset 1, so the
        // wrapped buffer has position 1 and limit n+1, with a zero byte on each side that must be
        // ignored.
        byte[] padded = new byte[bytes.size() + 2];
        System.arraycopy(bytes.toByteArray(), 0, padded, 1, bytes.size());
        endpoint.incomingBinary(ByteBuffer.wrap(padded, 1, bytes.size()));
        ByteBuffer direct = ByteBuffer.allocateDirect(bytes.size());
        // flip sets position 0 and limit n; a direct buffer has no accessible backing array to
        // read from.
        direct.put(bytes.toByteArray()).flip();
        endpoint.incomingBinary(direct);
        // One reply for each of the two binary messages.
        assertEquals(2, sent.size());
        for (String reply : sent) {
            assertTrue(pairs(reply).startsWith("1=red/warm,2=blue/cold"));
        }
    }

    /**
     * Echoes data and the first file's name and content, so the test sees how the servlet split
     * the form.
     */
    public static class Upload implements GenericUploadProcessor {
        @Override
        public String execute(String data, HttpServletRequest request, List<FileItem> files) {
            return data + "|" + files.get(0).getName() + "=" + files.get(0).getString();
        }
    }

    /**
     * Writes a small CSV into the file the servlet supplies; the servlet then sends that file as
     * the attachment.
     */
    public static class Download implements GenericDownloadProcessor {
        @Override
        public void execute(String data, File file, HttpServletRequest request, HttpServletResponse response) throws Exception {
            // Closing the stream before returning leaves the complete content on disk for the
            // servlet to send.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("a,b\n" + data + ",2\n").getBytes("UTF-8"));
            }
        }

        @Override
        public String getDownloadFileExtension() {
            return "csv";
        }
    }

    /**
     * Throws before writing anything, to exercise the servlet's download error page.
     */
    public static class Broken extends Download {
        @Override
        public void execute(String data, File file, HttpServletRequest request, HttpServletResponse response) throws Exception {
            throw new IllegalStateException("broken download");
        }
    }

    public static class Fail implements GenericProcessor {
        @Override
        public String execute(String data, HttpServletRequest request) throws Exception {
            // The transaction opened here is what lets the servlet roll back the insert when
            // execute throws.
            ThreadConnection.beginTransaction();
            try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
                st.execute("insert into test_colors values (99, 'temp', 'x')");
            }
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Implementing both interfaces makes this class reachable as an EP_ processor and as an NQ_
     * query; execute just delegates to find.
     */
    public static class CommitFail implements GenericProcessor, GenericQuery {
        @Override
        public String execute(String data, HttpServletRequest request) throws Exception {
            return find(data);
        }

        @Override
        public String find(String data) throws Exception {
            ThreadConnection.beginTransaction();
            try (Statement st = ThreadConnection.getConnection().getConnection().createStatement()) {
                // The two rows share id 1 but are accepted for now because the constraint is
                // deferred, so find returns normally and the error comes at commit.
                st.execute("insert into test_deferred values (1), (1)");
            }
            return "committed";
        }
    }

    /**
     * Each method returns its own name and arguments, so the tests can see which DAO call a
     * request reached and with what values.
     */
    public static class Table implements GenericDao {
        @Override
        public String find(String query, int start, int limit, String sort) {
            return "find:" + query + ":" + start + ":" + limit + ":" + sort;
        }

        @Override
        public String findUsingKey(String key) {
            return "findUsingKey:" + key;
        }

        @Override
        public String save(String entityData) {
            return "save:" + entityData;
        }

        @Override
        public String update(String entityData) {
            return "update:" + entityData;
        }

        @Override
        public String delete(String key) {
            return "delete:" + key;
        }

        @Override
        public String saveOrUpdate(String entityData) {
            return "saveOrUpdate:" + entityData;
        }
    }
}
