package delicacy.httpclient;

import delicacy.common.GenericCondition;

import org.apache.http.client.utils.URIBuilder;

/**
 * A Http Client to use the HttpServlet - DelicacyServlet
 * @see DelicacyServlet
 * @see HttpClient
 */
public class DelicacyClient
{
    static public final int NORMAL_QUERY = 0;
    static public final int PROCESSOR = 1;
    static public final int SINGAL_TABLE = 2;
    static public final int UPLOAD = 3;
    static public final int DOWNLOAD = 4;

    public DelicacyClient(String service)
    {
        // Only the service is set; server, port and servlet keep their field defaults.
        __serviceName = service;
    }

    public DelicacyClient(String service, String action)
    {
        this(null, 0, service, null, action, null);
    }

    /**
     * Null arguments and a port of zero or below keep the existing defaults, never clearing them.
     */
    public DelicacyClient(String server, int port, String service, String servlet, String action, String subaction)
    {
        if (server != null)
        {
            __serverName = server;
        }

        if (port > 0)
        {
            __port = port;
        }

        if (service != null)
        {
            __serviceName = service;
        }

        if (servlet != null)
        {
            __servletName = servlet;
        }

        if (action != null)
        {
            __actionName = action;
        }

        if (subaction != null)
        {
            __subaction = subaction;
        }
    }

    /**
     * Execute a query
     *
     * @param action the query module name
     * @param condition the generic condition
     * @return the JSON result for the query
     * @throws Exception
     * @see DelicacyServlet#setQuery(delicacy.dao.AbstractQuery) 
     */
    public String executeQuery(String action, GenericCondition condition) throws Exception
    {
        // A null condition throws NullPointerException here, before any request is sent.
        return this.executeQuery(action, condition.toJSON());
    }
    
    /**
     * Execute a query
     *
     * @param action the query module name
     * @param condition the JSON condition
     * @return the JSON result for the query
     * @throws Exception
     * @see DelicacyServlet#setQuery(delicacy.dao.AbstractQuery) 
     */
    public String executeQuery(String action, String condition) throws Exception
    {
        // Sets shared state read by generateURL, so one instance must not run two calls at once.
        __actionName = action;
        __actionType = NORMAL_QUERY;
        return HttpClient.callOperation(condition, generateURL());
    }

    /**
     * Execute a processor
     *
     * @param action the processor module name
     * @param condition the JSON condition, pairs of field-value
     * @return the response of the action
     * @throws Exception
     * @see DelicacyServlet#setProcessor(delicacy.dao.IProcess)
     */
    public String executeProcessor(String action, String condition) throws Exception
    {
        __actionName = action;
        __actionType = PROCESSOR;
        return HttpClient.callOperation(condition, generateURL());
    }

    protected String generateURL()
    {
        StringBuilder sb = new StringBuilder();
        // The path is /service/servlet; a null service name shows up as the text "null".
        sb.append("/");
        sb.append(__serviceName);
        sb.append("/");
        sb.append(__servletName);

        URIBuilder ub = new URIBuilder();
        ub.setScheme("http").setHost(__serverName).setPort(__port).setPath(sb.toString());

        // The builder is reused for the action value once the path has been taken by URIBuilder.
        sb.setLength(0);

        // The prefix tells the servlet the action kind, e.g. PROCESSOR with action "save" gives
        // action=EP_save.
        switch (__actionType)
        {
            case NORMAL_QUERY:
                sb.append("NQ_");
                break;
            case PROCESSOR:
                sb.append("EP_");
                break;
            case SINGAL_TABLE:
                sb.append("ST_");
                break;
            case UPLOAD:
                sb.append("UP_");
                break;
            // Any unknown type, not only DOWNLOAD, falls through to the download prefix.
            default:
                sb.append("DW_");
                break;
        }
        sb.append(__actionName);
        ub.setParameter("action", sb.toString());

        // A subaction stays on every later call until it is set back to null.
        if (__subaction != null)
        {
            ub.setParameter("subaction", __subaction);
        }

        // The query string is encoded by URIBuilder.
        return ub.toString();
    }

    private String __serverName = "127.0.0.1";
    private int __port = 80;

    private String __serviceName;
    private String __servletName = "DelicacyServlet";

    private String __actionName;
    private String __subaction;

    /**
     * Each execute method overwrites this, so a type set by setActionType is lost when it runs.
     */
    private int __actionType = NORMAL_QUERY;

    /**
     * @return the __serverName
     */
    public String getServerName()
    {
        return __serverName;
    }

    /**
     * @param serverName the __serverName to set
     */
    public void setServerName(String serverName)
    {
        this.__serverName = serverName;
    }

    /**
     * @return the __port
     */
    public int getPort()
    {
        return __port;
    }

    /**
     * @param port the __port to set
     */
    public void setPort(int port)
    {
        this.__port = port;
    }

    /**
     * @return the __serviceName
     */
    public String getServiceName()
    {
        return __serviceName;
    }

    /**
     * @param serviceName the __serviceName to set
     */
    public void setServiceName(String serviceName)
    {
        this.__serviceName = serviceName;
    }

    /**
     * @return the __servletName
     */
    public String getServletName()
    {
        return __servletName;
    }

    /**
     * @param servletName the __servletName to set
     */
    public void setServletName(String servletName)
    {
        this.__servletName = servletName;
    }

    /**
     * @return the __actionName
     */
    public String getActionName()
    {
        return __actionName;
    }

    /**
     * @param actionName the __actionName to set
     */
    public void setActionName(String actionName)
    {
        this.__actionName = actionName;
    }

    /**
     * @return the __subaction
     */
    public String getSubaction()
    {
        return __subaction;
    }

    /**
     * @param subaction the __subaction to set
     */
    public void setSubaction(String subaction)
    {
        this.__subaction = subaction;
    }

    /**
     * @return the __actionType
     */
    public int getActionType()
    {
        return __actionType;
    }

    /**
     * @param actionType the __actionType to set
     */
    public void setActionType(int actionType)
    {
        this.__actionType = actionType;
    }
}
