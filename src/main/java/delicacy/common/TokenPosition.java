/*
 * Holds one token's text, its replacement, the tokens before and after it, its start and end
 * indexes and a parameter index. These are mutable fields with getters and setters and no logic.
 * The strings start as null and the numbers as 0 until they are set.
 */
package delicacy.common;

public class TokenPosition {
    public String getToken() {
        return __token;
    }
    
    public void setToken(String value) {
        __token = value;
    }
    
    public String getReplacedToken() {
        return __replacement;
    }
    
    /**
     * Stores into the __replacement field, which getReplacedToken returns.
     */
    public void setReplacedToken(String value) {
        __replacement = value;
    }
    
    public String getPreviousToken() {
        return __previousToken;
    }
    
    public void setPreviousToken(String value) {
        __previousToken = value;
    }
    
    public String getNextToken() {
        return __nextToken;
    }

    public void setNextToken(String value) {
        __nextToken = value;
    }
    
    public int getStartIndex() {
        return __startIndex;
    }
    
    public void setStartIndex(int value) {
        __startIndex = value;
    }
    
    public int getEndIndex() {
        return __endIndex;
    }
    
    public void setEndIndex(int value) {
        __endIndex = value;
    }
    
    public int getParameterIndex() {
        return __parameterIndex;
    }
    
    public void setParameterIndex(int value) {
        __parameterIndex = value;
    }

    private String __token = null;
    private String __replacement = null;
    private String __previousToken = null;
    private String __nextToken = null;
    private int __startIndex = 0;
    private int __endIndex = 0;
    private int __parameterIndex = 0;
}
