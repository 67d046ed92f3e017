/*
 * Loads domain definitions from column_domains for one select id and load-on-startup flag, turning
 * each row into a BaseDomainValue. The constructor declares two parameters, binds the current
 * thread's connection and orders by select id. executeQuery unpacks a condition into those two
 * arguments, setStatementParameters binds the non-null ones in order, and generateBase maps each
 * row array onto bean setters in the select's column order.
 */
package delicacy.system.query;

import delicacy.common.AbstractQuery;
import delicacy.common.BaseCollection;
import delicacy.common.GenericBase;
import delicacy.common.KeyValuePair;
import delicacy.connection.ThreadConnection;
import delicacy.system.bean.BaseDomainValue;
import delicacy.system.bean.ConditionDomainValue;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class QueryDomainValue extends AbstractQuery<BaseDomainValue, ConditionDomainValue>
{
    private static final Logger __logger = Logger.getLogger(QueryDomainValue.class);

    private static final String sqlText = "select cd.select_id, cd.table_name, cd.key_column, "
        + "cd.value_column, cd.condition_column, cd.additional_condition "
        + "from column_domains cd where cd.select_id = ? and load_on_startup = ?";
    /**
     * Lists the columns in the same order as the select, which is the order generateBase reads
     * them.
     */
    private static final String RESULTSETFIELDLIST = "select_id,table_name,key_column,value_column,"
        + "condition_column,additional_condition";

    public QueryDomainValue() throws SQLException
    {
        // Two matches the two placeholders in sqlText.
        setParameterNumber(2);
        setConnection(ThreadConnection.getConnection());
        setOrderByFields("cd.select_id");
    }

    public BaseCollection<BaseDomainValue> executeQuery(KeyValuePair[] replacements, ConditionDomainValue condition)
        throws SQLException
    {
        // The condition must be non-null; arguments go in the order that fieldNames and
        // setStatementParameters expect.
        return executeQuery(replacements, condition.getSelectId(), condition.getLoadOnStartup());
    }

    public BaseDomainValue generateBase(Object[] data) throws SQLException
    {
        BaseDomainValue base = new BaseDomainValue();
        int count = 0;
        Object val;
        // count walks the row in select column order, so a null column leaves that property unset
        // rather than setting it to null.
        if ((val = data[count++]) != null)
            base.setSelectId(GenericBase.__getString(val));
        if ((val = data[count++]) != null)
            base.setTableName(GenericBase.__getString(val));
        if ((val = data[count++]) != null)
            base.setKeyColumn(GenericBase.__getString(val));
        if ((val = data[count++]) != null)
            base.setValueColumn(GenericBase.__getString(val));
        if ((val = data[count++]) != null)
            base.setConditionColumn(GenericBase.__getString(val));
        if ((val = data[count++]) != null)
            base.setAdditionalCondition(GenericBase.__getString(val));
        return base;
    }

    public int setStatementParameters(int count, Object... args) throws SQLException
    {
        int logged = 0;
        for (int ii = 0; ii < args.length; ii++)
        {
            if (args[ii] != null)
            {
                logged++;
                // Debug output pairs each non-null argument with its name at the same index in
                // fieldNames.
                __logger.debug(String.format("%1$s = [%2$s]", fieldNames[ii], args[ii]));
            }
        }

        if (logged > 0)
            __logger.debug("=================================================");
        // A null argument is skipped without advancing count, so starting at 1 with (null, true)
        // binds true at index 1; the returned value is the next free index.
        if (args[0] != null)
            __statement.setString(count++, (String) args[0]);
        if (args[1] != null)
            __statement.setBoolean(count++, (Boolean) args[1]);
        return count;
    }

    public String getSQLText()
    {
        __logger.debug(sqlText);
        return sqlText;
    }

    public String getFieldList()
    {
        return RESULTSETFIELDLIST;
    }

    /**
     * Indexed by argument position and used only for debug logging.
     */
    private static final String[] fieldNames = { "SelectId", "LoadOnStartup"
    };
}
