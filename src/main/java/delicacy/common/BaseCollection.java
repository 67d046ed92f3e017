/*
 * Holds one page of GenericBase items with paging figures, status, message and optional user data,
 * and converts it to and from a JSON object wrapped in a "ResultSet" key. setDataFromJSON reads
 * that object, building each item through a BaseFactory and the item's setDataFromMap. toJSON
 * writes the same shape, using each item's own toJSON and MapUtils for the user data.
 * AbstractQuery.generateCollection fills these from query results.
 */
package delicacy.common;

import delicacy.common.json.JSONParser;
import delicacy.common.json.ParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BaseCollection<T extends GenericBase>
{

    private static final Logger __logger = Logger.getLogger(BaseCollection.class);

    public int getCurrentPage() {
        return __currentPage;
    }

    public void setCurrentPage(int value) {
        __currentPage = value;
    }

    //
    // 取得件数
    //
    public int getRecordNumber() {
        return __recordNumber;
    }

    public void setRecordNumber(int value) {
        __recordNumber = value;
    }

    public int getPageLines() {
        return __pageLines;
    }

    public void setPageLines(int value) {
        __pageLines = value;
    }

    public int getTotalPages() {
        return __totalPages;
    }

    public void setTotalPages(int value) {
        __totalPages = value;
    }

    public int getTotalLines() {
        return __totalLines;
    }

    public void setTotalLines(int value) {
        __totalLines = value;
    }

    //
    // json deserializeのためのプロパティ化
    //
    public List<T> getCollections() {
        return __data;
    }

    public void setCollections(List<T> value) {
        __data = value;
    }

    //
    // embed other data
    //
    public Map getUserData() {
        return __userData;
    }

    public void setUserData(Map value) {
        __userData = value;
    }

    //
    // sets data from JSON format
    //
    public void setDataFromJSON(BaseFactory<T> factory, String json) throws ParseException {
        JSONParser parser = new JSONParser(new StringReader(json));
        // The top level must be a JSON object, or this cast throws ClassCastException.
        Map<String, Object> result = (Map<String, Object>) parser.parse();

        for (String kk : result.keySet()) {
            // Only the "ResultSet" entry is read; every other top-level key is ignored.
            if (!kk.equals("ResultSet")) {
                continue;
            }
            Map<String, Object> valueSet = (Map<String, Object>) result.get(kk);
            for (String key : valueSet.keySet()) {
                switch (key) {
                    case "Result":
                        if (factory == null) {
                            // With no factory the Result list is skipped and the collection keeps
                            // its earlier value; continue moves on to the next key.
                            continue;
                        }
                        List<T> cols = new ArrayList<>();
                        List<Map<String, Object>> objs = (List<Map<String, Object>>) valueSet.get(key);
                        // Each element must be a JSON object, and each one gets a fresh instance
                        // from the factory.
                        for (Map<String, Object> bean : objs) {
                            T bc = factory.make();
                            bc.setDataFromMap(bean);
                            cols.add(bc);
                        }
                        this.setCollections(cols);
                        break;
                    case "currentPage":
                        this.setCurrentPage(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    case "recordNumber":
                        this.setRecordNumber(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    case "pageLines":
                        this.setPageLines(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    case "totalPages":
                        this.setTotalPages(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    // JSON "totalResultsAvailable" maps to total lines, and "errors" below maps to
                    // the message.
                    case "totalResultsAvailable":
                        this.setTotalLines(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    case "status":
                        setStatus(GenericBase.__getInt(valueSet.get(key)));
                        break;
                    case "errors":
                        setMessage(GenericBase.__getString(valueSet.get(key)));
                        break;
                    case "userData":
                        // Stored as the parser's map, without conversion.
                        this.setUserData((Map) valueSet.get(key));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public String toJSON(String errorMessage) {
        // A null message gives status 0 and any message gives -1.
        int status = errorMessage == null ? 0 : -1;
        return toJSON(status, errorMessage);
    }

    //
    // JSON文字列の生成
    //
    public String toJSON(int status, String errorMessage) {
        if (errorMessage != null) {
            // Double quotes are removed rather than escaped, so the message cannot close the JSON
            // string around it.
            errorMessage = errorMessage.replaceAll("\"", "");
        }
        StringBuilder sb = new StringBuilder();
        //
        sb.append("{\"ResultSet\":");
        sb.append("{\"status\":");
        sb.append(status);
        sb.append(",\"errors\":\"");
        // A null message is written as "success".
        sb.append(errorMessage != null ? errorMessage : "success");
        sb.append("\",\"totalPages\":");
        sb.append(__totalPages);
        sb.append(",\"totalResultsAvailable\":");
        sb.append(__totalLines);
        sb.append(",\"currentPage\":");
        sb.append(__currentPage);
        sb.append(",\"recordNumber\":");
        sb.append(__recordNumber);
        sb.append(",\"pageLines\":");
        sb.append(__pageLines);
        sb.append(",\"Result\":[");
        if (__data != null && !__data.isEmpty()) {
            int count = 0;
            for (T dataLine : __data) {
                // A comma goes before every item except the first.
                if (count > 0) {
                    sb.append(",");
                }
                sb.append(dataLine.toJSON());
                count++;
            }
        }
        sb.append("]");
        // The userData key is written only when a map is set.
        if (__userData != null) {
            sb.append(",");
            sb.append("\"userData\":");
            sb.append(MapUtils.toJSON(__userData));
        }
        sb.append("}}");
        // Unlike generateDataJSON, the whole text goes through GenericBase.escapeString before it
        // is returned.
        return GenericBase.escapeString(sb.toString());
    }

    //
    // ほぼ重複だが、こちらはResultだけ
    //
    public String generateDataJSON() {
        // Writes only the Result array in the same item format, with no envelope and no escaping
        // step.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (__data != null && !__data.isEmpty()) {
            int count = 0;
            for (T dataLine : __data) {
                if (count > 0) {
                    sb.append(",");
                }
                sb.append(dataLine.toJSON());
                count++;
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private int __currentPage = 0;
    private int __pageLines = 0;
    private int __totalPages = 0;
    private int __recordNumber = 0;
    private int __totalLines = 0;

    /**
     * Filled only from JSON or the setter, since toJSON writes its own status argument instead of
     * this field.
     */
    private int __status = 0;

    public int getStatus() {
        return __status;
    }

    public void setStatus(int value) {
        __status = value;
    }

    public String getMessage() {
        return __message;
    }

    public void setMessage(String value) {
        __message = value;
    }
    private String __message;
    //
    private List<T> __data = null;

    //
    // userdata space
    //
    private Map __userData = null;
}
