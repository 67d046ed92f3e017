package delicacy.servlet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds name-to-class-name tables; the lookups here only read the maps, and filling them is left
 * to the code that uses this class.
 */
public class AbstractProcessores implements IProcessores
{
    
    /**
     * The Queries supported by system
     * key- the query name, value - the Module class name for the Query
     */
    public Map<String, String> queries = new HashMap<>(); 

    /**
     * The DAOs supported by system
     * key- the DAO(processor) name, value - the Module class name for the DAO
     */
   public Map<String, String> daos = new HashMap<>();
   
    /**
     * The Processors supported by system
     * key- the processor name, value - the Module class name for the processor
     */
   public Map<String, String> processors = new HashMap<>(); 
   
    /**
     * The Upload Processors supported by system
     * key- the processor name, value - the Module class name for the processor
     */
   public Map<String, String> uploadprocessors = new HashMap<>(); 
   
   /**
     * The Download Processors supported by system
     * key- the processor name, value - the Module class name for the processor
     */
   public Map<String, String> downloadprocessors = new HashMap<>(); 

    /**
     * To init the DataBase tables on the Servlet
     * @see DelicacyServlet
     * @see DataBaseDao
     */
    @Override
    public void initTables()
    {
    }

    /**
     * Get the Query Module class name from the query name
     *
     * @param name The Query name
     * @return Query class name
     * @throws java.lang.Exception
     */
    @Override
    public String getQueryClass(String name) throws Exception
    {
        // An absent name and a name mapped to null both take the exception path.
        String className = queries.get(name);
        if (className == null)
        {
            // Missing names throw SQLException although no database is touched, so callers
            // handling SQL errors also catch these.
            throw new SQLException(String.format("Could not found the Query : %1$s", name));
        }
        return className;
    }

    /**
     * Get the DAO(Processor) class name from the DAO name
     * @param name The DAO name
     * @return DAO class name
     * @throws java.lang.Exception
     */
    @Override
    public String getTableHandlerClass(String name) throws Exception
    {
        String className = daos.get(name);
        if (className == null)
        {
            throw new SQLException(String.format("Could not found the Table Handler : %1$s", name));
        }
        return className;
    }

    /**
     * Get the Processor class name from the Processor name
     * @param name The Processor name
     * @return Processor class name
     * @throws java.lang.Exception
     */
    @Override
    public String getProcessorClass(String name) throws Exception
    {
        String className = processors.get(name);
        if (className == null)
        {
            throw new SQLException(String.format("Could not found the Processor : %1$s", name));
        }
        return className;
    }

    /**
     * Get the Upload Processor class name from the UploadProcessor name
     * @param name The UploadProcessor name
     * @return Processor class name
     * @throws java.lang.Exception
     */
    @Override
    public String getUploadProcessorClass(String name) throws Exception
    {
        String className = uploadprocessors.get(name);
        if (className == null)
        {
            // The message is the same as for plain processors, so the text alone does not tell
            // upload from other lookups.
            throw new SQLException(String.format("Could not found the Processor : %1$s", name));
        }
        return className;
    }
    
    /**
     * Get the Download Processor class name from the DownloadProcessor name
     * @param name The DownloadProcessor name
     * @return Processor class name
     * @throws java.lang.Exception
     */
    @Override
    public String getDownloadProcessorClass(String name) throws Exception
    {
        String className = downloadprocessors.get(name);
        if (className == null)
        {
            // Shares the processor message, like the upload lookup.
            throw new SQLException(String.format("Could not found the Processor : %1$s", name));
        }
        return className;
    }

    /**
     * Init the cache for the Queries, System Processors
     * @see DelicacyServlet
     * @see DataBaseDao
     */
    @Override
    public void initCache()
    {
    }

    /**
     * Free the cache of the Queries, System Processors
     * @see DelicacyServlet
     * @see DataBaseDao
     */
    @Override
    public void freeCache()
    {
    }
}
