/*
 * Handles a request that inserts one option into a select's option table. The same request JSON is
 * read twice, once as the lookup condition and once as the new key/value pair. The first matching
 * domain definition names the table and columns, an insert is built from them and run on the
 * thread's connection, and the pair is echoed back as a one-row collection.
 */
package delicacy.system.executor;

import delicacy.common.BaseCollection;
import delicacy.common.GenericProcessor;
import delicacy.common.KeyValuePair;
import delicacy.common.json.JSONParser;
import delicacy.connection.ThreadConnection;
import delicacy.system.bean.BaseDomainValue;
import delicacy.system.bean.ConditionDomainValue;
import delicacy.system.query.QueryDomainValue;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Processor "AddDomainValue": adds one key/value (and condition) pair to the table of a select.
 */
public class AddDomainValue implements GenericProcessor
{
    private static final Logger __logger = Logger.getLogger(AddDomainValue.class);

    /**
     * @param data JSON with selectId, key, value and an optional condition
     */
    @Override
    public String execute(String data, HttpServletRequest request) throws Exception
    {
        // The data must be a JSON object; any other JSON value fails this cast with
        // ClassCastException, and malformed text throws ParseException.
        Map<String, Object> values = (Map<String, Object>) new JSONParser(new StringReader(data)).parse();
        ConditionDomainValue condition = new ConditionDomainValue();
        condition.setDataFromMap(values);
        KeyValuePair pair = new KeyValuePair();
        pair.setDataFromMap(values);

        // When several definitions match, only the first one returned is used.
        List<BaseDomainValue> domains = new QueryDomainValue().executeQuery(null, condition).getCollections();
        if (domains.isEmpty())
        {
            // With no match, the method stops before any statement is prepared, and the message
            // names the requested selectId.
            throw new SQLException(String.format("Could not found the domain : %1$s", condition.getSelectId()));
        }
        BaseDomainValue domain = domains.get(0);

        StringBuilder sb = new StringBuilder();
        // Table and column names come from the stored definition and are written into the SQL
        // text, because JDBC placeholders can only carry values; only the key, the value and the
        // condition are bound.
        sb.append("insert into ").append(domain.getTableName());
        sb.append(" (").append(domain.getKeyColumn()).append(", ").append(domain.getValueColumn());
        // The condition column appears only when the definition names one; for table opts with
        // columns k, v and c, the text is insert into opts (k, v, c) values (?, ?, ?), and without
        // c it has two placeholders.
        if (domain.getConditionColumn() != null)
        {
            sb.append(", ").append(domain.getConditionColumn()).append(") values (?, ?, ?)");
        }
        else
        {
            sb.append(") values (?, ?)");
        }
        __logger.debug(sb.toString());

        // The statement runs on the connection that ThreadConnection holds for this thread; only
        // the statement is closed here, and the connection stays open for later work on the
        // thread.
        try (PreparedStatement stmt = ThreadConnection.getConnection().getConnection().prepareStatement(sb.toString()))
        {
            stmt.setObject(1, pair.getKey());
            stmt.setObject(2, pair.getValue());
            if (domain.getConditionColumn() != null)
            {
                // The pair's condition is bound only for the three-placeholder form; otherwise it
                // is ignored, even when the request supplied one.
                stmt.setObject(3, pair.getCondition());
            }
            stmt.executeUpdate();
        }
        // The response echoes the request's pair instead of re-reading the inserted row; a null
        // message to toJSON gives the status 0 "success" envelope, as BaseCollectionTest checks.
        BaseCollection<KeyValuePair> result = new BaseCollection<>();
        result.setCollections(Collections.singletonList(pair));
        result.setRecordNumber(1);
        return result.toJSON(null);
    }
}
