/*
 * Answers a lookup for select options. The condition JSON picks the domain definitions, and for
 * each one a select is built from its table and columns and run on the thread's connection. The
 * rows of every matching definition are joined, in the order the definitions arrive, into one
 * collection of key/value pairs, which is returned as JSON with the total row count.
 */
package delicacy.system.executor;

import delicacy.common.BaseCollection;
import delicacy.common.GenericBase;
import delicacy.common.GenericQuery;
import delicacy.common.KeyValuePair;
import delicacy.common.json.JSONParser;
import delicacy.connection.ThreadConnection;
import delicacy.system.bean.BaseDomainValue;
import delicacy.system.bean.ConditionDomainValue;
import delicacy.system.query.QueryDomainValue;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Query "DomainValue": the option list of a select, read from the table and columns that its
 * column_domains row names.
 */
public class DomainValueHandler implements GenericQuery
{
    private static final Logger __logger = Logger.getLogger(DomainValueHandler.class);

    /**
     * @param parameter a ConditionDomainValue as JSON
     */
    @Override
    public String find(String parameter) throws Exception
    {
        ConditionDomainValue condition = new ConditionDomainValue();
        // The parameter must be a JSON object; unknown members are ignored, and a missing selectId
        // leaves that filter null.
        condition.setDataFromMap((Map<String, Object>) new JSONParser(new StringReader(parameter)).parse());

        List<KeyValuePair> pairs = new ArrayList<>();
        // If no definition matches, the result is an empty list with record number 0, not an error
        // as in AddDomainValue.
        for (BaseDomainValue domain : new QueryDomainValue().executeQuery(null, condition).getCollections())
        {
            pairs.addAll(loadPairs(domain));
        }
        BaseCollection<KeyValuePair> result = new BaseCollection<>();
        result.setCollections(pairs);
        // The record number counts rows across all definitions: two definitions yielding 3 and 4
        // rows give 7.
        result.setRecordNumber(pairs.size());
        return result.toJSON(null);
    }

    private static List<KeyValuePair> loadPairs(BaseDomainValue domain) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        // The order of the select list fixes the indexes read below: the key is at 1, the value at
        // 2, and the condition at 3 when present.
        sb.append("select ").append(domain.getKeyColumn()).append(", ").append(domain.getValueColumn());
        if (domain.getConditionColumn() != null)
        {
            sb.append(", ").append(domain.getConditionColumn());
        }
        sb.append(" from ").append(domain.getTableName());
        // additionalCondition is appended as raw SQL after where, so it must be a complete
        // expression with no placeholders, since nothing is bound; for example, active = 1 gives
        // "select k, v from opts where active = 1".
        if (domain.getAdditionalCondition() != null)
        {
            sb.append(" where ").append(domain.getAdditionalCondition());
        }
        __logger.debug(sb.toString());

        List<KeyValuePair> pairs = new ArrayList<>();
        // Both the statement and the result set are closed here; the connection belongs to the
        // thread and stays open.
        try (PreparedStatement stmt = ThreadConnection.getConnection().getConnection().prepareStatement(sb.toString());
             ResultSet rs = stmt.executeQuery())
        {
            while (rs.next())
            {
                KeyValuePair pair = new KeyValuePair();
                // Every column is turned into text through __getString, so numeric keys come back
                // as strings and SQL NULL comes back as null.
                pair.setKey(GenericBase.__getString(rs.getObject(1)));
                pair.setValue(GenericBase.__getString(rs.getObject(2)));
                if (domain.getConditionColumn() != null)
                {
                    // Without a condition column, the pair's condition is never set and stays at
                    // its default.
                    pair.setCondition(GenericBase.__getString(rs.getObject(3)));
                }
                pairs.add(pair);
            }
        }
        return pairs;
    }
}
