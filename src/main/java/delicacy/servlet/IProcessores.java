/*
 * Declares a registry contract: lookups from an action name to a handler class name for each
 * handler kind, a table setup step, and hooks for building and releasing a cache.
 */
package delicacy.servlet;

public interface IProcessores {

    public void initTables();

    public String getQueryClass(String actionName) throws Exception;

    public String getTableHandlerClass(String actionName) throws Exception;

    public String getProcessorClass(String actionName) throws Exception;

    public String getUploadProcessorClass(String actionName) throws Exception;

    public String getDownloadProcessorClass(String actionName) throws Exception;

    public void initCache();

    public void freeCache();
}
