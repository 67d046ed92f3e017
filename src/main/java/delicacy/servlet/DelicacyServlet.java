/*
 * Loads a registry that maps action names to handler class names when the servlet starts, then
 * serves each GET and POST through processRequest. A request's action value is split so that its
 * first two characters pick the handler kind and the text from the fourth character onward names
 * the handler. That name is resolved through the static processors registry, and the class is
 * instantiated by reflection and given the URL-decoded content. Afterwards the thread's connection
 * is committed if auto-commit is off, and the result is written; on failure the connection is
 * rolled back and an escaped JSON or HTML error is sent instead. init keeps retrying until the
 * registry loads and then starts the connection-check timer; destroy cancels that timer and frees
 * the cache.
 */
package delicacy.servlet;

import delicacy.common.BaseCollection;
import delicacy.common.CommonUtils;
import delicacy.common.GenericBase;
import delicacy.common.GenericDao;
import delicacy.common.GenericDownloadProcessor;
import delicacy.common.GenericProcessor;
import delicacy.common.GenericQuery;
import delicacy.common.GenericUploadProcessor;
import delicacy.common.MapUtils;
import delicacy.connection.ConnectionCheckTask;
import delicacy.connection.ThreadConnection;
import delicacy.date.util.TimeSpanCalculator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * loadOnStartup = 1 makes the container run init at deployment rather than on the first request,
 * so the registry is normally built before any request is dispatched.
 */
@WebServlet(name = "DelicacyServlet", urlPatterns = {"/DelicacyServlet"}, loadOnStartup = 1)
public class DelicacyServlet extends HttpServlet {

    private static final Logger __logger = Logger.getLogger(DelicacyServlet.class);

    // Shared by every request thread and assigned only in init; processRequest answers with an
    // error while it is still null, and destroy frees its cache.
    public static AbstractProcessores processors;

    public final static String PUBLIC_KEY = "<PUBLIC_KEY>";
    public final static String PRIVATE_KEY = "<PRIVATE_KEY>";
    // Parameter names looked up either in the request parameters or in the parsed request body,
    // depending on where the action was found.
    public final static String ACTION_NAME = "action";
    public final static String SUBACTION_NAME = "subaction";
    public final static String CONTENT_NAME = "content";
    public final static String ENCODING_UTF = "UTF-8";
    public final static String FILE_PATH = "../webapps/IMAGES/resource/";

    @Override
    public void init() {
        // init does not return until a registry class has been loaded, so deployment waits on this
        // loop.
        boolean success = false;
        while (!success) {
            try {
                __logger.debug("Delicacy Servlet startup ...");
                // With no delicacy.properties resource, the class delicacy.servlet.Processors is
                // loaded by name and no property entries are added. With it, delicacy.processor
                // names the registry class, falling back to the base AbstractProcessores, and
                // initProcessors adds the prefixed entries.
                Properties prop = loadSystemProperties();
                if (prop == null) {
                    processors = (AbstractProcessores) Class.forName("delicacy.servlet.Processors").newInstance();
                } else {
                    String name = prop.getProperty("delicacy.processor");
                    if (name == null) {
                        processors = new AbstractProcessores();
                    } else {
                        __logger.debug(String.format("delicacy.processor ----> %1$s", name));
                        processors = (AbstractProcessores) Class.forName(name).newInstance();
                    }
                    initProcessors(prop, processors);
                }
                processors.initTables();
                // The two built-in system handlers are put after initTables and the property
                // entries, so they are registered last under these keys.
                processors.processors.put("AddDomainValue", "delicacy.system.executor.AddDomainValue");
                processors.queries.put("DomainValue", "delicacy.system.executor.DomainValueHandler");
                processors.initCache();
                __logger.debug("processores successed loaded ...");
                success = true;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                __logger.debug("processores load failed, will try again in 10s ...");
                ex.printStackTrace();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException iex) {
                    // An interrupt is only logged, and the loop tries again straight away.
                    __logger.debug(iex.getMessage());
                }
            }
        }
        // The check first runs 60 s after a successful load and then every 60 s on the daemon
        // timer declared at the end of the class.
        __timer.schedule(new ConnectionCheckTask(), 60000, 60000);
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String result = null;
        String content = null;
        String className = null;
        String action = null;
        String actionName = null;
        // Starts as "" rather than null so the error handler's equals("DW") test still works when
        // a failure happens before the action is parsed.
        String actionType = "";
        // True when the action came from request parameters and false when it came from the parsed
        // body; the ST branch reads subaction and paging values from the same source.
        boolean isQueryParameter = true;
        Map<String, String> parameters = new HashMap<>();
        // totalTime spans the whole request, while stepTime is recorded again after each phase and
        // its getLastTime is logged as that phase's time.
        TimeSpanCalculator totalTime = new TimeSpanCalculator();
        // 记录开始时间
        totalTime.recordTime();
        TimeSpanCalculator stepTime = new TimeSpanCalculator();
        // 记录开始时间
        stepTime.recordTime();
        response.addHeader("Access-Control-Allow-Origin", "http://127.0.0.1:8888");
        // Stays null for downloads, which write the raw output stream; both the error handler and
        // finally depend on that null.
        PrintWriter out = null;
        // Declared outside the try block so finally can delete the temporary download file even
        // when streaming fails.
        File outputFile = null;
        try {
            if (processors == null) {
                // Thrown as an exception so the catch block answers with an error body instead of
                // letting the container fail the request.
                throw new SQLException("Processores not inited.");
            }
            action = request.getParameter(ACTION_NAME);
            if (action == null) {
                // When action is not a request parameter, the whole body is read and split by
                // CommonUtils.getQueryMap; for example a body "action=NQ_Orders&content=..." gives
                // action "NQ_Orders".
                String params = CommonUtils.getRequestContent(request);
                parameters = CommonUtils.getQueryMap(params);
                action = parameters.get(ACTION_NAME);
                content = parameters.get(CONTENT_NAME);
                isQueryParameter = false;
            } else {
                // For GET the content comes from a parameter. For other methods the whole body is
                // the content, except for actions starting with "UP", whose multipart body is left
                // unread for the upload parser.
                if (request.getMethod().equals("GET")) {
                    content = request.getParameter(CONTENT_NAME);
                } else {
                    if (!action.startsWith("UP")) {
                        content = CommonUtils.getRequestContent(request);
                    }
                }
            }
            if (action == null) {
                throw new SQLException("There are no action parameter.");
            }
            // The action format is a two-letter type, one separator character, then the handler
            // name; "EP.SaveOrder" gives type "EP" and name "SaveOrder".
            actionType = action.substring(0, 2);
            actionName = action.substring(3);
            if (content != null) {
                // Decoded once here for every branch; the upload branch overwrites content with
                // its own decoded form fields.
                content = URLDecoder.decode(content, ENCODING_UTF);
                __logger.debug(content);
            }
            // A response cannot supply both getWriter and getOutputStream, so downloads skip the
            // writer and keep the byte stream free, while every other type takes the writer now.
            switch (actionType) {
                case "DW":
                    response.setContentType("application/octetstream");
                    break;
                default:
                    response.setContentType("text/html;charset=UTF-8");
                    out = response.getWriter();
                    break;
            }
            stepTime.recordTime();
            __logger.debug(String.format("Read from agent time : %1$d", stepTime.getLastTime()));
            switch (actionType) {
                case "NQ":
                    // A new query instance is created for each request, and the string returned by
                    // find becomes the response body.
                    className = processors.getQueryClass(actionName);
                    GenericQuery gq = (GenericQuery) Class.forName(className).newInstance();
                    if (gq == null) {
                        throw new ServletException(String.format("Sorry, Could not found Query Class [%1$s].", className));
                    }
                    __logger.info("execute Query ----> " + className);
                    result = gq.find(content);
                    break;
                case "EP":
                    // Processors also receive the request, so they can read anything beyond the
                    // decoded content.
                    className = processors.getProcessorClass(actionName);
                    GenericProcessor gp = (GenericProcessor) Class.forName(className).newInstance();
                    if (gp == null) {
                        throw new ServletException(String.format("Sorry, Could not found Processor Class [%1$s].", className));
                    }
                    __logger.info("execute Processor ----> " + className);
                    result = gp.execute(content, request);
                    break;
                case "UP":
                    className = processors.getUploadProcessorClass(actionName);
                    GenericUploadProcessor up = (GenericUploadProcessor) Class.forName(className).newInstance();
                    if (up == null) {
                        throw new ServletException(String.format("Sorry, Could not found Processor Class [%1$s].", className));
                    }

                    __logger.info("execute upload ----> " + className);
                    // Uploads must be multipart; otherwise an error is returned before any
                    // parsing.
                    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
                    if (!isMultipart) {
                        throw new SQLException("The request is not multipart.");
                    }

                    // Parts are stored through a DiskFileItemFactory whose repository is the
                    // container's temporary directory, so larger parts can spill to disk there.
                    DiskFileItemFactory factory = new DiskFileItemFactory();
                    // 设置临时存储目录
                    ServletContext servletContext = this.getServletConfig().getServletContext();
                    File repository = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
                    factory.setRepository(repository);

                    // 创建文件上传处理器
                    ServletFileUpload upload = new ServletFileUpload(factory);
                    // 解析请求的内容提取文件数据
                    List<FileItem> items = upload.parseRequest(request);
                    // Ordinary form fields are URL-decoded into contentMap keyed by field name,
                    // and file parts go into files for the handler.
                    List<FileItem> files = new ArrayList<>();
                    Map<String, Object> contentMap = new HashMap<>();
                    //遍历items
                    for (FileItem item : items) {
                        //若是普通表单项
                        if (item.isFormField()) {
                            content = URLDecoder.decode(item.getString(), ENCODING_UTF);
                            contentMap.put(item.getFieldName(), content);
                        } else {
                            files.add(item);
                        }
                    }
                    // Here content holds the last decoded form field, so an upload without
                    // ordinary form fields is rejected unless content had already been set from a
                    // parsed body.
                    if (content == null) {
                        throw new SQLException("数据部分为空");
                    }
                    // All form fields reach the handler as one value, re-encoded by
                    // MapUtils.toJSON, in place of the last field alone.
                    content = MapUtils.toJSON(contentMap);
                    __logger.debug(content);

                    result = up.execute(content, request, files);
                    break;
                case "DW":
                    className = processors.getDownloadProcessorClass(actionName);
                    GenericDownloadProcessor dw = (GenericDownloadProcessor) Class.forName(className).newInstance();
                    if (dw == null) {
                        throw new ServletException(String.format("Sorry, Could not found Query Class [%1$s].", className));
                    }
                    __logger.info("execute Download ----> " + className);
                    // The handler writes into a temporary file named with prefix "sell" and suffix
                    // "table", and the client receives that name plus the handler's extension; an
                    // extension "xlsx" would give something like "sell123table.xlsx".
                    outputFile = File.createTempFile("sell", "table");
                    dw.execute(content, outputFile, request, response);
                    // The headers are added before any body bytes are written, because once the
                    // response is committed headers can no longer change.
                    response.addHeader("Content-Disposition",
                            String.format("attachment; filename=\"%1$s.%2$s\"",
                                    outputFile.getName(), dw.getDownloadFileExtension()));
                    if (outputFile.exists()) {
                        // Content-Length is taken from the finished file; the copy loop moves 8 KB
                        // at a time and stops when read returns -1 at end of file.
                        response.addHeader("Content-Length", String.valueOf(outputFile.length()));
                        ServletOutputStream outputStream;
                        try (InputStream in = new FileInputStream(outputFile)) {
                            outputStream = response.getOutputStream();
                            byte[] buff = new byte[8192];
                            int len = 0;
                            while ((len = in.read(buff)) > 0) {
                                outputStream.write(buff, 0, len);
                            }
                        }
                        // Closing the stream sends the response; the file is deleted here, and the
                        // later delete in finally then has nothing left to remove.
                        outputStream.close();
                        outputFile.delete();
                    } else {
                        // With actionType still "DW", this failure is answered with the HTML error
                        // page.
                        throw new SQLException("download failure");
                    }
                    break;
                case "ST":
                    // ST gives generic table access, and the subaction value chooses the operation
                    // to run on the resolved table handler.
                    className = processors.getTableHandlerClass(actionName);
                    GenericDao dao = (GenericDao) Class.forName(className).newInstance();
                    if (dao == null) {
                        throw new ServletException(String.format("Sorry, Could not found Table Class [%1$s].", className));
                    }
                    String subaction = null;
                    if (isQueryParameter) {
                        subaction = request.getParameter(SUBACTION_NAME);
                    } else {
                        subaction = parameters.get(SUBACTION_NAME);
                    }
                    if (subaction == null || subaction.equals("")) {
                        throw new ServletException("Do you missing something like subaction.");
                    }
                    // A subaction that matches no case leaves result null, so nothing is written
                    // and the response body stays empty.
                    switch (subaction) {
                        case "findUsingKey":
                            result = dao.findUsingKey(content);
                            break;
                        case "find":
                            String pageNo = null;
                            String pageSize = null;
                            String addtionalCondition = null;
                            if (isQueryParameter) {
                                pageNo = request.getParameter("currentPage");
                                pageSize = request.getParameter("pageSize");
                                addtionalCondition = request.getParameter("addtionalCondition");
                            } else {
                                pageNo = parameters.get("currentPage");
                                pageSize = parameters.get("pageSize");
                                addtionalCondition = parameters.get("addtionalCondition");
                            }
                            // Missing paging values become 0; a non-numeric value throws
                            // NumberFormatException, which becomes the error response.
                            int currentPage = pageNo == null ? 0 : Integer.valueOf(pageNo);
                            int pageLines = pageSize == null ? 0 : Integer.valueOf(pageSize);
                            if (addtionalCondition != null) {
                                // The additional condition is decoded separately because it
                                // travels apart from content.
                                addtionalCondition = URLDecoder.decode(addtionalCondition, ENCODING_UTF);
                            }
                            result = dao.find(content, currentPage, pageLines, addtionalCondition);
                            break;
                        case "save":
                            result = dao.save(content);
                            break;
                        case "update":
                            result = dao.update(content);
                            break;
                        case "delete":
                            result = dao.delete(content);
                            break;
                        case "saveOrUpdate":
                            result = dao.saveOrUpdate(content);
                            break;
                    }
                    break;
                // An action whose first two characters are not a known type is looked up by its
                // full text, first among queries and then among processors. For example
                // "DomainValue" starts with "Do", lands here and is found in queries, so it runs
                // as NQ.
                default:
                    String actionClass = null;
                    if ((actionClass = processors.queries.get(action)) != null) {
                        actionType = "NQ";
                    } else if ((actionClass = processors.processors.get(action)) != null) {
                        actionType = "EP";
                    }

                    if (actionClass == null) {
                        throw new SQLException(String.format("action %1$s not defined.", action));
                    }

                    switch (actionType) {
                        case "NQ":
                            GenericQuery query = (GenericQuery) Class.forName(actionClass).newInstance();
                            if (query == null) {
                                throw new ServletException(String.format("Sorry, Could not found Query Class [%1$s].", actionClass));
                            }
                            __logger.info("execute Query ----> " + actionClass);
                            result = query.find(content);
                            break;
                        case "EP":
                            GenericProcessor processor = (GenericProcessor) Class.forName(actionClass).newInstance();
                            if (processor == null) {
                                throw new ServletException(String.format("Sorry, Could not found Processor Class [%1$s].", actionClass));
                            }
                            __logger.info("execute Processor ----> " + actionClass);
                            result = processor.execute(content, request);
                            break;
                    }
                    break;
            }
            stepTime.recordTime();
            __logger.debug(String.format("process time : %1$d", stepTime.getLastTime()));
            // After the handler runs, auto-commit being off on the thread's connection means a
            // transaction is open, and it is committed before the result is written.
            boolean inTransaction = false;
            try {
                inTransaction = !ThreadConnection
                        .getConnection(false)
                        .getConnection()
                        .getAutoCommit();
            } catch (SQLException e) {
                // A failure to read the flag is only logged and treated as no open transaction, so
                // no commit is attempted.
                __logger.error(e.getMessage());
            }
            // A failed commit goes to the catch below, which answers the error instead of the
            // result.
            if (inTransaction) {
                ThreadConnection.commit();
            }
            // Downloads have already streamed their body, and out is null for them.
            if (result != null && !actionType.equals("DW")) {
                out.write(result);
            }
            stepTime.recordTime();
            __logger.debug(String.format("transaction commit time : %1$d", stepTime.getLastTime()));
        } catch (Exception ex) {
            try {
                // Any failure, including one raised by a handler or by the commit, rolls back an
                // open transaction so none of its partial changes are kept.
                if (!ThreadConnection
                        .getConnection(false)
                        .getConnection()
                        .getAutoCommit()) {
                    ThreadConnection.rollback();
                }
            } catch (SQLException e) {
                __logger.error(e.getMessage());
            }

            ex.printStackTrace();
            // An empty collection is used only to format the escaped exception message as a JSON
            // error body.
            BaseCollection<GenericBase> bcg = new BaseCollection<>();
            // out is still null when the failure happened before the writer was taken or during a
            // download.
            if (out == null) {
                response.setContentType("text/html;charset=UTF-8");
                try {
                    out = response.getWriter();
                } catch (IllegalStateException ise) {
                    // The download handler has already taken the output stream.
                    out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), ENCODING_UTF));
                }
            }

            // Download failures are answered with a small HTML page showing the escaped message
            // instead of JSON.
            if (actionType.equals("DW")) {
                StringBuilder html = new StringBuilder();
                html.append("<html>")
                        .append("<head>")
                        .append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">")
                        .append("</head>")
                        .append("<body>")
                        .append("<h1>").append(GenericBase.escapeString(ex.getMessage())).append("</h1>")
                        .append("</body>")
                        .append("</html>");
                out.print(html.toString());
            } else {
                out.print(bcg.toJSON(GenericBase.escapeString(ex.getMessage())));
            }
        } finally {
            // Closing the writer flushes whatever was printed, whether that is the result or the
            // error.
            if (out != null) {
                out.close();
            }
            if (outputFile != null) {
                outputFile.delete();
            }
        }
        // The send-back time is recorded after finally has closed the writer.
        stepTime.recordTime();
        __logger.debug(String.format("send back time : %1$d", stepTime.getLastTime()));

        totalTime.recordTime();
        __logger.info(String.format("Total time used : [%1$d]", totalTime.getLastTime()));
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share the same handling; the method only changes how content is read in
        // processRequest.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST bodies are read as content, or as multipart parts for UP actions, inside
        // processRequest.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

    @Override
    public void destroy() {
        // The timer is cancelled before the cache is freed.
        __timer.cancel();
        processors.freeCache();
    }

    // Each key is split at its first dot, and the prefix chooses the map. For example
    // "query.Orders" goes to queries under "Orders", and "table.Customer" goes to daos. Keys
    // without a dot or with another prefix are ignored, which includes "delicacy.processor" with
    // its prefix "delicacy".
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
                default:
                    break;
            }
        }
    }

    // Returns null both when the resource is missing and when loading it fails, and init treats
    // either case as "use delicacy.servlet.Processors".
    private Properties loadSystemProperties() {
        Properties prop = new Properties();
        try (InputStream resource = DelicacyServlet.class.getClassLoader()
                .getResourceAsStream("delicacy.properties");) {
            if (resource == null) {
                return null;
            }
            prop.load(resource);
            return prop;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // A daemon timer, so it does not keep the JVM alive; it is created with the servlet instance,
    // before init schedules the check.
    private final Timer __timer = new Timer(true);
}
