/*
 * Runs QueryDomainValue.executeQuery against three column_domains rows named q_a, q_b and q_c,
 * which are inserted once before all tests. REPLACEMENTS rewrites parts of the query's SQL so that
 * results are limited to these rows and sorted by select_id descending. The tests check that null
 * condition fields add no filter, that an argument of the wrong type is rejected, and how paging
 * splits the rows and reports totals.
 */
package delicacy.system.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import delicacy.common.BaseCollection;
import delicacy.common.KeyValuePair;
import delicacy.connection.ThreadConnection;
import delicacy.system.bean.BaseDomainValue;
import delicacy.system.bean.ConditionDomainValue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryDomainValueTest
{
    /**
     * Keeps the query to this test's rows and orders them.
     */
    private static final KeyValuePair[] REPLACEMENTS = { pair("where", "where cd.select_id like 'q!_%' escape '!' and"),
        pair("load_on_startup = ?", "load_on_startup = ? order by cd.select_id desc") };

    @BeforeClass
    public static void createDomains() throws SQLException
    {
        try (Statement st = ThreadConnection.getConnection().getConnection().createStatement())
        {
            // Deleting the rows first keeps reruns from inserting duplicates; '!' escapes '_',
            // which LIKE would otherwise treat as a wildcard.
            st.execute("delete from column_domains where select_id like 'q!_%' escape '!'");
            // Only q_c has load_on_startup false, which separates the select_id filter from the
            // load_on_startup filter.
            st.execute("insert into column_domains (select_id, table_name, key_column, value_column, load_on_startup) values "
                + "('q_a', 'ta', 'k', 'v', true), ('q_b', 'tb', 'k', 'v', true), ('q_c', 'tc', 'k', 'v', false)");
        }
    }

    private static KeyValuePair pair(String key, String value)
    {
        KeyValuePair pair = new KeyValuePair();
        pair.setKey(key);
        pair.setValue(value);
        return pair;
    }

    private static String ids(BaseCollection<BaseDomainValue> result)
    {
        return result.getCollections().stream().map(BaseDomainValue::getSelectId).collect(Collectors.joining(","));
    }

    private static ConditionDomainValue condition(String selectId, Boolean loadOnStartup)
    {
        ConditionDomainValue condition = new ConditionDomainValue();
        condition.setSelectId(selectId);
        condition.setLoadOnStartup(loadOnStartup);
        return condition;
    }

    @Test
    public void nullArgumentsDropTheirConditions() throws SQLException
    {
        // With no replacements and a null load flag, only the select_id filter applies, so q_c is
        // found even though it is not loaded on startup.
        BaseCollection<BaseDomainValue> result = new QueryDomainValue().executeQuery(null, condition("q_c", null));
        assertEquals("q_c", ids(result));
        assertEquals("tc", result.getCollections().get(0).getTableName());
        // A null select_id drops its filter and true keeps q_a and q_b; the descending order puts
        // q_b first.
        assertEquals("q_b,q_a", ids(new QueryDomainValue().executeQuery(REPLACEMENTS, condition(null, true))));
        try
        {
            // A plain string instead of a condition object makes the query throw rather than run.
            new QueryDomainValue().executeQuery(null, "q_c");
            fail();
        }
        catch (SQLException ex)
        {
            assertEquals("parameter number is not corrent", ex.getMessage());
        }
    }

    @Test
    public void pagesCountTheTotalOnPageOne() throws SQLException
    {
        QueryDomainValue query = new QueryDomainValue();
        query.setCurrentPage(1);
        query.setPageLines(1);
        // With one line per page, page one holds q_b and reports two lines, and two lines at one
        // per page make two pages.
        BaseCollection<BaseDomainValue> first = query.executeQuery(REPLACEMENTS, condition(null, true));
        assertEquals("q_b", ids(first));
        assertEquals(2, first.getTotalLines());
        assertEquals(2, first.getTotalPages());
        query.setCurrentPage(2);
        // Page two returns the remaining row, q_a.
        assertEquals("q_a", ids(query.executeQuery(REPLACEMENTS, condition(null, true))));
    }
}
